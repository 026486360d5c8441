/*
 * Holds a short req code and a single verflag byte.
 */
package com.jalrovel.fzh.stock.bean;

public class hostmore_req {
	public short req;
	public byte verflag;
}
