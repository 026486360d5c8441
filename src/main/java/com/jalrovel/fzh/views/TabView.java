/*
 * A TextView used as one item of a tab indicator, holding an index that getIndex reads back.
 */
package com.jalrovel.fzh.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TabPageIndicator 的一项，记住自己的序号
 */
public class TabView extends TextView {
	int index;

	public TabView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getIndex() {
		return index;
	}
}
