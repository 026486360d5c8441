/*
 * Converts dp to pixels with the system density, rounding by adding 0.5; at density 1.5, 10 dp
 * gives 15.
 */
package com.jalrovel.fzh.stock;

import android.content.res.Resources;

/**
 * dp 与像素换算（类加载时即被调用，故不依赖传入的 Context）
 */
public class DisplayUtils {

	public static int dipToPixel(int dip) {
		float density = Resources.getSystem().getDisplayMetrics().density;
		return (int) (dip * density + 0.5f);
	}
}
