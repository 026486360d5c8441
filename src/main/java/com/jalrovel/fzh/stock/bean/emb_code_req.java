/*
 * Holds four short fields; sizeof() returns 8, which is four fields at two bytes each.
 */
package com.jalrovel.fzh.stock.bean;

public class emb_code_req {
	public short req;
	public short setcode;
	public short startxh;
	public short wantnum;

	public static int sizeof() {
		return 8;
	}
}
