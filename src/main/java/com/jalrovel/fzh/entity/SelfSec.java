/*
 * Serializable record of an ordinary reminder for a security: market id, label, status, time and
 * display name. Equality and hashing use market id, status, label and time only, so two reminders
 * that differ just in name count as equal in sets and maps.
 */
package com.jalrovel.fzh.entity;

import java.io.Serializable;

/**
 * 
 * 普通提醒信息
 *
 */
public class SelfSec implements Serializable{
	private static final long serialVersionUID = 1L;
	private short iMarketID;
	private String szLable;
	private short status;
	private long time_t;
	private String name;//股票名称

	public short getiMarketID() {
		return iMarketID;
	}

	public void setiMarketID(short iMarketID) {
		this.iMarketID = iMarketID;
	}

	public String getSzLable() {
		return szLable;
	}

	public void setSzLable(String szLable) {
		this.szLable = szLable;
	}

	public long getTime_T() {
		return time_t;
	}

	public void setTime_T(long time_t) {
		this.time_t = time_t;
	}
	/**
	 * status is stored as a short but returned widened to int, while setStatus takes a short.
	 */
	public int getStatus() {
		return status;
	}

	public void setStatus(short status) {
		this.status = status;
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + iMarketID;
		result = prime * result + status;
		result = prime * result + ((szLable == null) ? 0 : szLable.hashCode());
		// The xor folds the upper 32 bits of time_t into the lower ones, so both halves affect the
		// hash, as Long.hashCode does.
		result = prime * result + (int) (time_t ^ (time_t >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SelfSec other = (SelfSec) obj;
		if (iMarketID != other.iMarketID)
			return false;
		if (status != other.status)
			return false;
		// A null label matches only another null label, never a non-null one.
		if (szLable == null) {
			if (other.szLable != null)
				return false;
		} else if (!szLable.equals(other.szLable))
			return false;
		if (time_t != other.time_t)
			return false;
		return true;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
