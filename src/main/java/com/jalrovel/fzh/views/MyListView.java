package com.jalrovel.fzh.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A ListView whose isScrolling tells a tap from a drag: the screens open a row only while it is
 * true. Despite its name it is true from a touch down until the finger moves past the touch slop,
 * so a plain tap opens the row and the end of a scroll does not. It is followed in
 * dispatchTouchEvent rather than through a scroll listener, since the screens set their own.
 */
public class MyListView extends ListView {

	public boolean isScrolling = true;
	private float downY;
	private int touchSlop;

	public MyListView(Context context) {
		this(context, null);
	}

	public MyListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public MyListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			isScrolling = true;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getY() - downY) > touchSlop) {
				isScrolling = false;
			}
			break;
		default:
			break;
		}
		return super.dispatchTouchEvent(ev);
	}
}
