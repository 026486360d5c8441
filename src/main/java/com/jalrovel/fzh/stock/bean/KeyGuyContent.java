/*
 * Holds a six-byte Content array, a name string and a short setcode.
 */
package com.jalrovel.fzh.stock.bean;

public class KeyGuyContent {
	public byte[] Content = new byte[6];
	public String name;
	public short setcode;
}
