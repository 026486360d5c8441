/*
 * Search result for one security, made Parcelable so it can travel in intents and bundles.
 */
package com.jalrovel.fzh.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 搜索结果中的一只证券
 */
public class StockCode implements Parcelable {
	private String code;
	private String name;
	private int setcode;

	public StockCode() {
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getSetcode() {
		return setcode;
	}

	public void setSetcode(int setcode) {
		this.setcode = setcode;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order is code, name, setcode, and createFromParcel must read in the same order, or
		// the fields get mixed up.
		dest.writeString(code);
		dest.writeString(name);
		dest.writeInt(setcode);
	}

	public static final Parcelable.Creator<StockCode> CREATOR = new Parcelable.Creator<StockCode>() {
		@Override
		public StockCode createFromParcel(Parcel in) {
			// Fields are read in the order writeToParcel wrote them, and a null code or name comes
			// back as null.
			StockCode sc = new StockCode();
			sc.code = in.readString();
			sc.name = in.readString();
			sc.setcode = in.readInt();
			return sc;
		}

		@Override
		public StockCode[] newArray(int size) {
			return new StockCode[size];
		}
	};
}
