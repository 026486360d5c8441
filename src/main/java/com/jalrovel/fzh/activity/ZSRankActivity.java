/*
 * Shows a ranked stock list for one category as a sliding window of wantnum rows, fetched through
 * StockService and re-sorted by tapping the name, price or amount headers. Every reply comes back
 * through refreshUI, which fills in stock names, hands the rows to StockAdapter, restores the
 * scroll position and marks the sorted header with an arrow. Scrolling to either edge of the list
 * moves the window start startxh by count and sends a new request. A single-thread timer, started
 * in onResume and stopped in onPause, posts to the handler so the current window is fetched again
 * on the main thread. The fields startxh, coltype, stype, updown and firstY are set before a
 * request and read when its reply arrives.
 */
package com.jalrovel.fzh.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.jalrovel.fzh.utils.NetStateUtil;
import com.jalrovel.fzh.utils.UIHelper;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ZSRankActivity extends Activity implements UIListener,
		AbsListView.OnScrollListener {
	private ListView listView;
	private StockAdapter adapter;
	private sim_hqinfo[] hqinfo;
	private LinearLayout backLayout;
	private EGetData mEgetData = new EGetData();
	private sim_codeinfo tsSimcodeinfo;
	private ProgressBar progressBar;
	private TextView tvMC;
	private TextView tvXJ;
	private TextView tvZD;
	/**
	 * Sort states, stored in sortType and sent as stype. Repeated header taps cycle through DESC
	 * (1), ASC (2) and a third state, 0, that has no column sort.
	 */
	private static final short ASC = 2;
	private static final short DESC = 1;
	/**
	 * View id of the header that carries the sort arrow. It starts on the amount column, which
	 * matches the descending order of the first request.
	 */
	private int sortColumn = R.id.stock_amout;
	private int lastColumn = 0;
	private int sortType = DESC;

	private int wantnum = 30;
	private int taskViewType = 0;
	/**
	 * Index of the first ranked row in the current window, sent as the start of each request.
	 */
	private short startxh = 0;
	/**
	 * Column code and order sent with every request after the first. The value 14 stays in use
	 * until a header is tapped.
	 */
	private short coltype = 14;
	private short stype = DESC;
	private short setDomain = 11;
	private Intent intent;
	private int lastItem ;
	private int firstItem;
	private int total ;
	/**
	 * Pixel top of a visible child, saved before a shift and reused as the offset when the new
	 * window is positioned.
	 */
	private int firstY = 0;
	private int visibleCount = 0;
	/**
	 * Step by which the window moves. With wantnum 30, consecutive windows overlap by 10 rows.
	 */
	private int count = 20;
	/**
	 * Direction of the pending shift: 1 is up, 2 is down and 0 is none. The reply reads it to
	 * choose which row to select.
	 */
	private int updown = 0;
	/**
	 * False while a window shift waits for its reply, so further scroll events send no other.
	 */
	private boolean isBack = true;
	/**
	 * Limits the timeout toast to one per activity instance, however many requests time out.
	 */
	private boolean timeoutToastShown = false;
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			updateRankData();
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UIHelper.activities.add(this);
		setContentView(R.layout.activity_zsrank);
		intent = getIntent();
		setTitle(intent.getStringExtra("categoryname"));
		backLayout = (LinearLayout) findViewById(R.id.back_layout);

		// Footer loading bar, hidden until a window shift begins.
		parentLayout = (LinearLayout) LinearLayout.inflate(this, R.layout.loadbar, null);
		load_tv = (TextView) parentLayout.findViewById(R.id.load_tv);
		load_bar = (ProgressBar) parentLayout.findViewById(R.id.load_bar);
		load_tv.setVisibility(View.GONE);
		load_bar.setVisibility(View.GONE);

		listView = (ListView) findViewById(R.id.listView1_flan);
		listView.addFooterView(parentLayout);
		// With this header and the footer, the list has two more positions than data rows.
		// onScroll subtracts them, and the selection positions below allow for them.
		listView.addHeaderView(LinearLayout.inflate(this, R.layout.loadbar, null));
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setOnScrollListener(this);
		progressBar = (ProgressBar) findViewById(R.id.loading_bar);
		adapter = new StockAdapter(this, hqinfo);
		listView.setAdapter(adapter);
		
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position counts the header, so the item comes from the list rather than from
				// an index into the data array.
				sim_hqinfo item = (sim_hqinfo) listView.getItemAtPosition(position);
				IntentUtil.toActivity(item, ZSRankActivity.this);
			}
		});

		tvMC = (TextView) findViewById(R.id.stock_name);
		tvXJ = (TextView) findViewById(R.id.stock_price);
		tvZD = (TextView) findViewById(R.id.stock_amout);
		setSortListener();
		if (NetStateUtil.isNetworkAvailable()) {
			// The first load asks for 30 rows from index 0 on column 14, descending, with request
			// code 1009. Every later request uses 1008.
			StockService.getMultiCurrStockDataEx(ZSRankActivity.this, setDomain, (short) 14,
					startxh, (short) wantnum, DESC, taskViewType, (short) 1009);
			
		}
		backLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
	}

	private sim_hqinfo[] tempDataBuf;
	@Override
	public void refreshUI(Object... params) {
		// The spinner is hidden for every reply, even one that arrives after the activity is
		// finishing.
		progressBar.setVisibility(View.GONE);
		if (!ZSRankActivity.this.isFinishing()) {
			int type = (Integer) params[0];
			switch (type) {
			case 2:
				// Only type 2 replies with code 4203 carry rows. Other type 2 replies only redraw
				// the sort arrow.
				if ((Short) params[1] == 4203) {
					sim_hqinfo[] stockDataBuf = (sim_hqinfo[]) params[2];
					int index = 0;
					for (sim_hqinfo stock : stockDataBuf) {
						// Rows are taken until wantnum is reached or a code is blank, so any
						// padding after the real rows is dropped. index ends as the count of
						// usable rows.
						if(index == wantnum || new String(stock.code).trim().length()==0){
							break;
						}
						// Names come from the in-memory code table, decoded as GBK. A code that is
						// not found shows the code itself, and a decoding failure leaves codeName
						// unchanged.
						tsSimcodeinfo = mEgetData.GetMemStkInfo(stock.setcode,
								new String(stock.code));
						try {
							if (tsSimcodeinfo != null) {
								stock.codeName = new String(tsSimcodeinfo.Name,
										"GBK");
							}else{
								stock.codeName = new String(stock.code);
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						index++;
					}
					// The copy is sized to the usable rows, so the adapter never receives the
					// blank entries.
					tempDataBuf = new sim_hqinfo[index];
					for(int i = 0; i < index; i++){
						tempDataBuf[i] = stockDataBuf[i];
					}
					load_bar.setVisibility(View.GONE);
					load_tv.setVisibility(View.GONE);
					
					if(tempDataBuf.length == wantnum){
						adapter.setDate(tempDataBuf);
						if(startxh!=0){
							if(updown == 1){//向上
								// After moving up by count, the row that headed the old window
								// sits at list position count+1, the extra one being the header.
								// For example, when startxh goes from 40 to 20, old row 40 becomes
								// new index 20 at position 21 and is kept at pixel offset firstY.
								listView.setSelectionFromTop(count+1, firstY);
							}else if(updown == 2){//向下
								// After moving down by count, every row index drops by count. For
								// example, first visible position 25 becomes 5.
								listView.setSelectionFromTop(firstItem-count, firstY);
							}else{
								adapter.notifyDataSetChanged();
							}
							
						}else{
							adapter.notifyDataSetChanged();
						}
					}else if(tempDataBuf.length>0 && tempDataBuf.length<wantnum){
						// A short first page (startxh 0) is the whole list and is always shown.
						if(tempDataBuf.length>visibleCount || startxh == 0){
							adapter.setDate(tempDataBuf);
							adapter.notifyDataSetChanged();
							// Position count+1 is reselected only when the page has more than 9 +
							// visibleCount rows (wantnum 30, count 20). For example, 20 rows with
							// 10 visible qualifies, since 20 > 19.
							if (startxh != 0 && tempDataBuf.length>wantnum - count - 1 + visibleCount)
								listView.setSelectionFromTop(count+1, firstY);
						}else{
							// A page no longer than the visible row count moves the start back by
							// visibleCount and requests again, and the result is treated as a
							// downward shift.
							startxh = (short) (startxh-visibleCount);
							StockService.getMultiCurrStockDataEx(ZSRankActivity.this, setDomain, coltype,
									startxh, (short) wantnum,stype, taskViewType, (short) 1008);
							updown = 2;
						}
					}
					// The scroll handler may send its next shift once a row reply has been
					// handled.
					isBack = true;
				}
				// The arrow is redrawn for every type 2 reply, because sortColumn, lastColumn and
				// sortType may have changed by a tap.
				setSortRow(sortColumn, lastColumn, sortType);
				break;
			case 10000:
				isBack = true; // a page that timed out is waited for no more
				if(!timeoutToastShown){
					UIHelper.showCustomToast(ZSRankActivity.this,"行情数据请求超时",R.drawable.icon_warning);
					timeoutToastShown = true;
				}
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// the list carries one header and one footer view
		total = totalItemCount - 2;
		this.firstItem = firstVisibleItem;
		// lastItem equals total when the footer is in view. For example, 32 items with first 22
		// and 10 visible give total 30 and lastItem 30.
		lastItem = firstVisibleItem + visibleItemCount - 2;
		this.visibleCount = visibleItemCount;
	}

	private ProgressBar load_bar;
	private TextView load_tv;
	private LinearLayout parentLayout;
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Runs on each scroll-state change. Once startxh is past 0, the footer loading bar is
		// shown before the edges are checked.
		if(NetStateUtil.isNetworkAvailable() && isBack){
			if(startxh!=0){
				load_bar.setVisibility(View.VISIBLE);
				load_tv.setVisibility(View.VISIBLE);
			}
			// A scroll state change at the bottom of a full page moves the window forward by
			// count; a shorter page is the end of the list. Near the top it moves back by count,
			// but never below 0. One shift at a time: the next waits for the reply.
			if(total == lastItem){
				if(total == wantnum){
					startxh += count;
					StockService.getMultiCurrStockDataEx(ZSRankActivity.this, setDomain, coltype,	startxh, (short) wantnum, stype, taskViewType, (short) 1008);
					// The top of the first child is saved so the downward reply can restore this
					// pixel offset.
					firstY = listView.getChildAt(0).getTop();
					updown = 2;
					isBack = false;
				}else{
					load_bar.setVisibility(View.GONE);
					load_tv.setVisibility(View.GONE);
				}
			}else if((1 == firstItem || firstItem == 0) && startxh != 0){
				// Clamped at 0, so startxh 15 moves to 0, not -5.
				startxh = (short) (startxh - count >0? startxh - count: 0);
				StockService.getMultiCurrStockDataEx(ZSRankActivity.this, setDomain, coltype,	startxh, (short) wantnum, stype, taskViewType, (short) 1008);
				// The offset comes from the second child, the one that will be positioned at
				// count+1 after the reply.
				firstY = listView.getChildAt(1).getTop();
				updown = 1;
				isBack = false;
			}
		}
	}

	private void setSortListener() {
		tvMC.setOnClickListener(new SortListener());
		tvXJ.setOnClickListener(new SortListener());
		tvZD.setOnClickListener(new SortListener());
	}

	/**
	 * Each tap restarts at the top of the ranking and sends a fresh request for the chosen order.
	 */
	private class SortListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			startxh = 0;
			updown = 0;
			lastColumn = sortColumn;
			sortColumn = v.getId();
			// Repeated taps on one header cycle sortType through 1, 2, 0, 1. A tap on another
			// header starts it at DESC, judged against the column saved just above.
			sortType = sortType + 1;
			if (sortColumn == lastColumn) {
				if (sortType >= 3) {
					sortType = 0;
				}
			} else if (sortColumn != lastColumn) {
				sortType = DESC;
			}
			switch (sortColumn) {
			case R.id.stock_name:
				if(sortType == DESC){
					coltype = 0;
					stype = DESC;
				}else if(sortType == ASC){
					coltype = 0;
					stype = ASC;
				}else{
					coltype = 0;
					stype = ASC;
				}
				break;
			case R.id.stock_price:
				if(sortType == DESC){
					coltype = 6;
					stype = DESC;
				}else if(sortType == ASC){
					coltype = 6;
					stype = ASC;
				}else{
					coltype = 0;
					stype = ASC;
				}
				break;

			case R.id.stock_amout:
				if(sortType == DESC){
					coltype = 12;
					stype = DESC;
				}else if(sortType == ASC){
					coltype = 12;
					stype = ASC;
				}else{
					coltype = 0;
					stype = ASC;
				}
				break;
			}
			if (NetStateUtil.isNetworkAvailable()) {
				// The spinner stays visible until refreshUI hides it on the reply.
				progressBar.setVisibility(View.VISIBLE);
				StockService.getMultiCurrStockDataEx(ZSRankActivity.this, setDomain, coltype,
						startxh, (short) wantnum, stype, taskViewType, (short) 1008);
			}
		}
	}

	/**
	 * Strips the [sortrow] marker from the old header, then appends the marker to the new header
	 * under an ImageSpan. The marker text is therefore drawn as a down arrow, an up arrow, or a
	 * white image for state 0.
	 */
	private void setSortRow(int newColumn, int oldColumn, int sortType) {
		TextView textView = null, lastView = null;
		switch (oldColumn) {
		case R.id.stock_name:
			lastView = tvMC;
			break;
		case R.id.stock_price:
			lastView = tvXJ;
			break;
		case R.id.stock_amout:
			lastView = tvZD;
			break;
		}
		switch (newColumn) {
		case R.id.stock_name:
			textView = tvMC;
			break;
		case R.id.stock_price:
			textView = tvXJ;
			break;
		case R.id.stock_amout:
			textView = tvZD;
			break;
		}

		// When the same header stays sorted, only the strip below runs on it.
		if (lastView != null && lastView != textView) {
			lastView.setText(lastView.getText().toString().replace("[sortrow]", ""));
		}

		if (textView != null) {
			textView.setText(textView.getText().toString()
					.replace("[sortrow]", ""));
			Drawable drawable = null;
			if (sortType == DESC) {
				drawable = getResources().getDrawable(R.drawable.down);
			} else if (sortType == ASC) {
				drawable = getResources().getDrawable(R.drawable.up);
			} else {
				drawable = getResources().getDrawable(R.drawable.white);
			}
			// ImageSpan draws the drawable within its bounds, so they are set to its intrinsic
			// size.
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight());
			SpannableString ss = new SpannableString(textView.getText()
					.toString() + "[sortrow]");
			ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
			// The span covers exactly the appended marker, starting at the text length before the
			// append.
			ss.setSpan(span, textView.getText().length(),
					textView.getText().length() + "[sortrow]".length(),
					Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			textView.setText(ss);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopTask();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStart may run many times, but loadRankData sends its request only once.
		loadRankData();
	}

	private ScheduledExecutorService mScheduledExecutorService;

	public void startTask() {
		// Stopping first means repeated onResume calls never leave two timers running.
		stopTask();
		// The rate is in seconds and the first tick waits one full period. A rate of zero or less
		// makes scheduleAtFixedRate throw IllegalArgumentException.
		int time = AppContext.hqRefreshRate;
		mScheduledExecutorService = Executors
				.newSingleThreadScheduledExecutor();
		mScheduledExecutorService.scheduleAtFixedRate(new RankTask(), time,
				time, TimeUnit.SECONDS);
	}

	public void stopTask() {
		if (mScheduledExecutorService != null) {
			// shutdownNow cancels the repeating task. Clearing the field lets startTask create a
			// fresh executor.
			mScheduledExecutorService.shutdownNow();
			mScheduledExecutorService = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The timer stops while the activity is paused and is restarted by onResume.
		stopTask();
	}

	@Override
	public void onResume() {
		super.onResume();
		startTask();
	}
	/**
	 * Set false after the first onStart, so later starts rely on the timer.
	 */
	boolean isFirst = true;
	public void loadRankData() {
		if(isFirst){
			if (NetStateUtil.isNetworkAvailable()) {
				StockService.getMultiCurrStockDataEx(ZSRankActivity.this, setDomain, coltype,
						startxh, (short) wantnum, stype, taskViewType, (short) 1008);
			}
			isFirst = false;
		}
		 
	}

	/**
	 * Requests the current window again with the current sort, so the reply keeps startxh and
	 * updown as they are.
	 */
	public void updateRankData() {
		if (NetStateUtil.isNetworkAvailable()) {
			StockService.getMultiCurrStockDataEx(ZSRankActivity.this, setDomain, coltype,
					startxh,(short) wantnum, stype, taskViewType, (short) 1008);
		}
	}

	private class RankTask implements Runnable {

		@Override
		public void run() {
			// Only an empty message is sent, so the request itself runs on the main thread through
			// handleMessage.
			synchronized (ZSRankActivity.this) {
				handler.sendEmptyMessage(0);
			}
		}
	}

}
