/*
 * Shows a quote's order book and its trade ticks. setHqData fills two tape lists, one for sell
 * levels and one for buy levels, while setTick and setGjsTick fill the third list and jump to its
 * end. The scroll listener records which rows of that third list are visible. The touch listener
 * installed by setParentScrollView uses those values to decide whether an enclosing ScrollView may
 * take the gesture. Adapters read dfprice when they are built, so setFormat must be called before
 * the data setters.
 */
package com.jalrovel.fzh.pagerviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.jalrovel.fzh.R;
import com.jalrovel.fzh.adapter.SimTickAdapter;
import com.jalrovel.fzh.adapter.TapeAdapter;
import com.jalrovel.fzh.stock.bean.sim_hqinfo;
import com.jalrovel.fzh.stock.bean.sim_tick;
import com.jalrovel.fzh.views.IPagerView;

import java.text.DecimalFormat;
import java.util.Arrays;

/**
 * 即时行情 - 胶带
 */
public class PagerViewTape extends LinearLayout implements IPagerView {
	private Context context;
	private PriListView listView;
	private PriListView sellPriListView, buyPriListView;
	/**
	 * Updated by the scroll listener: lastItem is one past the last visible row, so it equals
	 * total once the bottom row is on screen.
	 */
	private int firstItem, lastItem, total;
	/**
	 * Y position of the previous touch event, compared with the current one to tell which way the
	 * finger moved.
	 */
	private float lastY;
	private DecimalFormat  dfprice;

	public PagerViewTape(Context context) {
		this(context, null);
	}

	public PagerViewTape(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		inflate(context, R.layout.pager_tape, this);
		sellPriListView = (PriListView) findViewById(R.id.sell_list);
		buyPriListView = (PriListView) findViewById(R.id.buy_list);
		listView = (PriListView) findViewById(R.id.listView1);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				firstItem = firstVisibleItem;
				total = totalItemCount;
				lastItem = firstVisibleItem + visibleItemCount;
			}
		});
	}

	public void setParentScrollView(final ScrollView parentScrollView) {
		listView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				float nowY = event.getY();
				// Lifting the finger hands scrolling back to the parent. During a drag, the parent
				// may also take over when the finger moves down with row 0 visible, or moves up
				// with the last row visible; otherwise the parent is blocked so the inner list
				// scrolls.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					parentScrollView.requestDisallowInterceptTouchEvent(false);
				} else {
					// 判断滑动方向（下滑、上滑）
					if (nowY - lastY > 0 && firstItem == 0) {
						parentScrollView
								.requestDisallowInterceptTouchEvent(false);
					} else if (nowY - lastY < 0 && lastItem == total) {
						parentScrollView
								.requestDisallowInterceptTouchEvent(false);
					} else {
						parentScrollView
								.requestDisallowInterceptTouchEvent(true);
					}
				}
				lastY = nowY;
				// Returning false still lets the list handle the event and scroll itself.
				return false;
			}
		});
	}

	@Override
	public String getPagerName() {
		return context.getString(R.string.stock_tape_1);
	}

	@Override
	public View getPagerView() {
		return this;
	}

	public void setHqData(sim_hqinfo m_Hq) {
		int[] sell = m_Hq.Sellv;
		int[] buy = m_Hq.Buyv;
		// Both loops run over Sellv.length, so Buyv needs at least that many entries, and Sellv
		// must be non-empty or all[-1] throws. After sorting, the last element is the largest
		// volume on either side, and both adapters get it as a shared max so buy and sell bars use
		// one scale.
		int[] all = new int[m_Hq.Sellv.length + m_Hq.Sellv.length];
		for (int i = 0; i < m_Hq.Sellv.length; i++) {
			all[i] = sell[i];
		}
		for (int i = 0; i < m_Hq.Sellv.length; i++) {
			all[m_Hq.Sellv.length + i] = buy[i];
		}
		Arrays.sort(all);
		int max = all[all.length - 1];
		sellPriListView.setAdapter(new TapeAdapter(context, max, m_Hq.Sellv,
				m_Hq.Sellp, true,dfprice));
		buyPriListView.setAdapter(new TapeAdapter(context, max, m_Hq.Buyv,
				m_Hq.Buyp, false,dfprice));
	}

	public void setTick(sim_tick[] ticks) {
		listView.setAdapter(new SimTickAdapter(context, ticks,dfprice));
		listView.setSelection(listView.getAdapter().getCount());// 让第一个显示的可见项是最后一行(数据行)
	}
	public void setGjsTick(sim_tick[] ticks,short setcode ) {
		// Builds fresh sim_tick objects, so the caller's ticks are not changed while gjsNowVol is
		// filled in.
		sim_tick[] tmpticks = new sim_tick[ticks.length];
		for (int i = 0; i < ticks.length; i++) {
			tmpticks[i] = new sim_tick();
			tmpticks[i].InOutFlag = ticks[i].InOutFlag;
			tmpticks[i].Minute = ticks[i].Minute;
			tmpticks[i].Now = ticks[i].Now;
			tmpticks[i].NowVol = ticks[i].NowVol;
			// The first tick keeps its own Now, and each later tick gets the change from the tick
			// before it. For example, Now values 100, 103, 101 give 100, 3, -2.
			if(i==0){
				tmpticks[i].gjsNowVol = ticks[i].Now;
			}else{
				tmpticks[i].gjsNowVol = ticks[i].Now -ticks[i-1].Now;
			}			
			
		}
		listView.setAdapter(new SimTickAdapter(context, tmpticks, dfprice));
		listView.setSelection(listView.getAdapter().getCount());		
	}
	public void setFormat(DecimalFormat dfprice) {
		this.dfprice = dfprice;	
	}
	
}
