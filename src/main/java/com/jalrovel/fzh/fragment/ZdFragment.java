/*
 * Shows a sortable, paged ranking of stock quotes in a list and keeps it refreshed. Every request
 * goes through StockService.getMultiCurrStockDataEx with the domain, column code (coltype),
 * direction (stype) and window start (startxh). The reply comes back through refreshUI, which
 * names each row and gives a page of at most wantnum rows to the adapter. Scrolling to either end
 * moves startxh by count and requests again, and a header click restarts at 0 with a new sort.
 * Between onResume and onPause a scheduled task re-requests the current window, so the scroll,
 * sort and timer paths all share startxh, updown, firstY and isBack.
 */
package com.jalrovel.fzh.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrovel.fzh.AppContext;
import com.jalrovel.fzh.R;
import com.jalrovel.fzh.adapter.StockAdapter;
import com.jalrovel.fzh.service.StockService;
import com.jalrovel.fzh.service.UIListener;
import com.jalrovel.fzh.stock.EGetData;
import com.jalrovel.fzh.stock.bean.sim_codeinfo;
import com.jalrovel.fzh.stock.bean.sim_hqinfo;
import com.jalrovel.fzh.utils.IntentUtil;
import com.jalrovel.fzh.utils.UIHelper;
import com.jalrovel.fzh.views.MyListView;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@SuppressLint("NewApi")
public class ZdFragment extends Fragment implements UIListener{
	private Context context;
	private EGetData mEgetData = new EGetData();
	private sim_codeinfo mSimcodeinfo;
	private TextView tvMC, tvXJ, tvZD;
	/**
	 * Starts on the amount header, so a first click there counts as a repeat: sortType goes from 1
	 * to 2 (ASC) and is not reset to DESC.
	 */
	private int sortColumn = R.id.stock_amout;
	/**
	 * 0 matches no header id, so replies before any click clear no old marker.
	 */
	private int lastColumn = 0;
	/**
	 * Repeated clicks on one header cycle 1 (DESC), 2 (ASC), 0, 1; a click on another header sets
	 * it back to DESC.
	 */
	private int sortType = 1;
	/**
	 * Column code for requests before any header click; clicks replace it with 0, 6 or 12.
	 */
	private short coltype = 14;
	private short stype = 1;
	private short setDomain = 6;
	private static final short DESC = 1;
	private static final short ASC = 2;
	private MyListView listView;
	private ProgressBar progressBar, load_bar;
	private TextView load_tv;
	private LinearLayout parentLayout;
	/**
	 * Pixel offset of the top row, saved before a shift so setSelectionFromTop can put the same
	 * row back in the same place.
	 */
	private int firstY = 0;
	/**
	 * total, firstItem, lastItem and visibleCount are refreshed on every onScroll call.
	 */
	private int total;
	private int firstItem, lastItem, visibleCount;
	/**
	 * Step of a window shift. Because wantnum is 50, each shift keeps 10 rows from the previous
	 * page.
	 */
	private int count = 40;
	/**
	 * 1 after a shift toward the top, 2 after a shift toward the bottom, 0 after a header click;
	 * refreshUI uses it to choose how to restore the position.
	 */
	private int updown = 0;
	/** False while a window shift waits for its reply, so further scroll events send no other. */
	private boolean isBack = true;
	private int wantnum = 50;
	private int taskViewType = 0;
	/**
	 * Handed to the adapter before any reply. Nothing here assigns it, so rows reach the adapter
	 * only through setDate.
	 */
	private sim_hqinfo[] hqinfo;
	/**
	 * Index of the first ranked row in the window; 0 is the top of the list.
	 */
	private short startxh = 0;
	private sim_hqinfo[] tempDataBuf;
	private StockAdapter adapter;
	private ScheduledExecutorService mScheduledExecutorService;
	private boolean timeoutToastShown = false;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			loadRankData();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();
		View view = inflater.inflate(R.layout.activity_rank, null);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Domain and direction are read from AppContext each time the view is built.
		setDomain = AppContext.SORTTYPR;
		stype = AppContext.stype;
		progressBar = (ProgressBar) view.findViewById(R.id.loading_bar);
		initListView(view);
	}

	@Override
	public void refreshUI(Object... params) {
		// The spinner is hidden on any callback, including a timeout.
		progressBar.setVisibility(View.GONE);
		// Kind 2 carries a Short task id in params[1] and the row array in params[2]; 10000 is a
		// timeout.
		int what = (Integer) params[0];
		if (what == 2) {
			int taskId = (Short) params[1];
			if (taskId == 4203) {
				sim_hqinfo[] hqinfos = (sim_hqinfo[]) params[2];
				int index = 0;
				for (sim_hqinfo hqinfo : hqinfos) {
					// Stops at wantnum rows or at the first blank code. For example, 50 slots with
					// 32 real codes give index 32, and later slots are dropped.
					if((index == wantnum) || (new String(hqinfo.code).trim().length() == 0))
						break;
					
					// The name is looked up by market and code and decoded as GBK. If no entry is
					// found, the code itself is shown. If GBK is unsupported, the name stays unset
					// but the row is still counted.
					mSimcodeinfo = mEgetData.GetMemStkInfo(hqinfo.setcode,
							new String(hqinfo.code));
					try {
						if (mSimcodeinfo != null) {
							hqinfo.codeName = new String(mSimcodeinfo.Name,
									"GBK");
						} else {
							hqinfo.codeName = new String(hqinfo.code);
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					index++;
				}
				tempDataBuf = new sim_hqinfo[index];
				
				for(int i = 0; i < index; i++){
					tempDataBuf[i] = hqinfos[i];
				}
				load_bar.setVisibility(View.GONE);
				load_tv.setVisibility(View.GONE);
				// A full page means more rows may follow.
				if (tempDataBuf.length == wantnum) {
					adapter.setDate(tempDataBuf);
					// When startxh is 0 there is no earlier view to restore. Otherwise, after a
					// bottom shift with firstItem 45, the same row now sits at position 45 - 40 =
					// 5.
					if (startxh != 0)
						if (updown == 1)
							listView.setSelectionFromTop(count + 1, firstY);
						else if (updown == 2)
							listView.setSelectionFromTop(firstItem - count,
									firstY);
						else
							adapter.notifyDataSetChanged();
					else
						adapter.notifyDataSetChanged();
				} else if (tempDataBuf.length > 0 && tempDataBuf.length < wantnum) {
					if (tempDataBuf.length > visibleCount || startxh == 0) {
						// A short first page (startxh 0) is the whole list and is always shown.
						// With wantnum 50 and count 40, a short page longer than 9 + visibleCount rows
						// still reaches past the overlap, so the scroll position is restored too.
						adapter.setDate(tempDataBuf);
						adapter.notifyDataSetChanged();
						if (startxh != 0 && tempDataBuf.length > wantnum - count - 1 + visibleCount)
							listView.setSelectionFromTop(count + 1, firstY);
					} else if (startxh > 0) {
						// A later page no longer than the visible rows is too short to fill the
						// screen, so the start index steps back by visibleCount and the page is
						// requested again.
						startxh = (short) (startxh - visibleCount);
						StockService.getMultiCurrStockDataEx(ZdFragment.this, setDomain,
								coltype, startxh, (short) wantnum, stype, taskViewType, (short) 1008);
						// The retry is marked as a forward shift, so if its reply is full it is
						// placed by firstItem - count.
						updown = 2;
					}
				}
				// Any 4203 reply, whether full, short or empty, lets the next window shift go out.
				isBack = true;
				// Redrawn after the reply because the arrow reflects the click that asked for it.
				setSortRow(sortColumn, lastColumn, sortType);
			}
		}else if(what == 10000){
			isBack = true; // a page that timed out is waited for no more
			// The timeout toast is shown only once per fragment instance, because nothing shown
			// here resets timeoutToastShown.
			if(!timeoutToastShown){
				UIHelper.showCustomToast(context, "行情数据请求超时", R.drawable.icon_warning);
				timeoutToastShown = true;
			}
		}
	}

	/**
	 * A click restarts from row 0 with updown 0, so the reply is shown from the top without
	 * restoring a position.
	 */
	private class SortListener implements View.OnClickListener {
		public void onClick(View v) {
			startxh = 0;
			updown = 0;
			lastColumn = sortColumn;
			sortColumn = v.getId();
			sortType++;
			if (sortColumn == lastColumn) {
				if (sortType >= 3) {
					sortType = 0;
				}
			} else if (sortColumn != lastColumn) {
				sortType = DESC;
			}
			// Name maps to 0, price to 6, amount to 12. State 0 sends coltype 0 with stype 2,
			// which for the name header is the same request as ascending.
			switch (sortColumn) {
			case R.id.stock_name:
				if (sortType == DESC) {
					coltype = 0;
					stype = 1;
				} else if (sortType == ASC) {
					coltype = 0;
					stype = 2;
				} else {
					coltype = 0;
					stype =  2;
				}
				break;
			case R.id.stock_price:
				if (sortType == DESC) {
					coltype = 6;
					stype = 1;
				} else if (sortType == ASC) {
					coltype = 6;
					stype = 2;
				} else {
					coltype = 0;
					stype = 2;
				}
				break;
			case R.id.stock_amout:
				if (sortType == DESC) {
					coltype = 12;
					stype = 1;
				} else if (sortType == ASC) {
					coltype = 12;
					stype = 2;
				} else {
					coltype = 0;
					stype =  2;
				}
				break;
			default:
				break;
			}
			// Hidden again by refreshUI when the reply or timeout arrives.
			progressBar.setVisibility(View.VISIBLE);
			StockService.getMultiCurrStockDataEx(ZdFragment.this, setDomain, coltype,
					startxh, (short) wantnum, stype, taskViewType, (short) 1008);
		}
	}

	private void setSortListener() {
		tvMC.setOnClickListener(new SortListener());
		tvXJ.setOnClickListener(new SortListener());
		tvZD.setOnClickListener(new SortListener());
	}

	/**
	 * The arrow is an ImageSpan laid over a literal "[sortrow]" suffix. toString() returns the
	 * plain text with that suffix, so replace() can remove it.
	 */
	private void setSortRow(int sortColumn, int lastColumn, int sortType) {
		TextView tv_temp = null;
		TextView lastTextView = null;
		switch (lastColumn) {
		case R.id.stock_name:
			lastTextView = tvMC;
			break;
		case R.id.stock_price:
			lastTextView = tvXJ;
			break;
		case R.id.stock_amout:
			lastTextView = tvZD;
			break;
		default:
			break;
		}
		switch (sortColumn) {
		case R.id.stock_name:
			tv_temp = tvMC;
			break;
		case R.id.stock_price:
			tv_temp = tvXJ;
			break;
		case R.id.stock_amout:
			tv_temp = tvZD;
			break;
		default:
			break;
		}

		// The header that stays sorted is handled below, so its marker is not stripped twice.
		if (lastTextView != null && (lastTextView != tv_temp)) {
			lastTextView
					.setText(lastTextView.getText().toString().replace("[sortrow]", ""));
		}

		if (tv_temp != null) {
			// Stripping first keeps a single marker, since this runs after every reply, including
			// timer refreshes.
			tv_temp.setText(tv_temp.getText().toString().replace("[sortrow]", ""));
			Drawable drawable;
			if (sortType == DESC)
				drawable = context.getResources().getDrawable(R.drawable.down);
			else if (sortType == ASC)
				drawable = context.getResources().getDrawable(R.drawable.up);
			else
				drawable = context.getResources().getDrawable(R.drawable.white);
			// A drawable starts with empty bounds, so without this the span would draw nothing.
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight());
			SpannableString spannable = new SpannableString(tv_temp.getText().toString() + "[sortrow]");
			ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
			// The span starts at the end of the stripped label and covers the 9 marker characters,
			// so the image replaces their text.
			spannable.setSpan(
					span,
					tv_temp.getText().length(),
					tv_temp.getText().length()
							+ "[sortrow]".length(),
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			tv_temp.setText(spannable);
		}
	}
	
	private void initListView(View view) {
		// The footer's bar and text are kept so they can be shown while a shifted page loads.
		parentLayout = (LinearLayout) LinearLayout.inflate(context, R.layout.loadbar, null);
		load_tv = (TextView) parentLayout.findViewById(R.id.load_tv);
		load_bar = (ProgressBar) parentLayout.findViewById(R.id.load_bar);
		load_tv.setVisibility(View.GONE);
		load_bar.setVisibility(View.GONE);
		listView = (MyListView) view.findViewById(R.id.listView1_flan);
		// A loadbar row is added as footer and another as header. That is why the scroll math
		// subtracts 2 and why the top row is child 1.
		listView.addFooterView(parentLayout);
		listView.addHeaderView(LinearLayout.inflate(context, R.layout.loadbar, null));
		tvMC = (TextView) view.findViewById(R.id.stock_name);
		tvXJ = (TextView) view.findViewById(R.id.stock_price);
		tvZD = (TextView) view.findViewById(R.id.stock_amout);
		setSortListener();
		// A transparent cache hint keeps rows from being painted with a solid colour while
		// scrolling.
		listView.setCacheColorHint(0);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Example: 50 data rows plus header and footer give 52, so total is 50; with first
				// 40 and 12 visible, lastItem is 50, so the bottom is reached once the footer
				// shows.
				total = totalItemCount - 2;
				firstItem = firstVisibleItem;
				lastItem = firstVisibleItem + visibleItemCount - 2;
				visibleCount = visibleItemCount;
			}
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (!isBack)
					return;
				// Once past the first page, any scroll state change shows the footer indicator
				// until a reply or the end-of-list branch hides it.
				if (startxh != 0) {
					load_bar.setVisibility(View.VISIBLE);
					load_tv.setVisibility(View.VISIBLE);
				}
				// At the bottom of a full page, the window advances by count (40) while fetching
				// wantnum (50), so 10 rows overlap the previous page; a shorter page is the end of
				// the list. One shift at a time: the next waits for the reply.
				if (total == lastItem) {
					if (total == wantnum) {
						startxh = (short) (startxh + count);
						StockService.getMultiCurrStockDataEx(ZdFragment.this, setDomain, coltype,
								startxh, (short) wantnum, stype, taskViewType, (short) 1008);
						firstY = listView.getChildAt(0).getTop();
						updown = 2;
						isBack = false;
					} else {
						load_bar.setVisibility(View.GONE);
						load_tv.setVisibility(View.GONE);
					}
				} else if (1 == firstItem || firstItem == 0) {
					if (startxh != 0) {
						// Clamped at 0, so for example a start of 30 goes to 0 rather than -10.
						startxh = (short) (startxh - count >0 ? (startxh - count) : 0);
						StockService.getMultiCurrStockDataEx(ZdFragment.this, setDomain,
								coltype, startxh, (short) wantnum, stype, taskViewType, (short) 1008);
						firstY = listView.getChildAt(1).getTop();
						updown = 1;
						isBack = false;
					}
				}
			}
		});
		adapter = new StockAdapter(context, hqinfo);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only opens a row while MyListView's isScrolling flag is set. The tag holds a
				// StockAdapter.TextViewColumn whose quote goes to IntentUtil.toActivity, and rows
				// without a tag are skipped.
				if(listView.isScrolling){
					Object tag = view.getTag();
					if(tag != null){
						StockAdapter.TextViewColumn tx = (StockAdapter.TextViewColumn)tag;
						sim_hqinfo hqinfo = tx.hq;
						if(null != hqinfo)
							IntentUtil.toActivity(hqinfo, context);
					}
				}
			}
		});
		// First request for the window and sort set above.
		loadRankData();
	}
	
	/**
	 * Stopping first keeps at most one scheduler. The first tick comes after one full period, and
	 * a rate of 0 or less makes scheduleAtFixedRate throw.
	 */
	private void startTask(){
		stopTask();
		int time = AppContext.hqRefreshRate;
		mScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		mScheduledExecutorService.scheduleAtFixedRate(new RankTask(),
				time, time, TimeUnit.SECONDS);
	}
	
	private void stopTask(){
		if(mScheduledExecutorService != null){
			// Pending ticks are cancelled, and the field is cleared so a second stop does nothing.
			mScheduledExecutorService.shutdownNow();
			mScheduledExecutorService = null;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		stopTask();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		startTask();
	}

	private class RankTask implements Runnable {
		@Override
		public void run() {
			synchronized (ZdFragment.this) {
				handler.sendEmptyMessage(0);
			}
		}
	}

	/**
	 * Requests the current window and sort again. It is used for the first load and for each timer
	 * tick.
	 */
	private void loadRankData() {
		StockService.getMultiCurrStockDataEx(ZdFragment.this, setDomain, coltype, startxh,
				(short) wantnum, stype, taskViewType, (short) 1008);
	}
}
