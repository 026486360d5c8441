/*
 * Mutable bean holding a setcode, a code string and four int values, each with a plain getter and
 * setter. Setters store whatever they are given without any range or null checks.
 */
package com.jalrovel.fzh.stock.bean;

public class hqinfodb {
	public short setcode;
	public String code;
	public int cwpeeks;
	public int gbpeeks;
	public int dypeeks;
	public int hypeeks;

	public short getSetcode() {
		return setcode;
	}

	public void setSetcode(short setcode) {
		this.setcode = setcode;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public int getCwpeeks() {
		return cwpeeks;
	}

	public void setCwpeeks(int cwpeeks) {
		this.cwpeeks = cwpeeks;
	}

	public int getGbpeeks() {
		return gbpeeks;
	}

	public void setGbpeeks(int gbpeeks) {
		this.gbpeeks = gbpeeks;
	}

	public int getDypeeks() {
		return dypeeks;
	}

	public void setDypeeks(int dypeeks) {
		this.dypeeks = dypeeks;
	}

	public int getHypeeks() {
		return hypeeks;
	}

	public void setHypeeks(int hypeeks) {
		this.hypeeks = hypeeks;
	}

}
