/*
 * ListView subclass with only the two standard constructors and no added behavior.
 */
package com.jalrovel.fzh.pagerviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 盘口列表（买卖五档、分笔），PagerViewTape 中使用
 */
public class PriListView extends ListView {

	public PriListView(Context context) {
		super(context);
	}

	public PriListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
