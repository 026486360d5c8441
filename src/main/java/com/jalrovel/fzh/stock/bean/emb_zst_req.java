/*
 * Holds a short req code, a short setcode and a six-byte code.
 */
package com.jalrovel.fzh.stock.bean;

public class emb_zst_req {
	public short req;
	public short setcode;
	public byte[] code = new byte[6];
}
