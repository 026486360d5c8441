/*
 * Groups an array of cwdata ex-rights events with a setcode, a code string and freshnum.
 */
package com.jalrovel.fzh.stock.bean;

public class gqbq_data {
	public short setcode;
	public String code;
	public short freshnum;
	public cwdata[] cw;
}
