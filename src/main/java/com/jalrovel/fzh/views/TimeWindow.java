/*
 * Hands MACDWindow the option list together with the activity_time_window layout, so this popup
 * differs only in its layout.
 */
package com.jalrovel.fzh.views;

import android.content.Context;

import com.jalrovel.fzh.R;
import com.jalrovel.fzh.entity.PopTypeData;

import java.util.List;

/**
 * 分钟周期选择菜单
 */
public class TimeWindow extends MACDWindow {

	public TimeWindow(Context context, List<PopTypeData> datas) {
		super(context, datas, R.layout.activity_time_window);
	}
}
