/*
 * Reuses the whole landscape chart screen and overrides only its two hooks: the adjustment button
 * is hidden, and portrait goes to ZSPortraitActivity, to which the parent still adds code and
 * setcode.
 */
package com.jalrovel.fzh.activity;

import android.content.Intent;
import android.view.View;

import com.jalrovel.fzh.R;

/**
 * 指数横屏Activity：与个股横屏相同，只是指数不复权，转竖屏回到指数分时
 */
public class ZSLandActivity extends StockLandActivity {

	/**
	 * 指数不复权
	 */
	@Override
	protected void initFuquan() {
		findViewById(R.id.btn_fuquan).setVisibility(View.GONE);
	}

	/**
	 * 竖屏：回到指数分时
	 */
	@Override
	protected Intent portraitIntent(String codeName) {
		Intent intent = new Intent();
		intent.setClass(ZSLandActivity.this, ZSPortraitActivity.class);
		intent.putExtra("name", codeName);
		return intent;
	}
}
