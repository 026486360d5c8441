/*
 * Holds one stock's code and int set code together with four text values for display, all reached
 * through plain getters and setters.
 */
package com.jalrovel.fzh.entity;

public class StockItem {
	
	private String code;
	
	private int setcode;
	
	/**
	 * These four fields are public and also have accessors; a direct write and a setter call
	 * change the same field.
	 */
	public String stockNameTv;
	public String stockPriceTv;
	public String stockChaTv;
	public String stockZfTv;

	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public int getSetcode() {
		return setcode;
	}
	public void setSetcode(int setcode) {
		this.setcode = setcode;
	}
	public String getStockNameTv() {
		return stockNameTv;
	}
	public void setStockNameTv(String stockNameTv) {
		this.stockNameTv = stockNameTv;
	}
	public String getStockPriceTv() {
		return stockPriceTv;
	}
	public void setStockPriceTv(String stockPriceTv) {
		this.stockPriceTv = stockPriceTv;
	}
	public String getStockChaTv() {
		return stockChaTv;
	}
	public void setStockChaTv(String stockChaTv) {
		this.stockChaTv = stockChaTv;
	}
	public String getStockZfTv() {
		return stockZfTv;
	}
	public void setStockZfTv(String stockZfTv) {
		this.stockZfTv = stockZfTv;
	}
	

}
