/*
 * Starts a quote screen for a security, choosing the Activity class from its setcode and code
 * prefix. The sim_hqinfo overload picks landscape or portrait classes from the current orientation
 * and passes code, setcode and name extras. The sim_codeinfo overload always uses portrait
 * classes.
 */
package com.jalrovel.fzh.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.jalrovel.fzh.activity.BHLandActivity;
import com.jalrovel.fzh.activity.BHPortraitActivity;
import com.jalrovel.fzh.activity.SpotLandActivity;
import com.jalrovel.fzh.activity.SpotPortraitActivity;
import com.jalrovel.fzh.activity.StockLandActivity;
import com.jalrovel.fzh.activity.StockPortraitActivity;
import com.jalrovel.fzh.activity.ZSLandActivity;
import com.jalrovel.fzh.activity.ZSPortraitActivity;
import com.jalrovel.fzh.stock.bean.sim_codeinfo;
import com.jalrovel.fzh.stock.bean.sim_hqinfo;

public class IntentUtil {
	
	public static void toActivity(sim_hqinfo hq, Context mContext) {
		// A null hq starts nothing.
		if (hq == null) {
			return;
		}
		Intent intent = null;
		String code = new String(hq.code);

		// ORIENTATION_UNDEFINED is handled like landscape; portrait and any other value fall to
		// default.
		switch (mContext.getResources().getConfiguration().orientation) {
		case Configuration.ORIENTATION_UNDEFINED:
		case Configuration.ORIENTATION_LANDSCAPE:
			// The first match wins: setcode 7 goes to BH, 8 to 10 go to Stock, any other setcode
			// above 1 goes to Spot, and only setcode 1 or lower reaches the code-prefix test. For
			// example, code 000001 goes to ZS with setcode 1 but to Stock with setcode 0.
			if (hq.setcode == 7) {
				intent = new Intent(mContext, BHLandActivity.class);
			} else if (hq.setcode == 8 || hq.setcode == 9 || hq.setcode == 10) {
				intent = new Intent(mContext, StockLandActivity.class);
			} else if (hq.setcode > 1) {
				intent = new Intent(mContext, SpotLandActivity.class);
			} else if (code.startsWith("39") || code.startsWith("99")
					|| (code.startsWith("000") && hq.setcode == 1)) {
				intent = new Intent(mContext, ZSLandActivity.class);
			} else {
				intent = new Intent(mContext, StockLandActivity.class);
			}

			// Receivers read these extras under the keys code, setcode and name.
			intent.putExtra("code", new String(hq.code));
			intent.putExtra("setcode", hq.setcode);
			intent.putExtra("name", hq.codeName);
			mContext.startActivity(intent);
			break;
		default:
			// Same selection order as the landscape branch, using the portrait classes.
			if (hq.setcode == 7) {
				intent = new Intent(mContext, BHPortraitActivity.class);
			} else if (hq.setcode == 8 || hq.setcode == 9 || hq.setcode == 10) {
				intent = new Intent(mContext, StockPortraitActivity.class);
			} else if (hq.setcode > 1) {
				intent = new Intent(mContext, SpotPortraitActivity.class);
			} else if (code.startsWith("39") || code.startsWith("99")
					|| (code.startsWith("000") && hq.setcode == 1)) {
				intent = new Intent(mContext, ZSPortraitActivity.class);
			} else {
				intent = new Intent(mContext, StockPortraitActivity.class);
			}
			intent.putExtra("code", new String(hq.code));
			intent.putExtra("setcode", hq.setcode);
			intent.putExtra("name", hq.codeName);
			mContext.startActivity(intent);
			break;
		}

	}

	/**
	 * Always opens a portrait screen whatever the orientation, and passes no name extra.
	 * codeinfo and codeinfo.Code must not be null.
	 */
	public static void toActivity(sim_codeinfo codeinfo, Context mContext) {
		Intent intent = null;
		String code = new String(codeinfo.Code);
		// Same selection order as the sim_hqinfo overload.
		if (codeinfo.setcode == 7) {
			intent = new Intent(mContext, BHPortraitActivity.class);
		} else if (codeinfo.setcode == 8 || codeinfo.setcode == 9 || codeinfo.setcode == 10) {
			intent = new Intent(mContext, StockPortraitActivity.class);
		} else if (codeinfo.setcode > 1) {
			intent = new Intent(mContext, SpotPortraitActivity.class);
		} else if (code.startsWith("39") || code.startsWith("99")
				|| (code.startsWith("000") && codeinfo.setcode == 1)) {
			intent = new Intent(mContext, ZSPortraitActivity.class);
		} else {
			intent = new Intent(mContext, StockPortraitActivity.class);
		}
		intent.putExtra("code", new String(codeinfo.Code));
		intent.putExtra("setcode", codeinfo.setcode);
		mContext.startActivity(intent);
	}

}
