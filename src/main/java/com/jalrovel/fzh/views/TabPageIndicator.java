/*
 * A horizontally scrolling strip of TabView items that initTab builds from vpi_tab layouts.
 * select() marks one tab as selected and colors it, and turns the rest white. setCurrentItem also
 * scrolls the chosen tab toward the center and notifies the listener, while initTab selects tab 0
 * without notifying.
 */
package com.jalrovel.fzh.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.jalrovel.fzh.R;

/**
 * 横向可滚动的选项条（横屏页的周期、指标），不依赖 ViewPager。
 * setCurrentItem 和点击都会通知监听者。
 */
public class TabPageIndicator extends HorizontalScrollView {

	public interface OnTabChangeListener {
		void tabChange(TabView view);
	}

	private LinearLayout tabLayout;
	private TabView[] tabs = new TabView[0];
	private int currIndex = 0;
	private OnTabChangeListener listener;

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		tabLayout = new LinearLayout(context);
		addView(tabLayout, new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT));
	}

	public void initTab(String[] titles) {
		tabLayout.removeAllViews();
		tabs = new TabView[titles.length];
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (int i = 0; i < titles.length; i++) {
			View item = inflater.inflate(R.layout.vpi_tab, tabLayout, false);
			// The layout's text1 view must be a TabView; its index field is what a click reports.
			final TabView tab = (TabView) item.findViewById(android.R.id.text1);
			tab.index = i;
			tab.setText(titles[i]);
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setCurrentItem(tab.getIndex());
				}
			});
			tabLayout.addView(item);
			tabs[i] = tab;
		}
		// Always starts at tab 0 and does not notify the listener.
		select(0);
	}

	public void setCurrentItem(int index) {
		if (index < 0 || index >= tabs.length)
			return;
		select(index);
		final View item = (View) tabs[index].getParent();
		post(new Runnable() {
			@Override
			public void run() {
				// Posted so layout positions are known. Example: an item at left 500 with width
				// 100 in a 400-wide strip scrolls to 350, which centers it; smoothScrollTo clamps
				// the position to the scrollable range.
				smoothScrollTo(item.getLeft() - (getWidth() - item.getWidth()) / 2, 0);
			}
		});
		if (listener != null)
			listener.tabChange(tabs[index]);
	}

	private void select(int index) {
		currIndex = index;
		for (int i = 0; i < tabs.length; i++) {
			tabs[i].setSelected(i == index);
			tabs[i].setTextColor(i == index ? getResources().getColor(
					R.color.main_tab_select_color) : Color.WHITE);
		}
	}

	public int getCurrIndex() {
		return currIndex;
	}

	public void setOnTabChangeListener(OnTabChangeListener l) {
		listener = l;
	}
}
