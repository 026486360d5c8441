/*
 * Holds a short req code and a short setcode, and nothing more.
 */
package com.jalrovel.fzh.stock.bean;

public class emb_gghq_req {
	public short req;
	public short setcode;
}
