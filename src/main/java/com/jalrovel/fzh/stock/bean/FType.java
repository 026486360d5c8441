/*
 * Unpacks the bits of fshort into the byte fields of ftype. reloadFType must be called after
 * fshort changes, because nothing else updates the fields.
 */
package com.jalrovel.fzh.stock.bean;

import com.jalrovel.fzh.stock.Util;

public class FType {
	public class FlType {
		public byte astk;
		public byte bstk;
		public byte qiz;
		public byte gz;
		public byte qz;
		public byte cystk;
		public byte jj;
		public byte qtstk;
		public byte unused;
	}
	public short fshort;
	public FlType ftype = new FlType();
	private byte[] bits;
	
	public void reloadFType()
	{
		bits = Util.shortToByteBit(fshort);
		// The fields are filled in the order astk, bstk, jj, gz, qiz, qz, qtstk, cystk, which
		// differs from their declaration order; unused is never assigned.
		ftype.astk = bits[0];
		ftype.bstk = bits[1];
		ftype.jj = bits[2];
		ftype.gz = bits[3];
		ftype.qiz = bits[4];
		ftype.qz = bits[5];
		ftype.qtstk = bits[6];
		ftype.cystk = bits[7];
	}
}
