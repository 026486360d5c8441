/*
 * Shows a sortable, paged list of plate quote rows fetched through StockService, requesting
 * wantnum (50) rows from the start index startxh, which moves by stepSize (30) when the list is
 * scrolled to its bottom or top. Each request names this fragment as its UIListener. refreshUI
 * takes the reply, fills in display names from EGetData, and then either replaces the page
 * (initAssisId) or refreshes it in place (updateAssisId). A scheduled executor posts to the
 * handler every AppContext.hqRefreshRate seconds, which re-requests the current page unless a page
 * load is pending. Clicking a column header changes coltype and stype and reloads from index 0,
 * and setSortRow then marks the sorted header with an icon.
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
public class BkHyPlateFragment extends Fragment implements UIListener{
	private Context context;
	
	private MyListView listView;
	private StockAdapter adapter;
	private TextView tvMC;
	private TextView tvZDF;
	private TextView tvXJ;
	private ProgressBar progressBar;
	private ProgressBar load_bar;
	private TextView load_tv;
	private LinearLayout parentLayout;
	private ScheduledExecutorService mScheduledExecutorService;
	private sim_codeinfo mSimcodeinfo;
	/**
	 * DESC and ASC are the stype codes sent with each request; the first request in setData passes
	 * the literal 1 instead of DESC.
	 */
	private static final short DESC = 1;//降序
	private static final short ASC = 2;//增序
	
	/**
	 * Used by refreshUI to look up each row's display name from its setcode and code.
	 */
	private EGetData mEgetData = new EGetData();
	
	/*变量*/
	private int firstItem, lastItem, total;			//开始item索引，结束item索引，listItem总数
	/**
	 * Set before a scroll-triggered page request so that repeated scroll events at the same edge
	 * cannot send a second request.
	 */
	private boolean isLoadingMoreData = false;			//是否加载数据
	
	/**
	 * The defaults match the first state of the stock_amout header in SortListener: coltype 14
	 * with DESC.
	 */
	private short coltype = 14;				//默认排序列
	private short stype = DESC;						//默认排序种类
	private short setDomain = 32;					//默认代码集
	private int sortColumn = R.id.stock_amout;		//默认排序列
	private int lastColumn = 0;						//上次排序列
	/**
	 * Cycles per click on the same header: 1 is descending, 2 is ascending, and a third click
	 * wraps it to 0.
	 */
	private int sortType = 1;						//默认排序类型
	private short startxh = 0;						//默认起始下标
	/**
	 * Because stepSize is smaller than wantnum, consecutive pages overlap: startxh 0 covers rows 0
	 * to 49, and after one step startxh 30 covers rows 30 to 79.
	 */
	private int stepSize = 30;						//下标移动步进
	private int wantnum = 50;					    //wantnum：想得到的证券数目
	/**
	 * refreshUI sets this to the number of rows kept from the last reply. A value below wantnum
	 * marks the last page, so no further downward load is requested.
	 */
	private int count = 50;							//最近一次加载的数据数量，不足wantnum时不再向下加载
	private int firstY = 0,firstP = 0;				//默认显示列表首位置的高度
	private int updown = 1;							//默认往下滑；往下滑为1，往上为2，0为排序触发
	private int taskViewType = 0;
	
	private sim_hqinfo[] adapterData;               //listView绑定实体数据
	/**
	 * The AssisID carried back in the reply Bundle tells refreshUI whether to replace the page
	 * (initAssisId) or refresh it in place (updateAssisId).
	 */
	private short updateAssisId = 10014;
	private short initAssisId = 10013;
	/**
	 * A no-argument Handler binds to the looper of the thread that creates the fragment, so
	 * updateRankData runs there and not on the executor thread.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			updateRankData();
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    //全局设置
		context = getActivity();
		return inflater.inflate(R.layout.activity_hotplate_list, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		//顶部listView设置
		listView = (MyListView) view.findViewById(R.id.listView1_flan);
		listView.setCacheColorHint(0);

		//progressBar处理
		progressBar = (ProgressBar) view.findViewById(R.id.loading_bar);
		// parentLayout becomes the footer, and its load_tv and load_bar are kept for the scroll
		// listener. The header is a separate inflation of the same layout whose views are not
		// kept.
		parentLayout = (LinearLayout) LinearLayout.inflate(context, R.layout.loadbar, null);
		load_tv = (TextView) parentLayout.findViewById(R.id.load_tv);
		load_bar = (ProgressBar) parentLayout.findViewById(R.id.load_bar);

		//listView绑定
		listView.addHeaderView(LinearLayout.inflate(context, R.layout.loadbar, null));
		listView.addFooterView(parentLayout);
		
		//设置"自动排序"
		tvMC = (TextView) view.findViewById(R.id.stock_name);
		tvZDF = (TextView) view.findViewById(R.id.stock_amout);
		tvXJ = (TextView) view.findViewById(R.id.stock_price);
		
		//列表设置适配器，绑定初始化的数据adapterData
		adapter = new StockAdapter(context, adapterData);
		// adapterData is still null here; rows reach the adapter later through setDate in
		// refreshUI.
		listView.setAdapter(adapter);

		//设置listview排序头监听
		setSortListener();
		
		setData();
	}
	
	/**
	 * Sends the first page request from index 0, then installs the scroll and click listeners and
	 * starts the periodic refresh timer.
	 */
	private void setData(){
		//设置数据
		StockService.getMultiCurrStockDataEx(this, setDomain, coltype, (short) 0, (short) wantnum, (short) 1,taskViewType,initAssisId);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				load_bar.setVisibility(View.VISIBLE);
				load_tv.setVisibility(View.VISIBLE);
				// total counts the header and footer too, so lastItem equals total only when the
				// footer row is on screen.
				if (lastItem == total && !isLoadingMoreData) {// 拉到底部
					if (count == wantnum) {//每页都够数，才加载数据
						isLoadingMoreData = true;
						updown = 1;//往下滑动
						// For example, startxh 0 becomes 30. The reply is then handled by
						// refreshUI with updown set to 1.
						startxh += stepSize;//步进后的
						//加载数据
						StockService.getMultiCurrStockDataEx(BkHyPlateFragment.this, setDomain, coltype, startxh, (short) wantnum, stype,taskViewType,initAssisId);
						
						// The position and top offset are saved before the reply arrives so that
						// refreshUI can put the view back near where the user was.
						firstP = listView.getFirstVisiblePosition();//第一个位置
						//若第一条目不在顶部可以获得负值；已经处于顶部，则为0
						View v = listView.getChildAt(0);
						firstY = (v == null) ? 0 : v.getTop();
					}else{
						load_bar.setVisibility(View.GONE);
						load_tv.setVisibility(View.GONE);
					}
				} else if (firstItem == 0 && !isLoadingMoreData) { //拉到顶部
					// At startxh 0 there is no earlier page, so the loading indicator is only
					// hidden.
					if (startxh == 0) {//如果已经是第一页的则，不加载数据
						load_bar.setVisibility(View.GONE);
						load_tv.setVisibility(View.GONE);
					}else{
						isLoadingMoreData = true;
						updown = 2;//往上滑动
						// Steps back by 30 and clamps at 0; for example, 60 becomes 30.
						startxh = (startxh - stepSize) > 0 ? (short) (startxh - stepSize) : 0;
						//加载数据
						StockService.getMultiCurrStockDataEx(BkHyPlateFragment.this, setDomain, coltype, startxh, (short) wantnum, stype,taskViewType,initAssisId);
						
						firstP = listView.getFirstVisiblePosition();
						View v = listView.getChildAt(0);
						firstY = (v == null) ? 0 : v.getTop();
					}
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// These three values are recorded on every scroll and read by onScrollStateChanged
				// when scrolling settles.
				firstItem = firstVisibleItem;
				total = totalItemCount;
				lastItem = firstVisibleItem + visibleItemCount;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (listView.isScrolling) {
					Object tag = view.getTag();
					if (tag != null) {
						// The row's tag is cast to StockAdapter.TextViewColumn, and its hq quote
						// is sent to StockPlateRankActivity as the plateHq extra.
						StockAdapter.TextViewColumn tx = (StockAdapter.TextViewColumn) tag;
						sim_hqinfo hqinfo = tx.hq;
						if (hqinfo != null) {
							Intent i = new Intent(context, StockPlateRankActivity.class);
							i.putExtra("plateHq", hqinfo);
							context.startActivity(i);
						}
					}
				}
			}
		});
		startTask();
	}



	private void setSortListener() {
		//为排序列头设置监听
		tvMC.setOnClickListener(new SortListener());
		tvZDF.setOnClickListener(new SortListener());
		tvXJ.setOnClickListener(new SortListener());
	}



	/**
	 * One new instance is attached to each header. They share state only through the fragment's
	 * fields.
	 */
	private class SortListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			// 设置排序参数
			startxh = 0;
			updown = 0;
			lastColumn = sortColumn;
			sortColumn = v.getId();
			sortType++;
			if (sortColumn == lastColumn) {
				if (sortType >= 3)
					sortType = 0;
			} else if (sortColumn != lastColumn) {
				sortType = 1;
			}

			// 排序实现
			switch (sortColumn) {
			case R.id.stock_name:
				if (sortType == 1) {
					coltype = 0;
					stype = DESC;
				} else if (sortType == 2) {
					coltype = 0;
					stype = ASC;
				} else {
					coltype = 0;
					stype = ASC;
				}
				break;
			case R.id.stock_price:
				if (sortType == 1) {
					coltype = 6;
					stype = DESC;
				} else if (sortType == 2) {
					coltype = 6;
					stype = ASC;
				} else {
					coltype = 0;
					stype = ASC;
				}
				break;

			case R.id.stock_amout:
				if (sortType == 1) {
					coltype = 14;
					stype = DESC;
				} else if (sortType == 2) {
					coltype = 14;
					stype = ASC;
				} else {
					coltype = 0;
					stype = ASC;
				}
				break;
			}

			progressBar.setVisibility(View.VISIBLE);
			// Uses initAssisId with updown 0, so refreshUI replaces the page and calls
			// notifyDataSetChanged instead of restoring a scroll position.
			StockService.getMultiCurrStockDataEx(BkHyPlateFragment.this, setDomain, coltype, (short) 0, (short) wantnum, stype,taskViewType,initAssisId);
		}
	}
	
	@Override
	public void refreshUI(Object... params) {
		// The progress bar is hidden on every callback, whatever its kind.
		progressBar.setVisibility(View.GONE);
		// A request that timed out (10000) ends the wait for a page as its reply would.
		if ((Integer) params[0] == 10000)
			isLoadingMoreData = false;
		sim_hqinfo[] stockDataBuf;                  //stockDatabuf 实体行情

		// Only a callback whose params[0] is 2 and whose params[1] is 4203 is handled. It carries
		// the rows in params[2] and a Bundle holding AssisID in params[4].
		if((Integer) params[0] == 2){
			int req = ((Short) params[1]);
			Bundle bundle = (Bundle) params[4];
			int assis = bundle.getInt("AssisID");
			if (req == 4203) {
				//整理实体行情
				int index = 0;
				stockDataBuf = (sim_hqinfo[]) params[2];
                if(assis == initAssisId){
                	for(sim_hqinfo hqinfo : stockDataBuf){
    					// Rows are used up to the first one with a blank code, and index counts
    					// the rows before it; for example, 12 filled rows followed by blanks give
    					// index 12.
    					if(new String(hqinfo.code).trim().length() == 0){
    						break;
    					}
    					// The name is decoded from GBK bytes when EGetData knows the code;
    					// otherwise the raw code is shown.
    					mSimcodeinfo = mEgetData.GetMemStkInfo(hqinfo.setcode, new String(hqinfo.code));
    					try {
    						if(mSimcodeinfo != null){
    							hqinfo.codeName = new String(mSimcodeinfo.Name,"GBK").trim();
    						}else{
    							hqinfo.codeName = new String(hqinfo.code);
    						}
    						
    					} catch (UnsupportedEncodingException e) {
    						e.printStackTrace();
    					}
    					index++;
    				}
    				
    				// The filled rows are copied into an array of exact length so the adapter
    				// never sees the blank trailing entries.
    				sim_hqinfo[] tempDataBuf = new sim_hqinfo[index];
    				
    				for(int i = 0; i < index; i++){
    					tempDataBuf[i] = stockDataBuf[i];
    				}
    				
    				load_bar.setVisibility(View.GONE);
    				load_tv.setVisibility(View.GONE);
                	count = tempDataBuf.length;
                	adapter.setDate(tempDataBuf);
                	
                	if(updown == 1){//往下滑
                		int t;
                		// After a downward load the page has moved forward by 30 rows, so the
                		// saved position moves back by 30; for example, firstP 45 becomes 15, and
                		// a result below zero is clamped to 0.
                		t = (firstP - stepSize > 0) ? (firstP - stepSize) : 0;
                		listView.setSelectionFromTop(t, firstY);
                	}else if(updown == 2){
                		// After an upward load the rows seen before now start wantnum minus
                		// stepSize rows later; for example, count 50 gives 50 - 20 = 30.
                		int i = (count - (wantnum - stepSize) > 0) ? (count - (wantnum - stepSize)) : 0;
                		listView.setSelectionFromTop(i, firstY);
                	}else{//若不是上下滑动导致的数据重新加载，要刷新适配
                		adapter.notifyDataSetChanged();
                	}
                	
                	// The flag is cleared when a page reply arrives or a request times out. Until
                	// then updateRankData skips periodic refreshes so they cannot overwrite the
                	// page being loaded.
                	isLoadingMoreData = false;

    				// Called with sortColumn and lastColumn as SortListener left them, so the
    				// header icon is updated after a page replacement.
    				setSortRow(sortColumn, lastColumn, sortType);
                }else if(assis == updateAssisId){
                	
    				//整理代码数组
    				for(sim_hqinfo hqinfo : stockDataBuf){
    					// index still starts at 0 here, because only one branch runs for each
    					// callback.
    					if(new String(hqinfo.code).trim().length() == 0){
    						break;
    					}
    					mSimcodeinfo = mEgetData.GetMemStkInfo(hqinfo.setcode, new String(hqinfo.code));
    					try {
    						if(mSimcodeinfo != null){
    							hqinfo.codeName = new String(mSimcodeinfo.Name,"GBK").trim();
    						}else{
    							hqinfo.codeName = new String(hqinfo.code);
    						}
    						
    					} catch (UnsupportedEncodingException e) {
    						e.printStackTrace();
    					}
    					index++;
    				}
    				
    				sim_hqinfo[] tempDataBuf = new sim_hqinfo[index];
    				
    				for(int i = 0; i < index; i++){
    					tempDataBuf[i] = stockDataBuf[i];
    				}
    				
    				// An empty refresh leaves the current rows and position untouched.
    				if(tempDataBuf.length > 0){
    					//备份上次listView首位置，高度
    					firstP = listView.getFirstVisiblePosition();
    					//若第一条目不在顶部可以获得负值；已经处于顶部，则为0
    					View v = listView.getChildAt(0);
    					firstY = (v == null) ? 0 : v.getTop();
    					
    					adapterData = tempDataBuf;
    					
    					adapter.setDate(adapterData);
    					adapter.notifyDataSetChanged();

    					//避免刷新数据，页面回到顶部
    					listView.setSelectionFromTop(firstP,firstY);
    				}
                }
			}
		}
	}
	
	/*
	 * 在排序列头文字后添加排序图标，并清除上次排序列的图标
	 */
	private void setSortRow(int sortColumn, int lastColumn, int sortType) {
        
		TextView tempView = null;
		TextView lastView = null;
		
		// lastView and tempView are resolved from view ids. An id outside the three headers leaves
		// the matching view null, and that step is then skipped.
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
		}
		
		switch (sortColumn) {
		case R.id.stock_name:
			tempView = tvMC;
			break;

		case R.id.stock_price:
			tempView = tvXJ;
			break;

		case R.id.stock_amout:
			tempView = tvZDF;
			break;
		}
		
		if(lastView != null && (lastView != tempView)){
			// The previous header loses its marker text, and with it the icon span.
			lastView.setText(lastView.getText().toString().replace("[sortrow]", ""));
		}

		// 为TextView添加icon
		if (tempView != null) {
			tempView.setText(tempView.getText().toString()
					.replace("[sortrow]", ""));
			Drawable drawable = null;

			// 获取排序图标
			if (this.sortType == 1) {
				// The down icon is used for state 1, the up icon for state 2, and the white icon
				// for the reset state.
				drawable = context.getResources().getDrawable(R.drawable.down);
			} else if (this.sortType == 2) {
				drawable = context.getResources().getDrawable(R.drawable.up);
			} else {
				drawable = context.getResources().getDrawable(R.drawable.white);
			}
			
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight());

			// The marker text is appended, and the ImageSpan covers exactly those marker
			// characters, so the icon is drawn in their place. Removing the marker text later also
			// removes the icon.
			SpannableString ss = new SpannableString(tempView.getText()
					.toString() + "[sortrow]");
			ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
			ss.setSpan(imageSpan, tempView.getText().length(),
					tempView.getText().length() + "[sortrow]".length(),
					Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			tempView.setText(ss);
		}

	}
	
	/**
	 * 开启刷新任务
	 */
	public void startTask(){
		// Stopping any earlier executor first ensures that only one timer is posting refreshes.
		stopTask();
		int time = AppContext.hqRefreshRate;
		mScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		// The first run waits one full period, because the initial page was requested just before.
		mScheduledExecutorService.scheduleAtFixedRate(new RankTask(), time, time, TimeUnit.SECONDS);
	}
	
	public void stopTask(){
		if(mScheduledExecutorService != null){
			// shutdownNow cancels the repeating task; the field is cleared so that startTask can
			// create a new executor.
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
	
	public void updateRankData(){
		// Skipped while a page load is pending. The reply is tagged with updateAssisId, so it
		// refreshes rows in place.
		if(!isLoadingMoreData){
			StockService.getMultiCurrStockDataEx(this, setDomain, coltype, startxh,
					(short) wantnum, stype,taskViewType,updateAssisId);
		}
	}
	
	private class RankTask implements Runnable{
		@Override
		public void run() { 
			// Runs on the executor thread and only posts an empty message; the handler does the
			// request on its own thread.
			synchronized (BkHyPlateFragment.this) { 
				handler.sendEmptyMessage(0);
			}
		}
	}
}
