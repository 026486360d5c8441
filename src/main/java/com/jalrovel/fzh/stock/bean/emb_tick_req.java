/*
 * Holds a short req, a six-byte code and the shorts startxh and wantnum.
 */
package com.jalrovel.fzh.stock.bean;

public class emb_tick_req {
	public short req;
	public byte[] code = new byte[6];
	public short startxh;
	public short wantnum;
}
