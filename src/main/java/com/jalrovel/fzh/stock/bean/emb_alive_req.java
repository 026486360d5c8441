/*
 * Carries only a short req code, with no other fields or behavior.
 */
package com.jalrovel.fzh.stock.bean;

public class emb_alive_req {
	public short req;
}
