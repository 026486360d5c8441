/*
 * Shows a sortable, paged list of quotes that StockService fetches as a window of wantnum rows
 * starting at row startxh, and opens a row's detail screen when it is tapped. Header clicks change
 * the sort column and order, and scrolling to either end moves the window by count rows. Each of
 * these sends a request, and the result comes back through refreshUI, which fills the adapter and
 * restores the scroll position. A timer started in onResume and stopped in onPause, plus a
 * connection broadcast, reissue the current request, so all request paths share startxh, coltype,
 * stype and the scroll fields.
 */
package com.jalrovel.fzh.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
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

public class HqFundActivity extends Activity implements UIListener,
		AbsListView.OnScrollListener {
	private sim_hqinfo[] hqinfo;
	private StockAdapter adapter;
	private LinearLayout parentLayout; // 负责将加载条目添加到listview
	private ProgressBar progressBar, load_bar; // 显示加载进度
	private ListView listView;
	private Context context;

	private ScheduledExecutorService mScheduledExecutorService;
	private sim_codeinfo mSimcodeinfo;
	private EGetData mEgetData = new EGetData();
	private TextView tvMC, tvXJ, tvZD, load_tv;
	/**
	 * Header view id of the column being sorted. lastColumn holds the previously sorted one and
	 * starts at 0, which matches no header.
	 */
	private int sortColumn = R.id.stock_amout;
	private int lastColumn = 0;
	/**
	 * Cycles DESC, then ASC, then 0 on repeated clicks of one header. Any value other than DESC or
	 * ASC means no sort arrow.
	 */
	private int sortType = DESC;
	private static final short DESC = 1;
	private static final short ASC = 2;

	private sim_hqinfo[] tempDataBuf;

	// 下拉刷新，上拉加载所需变量
	private int lastItem, firstItem, firstY;
	private int total, visibleCount;
	/**
	 * Rows the window moves per scroll step. Because it is smaller than wantnum, consecutive
	 * windows overlap by 20 rows.
	 */
	private int count = 30;
	/**
	 * Direction of the last edge load: 0 for none or a new sort, 1 for the top, 2 for the bottom.
	 * refreshUI uses it to choose how to reposition the list.
	 */
	private int updown = 0;
	/**
	 * False while an edge-triggered page request is outstanding. It blocks further edge loads
	 * until refreshUI or a timeout sets it back to true.
	 */
	private boolean isBack = true;
	/**
	 * Set false when a page comes back short, which stops loading at the bottom edge.
	 */
	private boolean hasMore = true;

	/**
	 * Index of the first row of the requested window. It is a short, so arithmetic on it is cast
	 * back.
	 */
	private short startxh = 0;
	private int wantnum = 50;
	private short coltype = 14, stype = DESC;
	private short setDomain = 9;
	private int taskViewType = 0;

	private boolean timeoutToastShown = false;

	/** 循环次数计数 */
	private int mCurrentId = 0;

	/**
	 * Created during field initialisation, so it handles messages on the thread that builds the
	 * activity. It reissues the current window request and does not read the message.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if (NetStateUtil.isNetworkAvailable()) {
				StockService.getMultiCurrStockDataEx(HqFundActivity.this, setDomain,
						coltype, startxh, (short) wantnum, stype, taskViewType,
						(short) 1003);
			}
		}
		
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hq_fund);
		context = HqFundActivity.this;
		registerReceiver(receiver, new IntentFilter(
				"CONNECT_SERVER_SUCCESS"));
		initView();
	}

	/**
	 * The loadbar layout is inflated twice: once as the footer holding load_tv and load_bar, and
	 * once as a header. onScroll subtracts these two rows.
	 */
	private void initView() {
		progressBar = (ProgressBar) findViewById(R.id.loading_bar);
		parentLayout = (LinearLayout) LinearLayout.inflate(context,
				R.layout.loadbar, null);
		load_tv = (TextView) parentLayout.findViewById(R.id.load_tv);
		load_bar = (ProgressBar) parentLayout.findViewById(R.id.load_bar);
		load_tv.setVisibility(View.GONE);
		load_bar.setVisibility(View.GONE);

		listView = (ListView) findViewById(R.id.listView1_flan);
		listView.addFooterView(parentLayout);
		listView.addHeaderView(LinearLayout.inflate(context, R.layout.loadbar, null));
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setOnScrollListener(this);
		// The adapter starts with a null array, so the list is empty until the first refreshUI.
		adapter = new StockAdapter(context, hqinfo);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				sim_hqinfo info = (sim_hqinfo) listView
						.getItemAtPosition(position);
				IntentUtil.toActivity(info, context);
			}
		});

		tvMC = (TextView) findViewById(R.id.stock_name);
		tvXJ = (TextView) findViewById(R.id.stock_price);
		tvZD = (TextView) findViewById(R.id.stock_amout);
		setSortListener();

		if (NetStateUtil.isNetworkAvailable()) {
			progressBar.setVisibility(View.VISIBLE);
			// Passes literals equal to the initial setDomain and stype values.
			StockService.getMultiCurrStockDataEx(this, (short) 9, coltype,
					startxh, (short) wantnum, DESC, taskViewType,
					(short) 1003);
		} else {
			progressBar.setVisibility(View.GONE);
		}
	}

	private void setSortListener() {
		tvMC.setOnClickListener(new SortListener());
		tvXJ.setOnClickListener(new SortListener());
		tvZD.setOnClickListener(new SortListener());
	}

	private class SortListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			startxh = 0;
			updown = 0;
			lastColumn = sortColumn;
			sortColumn = v.getId();
			// Trace for one header clicked repeatedly: DESC becomes ASC, ASC becomes 3 and wraps
			// to 0, and 0 becomes DESC. A different header always starts at DESC.
			sortType++;
			if (sortColumn == lastColumn) {
				if (sortType >= 3) {
					sortType = 0;
				}
			} else if (sortColumn != lastColumn) {
				sortType = DESC;
			}

			switch (sortColumn) {
			case R.id.stock_name:
				// 代码
				if (sortType == DESC) {
					coltype = 0;
					stype = DESC;
				} else if (sortType == ASC) {
					coltype = 0;
					stype = ASC;
				} else {
					coltype = 0;
					stype = ASC;
				}
				break;

			case R.id.stock_price:
				if (sortType == DESC) {
					coltype = 6;
					stype = DESC;
				} else if (sortType == ASC) {
					coltype = 6;
					stype = ASC;
				} else {
					coltype = 0;
					stype = ASC;
				}
				break;

			case R.id.stock_amout:
				// 涨跌幅
				if (sortType == DESC) {
					coltype = 12;
					stype = DESC;
				} else if (sortType == ASC) {
					coltype = 12;
					stype = ASC;
				} else {
					coltype = 0;
					stype = ASC;
				}
				break;

			default:
				break;
			}

			if (NetStateUtil.isNetworkAvailable()) {
				progressBar.setVisibility(View.VISIBLE);
				StockService.getMultiCurrStockDataEx(HqFundActivity.this,
						setDomain, coltype, startxh, (short) wantnum, stype,
						taskViewType, (short) 1003);
			}
		}

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// A loadbar row is added as header and another as footer, so 2 is taken off to count data
		// rows only. With 50 rows, totalItemCount is 52 and total is 50; a window starting at 42
		// with 10 visible gives lastItem 50, which equals total and counts as the end.
		total = totalItemCount - 2;
		visibleCount = visibleItemCount;
		firstItem = firstVisibleItem;
		lastItem = firstVisibleItem + visibleItemCount - 2;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Edge loads run only when no edge request is pending. Otherwise scroll events are
		// ignored.
		if (isBack) {
			if (startxh != 0) {
				if (lastItem != total) {
					load_bar.setVisibility(View.VISIBLE);
					load_tv.setVisibility(View.VISIBLE);
				}
			}

			if (total == lastItem) {// 结尾
				if (hasMore) {
					// Example: with startxh 0 the next window is rows 30 to 79. The old row that
					// was at position firstItem is now at firstItem - 30, which is where refreshUI
					// scrolls back to.
					startxh += count;
					StockService.getMultiCurrStockDataEx(this, setDomain,
							coltype, startxh, (short) wantnum, stype,
							taskViewType, (short) 1003);
					// Records the first visible child's offset so refreshUI can keep that row at
					// the same height after the data is replaced.
					firstY = listView.getChildAt(0).getTop();
					updown = 2;
					isBack = false;
				} else {
					load_bar.setVisibility(View.GONE);
					load_tv.setVisibility(View.GONE);
					updown = 2;
				}
			} else if (1 == firstItem || firstItem == 0) {// 开头
				if (startxh != 0) {
					// Steps back by count but never below 0. For example, 20 becomes 0, not -10.
					startxh = (short) ((startxh - count) > 0 ? startxh - count
							: 0);
					StockService.getMultiCurrStockDataEx(this, setDomain,
							coltype, startxh, (short) wantnum, stype,
							taskViewType, (short) 1003);
					// Child 1 is used here because child 0 is the header row.
					firstY = listView.getChildAt(1).getTop();
					updown = 1;
					isBack = false;
				} else {
					load_bar.setVisibility(View.GONE);
					load_tv.setVisibility(View.GONE);
					updown = 1;
				}
			}
		}

	}

	@Override
	public void refreshUI(Object... params) {
		progressBar.setVisibility(View.GONE);
		// params[0] is the reply type, params[1] a short reply code and params[2] the row array.
		// Only type 2 with code 4203 fills the list.
		int type = (Integer) params[0];

		if (type == 2) {
			if (((Short) params[1]).shortValue() == 4203) {
				sim_hqinfo[] stockDataBuf = (sim_hqinfo[]) params[2];

				int index = 0;
				for (sim_hqinfo hqinfo : stockDataBuf) {
					// Rows are taken in order until wantnum is reached or a row with a blank code
					// appears. Everything after that row is dropped.
					if (index == wantnum
							|| new String(hqinfo.code).trim().length() == 0) {
						break;
					}
					// Looks up the code in the in-memory code table and decodes its name as GBK.
					// If there is no entry, the raw code is used as the name.
					mSimcodeinfo = mEgetData.GetMemStkInfo(hqinfo.setcode, new String(hqinfo.code));
					try {
						if (mSimcodeinfo != null) {
							hqinfo.codeName = new String(mSimcodeinfo.Name, "GBK");
						} else {
							hqinfo.codeName = new String(hqinfo.code);
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					index++;
				}

				tempDataBuf = new sim_hqinfo[index];
				for (int i = 0; i < index; i++) {
					tempDataBuf[i] = stockDataBuf[i];
				}

				listView.setVisibility(View.VISIBLE);
				load_bar.setVisibility(View.GONE);
				load_tv.setVisibility(View.GONE);
				// A full page means more rows may follow.
				if (tempDataBuf.length == wantnum) {
					hasMore = true;
					adapter.setDate(tempDataBuf);
					if (startxh != 0) {
						if (updown == 1) {
							// After a top load the old first data row is now data row count. It
							// sits at list position count + 1 because of the header.
							listView.setSelectionFromTop(count + 1, firstY);
						} else if (updown == 2) {
							listView.setSelectionFromTop(firstItem - count,
									firstY);
						} else {
							adapter.notifyDataSetChanged();
						}
					} else {
						adapter.notifyDataSetChanged();
					}
				} else if (tempDataBuf.length > 0 && tempDataBuf.length < wantnum) {
					hasMore = false;
					if (tempDataBuf.length > visibleCount || startxh == 0) {
						// A short first page (startxh 0) is the whole list and is always shown.
						// With wantnum 50 and count 30, this compares the page length against 19 +
						// visibleCount.
						adapter.setDate(tempDataBuf);
						adapter.notifyDataSetChanged();
						if (startxh != 0 && tempDataBuf.length > wantnum - count - 1 + visibleCount)
							listView.setSelectionFromTop(count + 1, firstY);
					} else if (startxh > 0) {
						// A short page that fits on screen is moved back by wantnum - visibleCount
						// rows and asked for again. With 50 and 10, startxh drops by 40.
						startxh -= (wantnum - visibleCount);
						StockService.getMultiCurrStockDataEx(this,
								setDomain, coltype, startxh,
								(short) (wantnum), stype, taskViewType,
								(short) 1008);
						updown = 2;
					}
				}

				// An empty page only clears the pending flag and redraws the sort arrow. The old
				// rows stay.
				isBack = true;
				setSortRow(sortColumn, lastColumn, sortType);
			}
		} else if (type == 10000) {
			isBack = true; // a page that timed out is waited for no more
			// The timeout toast is shown at most once for each activity instance, because
			// timeoutToastShown is never cleared.
			if (!timeoutToastShown) {
				// The message string is shown as written.
				UIHelper.showCustomToast(context, "\u884c\u60c5\u6570\u636e\u8bf7\u6c42\u8d85\u65f6", R.drawable.icon_warning);
				timeoutToastShown = true;
			}
		}
	}

	/**
	 * Moves the "[sortrow]" marker from the previously sorted header to the current one, and draws
	 * it as a down, up or blank icon according to sortType.
	 */
	private void setSortRow(int sortColumn, int lastColumn, int sortType) {
		TextView tempView = null;
		TextView lastView = null;
		switch (lastColumn) {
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
		switch (sortColumn) {
		case R.id.stock_name:
			tempView = tvMC;
			break;
		case R.id.stock_price:
			tempView = tvXJ;
			break;
		case R.id.stock_amout:
			tempView = tvZD;
			break;
		}

		// The previous header is cleaned only if it differs from the current one. The current
		// header is cleaned just below anyway.
		if (lastView != null && lastView != tempView) {
			lastView.setText(lastView.getText().toString()
					.replace("[sortrow]", ""));
		}

		if (tempView != null) {
			tempView.setText(tempView.getText().toString()
					.replace("[sortrow]", ""));

			// 选中的列
			Drawable drawable = null;
			if (sortType == DESC) {
				drawable = context.getResources().getDrawable(R.drawable.down);
			} else if (sortType == ASC) {
				drawable = context.getResources().getDrawable(R.drawable.up);
			} else {
				drawable = context.getResources().getDrawable(R.drawable.white);
			}

			// ImageSpan needs bounds set, or the drawable may draw with no size.
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

			StringBuilder mBuilder = new StringBuilder(tempView.getText().toString());
			mBuilder.append("[sortrow]");
			SpannableString spannable = new SpannableString(mBuilder.toString());
			ImageSpan span = new ImageSpan(drawable,
					ImageSpan.ALIGN_BASELINE);
			// Text length is read after the marker was removed, so the span covers exactly the
			// appended marker. For a 4-character title the span is 4 to 13.
			spannable.setSpan(span, tempView.getText().length(),
					tempView.getText().length() + "[sortrow]".length(),
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			tempView.setText(spannable);
		}
	}

	/**
	 * Registered in onCreate and unregistered in onDestroy. After a server connection it repeats
	 * the current window request.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("CONNECT_SERVER_SUCCESS".equals(action)) {
				StockService.getMultiCurrStockDataEx(HqFundActivity.this, setDomain,
						coltype, startxh, (short) wantnum, stype, taskViewType,
						(short) 1003);
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		startTask();
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopTask();
	}

	/**
	 * 开始轮询任务
	 */
	public void startTask() {
		// Stopping first ensures that only one executor polls at a time.
		stopTask();
		int time = AppContext.hqRefreshRate;
		mScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		// The first run comes one period after start, and later runs follow every
		// AppContext.hqRefreshRate seconds.
		mScheduledExecutorService.scheduleAtFixedRate(
				new ScrollTask(), time, time, TimeUnit.SECONDS);
	}

	/**
	 * 停止轮询任务
	 */
	public void stopTask() {
		if (mScheduledExecutorService != null) {
			// shutdownNow cancels the repeating task. Clearing the field lets startTask and
			// stopTask be called in any order.
			mScheduledExecutorService.shutdownNow();
			mScheduledExecutorService = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	private class ScrollTask implements Runnable {

		@Override
		public void run() {
			// Runs on the executor thread and only posts to the handler, so the request itself
			// starts on the handler's thread. The counter gives each message a new what value.
			synchronized (HqFundActivity.this) {
				mCurrentId++;
				handler.sendEmptyMessage(mCurrentId);
			}
		}
	}

}
