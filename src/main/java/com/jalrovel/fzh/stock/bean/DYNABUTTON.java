/*
 * Plain holder for a label, a flag, an ID and two int parameters. The constructor casts flag to
 * byte and nID to short, so out-of-range values keep only their low bits: flag 300 becomes 44.
 */
package com.jalrovel.fzh.stock.bean;

public class DYNABUTTON {
	public String str;
	public byte flag;
	public short nID;
	public int wParam;
	public int lParam;

	public DYNABUTTON(String str, int flag, int nID, int wParam, int lParam) {
		this.str = str;
		this.flag = (byte) flag;
		this.nID = (short) nID;
		this.wParam = wParam;
		this.lParam = lParam;
	}

}
