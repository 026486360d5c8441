/*
 * Wraps a sim_codeinfo array in one object; the wrapper and its element type are both
 * Serializable.
 */
package com.jalrovel.fzh.stock.bean;

import java.io.Serializable;

public class sim_codeinfo_local implements Serializable {
	private static final long serialVersionUID = 1L;
	public sim_codeinfo[] codes;
}
