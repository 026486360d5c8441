/*
 * The same popup as MACDWindow, but inflated from activity_time_window, which must also hold the
 * pop_lsit list.
 */
package com.jalrovel.fzh.views;

import android.content.Context;

import com.jalrovel.fzh.R;
import com.jalrovel.fzh.entity.PopTypeData;

import java.util.List;

/**
 * 复权选择菜单
 */
public class TQWindow extends MACDWindow {

	public TQWindow(Context context, List<PopTypeData> datas) {
		super(context, datas, R.layout.activity_time_window);
	}
}
