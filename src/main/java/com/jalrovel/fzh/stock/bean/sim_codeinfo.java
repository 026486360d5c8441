/*
 * A Serializable record for one code: setcode, a six-byte Code, an eight-byte Name and a six-byte
 * SpellCode, plus Unit, VolBase, precise, Close, two fresh counts and an index.
 */
package com.jalrovel.fzh.stock.bean;

import java.io.Serializable;

public class sim_codeinfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public short setcode;
	public byte[] Code = new byte[6];
	public short Unit;
	public byte[] Name = new byte[8];
	public int VolBase;
	public byte precise;
	public float Close;
	public short BaseFreshCount;
	public short GbbqFreshCount;
	public int index;
	public byte[] SpellCode = new byte[6];
}
