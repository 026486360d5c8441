/*
 * Pairs an NReqHead header with a 4096-byte ReqBuffer, both allocated for each instance.
 */
package com.jalrovel.fzh.stock.bean;

public class REQBUFFER {
	public NReqHead NReqHeader = new NReqHead();
	public byte[] ReqBuffer = new byte[4096];
}
