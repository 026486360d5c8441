/*
 * Holds a short req code, a short stknum count and an unsized byte buffer.
 */
package com.jalrovel.fzh.stock.bean;

public class autobase_req {
	public short req;
	public short stknum;
	public byte[] buf;
}
