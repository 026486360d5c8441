/*
 * Pairs a menu label with two values that the constructor narrows from int to short.
 */
package com.jalrovel.fzh.stock.bean;

public class EMBMENU {
	public String str;
	public short nMsg;
	public short nParam;
	public EMBMENU(String str, int nMsg, int nParam)
	{
		this.str = str;
		this.nMsg = (short) nMsg;
		this.nParam = (short) nParam;
	}
}
