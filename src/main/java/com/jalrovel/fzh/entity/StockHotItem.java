/*
 * Plain holder of one item's set code, code, order, index and four text fields (bkname, bkzdf,
 * gpname, gpzdf). These are read and written through getters and setters with no checks. It
 * defines no equals or hashCode, so instances compare by identity.
 */
package com.jalrovel.fzh.entity;

public class StockHotItem {
	
    /**
     * Kept as a short, unlike the int set code in StockItem.
     */
    private short setcode;
    
    private int order;
    
    private String code;
    
    private int index;
    
    private String bkname;
    
    private String bkzdf;
    
    private String gpname;
    
    private String gpzdf;

    
	public short getSetcode() {
		return setcode;
	}

	public void setSetcode(short setcode) {
		this.setcode = setcode;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getBkname() {
		return bkname;
	}

	public void setBkname(String bkname) {
		this.bkname = bkname;
	}

	public String getBkzdf() {
		return bkzdf;
	}

	public void setBkzdf(String bkzdf) {
		this.bkzdf = bkzdf;
	}

	public String getGpname() {
		return gpname;
	}

	public void setGpname(String gpname) {
		this.gpname = gpname;
	}

	public String getGpzdf() {
		return gpzdf;
	}

	public void setGpzdf(String gpzdf) {
		this.gpzdf = gpzdf;
	}
	

}
