/*
 * Shows one instrument's quote in portrait. Intent extras name the code and setcode, and getData
 * sends the first quote and tick requests. A single-thread scheduler started in onResume then
 * posts to handler every hqRefreshRate seconds to repeat those requests and drive the chart timer.
 * Results come back through refreshUI, which feeds raw bytes and timer calls to EComView and fills
 * the header text, price colour and tape view from sim_hqinfo and sim_tick results. Tabs switch
 * between the chart, the tape view and period charts; horizontal flings reopen this screen for a
 * neighbouring instrument, and landscape hands off to SpotLandActivity.
 */
package com.jalrovel.fzh.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrovel.fzh.AppContext;
import com.jalrovel.fzh.R;
import com.jalrovel.fzh.databases.SelfDatabaseHelper;
import com.jalrovel.fzh.entity.PopTypeData;
import com.jalrovel.fzh.entity.SelfSec;
import com.jalrovel.fzh.pagerviews.PagerViewTape;
import com.jalrovel.fzh.service.StockService;
import com.jalrovel.fzh.service.UIListener;
import com.jalrovel.fzh.stock.EComView;
import com.jalrovel.fzh.stock.EGetData;
import com.jalrovel.fzh.stock.Global;
import com.jalrovel.fzh.stock.bean.sim_codeinfo;
import com.jalrovel.fzh.stock.bean.sim_hqinfo;
import com.jalrovel.fzh.stock.bean.sim_tick;
import com.jalrovel.fzh.utils.IntentUtil;
import com.jalrovel.fzh.utils.NetStateUtil;
import com.jalrovel.fzh.utils.UIHelper;
import com.jalrovel.fzh.views.AnimationTab;
import com.jalrovel.fzh.views.MACDWindow;
import com.jalrovel.fzh.views.ScrollerTabLayout;
import com.jalrovel.fzh.views.TimeWindow;
import com.jalrovel.fzh.volume.BaseVolume;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The activity is handed to EComView and to every StockService request as the listener. Touches on
 * the two scroller layouts are forwarded to mDetector through onTouch.
 */
public class SpotPortraitActivity extends Activity implements UIListener, View.OnTouchListener{
	private LinearLayout backLayout;//返回布局
	private Intent intent;
	private TextView chajiaText;//涨跌幅显示
	private TableRow priceLayout;//价格布局，根据现价变更背景色
	private ImageView addImg;//添加自选图片
	private TextView addText;//添加自选text
	private LinearLayout addLayout;//添加自选布局
	private SelfDatabaseHelper selfDatabaseHelper;
	private ProgressBar progressBar;//进度条
	private ScrollView friendlyScrollView;
	private EComView mEComView;  
	private PagerViewTape pankouview;
	private ScheduledExecutorService mScheduledExecutorService;
	private DecimalFormat dfprice = new DecimalFormat("#");	
	private ScrollerTabLayout stockNameLayout;
	private ScrollerTabLayout stockNumLayout;
	private TimeWindow timeWindow;//周期弹窗
	private MACDWindow macdWindow;//指标弹窗
	private AnimationTab animationTab;//行情tab
	private TextView tv_name;//股票名称
	private TextView tv_code;//股票code
	private TextView tv_price;//现价
	private TextView tv_zhangfu;//涨跌
	private TextView tv_high;//买价
	private TextView tv_open;//开盘
	private TextView tv_volumn;//内盘
	private TextView tv_inner;//订货量
	private TextView tv_low;//卖价
	private TextView tv_hsl;//均价
	private TextView tv_money;//外盘
	private TextView tv_outter;//订货差
	private TextView tv_zongzhi;//总手
	private TextView tv_liuzhi;//现手
	private TextView tv_syl;//最高
	private TextView tv_sjl;//最低
	private Button btn_macd;//macd
	/**
	 * The raw "code" extra, kept untrimmed. Every StockService request and index lookup casts and
	 * sends it, while code holds the trimmed copy used for the header and the self-selected table.
	 */
	private Object codeObject;
	/**
	 * These defaults stay when no "code" extra arrives. setcode also stays -1 when only the
	 * "setcode" extra is missing.
	 */
	private String code = "600812";
	private short setcode = -1;
	private String codeName; 
	private sim_codeinfo mSimcodeinfo;
	private EGetData mEgetData = new EGetData();  
	/**
	 * Passed unchanged as the view type of every quote and tick request.
	 */
	private int taskViewType = 0;
	/**
	 * Position in EGetData's memory list. It is recomputed from GetIndex before each fling step
	 * and on each quote result.
	 */
	private int stockIndex = 0;
	/**
	 * Message id for PadMsg that selects an indicator; doChangeZb supplies its two parameters.
	 */
	private final int ZBINDEX = 6046;
	/**
	 * Message id for PadMsg that changes the period while the chart is already on pad 2.
	 */
	private final int PERIOD = 6025;
	/**
	 * Set by the first timeout result and never cleared, so the timeout toast shows at most once
	 * per instance.
	 */
	private boolean timeoutToastShown = false;
	private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener()
	{
		@Override
		public boolean onDown(MotionEvent e)
		{
			return false;
		}
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			// A mostly horizontal fling: a positive velocityX (a right swipe) goes to the previous
			// index, a negative one to the next. When GetMemStkInfo returns null at either end,
			// this screen stays open, yet the fling is still reported as consumed.
			if (Math.abs(velocityX) <= Math.abs(velocityY))
				return false; // a mostly vertical fling scrolls the page
			if (velocityX > 0) {
				// 右滑动 前一只股票
				if (mSimcodeinfo == null) return false;
				// Example: if GetIndex returns 7, a right swipe asks for entry 6 and a left swipe
				// for entry 8.
				stockIndex = mEgetData.GetIndex(mSimcodeinfo.setcode, mSimcodeinfo.Code);
				stockIndex = stockIndex - 1;
				sim_codeinfo tmpinfo = mEgetData.GetMemStkInfo(stockIndex);
				if (tmpinfo != null) {
					mSimcodeinfo = tmpinfo;
					// The neighbour's screen is started before this one finishes, so the user
					// moves straight to it.
					IntentUtil.toActivity(mSimcodeinfo, SpotPortraitActivity.this);
				    finish();
				}
			} else {
				//左滑动  下一只股票
				if (mSimcodeinfo == null) return false;
				stockIndex = mEgetData.GetIndex(mSimcodeinfo.setcode, mSimcodeinfo.Code);
				stockIndex = stockIndex + 1;
				sim_codeinfo tmpinfo = mEgetData.GetMemStkInfo(stockIndex);
				if (tmpinfo != null) {
					mSimcodeinfo = tmpinfo;
					IntentUtil.toActivity(mSimcodeinfo, SpotPortraitActivity.this);
				    finish();
				}
			}
			return true;
		}
		@Override
		public void onLongPress(MotionEvent e)
		{ 
		}	
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY){
			return false;
		}
			@Override
		public boolean onSingleTapUp(MotionEvent e){
			return false;
		}
		@Override
		public void onShowPress(MotionEvent e){
		} 
	};
	/**
	 * Field initialisers run in textual order, so this must stay below mOnGestureListener;
	 * swapping them would hand the detector a null listener.
	 */
	private GestureDetector mDetector = new GestureDetector(mOnGestureListener);
	
	/**
	 * A no-argument Handler binds to the looper of the thread that builds the activity, the main
	 * thread. StockTask's messages therefore run the requests and the chart timer there.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// The 2002 and 2001 tags differ from the 1002 that getData uses for the first load.
			// The ticks follow 200 ms after the quote and the chart's timer call 200 ms later,
			// posted so that the main thread is not held meanwhile.
			StockService.GetCurrStockData(SpotPortraitActivity.this, setcode, (String)codeObject, taskViewType, (short)2002);
			postDelayed(new Runnable() {
				public void run() {
					StockService.GetTickData(SpotPortraitActivity.this, setcode, (String)codeObject, (short)0, (short)50, taskViewType, (short)2001);
				}
			}, 200);
			postDelayed(new Runnable() {
				public void run() {
					int wParam = 4099;
					int lParam = 0;
					mEComView.m_thControl.OnTimer(wParam, lParam);
				}
			}, 400);
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Extras are read before any view is built, because setcode and codeObject feed the
		// price-format lookup and getData below.
		intent = getIntent();  
		selfDatabaseHelper = SelfDatabaseHelper.getInstance(this);
		UIHelper.activities.add(this);
		codeObject = intent.getSerializableExtra("code");//股票code
		Serializable setcodeObject = intent.getSerializableExtra("setcode");//股票setcode
		codeName = intent.getStringExtra("name");//股票名称
		if (codeObject != null) {
			code = ((String)codeObject).trim();
			if (setcodeObject != null) {
				// The extra may arrive as any Serializable, so it is parsed from its string form.
				// Text that is not a short integer throws NumberFormatException here.
				setcode = Short.parseShort(String.valueOf(setcodeObject));
			}
		}
			
		// Only portrait stays here; landscape and undefined pass code and setcode to
		// SpotLandActivity and finish. finish only schedules the close, so the rest of onCreate
		// still runs and still sends its requests.
		int orient = getResources().getConfiguration().orientation;
	    switch (orient){
	    	case Configuration.ORIENTATION_PORTRAIT:
	    		
	    	break;
	    	case Configuration.ORIENTATION_UNDEFINED:
	    	case Configuration.ORIENTATION_LANDSCAPE:
	    		intent = new Intent();
	    		intent.setClass(SpotPortraitActivity.this, SpotLandActivity.class);
	    		intent.putExtra("code", (String)codeObject);
	    		intent.putExtra("setcode", setcode);
	    		startActivity(intent);
	    		finish();
	    	break;
    	}
		setContentView(R.layout.activity_spot_hq);
		chajiaText = (TextView) findViewById(R.id.tv_chajia);
		priceLayout = (TableRow) findViewById(R.id.price_layout);
		addLayout = (LinearLayout) findViewById(R.id.add_position);
		addText = (TextView) findViewById(R.id.add_text);
		addImg = (ImageView) findViewById(R.id.add_img);
		progressBar = (ProgressBar) findViewById(R.id.loading_bar);
		friendlyScrollView = (ScrollView) findViewById(R.id.scroll_layout);
		animationTab = (AnimationTab) findViewById(R.id.stock_tabs);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_code = (TextView) findViewById(R.id.tv_code);
		tv_price = (TextView) findViewById(R.id.tv_price);
		tv_zhangfu = (TextView) findViewById(R.id.tv_zhangfu);
		tv_high = (TextView) findViewById(R.id.tv_high);
		tv_open = (TextView) findViewById(R.id.tv_open);
		tv_volumn = (TextView) findViewById(R.id.tv_volumn);
		tv_inner = (TextView) findViewById(R.id.tv_inner);
		tv_low = (TextView) findViewById(R.id.tv_low);
		tv_hsl = (TextView) findViewById(R.id.tv_hsl);
		tv_money = (TextView) findViewById(R.id.tv_money);
		tv_outter = (TextView) findViewById(R.id.tv_outter);
		tv_zongzhi = (TextView) findViewById(R.id.tv_zongzhi);
		tv_liuzhi = (TextView) findViewById(R.id.tv_liuzhi);
		tv_syl = (TextView) findViewById(R.id.tv_syl);
		tv_sjl = (TextView) findViewById(R.id.tv_sjl);
		btn_macd = (Button) findViewById(R.id.btn_macd);
		
		// Created before setTab, which adds it to stock_layout, and before the PadMsg call below.
		mEComView = new EComView(this, this);
		mEComView.setZOrderOnTop(true);
		
		btn_macd.setVisibility(View.GONE);
		//价格小数位格式
		int index = mEgetData.GetIndex(setcode, (String)codeObject);
		// The index is looked up once and reused for the decimal flag and for PadMsg 5084.
		mSimcodeinfo = mEgetData.GetMemStkInfo(index);	
		// xsflag picks the number of decimals: flag 2 gives "#0.00", so 12.3 shows as 12.30. Any
		// other value keeps "#" with no decimals. The format must be chosen here, before setTab
		// hands it to pankouview.
		short xsflag = mEgetData.GetXSFlag(mSimcodeinfo);
		if (xsflag == 0) {
			dfprice = new DecimalFormat("#0");
		}else if (xsflag == 1) {
			dfprice = new DecimalFormat("#0.0");
		}else if (xsflag == 2) {
			dfprice = new DecimalFormat("#0.00");
		}else if (xsflag == 3) {
			dfprice = new DecimalFormat("#0.000");
		}
		
		mEComView.PadMsg(5084, index, 0);
		stockNameLayout = (ScrollerTabLayout) findViewById(R.id.stock_name_layout);
		stockNumLayout = (ScrollerTabLayout) findViewById(R.id.stock_num_layout);
		// Both layouts get the scroll view, and their touches go through onTouch to the gesture
		// detector.
		stockNameLayout.setViewGroup(friendlyScrollView);
		stockNumLayout.setViewGroup(friendlyScrollView);
		stockNameLayout.setOnTouchListener(this);
		// onDown returns false, so onTouch returns false on the first touch event. Being
		// long-clickable lets the view's own onTouchEvent claim that event, which keeps the later
		// move and up events coming so a fling can be seen.
		stockNameLayout.setLongClickable(true);
		stockNumLayout.setOnTouchListener(this);
		stockNumLayout.setLongClickable(true);
		
		// setTab adds the chart to the layout and installs the tab listener before the first tab
		// is selected.
		setTab();
		btn_macd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				macdWindow.showAsDropDown(v, -150, -80);
			}
		});
		animationTab.setCurrentItem(0);
		// getData only sends requests; the results arrive later through refreshUI.
		getData();
		SelfSec sec = selfDatabaseHelper.isSelfSecExist(setcode, code);
		if(sec != null){
			// Status 3 or 5 counts as listed, so the button starts in its remove state. Any other
			// status, or no record, leaves the add text and image unchanged.
			if(sec.getStatus() == 3 || sec.getStatus() == 5){
				addText.setText(R.string.title_delete_optional);
				addImg.setBackgroundResource(R.drawable.del_hq_option_img);
			}
		}
		addLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addAndDelete();
			}
		});
		backLayout = (LinearLayout) findViewById(R.id.back_layout);
		backLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		final List<PopTypeData> datas = BaseVolume.getMacdPop();
		macdWindow = new MACDWindow(this, datas);
		macdWindow.setOnPopupWindowClickListener(new MACDWindow.OnPopupWindowClickListener() {
			
			@Override
			public void onPopupWindowItemClick(int position) {
				// position indexes the same list given to the window, so the button label and the
				// indicator type come from one entry.
				PopTypeData data = datas.get(position);
				btn_macd.setText(data.getName());
				doChangeZb(data.getType());
			}
		});
		
		final List<PopTypeData> times = BaseVolume.getTimePop();
		timeWindow = new TimeWindow(this, times);
		timeWindow.setOnPopupWindowClickListener(new MACDWindow.OnPopupWindowClickListener() {
			
			@Override
			public void onPopupWindowItemClick(int position) {
				PopTypeData data = times.get(position);
				setTimeMenu(data.getType());
			}
		});
		
		// Closing the period popup always shows the indicator button again.
		timeWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				btn_macd.setVisibility(View.VISIBLE);
			}
		});
		
		//k线状态下，根据上次的周期设置时间tab
				 if(Global.g_nCurrentPad == 2) {
					 // When the chart was last on pad 2, the tab follows g_nLastPeriod: 4 selects
					 // tab 2, 5 selects tab 3 and any other value selects tab 4. For tab 4,
					 // isFirstShow is cleared so the tab listener skips the period popup once and
					 // then re-arms it.
					 switch (Global.g_nLastPeriod) {
						case 4:
							animationTab.setCurrentItem(2);
						break;
						case 5:
							animationTab.setCurrentItem(3);
						break;
						default:
							isFirstShow = false;
							animationTab.setCurrentItem(4);
						break;
					}
				 }
	}
	
	/**
	 * Toggles the instrument in the self-selected table and sets the button to match. With no
	 * record, it inserts one with status 5, but only when codeName is known. Status 2 or 4 becomes
	 * 5, and any other status, 3 and 5 included, becomes 4. The UPDATE_OPTIONAL_DATA broadcast
	 * goes out on every path, even when nothing was written.
	 */
	private void addAndDelete(){
		SelfSec sec = selfDatabaseHelper.isSelfSecExist(setcode,code);
		if(sec == null){//如果表中没有对应的记录，新添并插入记录
			if(codeName != null){
				selfDatabaseHelper.insertSelfSec(setcode,(short)5,code,codeName);
				addText.setText(R.string.title_delete_optional);
				addImg.setBackgroundResource(R.drawable.del_hq_option_img);
				UIHelper.showToast(getBaseContext(), "添加成功");
			}
		}else {
			if(sec.getStatus() == 2 || sec.getStatus() == 4){
				selfDatabaseHelper.updateSelfSec((short) 5, sec);
				addText.setText(R.string.title_delete_optional);
				addImg.setBackgroundResource(R.drawable.del_hq_option_img);
				UIHelper.showToast(getBaseContext(), "添加成功");
			}else {
				selfDatabaseHelper.updateSelfSec((short) 4, sec);
				addText.setText(R.string.title_add_optional);
				addImg.setBackgroundResource(R.drawable.add_optional_normal);
				UIHelper.showToast(getBaseContext(), "取消成功");
			}
			
		}
		sendBroadcast(new Intent("UPDATE_OPTIONAL_DATA"));
	}
	
	/**
	 * Maps a period popup position to a chart period. Off pad 2 it switches with SetPad(2, n),
	 * where n is 7, 8, 1, 2, 3 for positions 0 to 4. On pad 2 it sends PadMsg(PERIOD, m), where m
	 * is 7, 0, 1, 2, 3. Other positions do nothing.
	 */
	private void setTimeMenu(int index){
		switch (index) {
		case 0:
			if (mEComView.getPad() != 2) {
				mEComView.SetPad(2, 7);
			}else {
				mEComView.PadMsg(PERIOD, 7, 0);
			}
			break;
		case 1:
			if (mEComView.getPad() != 2) {
				mEComView.SetPad(2, 8);
			}else {
				mEComView.PadMsg(PERIOD, 0, 0);
			}
			break;
		case 2:
			if (mEComView.getPad() != 2) {
				mEComView.SetPad(2, 1);
			}else {
				mEComView.PadMsg(PERIOD, 1, 0);
			}
			break;
		case 3:
			if (mEComView.getPad() != 2) {
				mEComView.SetPad(2, 2);
			}else {
				mEComView.PadMsg(PERIOD, 2, 0);
			}
			break;
		case 4:
			if (mEComView.getPad() != 2) {
				mEComView.SetPad(2, 3);
			}else {
				mEComView.PadMsg(PERIOD, 3, 0);
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * The tab group last shown: 0 is the chart, 1 the tape view, 2 the period charts. The listener
	 * calls SetPad(1, 0) only when returning to tab 0 from another group, and setCurPad(2) only on
	 * first entering tabs 2 to 4.
	 */
	private int mCurPad = 0;
	
	private void setTab(){
		FrameLayout frameLayout = (FrameLayout) findViewById(R.id.stock_layout);
		pankouview = (PagerViewTape) findViewById(R.id.tape_view);
		// The chart starts visible and the tape view hidden, which matches tab 0.
		mEComView.setmParentView(friendlyScrollView);
		frameLayout.addView(mEComView);
		pankouview.setVisibility(View.GONE);
		pankouview.setFormat(dfprice);
		pankouview.setParentScrollView(friendlyScrollView);
		mEComView.setVisibility(View.VISIBLE);
		
		animationTab.initTab(getResources().getStringArray(R.array.stock_tick));
		animationTab.setOnTabChangeListener(new AnimationTab.OnTabChangeListener() {
			
			@Override
			public void tabChange(int index,View v) {
				if (index == 0) {
					btn_macd.setVisibility(View.GONE);
					pankouview.setVisibility(View.GONE);
					mEComView.setVisibility(View.VISIBLE);
					if (mCurPad > 0) {
						mEComView.SetPad(1, 0);
					}
					mCurPad = 0;
				}else if(index == 1){
					btn_macd.setVisibility(View.GONE);
					pankouview.setVisibility(View.VISIBLE);
					mEComView.setVisibility(View.GONE);
					mCurPad = 1;
				}else {
					if (mCurPad != 2) {
						mCurPad = 2;
						mEComView.setCurPad(2);					
					}
					if (index == 2) {
						btn_macd.setVisibility(View.VISIBLE);
						pankouview.setVisibility(View.GONE);
						mEComView.setVisibility(View.VISIBLE);
						// Tabs 2 and 3 switch to pad 2 with period 4 or 5 when needed, or only
						// change the period when the chart is already there.
						if (mEComView.getPad() != 2) {
							mEComView.SetPad(2, 4);
						}else {
							mEComView.PadMsg(PERIOD, 4, 0);
						}
					}else if (index == 3){
						btn_macd.setVisibility(View.VISIBLE);
						pankouview.setVisibility(View.GONE);
						mEComView.setVisibility(View.VISIBLE);
						if (mEComView.getPad() != 2) {
							mEComView.SetPad(2, 5);
						}else {
							mEComView.PadMsg(PERIOD, 5, 0);
						}
					}else if (index == 4){
						btn_macd.setVisibility(View.VISIBLE);
						pankouview.setVisibility(View.GONE);
						mEComView.setVisibility(View.VISIBLE);
						// Tab 4 sends no period itself; the choice comes from timeWindow through
						// setTimeMenu.
						if(isFirstShow){
							timeWindow.showAsDropDown(v);
						}else {
							isFirstShow = true;
						}
					}
				}
			}
		});
		
	}
	
	/**
	 * Dispatches on params[0]. Type 0 passes a byte buffer and Bundle to EComView and reports the
	 * request id. Type 1 forwards a timer call, type 2 carries tick or quote results keyed by
	 * params[1], and 10000 reports a timeout. The progress bar is hidden on every call, but all
	 * other work is skipped once the activity is finishing.
	 */
	@Override
	public synchronized void refreshUI(Object... params) {
		progressBar.setVisibility(View.GONE);
		if(!isFinishing()){
			int type = (Integer) params[0];
			if (type == 0) {
				short req = (Short) params[1];
				byte[] data = (byte[]) params[2];
				Bundle b = (Bundle) params[4];
				mEComView.setSyn_buf(data, b);
				mEComView.m_thControl.onReceiveData(req);
			}else if (type == 1){
				int wParam = (Integer)params[2];
				int lParam = (Integer)params[3];
				mEComView.m_thControl.OnTimer(wParam, lParam);
			}else if (type == 2) {
				int req = (Short)params[1];
				switch (req) {
				// Only the exception type is read; nothing is shown for this id.
				case 4203:
					int rankExceptionType = (Integer) params[3];
					break;
				case 4207:
					byte[] tickdata = (byte[]) params[2];
					int tickExceptionType = (Integer) params[3];
					// Ticks are decoded before the exception check but shown only when the type is
					// 0.
					sim_tick[] tick = EGetData.GetPKData(tickdata);
					if(tickExceptionType == 0){
						if (pankouview != null) {
							pankouview.setTick(tick);
							pankouview.invalidate();
						}
					}
					break;
				case 4204:
					sim_hqinfo m_Hq = (sim_hqinfo) params[2];
					int quoteExceptionType = (Integer) params[3];
					//盘口只取一档买卖价
					float[] temp = new float[1];
					// The tape view gets mtemp_Hq, whose four arrays are replaced with one-element
					// copies, so it sees only the first buy and sell price and volume. m_Hq keeps
					// every level for the header below, which reads up to index 4 of its arrays.
					temp[0] = m_Hq.Buyp[0];
					mtemp_Hq.Buyp = temp;
					temp = new float[1];
					temp[0] = m_Hq.Sellp[0];
					mtemp_Hq.Sellp = temp;
					//盘口只取一档买卖量
					int[] tempv = new int[1];
					tempv[0] = m_Hq.Buyv[0];
					mtemp_Hq.Buyv = tempv;
					tempv = new int[1];
					tempv[0] = m_Hq.Sellv[0];
					mtemp_Hq.Sellv = tempv;
					// Only type 0 updates the screen, although mtemp_Hq has already been
					// overwritten.
					if(quoteExceptionType == 0){
						if (pankouview != null) {
							pankouview.setHqData(mtemp_Hq);	
							pankouview.invalidate();
						}
						tv_code.setText(code);
						// The index and stock info are looked up again on each quote. A null stock
						// info leaves every header field as it was.
						stockIndex = mEgetData.GetIndex(setcode, (String)codeObject);
						mSimcodeinfo = mEgetData.GetMemStkInfo(stockIndex);
						if(mSimcodeinfo != null){
							try {
								if (mSimcodeinfo != null) {
									// Names are stored as GBK bytes; if decoding fails, codeName
									// keeps its earlier value.
									codeName = new String(mSimcodeinfo.Name,"GBK");
								}
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							
							tv_name.setText(codeName);//股票名称
							tv_price.setText(dfprice.format(m_Hq.Now));//现价
							tv_open.setText(Html.fromHtml("<font color='#818286'>开 </font><font color='black'>" + dfprice.format(m_Hq.Open) + "</font>"));//今开
							tv_high.setText(Html.fromHtml("<font color='#818286'>买 </font><font color='black'>" + dfprice.format(m_Hq.Buyp[0]) + "</font>"));
							tv_low.setText(Html.fromHtml("<font color='#818286'>卖 </font><font color='black'>" + dfprice.format(m_Hq.Sellp[0]) + "</font>"));
							tv_inner.setText(Html.fromHtml("<font color='#818286'>订货量 </font><font color='black'>" + m_Hq.VolInStock + "</font>"));//订货量
							// Shown as VolInStock minus Buyv[3]; for example, 1200 and 900 give
							// 300.
							tv_outter.setText(Html.fromHtml("<font color='#818286'>订货差 </font><font color='black'>" + (m_Hq.VolInStock-m_Hq.Buyv[3]) + "</font>"));//订货差
							
							double zf = 0;
							double zd = 0;
							// The reference price is Sellp[4]. Example: Now 10.5 and Sellp[4] 10
							// give zd 0.5 and zf 5.0. zf shows as 5.00% under its own two-decimal
							// format, and the row turns red. A Now of 0 or less leaves both values
							// at 0.
							if(m_Hq.Now > 0){
								zf=(m_Hq.Now-m_Hq.Sellp[4])/m_Hq.Sellp[4]*100;
								zd = m_Hq.Now-m_Hq.Sellp[4];
							}
							tv_zhangfu.setText(dfprice.format(zd));//涨跌
							chajiaText.setText(new DecimalFormat("#0.00").format(zf)+"%");//涨跌幅
							if (m_Hq.Now>m_Hq.Sellp[4]) {//红色
								priceLayout.setBackgroundColor(getResources().getColor(R.color.red));
							}else if(m_Hq.Now>0&&m_Hq.Now<m_Hq.Sellp[4]){//绿色
								priceLayout.setBackgroundColor(getResources().getColor(R.color.green));
							}else{//默认
								priceLayout.setBackgroundColor(getResources().getColor(R.color.hq_info_price_bg_color));
							}
							tv_hsl.setText(Html.fromHtml("<font color='#818286'>均 </font><font color='black'>" + dfprice.format(m_Hq.Buyp[4]) + "</font>"));//均价
							tv_volumn.setText(Html.fromHtml("<font color='#818286'>内 </font><font color='black'>" + m_Hq.Inside + "</font>"));//内盘
							tv_money.setText(Html.fromHtml("<font color='#818286'>外 </font><font color='black'>" + m_Hq.Outside + "</font>"));//外盘
							tv_zongzhi.setText(Html.fromHtml("<font color='#818286'>总手 </font><font color='black'>" + m_Hq.Volume + "</font>"));
							tv_liuzhi.setText(Html.fromHtml("<font color='#818286'>现手 </font><font color='black'>" + m_Hq.NowVol + "</font>"));
							tv_syl.setText(Html.fromHtml("<font color='#818286'>最高 </font><font color='black'>" + dfprice.format(m_Hq.Max)+ "</font>"));//最高
							tv_sjl.setText(Html.fromHtml("<font color='#818286'>最低 </font><font color='black'>" + dfprice.format(m_Hq.Min) + "</font>"));//最低
						}
					}
					break;
				default:
					break;
				}
			}else if (type == 10000) {
				if(!timeoutToastShown) {
				     UIHelper.showCustomToast(SpotPortraitActivity.this, "行情数据请求超时", R.drawable.icon_warning);
				     timeoutToastShown = true;
				}
			}
		}
	}
	
	/**
	 * Sends the first quote request, waits 200 ms on the calling thread, then sends the first tick
	 * request, both tagged 1002. Without a network it shows a toast and sends nothing, and the
	 * progress bar stays until a later refreshUI call hides it.
	 */
	private void getData(){
		if(NetStateUtil.isNetworkAvailable()) {
			mSimcodeinfo = mEgetData.GetMemStkInfo(setcode, code.getBytes());
			StockService.GetCurrStockData(this, setcode, (String)codeObject, taskViewType, (short)1002);
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			StockService.GetTickData(this, setcode, (String)codeObject, (short)0, (short)50, taskViewType, (short)1002);
		}else {
			Toast.makeText(SpotPortraitActivity.this, "没有网络连接,请设置!", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Returns the detector's result, which is true for a mostly horizontal fling once stock info
	 * is loaded. Events it leaves unconsumed fall through to the layout's own handling.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(mDetector == null) return false;
		return mDetector.onTouchEvent(event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		// Orientation is read from the resources rather than from newConfig. Only landscape hands
		// off here, whereas onCreate also hands off on undefined.
		int orient = getResources().getConfiguration().orientation;
		switch(orient){
			case Configuration.ORIENTATION_PORTRAIT:
			
			break;
			case Configuration.ORIENTATION_LANDSCAPE:
			
			Intent intent = new Intent();
			intent.setClass(SpotPortraitActivity.this, SpotLandActivity.class);
			intent.putExtra("code", (String)codeObject);
			intent.putExtra("setcode", setcode);
			startActivity(intent);
			finish();		  
		    break;
		}
		super.onConfigurationChanged(newConfig);
	}	
	
	/**
	 * A reused holder for the tape view; refreshUI replaces its four price and volume arrays on
	 * every quote.
	 */
	private sim_hqinfo mtemp_Hq  =new sim_hqinfo();
	private boolean isFirstShow = true;
	@Override
	protected void onResume() {
		super.onResume();
		// Every resume restarts the refresh schedule, and onPause stops it, so no refreshes are
		// scheduled while the screen is paused.
		startTask();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopTask();
		// drops what the refresh tick posted: it uses the views cleared below
		handler.removeCallbacksAndMessages(null);
		mEComView = null;
		animationTab = null;
		pankouview = null;
		System.gc();
	}
	
	/**
	 * Maps an indicator popup type to a PadMsg(ZBINDEX, a, b) pair: 0 gives 19,0; 1 gives 0,0; 2
	 * gives 14,0; 3 gives 11,10; 4 gives 18,13; 5 gives 15,15. Any other type is ignored.
	 */
	private void doChangeZb(int type) {
		switch (type) {
		case 0:
			mEComView.PadMsg(ZBINDEX, 19, 0);
			break;
		case 1:
			mEComView.PadMsg(ZBINDEX, 0, 0);
			break;
		case 2:
			mEComView.PadMsg(ZBINDEX, 14, 0);
			break;
		case 3:
			mEComView.PadMsg(ZBINDEX, 11, 10);
			break;
		case 4:
			mEComView.PadMsg(ZBINDEX, 18, 13);
			break;
		case 5:
			mEComView.PadMsg(ZBINDEX, 15, 15);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Stops any running executor first, so only one schedule exists. The first tick comes after
	 * hqRefreshRate seconds and repeats at that rate; for example, 3 gives ticks at 3, 6 and 9 s.
	 * A rate of zero or less makes scheduleAtFixedRate throw IllegalArgumentException.
	 */
	public void startTask() {
		stopTask();
		int time = AppContext.hqRefreshRate;
		mScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		mScheduledExecutorService.scheduleAtFixedRate(new StockTask(), time ,time,TimeUnit.SECONDS);
	}

	public void stopTask() {
		if (mScheduledExecutorService != null) {
			// shutdownNow cancels the schedule, but a message already sent still reaches the
			// handler, which onDestroy clears.
			mScheduledExecutorService.shutdownNow();
			mScheduledExecutorService = null;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		stopTask();
	}
	
	private class StockTask implements Runnable {

		@Override
		public void run() {
			synchronized (handler) {	
				// The task only posts a message, so the requests run on the handler's
				// thread, not the executor's.
				handler.sendEmptyMessage(0);
			}
			
		}
	}
}
