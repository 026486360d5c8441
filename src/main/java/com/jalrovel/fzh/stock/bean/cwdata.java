package com.jalrovel.fzh.stock.bean;

/**
 * Ex-rights event. B01 cash dividend, B02 rights price, B03 bonus shares, B04 rights shares
 * (per 10 shares).
 */
public class cwdata {
	public byte Setcode;
	public byte[] Code = new byte[6];
	public int Date;
	public byte Type;
	public float B01;
	public float B02;
	public float B03;
	public float B04;
}
