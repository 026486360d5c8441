/*
 * Category type with no fields that can be passed as Parcelable or Serializable; writeToParcel
 * writes nothing, so createFromParcel always builds a new empty instance.
 */
package com.jalrovel.fzh.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * 资讯栏目
 */
public class NewsCenterCategory implements Parcelable, Serializable {
	private static final long serialVersionUID = 1L;

	public NewsCenterCategory() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

	public static final Parcelable.Creator<NewsCenterCategory> CREATOR = new Parcelable.Creator<NewsCenterCategory>() {
		@Override
		public NewsCenterCategory createFromParcel(Parcel in) {
			return new NewsCenterCategory();
		}

		@Override
		public NewsCenterCategory[] newArray(int size) {
			return new NewsCenterCategory[size];
		}
	};
}
