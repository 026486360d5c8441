/*
 * Shared UI helpers: a plain toast and a custom centered one, closing every Activity in the static
 * activities list (which callers fill), and formatting numbers with 万 (10^4) and 亿 (10^8)
 * suffixes.
 */
package com.jalrovel.fzh.utils;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrovel.fzh.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 界面公共方法：提示、退出、数值格式化
 */
public class UIHelper {
	/**
	 * 已打开的界面，退出时逐个关闭
	 */
	public static List<Activity> activities = new ArrayList<Activity>();

	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void showCustomToast(Context context, String msg) {
		// Delegates with iconRes 0, so no icon is shown.
		showCustomToast(context, msg, 0);
	}

	/**
	 * Toast in the toast_frame layout; iconRes 0 shows no icon.
	 */
	public static void showCustomToast(Context context, String msg, int iconRes) {
		View view = LayoutInflater.from(context).inflate(R.layout.toast_frame, null);
		view.setBackgroundResource(R.drawable.toast_frame);
		((TextView) view.findViewById(R.id.message)).setText(msg);
		ImageView icon = (ImageView) view.findViewById(R.id.icon);
		// 0 is never a valid resource id, so it stands for 'no icon'; GONE also removes the icon's
		// space.
		if (iconRes != 0) {
			icon.setImageResource(iconRes);
		} else {
			icon.setVisibility(View.GONE);
		}
		Toast toast = new Toast(context);
		toast.setView(view);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * 关闭加载框（没有界面显示加载框，此处无事可做）
	 */
	public static void dismissDialog() {
	}

	/**
	 * 关闭所有已打开的界面
	 */
	public static void exitApp() {
		// Null entries and activities already finishing are skipped; the list is cleared
		// afterwards, so no Activity reference is kept.
		for (Activity activity : activities) {
			if (activity != null && !activity.isFinishing()) {
				activity.finish();
			}
		}
		activities.clear();
	}

	/**
	 * 成交量坐标：万/亿
	 */
	public static String formatVolume(long vol) {
		// Example: 123456789 gives '1.23亿', 56789 gives '5.7万', and 9999 stays '9999'.
		if (Math.abs(vol) >= 100000000L)
			return new DecimalFormat("0.00").format(vol / 100000000.0) + "亿";
		if (Math.abs(vol) >= 10000L)
			return new DecimalFormat("0.0").format(vol / 10000.0) + "万";
		return String.valueOf(vol);
	}

	/**
	 * 金额/数量：两位小数，万/亿
	 */
	public static String formatPrice(double value) {
		DecimalFormat df = new DecimalFormat("0.00");
		// Example: 25000 gives '2.50万' and 1234.5 gives '1234.50'; negative values take their
		// suffix from the absolute value.
		if (Math.abs(value) >= 100000000d)
			return df.format(value / 100000000d) + "亿";
		if (Math.abs(value) >= 10000d)
			return df.format(value / 10000d) + "万";
		return df.format(value);
	}

	/**
	 * 同 formatPrice，不足一万时取整
	 */
	public static String formatPriceN(double value) {
		// Below 10000 the value is rounded to a whole number with DecimalFormat's HALF_EVEN mode,
		// e.g. 12.5 gives '12' and 13.5 gives '14'.
		if (Math.abs(value) >= 10000d)
			return formatPrice(value);
		return new DecimalFormat("0").format(value);
	}
}
