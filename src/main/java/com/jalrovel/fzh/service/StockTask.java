/*
 * Holds one quote request: a request id, a raw buffer with its sizes, a listener and a parameter
 * map. It also carries a priority derived from the request id and the time the task was created.
 * compareTo orders tasks by that priority alone.
 */
package com.jalrovel.fzh.service;

import java.util.Map;

/**
 * 
 * 描述：公共Service任务
 */
public  class StockTask implements Comparable {
	private int iTaskID;//任务ID
	private UIListener mUIListener;//回调接口
	private Map<? extends Object, ? extends Object> mTaskParamas;//任务参数
	/**
	 * Stays 0 until setReq runs, which then sets it to 9 or 8.
	 */
	private int iTaskPriority;
	
	private long stockTaskKey;//用户行情请求数据所属类别
	
	public long getStockTaskKey() {
		return stockTaskKey;
	}
	public void setStockTaskKey(long stockTaskKey) {
		this.stockTaskKey = stockTaskKey;
	}
	/**
	 * Set once, when the object is created.
	 */
	private  long addtime= System.currentTimeMillis();
	public long getAddtime() {
		return addtime;
	}
	private int req;
	byte [] lpBuf;
	int nBufLen;
	int nMain;
	int nAssis;
	
	public int getReq() {
		return req;
	}
	public void setReq(int req) {
		this.req = req;
		// Request 4206 gets priority 9, and every other request gets 8.
		if(req==4206)
		{
			this.iTaskPriority=9;
		}else
		{
			this.iTaskPriority=8;	
		}
	}
	public byte[] getLpBuf() {
		return lpBuf;
	}
	public void setLpBuf(byte[] lpBuf) {
		this.lpBuf = lpBuf;
	}
	public int getnBufLen() {
		return nBufLen;
	}
	public void setnBufLen(int nBufLen) {
		this.nBufLen = nBufLen;
	}
	public int getnMain() {
		return nMain;
	}
	public void setnMain(int nMain) {
		this.nMain = nMain;
	}
	public int getnAssis() {
		return nAssis;
	}
	public void setnAssis(int nAssis) {
		this.nAssis = nAssis;
	}
	public UIListener getmUIListener() {
		return mUIListener;
	}
	public void setmUIListener(UIListener mUIListener) {
		this.mUIListener = mUIListener;
	}
	public int getiTaskID() {
		return iTaskID;
	}
	public void setiTaskID(int iTaskID) {
		this.iTaskID = iTaskID;
	}
	public Map<? extends Object, ? extends Object> getmTaskParamas() {
		return mTaskParamas;
	}
	public void setmTaskParamas(Map<? extends Object, ? extends Object>  mTaskParamas) {
		this.mTaskParamas = mTaskParamas;
	}
	
	@Override
	public int compareTo(Object another) {
		StockTask other = (StockTask) another;
		// Under natural ordering, the smaller priority comes first. A 4206 task (9) compared with
		// any other request (8) yields 1, so it sorts after. Passing any type other than StockTask
		// throws ClassCastException.
		return this.iTaskPriority - other.iTaskPriority;
	}
}
