package com.jalrovel.fzh.stock.bean;

/**
 * Tick record, 12 bytes on the wire: Minute, Now, NowVol, InOutFlag. gjsNowVol is local.
 */
public class sim_tick {
	public short Minute;
	public float Now;
	public int NowVol;
	public short InOutFlag;
	public float gjsNowVol;
}
