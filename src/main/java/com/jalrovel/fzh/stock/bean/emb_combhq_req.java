/*
 * Holds a short req code, a short wantnum and an unsized codehead byte array.
 */
package com.jalrovel.fzh.stock.bean;

public class emb_combhq_req {
	public short req;
	public short wantnum;
	public byte[] codehead;
}
