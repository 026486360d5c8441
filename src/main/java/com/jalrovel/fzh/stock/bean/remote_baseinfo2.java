package com.jalrovel.fzh.stock.bean;

/**
 * Finance data of one security (request 16), 143 bytes on the wire in this field order. Also a row
 * of djrjstk.db, whose columns are these names with the J_ prefix.
 */
public class remote_baseinfo2 {
	public short setcode;
	public byte[] Code = new byte[6];
	public float ActiveCapital;
	public short J_addr;
	public short J_hy;
	public long J_gxrq;
	public int J_start;
	public float J_zgb;
	public float J_gjg;
	public float J_fqrfrg;
	public float J_frg;
	public float J_bg;
	public float J_hg;
	public float J_zgg;
	public float J_zzc;
	public float J_ldzc;
	public float J_gdzc;
	public float J_wxzc;
	public float J_cqtz;
	public float J_ldfz;
	public float J_cqfz;
	public float J_zbgjj;
	public float J_jzc;
	public float J_zysy;
	public float J_zyly;
	public float J_qtly;
	public float J_yyly;
	public float J_tzsy;
	public float J_btsy;
	public float J_yywsz;
	public float J_snsytz;
	public float J_lyze;
	public float J_shly;
	public float J_jly;
	public float J_wfply;
	public float J_tzmgjz;
	public float J_HalfYearFlag;
}
