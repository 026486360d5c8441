/*
 * Reports whether the device has an active network that is connected. It gets the system service
 * from the app-wide AppContext.context, so callers need no Context.
 */
package com.jalrovel.fzh.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jalrovel.fzh.AppContext;

/**
 * 网络状态
 */
public class NetStateUtil {

	/**
	 * 是否有可用网络 (uses AppContext.context; called from background threads too)
	 */
	public static boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) AppContext.context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A null info means there is no active network at all.
		return info != null && info.isConnected();
	}
}
