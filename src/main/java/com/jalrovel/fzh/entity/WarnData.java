/*
 * Serializable record of an alert for a security: market id, label, time, status, max and min
 * thresholds, zf, df, hsl, a ysqType code and a display name. Equality and hashing use only market
 * id, status, label and time. Two alerts that differ only in thresholds, type or name therefore
 * count as equal and collide in sets and maps. These identity fields and their equals and hashCode
 * match SelfSec's.
 */
package com.jalrovel.fzh.entity;

import java.io.Serializable;

/**
 * 预警提醒信息
 *
 */
public class WarnData implements Serializable {

	private static final long serialVersionUID = 1L;

	private short iMarketID;

	private String szLable;

	private long time_t;

	private short status;

	private double max;// 价格到达最大

	private double min;// 价格到达最小

	private double zf;// 最新涨幅

	private double df;// 最新跌幅

	private double hsl;// 换手率

	private int ysqType;

	private String name;

	/**
	 * getTime_t/setTime_t and getTime_T/setTime_T further down read and write the same time_t
	 * field, so the two pairs are interchangeable.
	 */
	public long getTime_t() {
		return time_t;
	}

	public void setTime_t(long time_t) {
		this.time_t = time_t;
	}

	public double getMax() {
		return max;
	}

	public void setMax(double max) {
		this.max = max;
	}

	public double getMin() {
		return min;
	}

	public void setMin(double min) {
		this.min = min;
	}

	public double getZf() {
		return zf;
	}

	public void setZf(double zf) {
		this.zf = zf;
	}

	public double getDf() {
		return df;
	}

	public void setDf(double df) {
		this.df = df;
	}

	public double getHsl() {
		return hsl;
	}

	public void setHsl(double hsl) {
		this.hsl = hsl;
	}

	public int getYsqType() {
		return ysqType;
	}

	public void setYsqType(int ysqType) {
		this.ysqType = ysqType;
	}

	/**
	 * Static accessor for the serialization version; changing serialVersionUID makes instances
	 * serialized before the change fail to deserialize.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}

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
	 * status is widened from short to int on read.
	 */
	public int getStatus() {
		return status;
	}

	public void setStatus(short status) {
		this.status = status;
	}

	/**
	 * Uses exactly the fields compared in equals, so equal alerts hash alike; for example, alerts
	 * differing only in max share a hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + iMarketID;
		result = prime * result + status;
		result = prime * result + ((szLable == null) ? 0 : szLable.hashCode());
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
		WarnData other = (WarnData) obj;
		if (iMarketID != other.iMarketID)
			return false;
		if (status != other.status)
			return false;
		// A null label equals only another null label.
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
