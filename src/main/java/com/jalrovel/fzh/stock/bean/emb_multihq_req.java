/*
 * Six public short request fields that are set directly; there is no constructor or logic.
 */
package com.jalrovel.fzh.stock.bean;

public class emb_multihq_req {
	public short setDomain;
		public short sorttype;
		public short startxh;
		public short wantnum;
		public short coltype;
		public short req;
		
}
