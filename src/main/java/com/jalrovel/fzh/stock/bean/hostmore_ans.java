/*
 * Holds date parts (da_year, da_day, da_mon), time parts (ti_*), the eight-short arrays sz and sh,
 * a date int and an hms int for each of them, byte flags, a 21-byte hostname and eight byesterdays
 * bytes.
 */
package com.jalrovel.fzh.stock.bean;

public class hostmore_ans {
	public short da_year;
	public byte da_day;
	public byte da_mon;
	public byte ti_min;
	public byte ti_hour;
	public byte ti_hund;
	public byte ti_sec;
	public short[] sz = new short[8];
	public short[] sh = new short[8];
	public byte byesterday;
	public int szinfdate;
	public int szinfhms;
	public int shinfdate;
	public int shinfhms;
	public byte bserv1;
	public byte bserv2;
	public byte bserv3;
	public byte nUrgentNum;
	public byte linuxcheck;
	public byte bbigjbm;
	public byte b5mmp;
	public byte bcanuserurgent;
	public byte hasBakHostFile;
	public byte webpage;
	public byte[] hostname = new byte[21];
	public byte[] byesterdays = new byte[8];
}
