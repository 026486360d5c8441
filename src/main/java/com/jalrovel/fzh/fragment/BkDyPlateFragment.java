/*
 * Shows a paged, sortable list of quote rows for market domain 31 and keeps it current. setData
 * sends the first request for 50 rows. It also wires the scroll and click handlers and starts a
 * repeating timer. Scrolling to either end, or tapping a column header, requests a new 50-row
 * window tagged 10013. The timer sends refreshes of the same window tagged 10014. refreshUI
 * receives both kinds of reply and swaps the adapter data. The isLoadingMoreData flag, shared by
 * all of these, keeps the timer and further paging from running while a page request is still
 * unanswered.
 */
package com.jalrovel.fzh.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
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
import com.jalrovel.fzh.activity.StockPlateRankActivity;
import com.jalrovel.fzh.adapter.StockAdapter;
import com.jalrovel.fzh.service.StockService;
import com.jalrovel.fzh.service.UIListener;
import com.jalrovel.fzh.stock.EGetData;
import com.jalrovel.fzh.stock.bean.sim_codeinfo;
import com.jalrovel.fzh.stock.bean.sim_hqinfo;
import com.jalrovel.fzh.views.MyListView;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 板块动态Fragment
 */
@SuppressLint("NewApi")
public class BkDyPlateFragment extends Fragment implements UIListener{

	private EGetData mEgetData = new EGetData();
	private MyListView listView;
	private Context context;
	private ProgressBar progressBar;
	private sim_codeinfo mSimcodeinfo;
	private TextView load_tv;// 正在加载
	private ProgressBar load_bar;// 加载进度条
	private LinearLayout parentLayout;
	private boolean isLoadingMoreData = false; // 是否加载更多数据

	/**
	 * Last values reported by onScroll; onScrollStateChanged reads them to tell whether the list
	 * sits at its top or bottom.
	 */
	private int firstItem;
	private int total;
	private int lastItem;
	private TextView tvMC, tvZDF, tvXJ;
	/**
	 * Starts as null and is handed to the adapter that way; it is assigned only when a 10014
	 * refresh returns rows.
	 */
	private sim_hqinfo[] adapterData;
	private StockAdapter adapter;

	private short coltype = 14;// 请求的指标，具体值请参考数据类型常量的定义
	private short stype = 1;// 排序标志，具体值请参考排序标志的定义
	private short setDomain = 31; // 市场代码
	private int sortColumn = R.id.stock_amout; // 排序指标 默认是总金额
	private int lastColumn = 0; // 上次排序指标
	private int sortType = 1; // 排序类型，升降序

	private short startxh = 0;// 第一条行情的序号
	private int stepSize = 30; // 滚动长度
	private int wantnum = 50;
	private int count = 50;// 显示数据条数
	private int firstY = 0;// 第一条数据的偏移量
	private int firstP = 0;// 第一条位置

	private static final short DESC = 1;
	private static final short ASC = 2;

	/**
	 * Passed unchanged with every request and never modified here.
	 */
	private int taskViewType = 0;
	/**
	 * The sort listener sets it to 0, which makes refreshUI only notify the adapter instead of
	 * repositioning the list.
	 */
	private int updown = 1; // 相对数据下拉1，上拉2
	private ScheduledExecutorService mScheduledExecutorService;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.context = getActivity();
		return inflater.inflate(R.layout.activity_hotplate_list, null);

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		listView = (MyListView) view.findViewById(R.id.listView1_flan);
		listView.setCacheColorHint(0);
		progressBar = (ProgressBar) view.findViewById(R.id.loading_bar);
		parentLayout = (LinearLayout) LinearLayout.inflate(context,
				R.layout.loadbar, null);
		load_tv = (TextView) parentLayout.findViewById(R.id.load_tv);
		load_bar = (ProgressBar) parentLayout.findViewById(R.id.load_bar);
		// This header is a separate loadbar instance whose views are never looked up; only the
		// footer's progress bar and text are toggled.
		listView.addHeaderView(LinearLayout.inflate(context, R.layout.loadbar, null));
		listView.addFooterView(parentLayout);

		tvMC = (TextView) view.findViewById(R.id.stock_name);
		tvZDF = (TextView) view.findViewById(R.id.stock_amout);
		tvXJ = (TextView) view.findViewById(R.id.stock_price);

		adapter = new StockAdapter(context, adapterData);
		listView.setAdapter(adapter);
		setSortListener();
		setData();// 初始化相关数据
	}

	/**
	 * Sends the initial request for rows 0 to 49 with sort flag 1 and column 14, which matches the
	 * default sortColumn.
	 */
	private void setData() {
		StockService.getMultiCurrStockDataEx(this, setDomain, coltype, (short) 0,
				(short) wantnum, (short) 1, taskViewType, (short) 10013);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				load_bar.setVisibility(View.VISIBLE);
				load_tv.setVisibility(View.VISIBLE);
				// lastItem equals total only when the last visible row is the list's final item,
				// footer included.
				if (lastItem == total && !isLoadingMoreData) {
					// A full page of 50 suggests more rows may follow; a shorter page is treated
					// as the end, so the footer loader is hidden.
					if (count == wantnum) {
						isLoadingMoreData = true;
						updown = 1;
						// The window slides by 30 while still asking for 50 rows, so 20 rows
						// overlap. For example, a start of 0 becomes 30, giving rows 30 to 79.
						startxh += stepSize;
						StockService.getMultiCurrStockDataEx(BkDyPlateFragment.this, setDomain, coltype, startxh,
								(short) wantnum, stype, taskViewType, (short) 10013);
						// The scroll position is captured before the reply arrives, so refreshUI
						// can restore it relative to the shifted window.
						firstP = listView.getFirstVisiblePosition();
						View v = listView.getChildAt(0);
						firstY = (v == null) ? 0 : v.getTop();

					} else {
						load_bar.setVisibility(View.GONE);
						load_tv.setVisibility(View.GONE);
					}
				} else if (firstItem == 0 && !isLoadingMoreData) {
					if (startxh != 0) {
						isLoadingMoreData = true;
						updown = 2;
						// Clamps at zero, so a start of 20 moves back to 0 rather than to -10.
						startxh = (short) ((startxh - stepSize > 0) ? (startxh - stepSize)
								: 0);
						StockService.getMultiCurrStockDataEx(BkDyPlateFragment.this, setDomain, coltype, startxh,
								(short) wantnum, stype, taskViewType, (short) 10013);
						firstP = listView.getFirstVisiblePosition();
						View v = listView.getChildAt(0);
						firstY = (v == null) ? 0 : v.getTop();
					} else {
						load_bar.setVisibility(View.GONE);
						load_tv.setVisibility(View.GONE);
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				firstItem = firstVisibleItem;
				total = totalItemCount;
				lastItem = firstVisibleItem + visibleItemCount;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Opens the plate rank screen only when the list's isScrolling flag is set and the
				// tapped row carries a TextViewColumn tag with a quote.
				if (listView.isScrolling) {
					Object tag = view.getTag();
					if (tag != null) {
						StockAdapter.TextViewColumn tx = (StockAdapter.TextViewColumn) tag;
						sim_hqinfo hqinfo = tx.hq;
						if (hqinfo != null) {
							Intent intent = new Intent(context,
									StockPlateRankActivity.class);
							intent.putExtra("plateHq", hqinfo);
							context.startActivity(intent);
						}
					}
				}
			}
		});
		// The timer starts only after the first request has been sent and the listeners are
		// attached.
		startTask();// 启动后台更新
	}

	private void setSortListener() {
		tvMC.setOnClickListener(new SortListener());
		tvZDF.setOnClickListener(new SortListener());
		tvXJ.setOnClickListener(new SortListener());
	}

	/**
	 * All three headers share this logic. Repeated taps on one column cycle sortType 2, 0, 1.
	 * Starting from the default amount column, the first tap gives ascending, the second gives
	 * column 0 ascending, and the third gives descending. Tapping a different column resets
	 * sortType to 1, which means descending.
	 */
	private class SortListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			startxh = 0; // 因为是重新排序，所以始终从第一只股票开始
			updown = 0;
			lastColumn = sortColumn;
			sortColumn = v.getId();
			sortType = sortType + 1;
			if (sortColumn == lastColumn) {
				if (sortType >= 3) {
					sortType = 0;
				}
			} else {
				if (sortColumn != lastColumn) {
					sortType = 1;
				}
			}

			switch (sortColumn) {
			case R.id.stock_name:// 名称
				if (sortType == 1) {// 名称的降序
					coltype = 0;
					stype = DESC;
				} else if (sortType == 2) {// 名称的升序
					coltype = 0;
					stype = ASC;
				} else {
					coltype = 0;
					stype = ASC;
				}
				break;
			case R.id.stock_price:// 最新价
				if (sortType == 1) {// 最新价的降序
					coltype = 6;
					stype = DESC;
				} else if (sortType == 2) {// 最新价的升序
					coltype = 6;
					stype = ASC;
				} else {
					coltype = 0;
					stype = ASC;
				}
				break;
			case R.id.stock_amout:// 总金额
				if (sortType == 1) {// 总金额的降序
					coltype = 14;
					stype = DESC;
				} else if (sortType == 2) {// 总金额的升序
					coltype = 14;
					stype = ASC;
				} else {
					coltype = 0;
					stype = ASC;
				}
				break;

			default:
				break;
			}
			// The spinner stays visible until refreshUI hides it. A sort reply comes back tagged
			// 10013, so it also replaces the list.
			progressBar.setVisibility(View.VISIBLE);
			StockService.getMultiCurrStockDataEx(BkDyPlateFragment.this, setDomain, coltype, (short) 0,
					(short) wantnum, stype, taskViewType, (short) 10013);
		}
	}

	/**
	 * Expects params[0] to be an Integer status, params[1] a Short request kind, params[2] a
	 * sim_hqinfo array and params[4] a Bundle holding AssisID. Only status 2 with request kind
	 * 4203 changes the list.
	 */
	@Override
	public void refreshUI(Object... params) {
		progressBar.setVisibility(View.GONE);
		// A request that timed out (10000) ends the wait for a page as its reply would.
		if ((Integer) params[0] == 10000)
			isLoadingMoreData = false;
		if (((Integer) params[0]).intValue() != 2) {
			return;
		}

		int req = ((Short) params[1]).shortValue();
		int assisId= ((Bundle)params[4]).getInt("AssisID");
		switch (req) {
		case 4203: {
			sim_hqinfo[] stockDataBuf = (sim_hqinfo[]) params[2];

			if (assisId==10013) {
				sim_hqinfo[] tempDataBuf;
				int index = 0;
				// Rows are read until the first blank code, which marks the end of the used part
				// of the buffer. Names come from the local stock table, decoded as GBK, with the
				// raw code used when no entry is found.
				for (sim_hqinfo hqinfo : stockDataBuf) {
					String str = new String(hqinfo.code).trim();
					if ("".equals(str)) {
						break;
					}

					mSimcodeinfo = mEgetData.GetMemStkInfo(hqinfo.setcode,
							new String(hqinfo.code));
					try {

						if (mSimcodeinfo != null){
							hqinfo.codeName = new String(mSimcodeinfo.Name,
									"GBK").trim(); // 股票的名字
						}
						else {
							hqinfo.codeName = new String(hqinfo.code); // 如果本地库没有名字，则去掉名称，显示代码
						}

					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					index += 1;
				}

				// Copies only the filled rows, so count reflects the real page size that the
				// scroll handler compares with wantnum.
				tempDataBuf = new sim_hqinfo[index];
				for (int i = 0; i < index; i++) {
					tempDataBuf[i] = stockDataBuf[i];
				}

				// 改变数据
				load_bar.setVisibility(View.GONE);
				load_tv.setVisibility(View.GONE);
				count = tempDataBuf.length;
				adapter.setDate(tempDataBuf);

				// 请求到数据，改变显示位置;
				if (updown == 1) {
					int t = 0;
					t = ((firstP - stepSize) > 0) ? (firstP - stepSize) : 0;
					listView.setSelectionFromTop(t, firstY);
				} else if (updown == 2) {
					int t = 0;
					// After paging up, the previously first row now sits at count - 20. With a
					// full page of 50, that is position 30.
					t = (count - (wantnum - stepSize)) > 0 ? count
							- (wantnum - stepSize) : 0;
					listView.setSelectionFromTop(t, firstY);
				} else
					adapter.notifyDataSetChanged();

				// Clearing this flag allows further paging and timed refreshes again. It is reset
				// on the 10013 path and on a timeout.
				isLoadingMoreData = false;
				setSortRow(sortColumn, lastColumn, sortType);
			} else if (assisId==10014) {
				sim_hqinfo[] tempDataBuf;
				int index = 0;
				for (sim_hqinfo hqinfo : stockDataBuf) {
					String str = new String(hqinfo.code).trim();
					if ("".equals(str)) {
						break;
					}

					mSimcodeinfo = mEgetData.GetMemStkInfo(hqinfo.setcode,
							new String(hqinfo.code));
					try {

						if (mSimcodeinfo != null){
							hqinfo.codeName = new String(mSimcodeinfo.Name,
									"GBK").trim(); // 股票的名字
						}
						else {
							hqinfo.codeName = new String(hqinfo.code); // 如果本地库没有名字，则去掉名称，显示代码
						}

					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					index += 1;
				}

				tempDataBuf = new sim_hqinfo[index];
				for (int i = 0; i < index; i++) {
					tempDataBuf[i] = stockDataBuf[i];
				}

				if (tempDataBuf.length > 0) {
					firstP = listView.getFirstVisiblePosition();
					View v = listView.getChildAt(0);
					firstY = (v == null) ? 0 : v.getTop();
					adapterData = tempDataBuf;
					adapter.setDate(adapterData);
					adapter.notifyDataSetChanged();
					listView.setSelectionFromTop(firstP, firstY); // 确保滚动条的位置不变
				}
			}
		}
			break;
		default:
			break;
		}
	}

	/**
	 * 设置标题排序的方向
	 * 
	 * @param sortColumn
	 *            当前排序列的id
	 * @param lastColumn
	 *            前一个排序列的id
	 * @param sort_flag
	 *            升序或降序
	 */
	private void setSortRow(int sortColumn, int lastColumn, int sort_flag) {

		// The arrow is chosen from the sortType field: 1 gives down, 2 gives up and any other
		// value gives a blank icon. The sort_flag parameter is not read.
		TextView lastView;
		TextView sortView = null;
		switch (lastColumn) {
		case R.id.stock_name:
			lastView = tvMC;
			break;
		case R.id.stock_price:
			lastView = tvXJ;
			break;
		case R.id.stock_amout:
			lastView = tvZDF;
			break;

		default:
			lastView = null;
			break;
		}

		switch (sortColumn) {
		case R.id.stock_name:
			sortView = tvMC;
			break;
		case R.id.stock_price:
			sortView = tvXJ;
			break;
		case R.id.stock_amout:
			sortView = tvZDF;
			break;
		}

		// Clears the old header's marker only when the column changed; otherwise the code below
		// rewrites the same view.
		if (lastView != null && lastView != sortView) {
			lastView
					.setText(lastView.getText().toString().replace("[sortrow]",
							""));
		}
		if (sortView != null) {
			// Stripping the marker first stops repeated sorts from appending "[sortrow]" more than
			// once.
			String tmp = sortView.getText().toString().replace("[sortrow]", "");
			sortView.setText(tmp);
			Drawable drawable;
			if (sortType == DESC) {
				drawable = context.getResources().getDrawable(
						R.drawable.down);
			} else if (sortType == ASC) {
				drawable = context.getResources().getDrawable(
						R.drawable.up);
			} else {
				drawable = context.getResources().getDrawable(
						R.drawable.white);
			}
			/** 这一步必须要做,否则不会显示. */
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight());
			// The placeholder text is appended and then fully covered by the ImageSpan, so the
			// icon is drawn in its place.
			SpannableString spannable = new SpannableString(
					sortView.getText().toString() + "[sortrow]");
			ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
			spannable.setSpan(span, sortView.getText().length(),
					sortView.getText().length() + "[sortrow]".length(),
					Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			sortView.setText(spannable);

		}
	}

	//=======================================动态获取数据=============================================
	public void startTask() {
		// Stopping any earlier executor first ensures only one timer runs. The first tick comes
		// after one full hqRefreshRate interval, measured in seconds.
		stopTask();
		int time = AppContext.hqRefreshRate;
		mScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		mScheduledExecutorService.scheduleAtFixedRate(new RankTask(), time, time,
				TimeUnit.SECONDS);
	}
	/**
	 * Created with the fragment, so messages run on that thread's looper rather than on the
	 * executor thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			updateRankData();
		}

	};
	public void stopTask() {
		if (mScheduledExecutorService != null) {
			mScheduledExecutorService.shutdownNow();
			mScheduledExecutorService = null;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The timer started with the view ends with it.
		stopTask();
	}
	private class RankTask implements Runnable {
		public void run() {
			// Only posts a message; the request itself is made later by the handler.
			synchronized (BkDyPlateFragment.this) {
				handler.sendEmptyMessage(0);
			}
		}
	}
	/**
	 * Refreshes the window currently shown, using the same start, column and sort flag as the last
	 * page or sort request.
	 */
	public void updateRankData() {

		// 如果正在加载更多数据，就不请求更新了
		if (!isLoadingMoreData)
			StockService.getMultiCurrStockDataEx(this, setDomain, coltype, startxh,
					(short) wantnum, stype, taskViewType, (short) 10014);
	}
}
