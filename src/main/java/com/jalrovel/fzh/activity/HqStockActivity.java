/*
 * Shows the market home screen: three index tiles, six hot-sector tiles and two ten-row ranking
 * lists, each filled from quote replies. loadStock runs on a MyThread and sends five StockService
 * requests, each tagged with an AssisID; the replies come back through refreshUI, which picks a
 * branch by request code and tag and fills the matching adapter. The hot grid fills in two stages:
 * tags 10013 and 10014 each fill three sector entries, and the 10014 reply then sends a follow-up
 * request tagged 10015 for the stocks linked to all six sectors. Loads start in onCreate, on a
 * CONNECT_SERVER_SUCCESS broadcast, and on each tick of a scheduled executor that runs between
 * onResume and onPause. stockhotList is shared by these stages: loadStock replaces it and the
 * later replies write into it.
 */
package com.jalrovel.fzh.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.jalrovel.fzh.AppContext;
import com.jalrovel.fzh.R;
import com.jalrovel.fzh.adapter.StockAdapter;
import com.jalrovel.fzh.adapter.StockHotAdapter;
import com.jalrovel.fzh.adapter.StockItemAdapter;
import com.jalrovel.fzh.entity.StockHotItem;
import com.jalrovel.fzh.entity.StockItem;
import com.jalrovel.fzh.service.StockService;
import com.jalrovel.fzh.service.UIListener;
import com.jalrovel.fzh.stock.EGetData;
import com.jalrovel.fzh.stock.bean.sim_codeinfo;
import com.jalrovel.fzh.stock.bean.sim_hqinfo;
import com.jalrovel.fzh.utils.IntentUtil;
import com.jalrovel.fzh.utils.NetStateUtil;
import com.jalrovel.fzh.utils.UIHelper;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 *行情首页
 */
public class HqStockActivity extends Activity implements UIListener{
	private Context context;
	private List<StockItem> stockItems;
	private List<StockHotItem> stockHotItems;
	private StockItemAdapter adapter;
	/**
	 * loadStock rebuilds this with six empty items. Replies 10013 and 10014 put entries 0-2 and
	 * 3-5 in place, and reply 10015 adds a stock name and change to each one.
	 */
	private List<StockHotItem> stockhotList;
	private EGetData mEgetData = new EGetData();
	private sim_codeinfo mSimcodeinfo;
	private StockHotItem stockHotItem;
	/**
	 * Scratch value that every refreshUI branch reuses for the current reply entry.
	 */
	private String code;
	private ScheduledExecutorService mScheduledExecutorService;
	/**
	 * Grows by one on each scheduler tick and is sent as the message's what value. The handler
	 * does not read it.
	 */
	private int mCurrentId = 0;
	/**
	 * Makes the timeout toast appear at most once for each activity instance.
	 */
	private boolean timeoutToastShown = false;
	private StockAdapter zfbAdapter;
	private StockAdapter dfbAdapter;
	/**
	 * The index matches the gv_hot position: 0-2 come from reply 10013 and 3-5 from 10014. A slot
	 * stays null until its reply arrives, so a click on it does nothing.
	 */
	private sim_hqinfo[] hothqinfos = new sim_hqinfo[6];
	private sim_codeinfo[] hotcodeinfos;
	private StockHotAdapter hotAdapter;
	private StockItem stockItem;
	private Button btnMore1;
	private Button btnMore2;
	private Button btnMore3;
	private Button btnMore4;
	/**
	 * Shared by all four button listeners and the index grid, and overwritten on each click.
	 */
	private Intent intent;
	private GridView gv_hot;
	private ProgressBar progressBar;
	private GridView gridView;
	private ListView zfbListView;
	private ListView dfbListView;
	/**
	 * The three index codes that loadStock requests under tag 1011.
	 */
	private sim_codeinfo[] codeinfos = new sim_codeinfo[3];
	/**
	 * Two decimals with a leading zero, e.g. 0.5 gives "0.50" and 3.456 gives "3.46".
	 */
	private DecimalFormat df = new DecimalFormat( "#0.00");
	/**
	 * refreshUI swaps in a new array on each reply, so zfbAdapter must be given it again through
	 * setDate.
	 */
	private sim_hqinfo[] tempZfb = new sim_hqinfo[10];
	private sim_hqinfo[] tempDfb = new sim_hqinfo[10];
	
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, so ticks
	 * posted from the executor thread are handled on the main thread.
	 */
	@SuppressLint("HandlerLeak")  
	private Handler handler = new Handler() {  
         @Override  
         public void handleMessage(Message msg) {  
        	 // Polling is skipped while offline. The next tick tries again. loadStock sleeps
        	 // between its requests, so it runs on a thread of its own.
        	 if(NetStateUtil.isNetworkAvailable()){
        		 new MyThread().start();
        	 }
         }  
    };  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hq_stock);
		context=this;
		// Registered here and unregistered in onDestroy, so the receiver lives as long as the
		// activity.
		registerReceiver(receiver, new IntentFilter("CONNECT_SERVER_SUCCESS"));
		initView();
	}
	/**
	 * 初始化控件
	 */
	private void initView() {
		gridView =(GridView) findViewById(R.id.gridview);
		gridView.setSelector(new ColorDrawable(getResources().getColor(R.color.transparent)));
		stockItems = new ArrayList<StockItem>();
		// Three null placeholders let the grid draw three empty cells before the 1011 reply
		// replaces the list.
		stockItems.add(null);
		stockItems.add(null);
		stockItems.add(null);
		
		adapter = new StockItemAdapter(context, stockItems);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				StockItem item=(StockItem) gridView.getItemAtPosition(position);
				// A click on a placeholder cell returns null and is ignored.
				if(item != null){
					intent=new Intent(context,ZSPortraitActivity.class);
					intent.putExtra("code",new String(item.getCode()));
					intent.putExtra("setcode",item.getSetcode());
					startActivity(intent);
				}
			}
		});
		
		gv_hot = (GridView) findViewById(R.id.gv_hot);
		stockHotItems=new ArrayList<StockHotItem>();
		// Six null placeholders, one per hot-sector tile, until hotAdapter gets stockhotList.
		stockHotItems.add(null);
		stockHotItems.add(null);
		stockHotItems.add(null);
		stockHotItems.add(null);
		stockHotItems.add(null);
		stockHotItems.add(null);
		hotAdapter=new StockHotAdapter(context, stockHotItems);
		gv_hot.setAdapter(hotAdapter);
		gv_hot.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(hothqinfos[position] != null){
					Intent intent=new Intent(context,StockPlateRankActivity.class);
					intent.putExtra("plateHq", hothqinfos[position]);
					startActivity(intent);
				}
			}
		});
		btnMore1 = (Button) findViewById(R.id.btn_more1);
		btnMore1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				intent=new Intent();
				intent.setClass(context, ZSRankActivity.class);
				startActivity(intent);
			}
		});
		btnMore2=(Button) findViewById(R.id.btn_more2);
		btnMore2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				intent=new Intent();
				intent.setClass(context, HotPlateFragment.class);
				startActivity(intent);
			}
		});
		btnMore3=(Button) findViewById(R.id.btn_more3);
		btnMore3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				intent=new Intent();
				intent.setClass(context, StockRankFragment.class);
				intent.putExtra("sorttype", 1);
				// Both the extra and the shared AppContext.stype are set to 1 here. btnMore4 sets
				// both to 2.
				AppContext.stype=1;
				startActivity(intent);
			}
		});
		btnMore4=(Button) findViewById(R.id.btn_more4);
		btnMore4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				intent=new Intent();
				intent.setClass(context, StockRankFragment.class);
				intent.putExtra("sorttype", 2);
				AppContext.stype=2;
				startActivity(intent);
			}
		});
		progressBar=(ProgressBar) findViewById(R.id.loading_bar);
		zfbListView=(ListView) findViewById(R.id.zfb_list);
		zfbListView.setFocusable(false);
		zfbAdapter=new StockAdapter(context,tempZfb);
		zfbListView.setAdapter(zfbAdapter);
		zfbListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				sim_hqinfo hqinfo=(sim_hqinfo) zfbListView.getItemAtPosition(position);
				IntentUtil.toActivity(hqinfo, context);
			}
		});
		dfbListView=(ListView) findViewById(R.id.dfb_list);
		dfbListView.setFocusable(false);
		dfbAdapter=new StockAdapter(context,tempDfb);
		dfbListView.setAdapter(dfbAdapter);
		dfbListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				sim_hqinfo hqinfo=(sim_hqinfo) dfbListView.getItemAtPosition(position);
				IntentUtil.toActivity(hqinfo, context);
			}
		});
		
		
		// Array order sets the request order. Each record carries a setcode and six code bytes.
		sim_codeinfo codeinfosz=new sim_codeinfo();
		codeinfosz.setcode=(short)1;
		codeinfosz.Code="000001".getBytes();
		codeinfos[0]=codeinfosz;
		
		sim_codeinfo codeinfoss=new sim_codeinfo();
		codeinfoss.setcode=(short)0;
		codeinfoss.Code="399001".getBytes();
		codeinfos[1]=codeinfoss;
		
		sim_codeinfo codeinfoss300=new sim_codeinfo();
		codeinfoss300.setcode=(short)0;
		codeinfoss300.Code="399300".getBytes();
		codeinfos[2]=codeinfoss300;
		
		
		// The bar is shown only when online. Any refreshUI callback hides it, a timeout included.
		if(NetStateUtil.isNetworkAvailable()){
			progressBar.setVisibility(View.VISIBLE);
		}else{
			progressBar.setVisibility(View.GONE);
		}
		// The first load starts even when offline.
		new MyThread().start();
	}
	/**
	 * 加载指数、热门板块及涨跌幅榜
	 */
	private void loadStock() {
		// Each request is followed by a 200 ms pause, so one full load blocks for at least 800 ms
		// and has to run off the main thread.
		StockService.GetMultiCurrStockDataEx(HqStockActivity.this, codeinfos, 0, (short)1011);
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// Replaced before the 10013 and 10014 requests so that their replies fill six fresh items.
		stockhotList=new ArrayList<StockHotItem>();
		for(int i=0;i<6;i++){
			stockhotList.add(new StockHotItem());
		}
		// The two sector requests differ only in the fifth argument (1 or 2) and their tag. The
		// ranking requests for 1012 and 1022 follow the same pattern.
		StockService.getMultiCurrStockDataEx(HqStockActivity.this,
				(short)30, (short)14, (short)0,(short)3,(short)1,0,(short)10013);
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		StockService.getMultiCurrStockDataEx(HqStockActivity.this,
				(short)30, (short)14, (short)0,(short)3,(short)2,0,(short)10014);
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		StockService.getMultiCurrStockDataEx(HqStockActivity.this,
				(short)6, (short)14, (short)0, (short)10, (short)1, 0, (short)1012);
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		StockService.getMultiCurrStockDataEx(HqStockActivity.this, (short)6, (short)14,
				(short)0, (short)10, (short)2, 0, (short)1022);
	
	}
	
	class MyThread extends Thread{
		@Override
		public void run() {
			loadStock();
			super.run();
		}
	}
 
	/**
	 * Called with params[0] as the type, params[1] as the request code, params[2] as the quote
	 * array and params[4] as a Bundle holding AssisID. It updates views, so it has to run on the
	 * main thread.
	 */
	@Override
	public void refreshUI(Object... params) {
		progressBar.setVisibility(View.GONE);
		sim_hqinfo[] stockDataBufc;
		sim_hqinfo[] stockDataBuf;
		sim_hqinfo hqinfo;
		int type=(Integer) params[0];
		if(type == 2){
			short req = (Short)params[1];
			Bundle b = (Bundle)params[4];
			int assign = b.getInt("AssisID");
			// The tags sent through GetMultiCurrStockDataEx (1011 and 10015) return under 4202.
			// Those sent through getMultiCurrStockDataEx return under 4203.
			if(req==4202){
				if(assign == 1011){
					stockDataBuf = (sim_hqinfo[])params[2];
					List<StockItem> itemList = new ArrayList<StockItem>();
					for(sim_hqinfo hqInfo:stockDataBuf){
						code = new String(hqInfo.code);
						// The first entry whose code trims to fewer than six characters ends the
						// list. Entries before it are kept, so the grid may show fewer than three
						// items.
						if(code.trim().length()<6){
							break;
						}
						// With no local record, the name falls back to the raw code and the
						// price-change fields are left unset.
						mSimcodeinfo = mEgetData.GetMemStkInfo(hqInfo.setcode, new String(hqInfo.code));
						stockItem=new StockItem();
						stockItem.setStockPriceTv(df.format(hqInfo.Now));
						stockItem.setCode(new String(hqInfo.code));
						stockItem.setSetcode(hqInfo.setcode);
						try {
							if(mSimcodeinfo != null){
								hqInfo.codeName = new String(mSimcodeinfo.Name, "GBK");
								stockItem.setStockNameTv(hqInfo.codeName);
								stockItem.setStockChaTv(df.format(hqInfo.Now - mSimcodeinfo.Close));
								// Close 3000 and Now 3050 give a change of 50.00 and a percentage
								// of 50*100/3000, shown as "1.67%".
								stockItem.setStockZfTv(df.format((hqInfo.Now - mSimcodeinfo.Close) * 100f / mSimcodeinfo.Close) + "%");
							}else{
								hqInfo.codeName = new String(hqInfo.code);
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						itemList.add(stockItem);
					}
					adapter.setData(itemList);
					adapter.notifyDataSetChanged();
				}else if(assign==10015){
					stockDataBufc=(sim_hqinfo[]) params[2];
					if(stockhotList!=null){
						for(int i=0;i<stockhotList.size();i++){
							// The reply needs at least six entries unless a short code ends the
							// loop first, because each slot i reads stockDataBufc[i].
							hqinfo=stockDataBufc[i];
							code = new String(hqinfo.code);
							if(code.trim().length()<6){
								break;
							}
							StockHotItem hotItem=stockhotList.get(i);
							// Looks the record up by its position index instead of by setcode and
							// code as the other branches do.
							int index=mEgetData.GetIndex(hqinfo.setcode, new String(hqinfo.code));
							mSimcodeinfo=mEgetData.GetMemStkInfo(index);
							try {
								if(mSimcodeinfo != null){
									hqinfo.codeName = new String(mSimcodeinfo.Name, "GBK");
									// Float division does not throw, so Close 0 yields a
									// non-finite value instead of an exception. Now 10.5 and Close
									// 10 give "5.00%", and Now 0 shows "--%".
									float gpzdf =(hqinfo.Now- hqinfo.Close) * 100f / hqinfo.Close;
									if(hqinfo.Now==0){
										hotItem.setGpzdf("--%");
									}else{
										hotItem.setGpzdf(df.format(gpzdf)+"%");
									}
								}else{
									hqinfo.codeName = new String(hqinfo.code);
								}
								hotItem.setGpname(hqinfo.codeName);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
					}
					// This is the only place hotAdapter gets new data, so the sector tiles appear
					// only after the 10015 reply.
					hotAdapter.setData(stockhotList);
					hotAdapter.notifyDataSetChanged();
				}
			}else if(req==4203){
				if(assign == 10013){
					stockDataBuf = (sim_hqinfo[])params[2];
					for(int i=0;i<3;i++){
						hqinfo=stockDataBuf[i];
						// The entry is stored before the code check, so even the entry that ends
						// the loop stays clickable.
						hothqinfos[i]=hqinfo;
						code = new String(hqinfo.code);
						if(code.trim().length()<6){
							break;
						}
						mSimcodeinfo = mEgetData.GetMemStkInfo(hqinfo.setcode, new String(hqinfo.code));
						stockHotItem=new StockHotItem();
						stockHotItem.setOrder(i);
						stockHotItem.setIndex(hqinfo.Sellv[4]);//板块关联股票
						stockHotItem.setCode(code);//指数代码
						try {
							if(mSimcodeinfo != null){
								hqinfo.codeName = new String(mSimcodeinfo.Name, "GBK");
								float bkzdf = 0;
								// A Close of zero or less leaves the change at 0 and shows
								// "0.00%".
								if(hqinfo.Close > 0){
									bkzdf = (hqinfo.Now - hqinfo.Close) * 100f / hqinfo.Close;
								}
								stockHotItem.setBkzdf(df.format(bkzdf) + "%");
							}else{
								hqinfo.codeName = new String(hqinfo.code);
							}
							stockHotItem.setBkname(hqinfo.codeName.trim());
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						stockhotList.set(i, stockHotItem);
					}
				}else if(assign == 10014){
					stockDataBuf = (sim_hqinfo[])params[2];
					for(int i=0;i<3;i++){
						hqinfo=stockDataBuf[i];
						// Offset by three so that these sectors fill the second half of the six
						// slots.
						hothqinfos[3+i]=hqinfo;
						code = new String(hqinfo.code);
						if(code.trim().length()<6){
							break;
						}
						mSimcodeinfo = mEgetData.GetMemStkInfo(hqinfo.setcode, new String(hqinfo.code));
						stockHotItem=new StockHotItem();
						stockHotItem.setOrder(i);
						stockHotItem.setIndex(hqinfo.Sellv[4]); //板块关联股票
						stockHotItem.setCode(code);	//指数代码
						stockHotItem.setSetcode(hqinfo.setcode);
						try {
							if(mSimcodeinfo != null){
								hqinfo.codeName = new String(mSimcodeinfo.Name, "GBK");
								float bkzdf = 0;
								if(hqinfo.Close > 0){
									bkzdf = (hqinfo.Now - hqinfo.Close) * 100f / hqinfo.Close;
								}
								stockHotItem.setBkzdf(df.format(bkzdf) + "%");
							}else{
								hqinfo.codeName = new String(hqinfo.code);
							}
							stockHotItem.setBkname(hqinfo.codeName.trim());
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						stockhotList.set(3+i, stockHotItem);
					}
					// Also reads entries 0-2, so it depends on the 10013 reply arriving first;
					// loadStock sends that request 200 ms earlier. Each index packs setcode*100000
					// plus a position, e.g. 112345 splits into setcode 1 and position 12345.
					hotcodeinfos=new sim_codeinfo[6];
					for(int j=0;j<6;j++){//行情的Index 
						StockHotItem hot=stockhotList.get(j);
						hotcodeinfos[j]=mEgetData.GetMemStkInfo((short)(hot.getIndex()/100000), hot.getIndex()%100000);
					}
					// The reply comes back under request 4202 and lands in the 10015 branch.
					StockService.GetMultiCurrStockDataEx(HqStockActivity.this, hotcodeinfos, 0, (short)10015);
				}else if (assign == 1012) {//涨幅榜
					stockDataBuf = (sim_hqinfo[])params[2];
					// A new array drops rows from the last load. Since i tracks the loop position,
					// stockDataBuf[i] is the current entry, and at most ten rows are kept.
					tempZfb=new sim_hqinfo[10];
					int i=0;
					for(sim_hqinfo hqInfo:stockDataBuf){
						mSimcodeinfo = mEgetData.GetMemStkInfo(hqInfo.setcode, new String(hqInfo.code));
						code = new String(hqInfo.code);
						if(code.trim().length()<6){
							break;
						}
						try {
							if(mSimcodeinfo != null){
								hqInfo.codeName = new String(mSimcodeinfo.Name, "GBK");
							}else{
								hqInfo.codeName = new String(hqInfo.code);
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						tempZfb[i]=stockDataBuf[i];
						i++;
						if(i>=10){
							break;
						}
					}
					// setDate is needed because the adapter still holds the old array.
					zfbAdapter.setDate(tempZfb);
					zfbAdapter.notifyDataSetChanged();
				}else if (assign == 1022) {
					stockDataBuf = (sim_hqinfo[])params[2];
					tempDfb=new sim_hqinfo[10];
					int i=0;
					for(sim_hqinfo hqInfo:stockDataBuf){
						mSimcodeinfo = mEgetData.GetMemStkInfo(hqInfo.setcode, new String(hqInfo.code));
						code = new String(hqInfo.code);
						if(code.trim().length()<6){
							break;
						}
						try {
							if(mSimcodeinfo != null){
								hqInfo.codeName = new String(mSimcodeinfo.Name, "GBK");
							}else{
								hqInfo.codeName = new String(hqInfo.code);
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						tempDfb[i]=stockDataBuf[i];
						i++;
						if(i>=10){
							break;
						}
					}
					dfbAdapter.setDate(tempDfb);
					dfbAdapter.notifyDataSetChanged();
				}
			}
		}else if(type==10000){
			UIHelper.dismissDialog();
			if (!timeoutToastShown) {
				UIHelper.showCustomToast(context, "行情数据请求超时",R.drawable.icon_warning);
				timeoutToastShown = true;
			}
		}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Polling runs only while the screen is in the foreground, since onPause stops it.
		startTask();
	}
	
	@Override
	protected void onPause() {
        super.onPause();  
        stopTask();  
    }  
	
    public void startTask() {  
        // Stopping first means a second startTask never leaves two executors posting ticks.
        stopTask();  
        // The rate is in seconds and the first tick comes after one full period, e.g. 5 gives
        // ticks at 5, 10, 15 s. A value of zero or less makes scheduleAtFixedRate throw
        // IllegalArgumentException.
        int time = AppContext.hqRefreshRate;
        mScheduledExecutorService = Executors  
                .newSingleThreadScheduledExecutor();  
        mScheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), time,  
        		time, TimeUnit.SECONDS);  
    }  
  
    public void stopTask() {  
        if (mScheduledExecutorService != null) {  
            // Cancels future ticks. A MyThread that is already loading runs on its own thread and
            // continues.
            mScheduledExecutorService.shutdownNow();  
            mScheduledExecutorService = null;  
        }  
    }  

	private class ScrollTask implements Runnable {  
         @Override
         public void run() {  
             // Ticks run on the executor thread, and the lock keeps the counter update and the
             // send together.
             synchronized (HqStockActivity.this) {  
                 mCurrentId += 1;  
                 handler.sendEmptyMessage(mCurrentId);  
             }  
         }  
    }  
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	 String action = intent.getAction();
        	 if("CONNECT_SERVER_SUCCESS".equals(action)){
        		 // Reloads everything after the server connection comes up, off the main thread.
        		 new MyThread().start();
        	 }
        }
    };
}
