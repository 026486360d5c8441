/*
 * Reads and writes int values in the private fzh_prefs SharedPreferences file through
 * AppContext.context.
 */
package com.jalrovel.fzh.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalrovel.fzh.AppContext;

/**
 * SharedPreferences 读写 (uses AppContext.context)
 */
public class PreferencesUtil {
	private static final String PREFS_NAME = "fzh_prefs";

	private static SharedPreferences getPreferences() {
		return AppContext.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static int getPreferenceIntData(String key, int defValue) {
		return getPreferences().getInt(key, defValue);
	}

	public static void setPreferenceIntData(String key, int value) {
		// commit() writes synchronously, so the value is stored when this returns, and the calling
		// thread waits for it.
		getPreferences().edit().putInt(key, value).commit();
	}
}
