/*
 * Holds a single short count, num, with no other state.
 */
package com.jalrovel.fzh.stock.bean;

public class emb_zst_ans {
	public short num;
}
