/*
 * A row of equal-width text tabs that initTab builds from titles, with a glide view slid under the
 * selected tab. Clicks and setCurrentItem both go through select(), which recolors the tabs and
 * moves the glide, and then notify the listener; initTab selects without notifying. The glide is
 * sized from the view's width, so it is placed again after each size change.
 */
package com.jalrovel.fzh.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrovel.fzh.R;

/**
 * 行情页的选项卡，选中项下方的滑块随之移动。
 * setCurrentItem 和点击（含再次点击已选项）都会通知监听者。
 */
public class AnimationTab extends LinearLayout {

	public interface OnTabChangeListener {
		void tabChange(int index, View v);
	}

	private LinearLayout widgetMain;
	private View btnGlide;
	private TextView[] tabs = new TextView[0];
	private int currIndex = 0;
	private OnTabChangeListener listener;

	public AnimationTab(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.animation_tab_widget,
				this, true);
		widgetMain = (LinearLayout) findViewById(R.id.widget_main);
		btnGlide = findViewById(R.id.btn_glide);
	}

	public void initTab(String[] titles) {
		widgetMain.removeAllViews();
		tabs = new TextView[titles.length];
		for (int i = 0; i < titles.length; i++) {
			TextView tv = new TextView(getContext());
			tv.setText(titles[i]);
			tv.setGravity(Gravity.CENTER);
			final int index = i;
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setCurrentItem(index);
				}
			});
			// Width 0 with weight 1 gives every tab an equal share of the row.
			widgetMain.addView(tv, new LinearLayout.LayoutParams(0,
					LayoutParams.MATCH_PARENT, 1));
			tabs[i] = tv;
		}
		// Keeps the previous selection if that tab still exists; otherwise it falls back to tab 0.
		select(currIndex < titles.length ? currIndex : 0);
	}

	public void setCurrentItem(int index) {
		if (index < 0 || index >= tabs.length)
			return;
		select(index);
		if (listener != null)
			listener.tabChange(index, tabs[index]);
	}

	private void select(int index) {
		currIndex = index;
		for (int i = 0; i < tabs.length; i++) {
			tabs[i].setTextColor(getResources().getColor(
					i == index ? R.color.main_tab_select_color
							: R.color.main_tab_unselect_color));
		}
		moveGlide();
	}

	private void moveGlide() {
		// The width is 0 before layout, so the glide is placed later by onSizeChanged.
		if (tabs.length == 0 || getWidth() == 0)
			return;
		// Example: a width of 600 with 4 tabs gives a 150-wide glide, and tab 2 sits at x 300.
		int w = getWidth() / tabs.length;
		btnGlide.getLayoutParams().width = w;
		btnGlide.requestLayout();
		btnGlide.setTranslationX(w * currIndex);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Posted so the glide's requestLayout runs after the current layout pass.
		post(new Runnable() {
			@Override
			public void run() {
				moveGlide();
			}
		});
	}

	public void setOnTabChangeListener(OnTabChangeListener l) {
		listener = l;
	}
}
