/*
 * Answer record with per-group stock counts, two eight-entry short arrays, three byte flags and
 * several int date, time and status values. Getters cover only the ten count fields; the other
 * fields are read directly.
 */
package com.jalrovel.fzh.stock.bean;


public class emb_inmode_ans {
	public short szstocknum;
	public short sfstocknum;
	public short scstocknum;
	public short sjstocknum;
	public short ldjstocknum;
	public short tjstocknum;
	public short dcstocknum;
	
	public short zcstocknum;
	public short bhstocknum;
	
	public short shstocknum;
	public short[] sz = new short[8];
	public short[] sh = new short[8];
	public byte byesterday;
	public byte nUrgentNum;
	public byte ch;
	public int szinfdate;
	public int szinfhms;
	public int shinfdate;
	public int shinfhms;
	public int date;
	public int time;
	public int unused;
	public int err_no;
	public short getSzstocknum() {
		return szstocknum;
	}
	public short getSfstocknum() {
		return sfstocknum;
	}
	public short getScstocknum() {
		return scstocknum;
	}
	public short getSjstocknum() {
		return sjstocknum;
	}
	public short getLdjstocknum() {
		return ldjstocknum;
	}
	public short getTjstocknum() {
		return tjstocknum;
	}
	public short getDcstocknum() {
		return dcstocknum;
	}
	public short getZcstocknum() {
		return zcstocknum;
	}
	public short getBhstocknum() {
		return bhstocknum;
	}
	public short getShstocknum() {
		return shstocknum;
	}
	/**
	 * Returns the fixed constant 71, which is not computed from the fields, so it stays the same
	 * if fields are added or removed.
	 */
	public static int sizeof()
	{
		 return 71 ;
	}
	
}
