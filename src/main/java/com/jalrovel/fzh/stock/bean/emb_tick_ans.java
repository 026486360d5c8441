/*
 * Holds one short count, num, with no other state or behavior.
 */
package com.jalrovel.fzh.stock.bean;

public class emb_tick_ans {
	public short num;
}
