/*
 * Holds a short setcode and a six-byte code, with no behavior.
 */
package com.jalrovel.fzh.stock.bean;

public class emb_gghq_ans {
	public short setcode;
	public byte[] code = new byte[6];
}
