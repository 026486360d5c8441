/*
 * Holds a single short count, stknum, with no behavior of its own.
 */
package com.jalrovel.fzh.stock.bean;

public class emb_code_ans {
	public short stknum;
}
