package com.jalrovel.fzh.stock.bean;

public class KeyGuyContent {
	public byte[] Content = new byte[6];
	public String descre;
	public short setcode;
}
