/*
 * A Serializable snapshot for one code. It holds the float fields Close, Open, Max, Min, Now, Buy
 * and Sell, volume and amount figures, and the Buyp/Buyv and Sellp/Sellv arrays, each allocated
 * with five entries up front.
 */
package com.jalrovel.fzh.stock.bean;

import java.io.Serializable;

public class sim_hqinfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public short setcode;
	public byte[] code = new byte[6];
	public String codeName;
	public int ItemNum;
	public float Close;
	public float Open;
	public float Max;
	public float Min;
	public float Now;
	public float Buy;
	public float Sell;
	public int Volume;
	public int NowVol;
	public float Amount;
	public int Inside;
	public int Outside;
	public float TickDiff;
	public float Yield;
	public int VolInStock;
	public float[] Buyp = new float[5];
	public int[] Buyv = new int[5];
	public float[] Sellp = new float[5];
	public int[] Sellv = new int[5];
	public byte InOutFlag;
	public short RestVol;
}
