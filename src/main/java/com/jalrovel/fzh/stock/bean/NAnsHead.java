package com.jalrovel.fzh.stock.bean;

/**
 * Answer header, 37 bytes on the wire: dwcrc, Separator, PacketLen, RawLen (4 each), Version,
 * Compressed, Encrypted, Reserved (1 each), cookie, MainID, AssisID (4 each), Priority (1), req (4).
 */
public class NAnsHead {
	public int dwcrc;
	public int Separator;
	public int PacketLen;
	public int RawLen;
	public byte Version;
	public byte Compressed;
	public byte Encrypted;
	public byte Reserved;
	public int cookie;
	public int MainID;
	public int AssisID;
	public byte Priority;
	public int req;

	public static int sizeof() {
		return 37;
	}
}
