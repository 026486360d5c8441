/*
 * Shows the member stocks of one plate, passed in as a serialized sim_hqinfo, as a sortable list
 * that loads page by page, with the plate's price and change in a header. onCreate binds the views
 * and sends the first page request through StockService. Replies come back on refreshUI, which
 * names each row through EGetData and then either appends a page (tag 1008) or overwrites rows
 * already loaded (tag 1009). Scrolling to the footer asks for the next page, and tapping a header
 * re-sorts from row 0. A single-thread scheduler, started after the first request and stopped in
 * onPause and onDestroy, posts to a Handler so the timed refresh request is sent on the main
 * thread.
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
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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

public class StockPlateRankActivity extends Activity implements UIListener{
	
	/**
	 * Sort states cycled by SortListener, where 0 means unsorted; DESC and ASC are also the stype
	 * values sent to StockService.
	 */
	private static final short ASC = 2;
	private static final short DESC = 1;
	private ScheduledExecutorService mScheduledExecutorService;
	private EGetData mEgetData = new EGetData();
	private Intent intent;
	private RelativeLayout lay_plate;
	private MyListView listView;
	private ProgressBar progressBar, load_bar;
    private TextView plate_name,plate_zs, plate_zf, tvMC, tvXJ, tvZDF, plate_title;
	private LinearLayout backLayout ,parentLayout;
	private TextView load_tv;
	private int lastItem;
	private int total;
	/**
	 * Header view ids of the sorted column and of the column sorted before it; setSortRow maps
	 * each to tvMC, tvXJ or tvZDF, and 0 matches none of them.
	 */
	private int sortColumn = R.id.stock_amout;
	private int lastColumn = 0;
	private int sortType = DESC;
	private boolean isChangeStype = false;
	private sim_hqinfo[] adapterData;
	private sim_codeinfo mSimcodeinfo;
	private StockAdapter adapter;
	/**
	 * Request parameters for StockService: coltype and stype follow the sort column and direction,
	 * setDomain is derived from the plate code in onCreate, startxh is the first row of the latest
	 * page and wantnum is the page size.
	 */
	private short coltype = 14;
	private short stype = DESC;
	private short setDomain = 6;
	private short startxh = 0;
	private int wantnum = 50;
	/**
	 * Rows kept from the last 1008 reply; it starts equal to wantnum so the first scroll to the
	 * end may ask for more, and a shorter page ends paging.
	 */
	private int count = 50;
	private int taskViewType = 0;
	/** False while a page request waits for its reply, so further scroll events send no other. */
	private boolean isBack = true;
	private boolean timeoutToastShown = false;
	private String plateCode;
	private sim_hqinfo plateHq;
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			updateRankData();
		};
	};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UIHelper.activities.add(this);
        setContentView(R.layout.activity_plate_rank);
        intent = getIntent();
        setTitle(intent.getStringExtra("categoryname"));
        plateHq = (sim_hqinfo)intent.getSerializableExtra("plateHq");
        if (plateHq != null) {
        	plateCode = new String(plateHq.code);
        	// Parses the code after its first two characters and adds 800, so a code such as
        	// "AB05" gives 5 + 800 = 805; a non-numeric tail makes parseInt throw
        	// NumberFormatException.
        	setDomain = (short) (Integer.parseInt(plateCode.substring(2)) + 800);
			backLayout = (LinearLayout)findViewById(R.id.back_layout);
			progressBar = (ProgressBar) findViewById(R.id.loading_bar);
			plate_name = (TextView) findViewById(R.id.plate_name);
			plate_name.setText(plateHq.codeName);
			plate_title = (TextView) findViewById(R.id.plate_title);
			plate_title.setText(plateHq.codeName);
			plate_zf = (TextView) findViewById(R.id.plate_zf);
			
			if(plateHq.Close>0 && plateHq.Now>0){//收盘价和当前价均大于0时才计算涨幅
				//涨幅计算公式 （当前价-上一收盘价）*100/上一收盘价  
				float zf = ((plateHq.Now - plateHq.Close)*100/plateHq.Close);
				plate_zf.setText(String.format("%.2f", zf)+"%");
			}else{
				plate_zf.setText("--");
			}
			
			plate_zs = (TextView) findViewById(R.id.plate_zs);
			if(plateHq.Now>0){//当前价大于0时显示
				plate_zs.setText(String.format("%.2f", plateHq.Now));
			}else{
				plate_zs.setText("--");
			}
			
			// A falling price turns both texts green, a rising or unchanged one keeps the layout's
			// color, and a missing price (Now <= 0) shows white.
			if(plateHq.Now>0){//下跌时显示绿色
				if((plateHq.Now - plateHq.Close)<0){
					plate_zf.setTextColor(getResources().getColor(R.color.green));
					plate_zs.setTextColor(getResources().getColor(R.color.green));
				}
			}else{
				plate_zf.setTextColor(Color.WHITE);
				plate_zs.setTextColor(Color.WHITE);
			}
			
			//板块分时
			lay_plate = (RelativeLayout) findViewById(R.id.lay_plate);
			lay_plate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(StockPlateRankActivity.this,StockPlatePortraitActivity.class);
					intent.putExtra("code", new String(StockPlateRankActivity.this.plateHq.code));
					intent.putExtra("codeName", StockPlateRankActivity.this.plateHq.codeName);
					intent.putExtra("setcode", StockPlateRankActivity.this.plateHq.setcode);
					intent.putExtra("setDomain", setDomain);
					startActivity(intent);
				}
			});
			//listview
			parentLayout = (LinearLayout)LinearLayout.inflate(this, R.layout.loadbar, null);
			load_tv = (TextView)parentLayout.findViewById(R.id.load_tv);
			load_bar = (ProgressBar)parentLayout.findViewById(R.id.load_bar);
			listView = (MyListView) findViewById(R.id.listView1_flan);
			listView.addFooterView(parentLayout);
			listView.setCacheColorHint(Color.TRANSPARENT);
			adapter = new StockAdapter(this, adapterData);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (listView.isScrolling) {
						Object tag = view.getTag();
						if (tag != null) {
							// position indexes adapterData directly, as only a footer and no
							// header is added to the list here.
							sim_hqinfo hqinfo = adapterData[position];
							if (hqinfo != null) {
								IntentUtil.toActivity(hqinfo, StockPlateRankActivity.this);
							}
						}
					}
				}
			});
			backLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {							
					finish();
				}
			});	
			//滑动监听
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					// Both values count the footer, so total equals lastItem once the footer row
					// is on screen.
					total = totalItemCount-1;//最后的位置就是listview的总长度
					lastItem = firstVisibleItem + visibleItemCount-1;//最后显示的序号
				}
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					//如果显示最后的位置跟listView的尺寸相同就 就是第一次进入到listview 或者显示最后一条的时候
					load_bar.setVisibility(View.VISIBLE);
					load_tv.setVisibility(View.VISIBLE);
					// A next page is asked for only when the footer is visible, the previous page
					// came back full and no page request is still waiting; after a first page of
					// 50 rows, startxh goes from 0 to 50.
					if(total == lastItem){
						if(count == wantnum) {//然后count确保返回给应用层的数量跟wantnum的数量相同，则继续申请列表数据
							if (isBack) {
								isBack = false;
								startxh += wantnum;
								StockService.getMultiCurrStockDataEx(StockPlateRankActivity.this, setDomain, coltype, startxh, (short)wantnum, stype, taskViewType, (short)1008);
							}
						}else {
							load_bar.setVisibility(View.GONE);
							load_tv.setVisibility(View.GONE);
						}
					}
				}
			});
			
			tvMC = (TextView)findViewById(R.id.stock_name);
			tvXJ = (TextView)findViewById(R.id.stock_price);
			tvZDF = (TextView)findViewById(R.id.stock_amout);
			
			setSortListener();
			//发送请求
			loadRankData();
		}
    }
    
    @Override
    public void refreshUI(Object... params) {
    	// The sort spinner is hidden on every callback, timeouts included.
    	progressBar.setVisibility(View.GONE);
		if (this.isFinishing()) return;
    	// params[0] is the reply kind. Kind 2 carries data: the request number in params[1], the
    	// rows in params[2] and a Bundle in params[4] whose AssisID is the 1008 or 1009 tag given
    	// with the request. Kind 10000 is handled as a timeout.
    	int type = Integer.valueOf(params[0]+"");
    	if (type == 2) {
    		int req = Short.valueOf(params[1]+"");
    		Bundle b = (Bundle)params[4];
    		int assign = b.getInt("AssisID");
			if (req == 4203) {
	    		isBack = true;
	    		sim_hqinfo[] stockDataBuf = (sim_hqinfo[])params[2];
	    		int index = 0;
	    		for (sim_hqinfo hqinfo : stockDataBuf) {
	    			// Stops at wantnum entries (for a timed refresh, every row loaded so far) or at
	    			// the first entry whose code is blank, since the buffer may hold more slots
	    			// than real rows.
	    			if (index == (assign == 1009 ? startxh + wantnum : wantnum) || new String(hqinfo.code).trim().length() == 0)
	    				break;
	    			// Looks the stock up in EGetData's memory for its GBK-encoded name; when it is
	    			// absent the code serves as the name, and an unsupported encoding leaves
	    			// codeName unchanged.
	    			mSimcodeinfo = mEgetData.GetMemStkInfo(hqinfo.setcode, new String(hqinfo.code));
	    			try {
						if (mSimcodeinfo != null) {
							hqinfo.codeName = new String(mSimcodeinfo.Name, "GBK");
						} else
							hqinfo.codeName = new String(hqinfo.code);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
	    			index++;
	    		}
	    		// Keeps only the rows that passed the loop, in reply order.
	    		sim_hqinfo[] tempDataBuf = new sim_hqinfo[index];
	    		for (int i = 0; i < index; i++) {
	    			tempDataBuf[i] = stockDataBuf[i];
	    		}
	    		//区分请求类型 1008--首次及加载更多，1009--定时刷新
	    		if (assign == 1008) {
	    			load_bar.setVisibility(View.GONE);//隐藏进度条
	    			load_tv.setVisibility(View.GONE);//隐藏正在加载文字显示
	    			count = tempDataBuf.length;//记录刚才返回的数量
	    			// An empty page returns here, leaving adapterData, isChangeStype and the sort
	    			// header as they were.
	    			if (tempDataBuf.length == 0)//是否为空，空就直接返回
	    				return;
	    			//把得到的后续内容放入到adapterData中
	    			if (adapterData == null || adapterData.length == 0 || isChangeStype) {
	    				adapterData = tempDataBuf;
	    				isChangeStype = false;
	    			}else {
	    				int al = adapterData.length;
	    				int tl = tempDataBuf.length;
	    				sim_hqinfo[] totaldata = new sim_hqinfo[al+tl];
	    				System.arraycopy(adapterData, 0, totaldata, 0, al);
	    				System.arraycopy(tempDataBuf, 0, totaldata, al, tl);
	    				adapterData = totaldata;
	    			}
	    			adapter.setDate(adapterData);
	    			adapter.notifyDataSetChanged();
	    			// Redraws the arrow in the sorted column's header once rows in the new order
	    			// have arrived.
	    			setSortRow(sortColumn, lastColumn, sortType);
    			}else if (assign == 1009 && tempDataBuf.length != 0) {
    				// Rows are updated in place, not appended: with 150 rows loaded and 100
    				// returned, rows 0 to 99 take new values and rows 100 to 149 keep their old
    				// ones.
    				adapter.clearData();
    				// A reply holds at most 100 rows (StockService's buffer): loaded rows past them stay.
    				if (adapterData != null && adapterData.length > tempDataBuf.length)
    					System.arraycopy(tempDataBuf, 0, adapterData, 0, tempDataBuf.length);
    				else
    					adapterData = tempDataBuf;
    				adapter.setDate(adapterData);
    				adapter.notifyDataSetChanged();
    			}
			}
    	} else if (type == 10000) {
    		isBack = true; // a page that timed out is waited for no more
    		// The timeout toast appears once per activity instance, however many requests time
    		// out.
    		if (!timeoutToastShown) {
    			UIHelper.showCustomToast(this, "行情数据请求超时", R.drawable.icon_warning);
    			timeoutToastShown = true;
    		}
    	}
    }
    
    private void setSortListener() {
    	tvMC.setOnClickListener(new SortListener());
    	tvXJ.setOnClickListener(new SortListener());
    	tvZDF.setOnClickListener(new SortListener());
    }
    
	/**
	 * Marks the sorted column by appending the text "[sortrow]" and covering it with an ImageSpan.
	 * The marker is first removed from the previous and the current header so it never stacks. The
	 * icon follows the field sortType (down for DESC, up for ASC, white for unsorted), which is
	 * also what the only call passes in.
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
		
		if (lastView != null && lastView != tempView) {
			lastView.setText(lastView.getText().toString().replace("[sortrow]", ""));
		}
		
		if (tempView != null) {
			tempView.setText(tempView.getText().toString().replace("[sortrow]", ""));
			Drawable drawable;
			if (this.sortType == DESC)
				drawable = this.getResources().getDrawable(R.drawable.down);
			else if (this.sortType == ASC)
				drawable = this.getResources().getDrawable(R.drawable.up);
			else 
				drawable = this.getResources().getDrawable(R.drawable.white);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());   
			SpannableString spannable = new SpannableString(tempView.getText().toString() + "[sortrow]");   
			ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);   
			// The span covers exactly the marker's characters, starting at the text length
			// measured before the marker was added.
			spannable.setSpan(span, tempView.getText().length(), tempView.getText().length() + "[sortrow]".length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);   
			tempView.setText(spannable);
		}
	}
    
	private class SortListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Any header tap restarts paging at row 0 and sends a fresh 1008 request;
			// isChangeStype makes its reply replace the list.
			startxh = 0;
			lastColumn = sortColumn;
			sortColumn = v.getId();
			// Tapping the same column again steps DESC (1), then ASC (2), then unsorted (0), then
			// DESC again; a different column starts at DESC. The default column stock_amout, at
			// DESC and tapped once, becomes ASC.
			sortType += 1;
			if (sortColumn == lastColumn) {
				// 同一列依次切换 降序 -> 升序 -> 不排序
				if (sortType >= ASC+1)
					sortType = 0;
			} else if (sortColumn != lastColumn) {
				sortType = DESC;
			}
			
			// The unsorted state sends coltype 0 in ascending order, and stock_name sends coltype
			// 0 in every state.
			switch (sortColumn) {
			case R.id.stock_name:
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
				if (sortType == DESC) {
					coltype = 14;
					stype = DESC;
				} else if (sortType == ASC) {
					coltype = 14;
					stype = ASC;
				} else {
					coltype = 0;
					stype = ASC;
				}
				break;
			}
			progressBar.setVisibility(View.VISIBLE);
			isChangeStype = true;
			StockService.getMultiCurrStockDataEx(StockPlateRankActivity.this, setDomain, coltype, startxh, (short)wantnum, stype, taskViewType, (short)1008);
		
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopTask();
	}
	
	/**
	 * Stopping first keeps a single executor, although onCreate and the onResume that follows both
	 * call this. The first run comes after hqRefreshRate seconds, and a rate of zero or less makes
	 * scheduleAtFixedRate throw IllegalArgumentException.
	 */
	public void startTask() {
		stopTask();
		int time = AppContext.hqRefreshRate;
		mScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		mScheduledExecutorService.scheduleAtFixedRate(new RankTask(), time, time, TimeUnit.SECONDS);
	}
	
	public void stopTask() {
		if (mScheduledExecutorService != null) {
			// shutdownNow cancels pending runs; a shut-down executor cannot be restarted, so
			// startTask makes a new one each time.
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
		// isFirst is still true only when onCreate found no plateHq, so no timer runs without a
		// plate.
		if (!isFirst) startTask();
	}
	
	/**
	 * Runs on the executor thread and only posts an empty message, so updateRankData and its
	 * request happen on the main thread.
	 */
	private class RankTask implements Runnable {
		@Override
		public void run() {
			// 定时重新加载数据
			synchronized (StockPlateRankActivity.this) {
				handler.sendEmptyMessage(0);
		    }
		}
	}
	
	boolean isFirst = true;
	public void loadRankData() {
		// The first request is sent once per activity instance; onResume restarts the timer.
		if (isFirst) {
			StockService.getMultiCurrStockDataEx(StockPlateRankActivity.this, setDomain, coltype, startxh, (short)wantnum, stype, taskViewType, (short)1008);
			isFirst = false;
			startTask();
		}
	}
	
	public void updateRankData() {
		// Asks again from row 0 for every row loaded so far (startxh 50 gives 100 rows), tagged
		// 1009 so refreshUI updates those rows in place.
		StockService.getMultiCurrStockDataEx(StockPlateRankActivity.this, setDomain, coltype, (short)0, (short)(startxh+wantnum), stype, taskViewType, (short)1009);
	}
}
