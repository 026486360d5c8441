package com.jalrovel.fzh.stock.bean;

/**
 * Request header, 29 bytes on the wire (oldAssisID is not sent).
 */
public class NReqHead {
	public int dwcrc;
	public byte Version;
	public byte Compressed;
	public byte Encrypted;
	public byte Reserved;
	public int cookie;
	public int MainID;
	public int AssisID;
	public int oldAssisID;
	public int PacketLen;
	public int RawLen;
	public byte Priority;
}
