/*
 * Shows a pageable, sortable list of plate quotes: each request asks StockService for wantnum rows
 * starting at startxh, and refreshUI gets each reply through UIListener, names and trims the rows,
 * and hands them to StockAdapter. Scrolling to either end shifts the window by stepSize and asks
 * again, while a header tap sets a sort column and direction and restarts at row 0. A timer
 * re-requests the current window tagged AssisID 10014. All requests share startxh, coltype and
 * stype, and isLoadingMoreData keeps the timed refresh away while a 10013 request is pending.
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

@SuppressLint("NewApi")
public class BkAllPlateFragment extends Fragment implements UIListener {
	
	/**
	 * Direction codes sent as stype; the initial stype of 1 equals DESC.
	 */
	private static final short DESC = 1;
	private static final short ASC = 2;

	private sim_codeinfo mSimcodeinfo;
	private EGetData mEgetData = new EGetData();
	/**
	 * Set while a paging request is in flight. It blocks further paging and the timed refresh
	 * until a 10013 response or a timeout clears it.
	 */
	private boolean isLoadingMoreData = false;
	/**
	 * coltype and stype go with every request as the sort column code and direction; the start
	 * values 14 and DESC are what SortListener sets for a descending stock_amout sort.
	 */
	private short coltype = 14, stype = 1;
	private short setDomain = 30;
	/**
	 * Only 10014 replies assign this; the adapter is first built from its initial null value.
	 */
	private sim_hqinfo[] adapterData;
	/**
	 * sortColumn and lastColumn hold header view ids; sortType is 1 for down, 2 for up and 0 for
	 * unsorted, matching the images chosen in setSortRow.
	 */
	private int sortColumn = R.id.stock_amout, lastColumn = 0;
	private int sortType = 1;
	private MyListView listView;
	private TextView tvMC, tvZDF, tvXJ,load_tv;
	private ProgressBar progressBar,load_bar;
	/**
	 * Each request asks for wantnum (50) rows from startxh, and paging moves startxh by stepSize
	 * (30), so neighbouring windows share 20 rows. count is the number of named rows in the last
	 * 10013 reply; below wantnum it means the list end was reached and paging down stops.
	 */
	private short startxh = 0;
	private int stepSize = 30;
	private int wantnum = 50, count = 50;
	private StockAdapter adapter;
	/**
	 * firstP and firstY save the first visible position and its top offset before a request so
	 * refreshUI can place the list back; updown records the last request kind: 1 page down, 2 page
	 * up, 0 sort.
	 */
	private int firstY = 0, firstP = 0, updown = 1;
	private LinearLayout parentLayout;
	private Context context;
	/**
	 * Set in onScroll and read in onScrollStateChanged to tell whether the list is at its bottom
	 * or top.
	 */
	private int lastItem, firstItem, total;
	private int taskViewType = 0;

	private ScheduledExecutorService mScheduledExecutorService;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();
		return inflater.inflate(R.layout.activity_hotplate_list, null);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		listView = (MyListView) view.findViewById(R.id.listView1_flan);
		listView.setCacheColorHint(0);
		progressBar = (ProgressBar) view.findViewById(R.id.loading_bar);
		
		// The footer's bar and text are kept in fields so the scroll listener and refreshUI can
		// show and hide them; the header is a separate, unkept copy of the same layout.
		parentLayout = (LinearLayout) LinearLayout.inflate(context,R.layout.loadbar, null);
		load_tv = (TextView) parentLayout.findViewById(R.id.load_tv);
		load_bar = (ProgressBar) parentLayout.findViewById(R.id.load_bar);
		listView.addHeaderView(LinearLayout.inflate(context, R.layout.loadbar, null));
		listView.addFooterView(parentLayout);
		
		tvMC = (TextView) view.findViewById(R.id.stock_name);
		tvZDF = (TextView) view.findViewById(R.id.stock_amout);
		tvXJ = (TextView) view.findViewById(R.id.stock_price);
		adapter = new StockAdapter(context,adapterData);
		listView.setAdapter(adapter);
		setSortListener();
		setData();
	}

	/**
	 * Loads the first window, wires scroll paging and row clicks, then starts the refresh timer.
	 */
	private void setData() {
		// AssisID 10013: 列表加载/排序请求；10014: 定时刷新请求
		StockService.getMultiCurrStockDataEx(this, setDomain, coltype, (short) 0, (short) wantnum, (short) 1,taskViewType,(short)10013);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				load_bar.setVisibility(View.VISIBLE);
				load_tv.setVisibility(View.VISIBLE);
				// lastItem equals total once the last item, footer included, is visible. A full
				// last page means more rows may follow, so startxh moves down by stepSize: 0
				// becomes 30, asking for rows 30 to 79.
				if (lastItem == total && !isLoadingMoreData){
						if (count == wantnum){
							isLoadingMoreData = true;
							updown = 1;
							startxh = (short) (startxh + stepSize);
							StockService.getMultiCurrStockDataEx(BkAllPlateFragment.this,setDomain,coltype,startxh,(short) wantnum,stype,taskViewType,(short)10013);
							// Saved before the reply arrives so refreshUI can restore the view
							// against the shifted window.
							firstP = listView.getFirstVisiblePosition();
							View v = listView.getChildAt(0);
							firstY = (v == null) ? 0 : v.getTop();
						}else{
							load_bar.setVisibility(View.GONE);
							load_tv.setVisibility(View.GONE);
						}
				} else if (firstItem == 0 && !isLoadingMoreData){
					// At the top with startxh above 0 the window moves up by stepSize, floored at
					// 0: 30 goes to 0, and 20 also to 0 rather than -10.
					if(startxh != 0){
						isLoadingMoreData = true;
						updown = 2;
						startxh = (short) ((startxh - stepSize > 0 ? startxh- stepSize : 0));
						StockService.getMultiCurrStockDataEx(BkAllPlateFragment.this,setDomain,coltype,startxh,(short) wantnum,stype,taskViewType,(short)10013);
						firstP = listView.getFirstVisiblePosition();
						View v = listView.getChildAt(0);
						firstY = (v == null) ? 0 : v.getTop();
					}else{
						load_bar.setVisibility(View.GONE);
						load_tv.setVisibility(View.GONE);
					}
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
				firstItem = firstVisibleItem;
				total = totalItemCount;
				lastItem = firstItem + visibleItemCount;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Acts only when the list's isScrolling flag is true; the row tag is a
				// StockAdapter.TextViewColumn whose hq is passed as the plateHq extra.
				if(listView.isScrolling){
					Object tag = view.getTag();
					if(tag != null){
						StockAdapter.TextViewColumn tx = (StockAdapter.TextViewColumn) tag;
						sim_hqinfo hqinfo = tx.hq;
						if(hqinfo != null){
							Intent intent = new Intent(context,StockPlateRankActivity.class);
							intent.putExtra("plateHq", hqinfo);
							context.startActivity(intent);
						}
					}
				}
			}
		});
		startTask();
	}

	
	private void setSortListener() {
		tvMC.setOnClickListener(new SortListener());
		tvZDF.setOnClickListener(new SortListener());
		tvXJ.setOnClickListener(new SortListener());
	}

	@Override
	public void refreshUI(Object... params) {
		progressBar.setVisibility(View.GONE);
		// A request that timed out (10000) ends the wait for a page as its reply would.
		if ((Integer) params[0] == 10000)
			isLoadingMoreData = false;
		// Status 2 marks a reply: params[1] is the request type, params[2] the row array and
		// params[4] a Bundle with the AssisID the request carried. Only type 4203 is handled.
		if ((Integer) params[0] == 2) {
				int req = ((Short)params[1]).shortValue();
				int assisId = ((Bundle)params[4]).getInt("AssisID");
				int index = 0;
				if(req == 4203){
					sim_hqinfo[] stockDataBuf = (sim_hqinfo[]) params[2];
					if(assisId == 10013){	
						// Rows are named in order up to the first one with a blank code, and index
						// counts them; only those rows are kept. The name is the local code
						// table's Name decoded as GBK, or the raw code when no entry is found.
						for (sim_hqinfo hqinfo : stockDataBuf) {
							if (new String(hqinfo.code).trim().length() == 0)break;
							mSimcodeinfo = mEgetData.GetMemStkInfo(hqinfo.setcode,new String(hqinfo.code));
							try {
							if (mSimcodeinfo != null)
								hqinfo.codeName = new String(mSimcodeinfo.Name, "GBK").trim();
							else 
								hqinfo.codeName = new String(hqinfo.code);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							index++;
						}
						sim_hqinfo[] tempDataBuf = new sim_hqinfo[index];
						for (int i = 0; i < index; i++) {
							tempDataBuf[i] = stockDataBuf[i];
						}
						load_bar.setVisibility(View.GONE);
						load_tv.setVisibility(View.GONE);
						// The scroll listener compares this with wantnum to decide whether to page
						// down again.
						count = tempDataBuf.length;
						adapter.setDate(tempDataBuf);
						// After a page down the rows moved up by stepSize, so old position firstP
						// maps to firstP - 30: 40 becomes 10, floored at 0. After a page up the
						// old top rows start at count - 20, 30 for a full page. After a sort
						// (updown 0) the list only redraws.
						if (updown == 1){
							int t = firstP - stepSize > 0 ? firstP - stepSize : 0;
							listView.setSelectionFromTop(t, firstY);
						}else if(updown==2){
							int i =  count - (wantnum - stepSize) > 0 ? count - (wantnum - stepSize) : 0;
							listView.setSelectionFromTop(i, firstY);
						}else adapter.notifyDataSetChanged();
						 // Clearing the flag re-enables paging and the timed refresh; the sort
						 // image is redrawn here because sort replies also come back as 10013.
						 isLoadingMoreData = false;
						 setSortRow(sortColumn, lastColumn, sortType);
					}else if(assisId == 10014){
						for (sim_hqinfo hqinfo : stockDataBuf) {
							if (new String(hqinfo.code).trim().length() == 0)break;
							mSimcodeinfo = mEgetData.GetMemStkInfo(hqinfo.setcode,new String(hqinfo.code));
							try {
							if (mSimcodeinfo != null)
								hqinfo.codeName = new String(mSimcodeinfo.Name, "GBK").trim();
							else 
								hqinfo.codeName = new String(hqinfo.code);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							index++;
						}
						sim_hqinfo[] tempDataBuf = new sim_hqinfo[index];
						for (int i = 0; i < index; i++) {
							tempDataBuf[i] = stockDataBuf[i];
						}
						if (tempDataBuf.length > 0){
							firstP = listView.getFirstVisiblePosition();
							View v = listView.getChildAt(0);
							firstY = (v == null) ? 0 : v.getTop();
							adapterData = tempDataBuf;
							adapter.setDate(adapterData);
							adapter.notifyDataSetChanged();
							listView.setSelectionFromTop(firstP, firstY);
						}
					}
				}
		}
	}
	
	/**
	 * Moves the [sortrow] marker from the previously sorted header to the current one and covers
	 * it with an ImageSpan. For a header reading ABC, the text becomes ABC[sortrow] and the span
	 * covers characters 3 to 12, so the image replaces the marker. The image follows
	 * this.sortType; the only caller passes that same field.
	 */
	private void setSortRow(int sortColumn, int lastColumn, int sortType) {
		TextView tempView = null, lastView = null;
		switch (lastColumn) {
		case R.id.stock_name:
			lastView = tvMC;
			break;
		case R.id.stock_amout:
			lastView = tvZDF;
			break;
		case R.id.stock_price:
			lastView = tvXJ;
			break;
		}
		switch (sortColumn) {
		case R.id.stock_name:
			tempView = tvMC;
			break;
		case R.id.stock_amout:
			tempView = tvZDF;
			break;
		case R.id.stock_price:
			tempView = tvXJ;
			break;
		}
		if (lastView != null)
			if (lastView != tempView) {
				String str = lastView.getText().toString().replace("[sortrow]","");
				lastView.setText(str); // 将该列以前的标志去掉
			}
		if (tempView != null) {
			String str = tempView.getText().toString().replace("[sortrow]", "");// 去掉所有标志
			tempView.setText(str);
			
			Drawable drawable = null;
			if (this.sortType == 1) {
				drawable = context.getResources().getDrawable(R.drawable.down);// 向下箭头
			} else if (this.sortType == 2) {
				drawable = context.getResources().getDrawable(R.drawable.up);// 向上箭头
			} else {
				drawable = context.getResources().getDrawable(R.drawable.white);// 空白
			}
			/* 这一步必须要做,否则不会显示. */
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight());
			SpannableString spannable = new SpannableString(tempView.getText().toString() + "[sortrow]");
			ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
			spannable.setSpan(span, tempView.getText().length(), tempView.getText().length()+ "[sortrow]".length(),Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			tempView.setText(spannable);
		}
	}
	
	/**
	 * Cycles the tapped column through down (1), up (2) and unsorted (0): sortType is incremented
	 * and wraps from 3 to 0 on the same column, and resets to 1 on a new one. The first tap on
	 * stock_amout, already the start column, gives 2, ascending. Unsorted sends coltype 0
	 * ascending for any column.
	 */
	private class SortListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// A sort restarts at the first row, and updown 0 makes the reply only redraw the list;
			// the header image changes when refreshUI handles that reply.
			startxh = 0;
			updown = 0;
			lastColumn = sortColumn;
			sortColumn = v.getId();
			sortType++;
			if (sortColumn == lastColumn) {
			// 如果本次排序和上次一样的话,那么就再循环排序一次.
			// 按照向下,向上,原先顺序 的顺序
				if (sortType >= 3) {
					sortType = 0;
				}
			}else if (sortColumn != lastColumn) {
			// 不是同一列的话,默认为 向下
				sortType = 1;
			}
			switch (sortColumn) {
				case R.id.stock_name:
					if (sortType == 1){
					// 向下
						coltype = 0;
						stype = DESC;
					}else if (sortType == 2){
					// 向上
						coltype = 0;
						stype = ASC;
					}else{// 无排序
						coltype = 0;
						stype = ASC;
					}
				    break;
				case R.id.stock_amout:
					if (sortType == 1){
					// 向下
						coltype = 14;
						stype = DESC;
					}else if (sortType == 2){
					// 向上
						coltype = 14;
						stype = ASC;
					}else{// 无排序
						coltype = 0;
						stype = ASC;
					}
				    break;
				case R.id.stock_price:
					if (sortType == 1){
					// 向下
						coltype = 6;
						stype = DESC;
					}else if (sortType == 2){
					// 向上
						coltype = 6;
						stype = ASC;
					}else{// 无排序
						coltype = 0;
						stype = ASC;
					}
				    break;
			}
			progressBar.setVisibility(View.VISIBLE);
			StockService.getMultiCurrStockDataEx(BkAllPlateFragment.this, setDomain, coltype,(short)0, (short)wantnum, stype,taskViewType,(short)10013);
		}
	}
	
	/**
	 * 启动实时更新行情 定时任务
	 */
	public void startTask() {
		// Stopping first keeps a repeat call from leaving a second timer running. The first tick
		// comes one period of AppContext.hqRefreshRate seconds after start, then one per period.
		stopTask();// 先停止它
		int time = AppContext.hqRefreshRate;
		mScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		mScheduledExecutorService.scheduleAtFixedRate(new RankTask(), time,time, TimeUnit.SECONDS);
	}
	
	/**
	 * 停止 刷新行情任务
	 */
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
	
	/**
	 * Runs on the executor thread, so it only posts a message; handler, built with the fragment's
	 * no-argument Handler constructor, runs updateRankData on the Looper of the thread that
	 * created it.
	 */
	private class RankTask implements Runnable {
		@Override
		public void run() {
			synchronized (BkAllPlateFragment.this) {
				handler.sendEmptyMessage(0);
			}
		}
	}
	
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			updateRankData();
		}
	};
	
	/**
	 * Asks again for the current window with the same start, size and sort, tagged 10014; nothing
	 * is sent while isLoadingMoreData is set.
	 */
	public void updateRankData(){
		if(!isLoadingMoreData){
			StockService.getMultiCurrStockDataEx(this, setDomain, coltype,startxh, (short) wantnum, stype,taskViewType,(short)10014);
		}
	}
}
