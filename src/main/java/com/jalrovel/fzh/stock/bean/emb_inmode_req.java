/*
 * Holds one request; sizeof() returns 22, the byte sum of req 2, inmode 1, qs_Id 11, clientver 4
 * and unused 4.
 */
package com.jalrovel.fzh.stock.bean;

public class emb_inmode_req {
	public short req;
	public byte inmode;
	public byte[] qs_Id = new byte[11];
	public int clientver;
	public int unused;

	public static int sizeof() {
		return 22;
	}
}
