/*
 * Request fields: the shorts req, setcode, linetype, mulnum, startxh and wantnum, plus a six-byte
 * code.
 */
package com.jalrovel.fzh.stock.bean;

public class emb_fxt_req {
	public short req;
	public short setcode;
	public byte[] code = new byte[6];
	public short linetype;
	public short mulnum;
	public short startxh;
	public short wantnum;
}
