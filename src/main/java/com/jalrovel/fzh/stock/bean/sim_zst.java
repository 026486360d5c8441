package com.jalrovel.fzh.stock.bean;

/**
 * Minute record, 26 bytes on the wire: Minute, Now, Average, NowVol, Buyv, Sellv, Lead.
 */
public class sim_zst {
	public short Minute;
	public float Now;
	public float Average;
	public int NowVol;
	public int Buyv;
	public int Sellv;
	public float Lead;
}
