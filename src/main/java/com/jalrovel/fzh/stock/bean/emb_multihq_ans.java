/*
 * Holds one count, num, which is an int here rather than a short.
 */
package com.jalrovel.fzh.stock.bean;

public class emb_multihq_ans {
	public int num;
}
