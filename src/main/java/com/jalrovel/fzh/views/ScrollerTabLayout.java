/*
 * A TableLayout that, once setViewGroup has given it the outer ScrollView, keeps that ScrollView
 * from taking a gesture that moves more sideways than vertically.
 */
package com.jalrovel.fzh.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;
import android.widget.TableLayout;

/**
 * 行情页的标题行：横向滑动时不让外层 ScrollView 截走事件（用于左右滑切换证券）
 */
public class ScrollerTabLayout extends TableLayout {
	private ScrollView parent;
	private float downX, downY;

	public ScrollerTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setViewGroup(ScrollView parent) {
		this.parent = parent;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (parent != null) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = ev.getX();
				downY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				// Measured from the down point, e.g. a move of dx 30 and dy 10 keeps the gesture
				// with this view.
				if (Math.abs(ev.getX() - downX) > Math.abs(ev.getY() - downY))
					parent.requestDisallowInterceptTouchEvent(true);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Releases the lock when the gesture ends.
				parent.requestDisallowInterceptTouchEvent(false);
				break;
			}
		}
		return super.dispatchTouchEvent(ev);
	}
}
