/*
 * Shows one security in portrait mode: header quote fields, an EComView chart with intraday and
 * K-line tabs, indicator and price-adjustment popups, and a watchlist toggle. Results come back
 * through refreshUI, the UIListener callback given to each StockService request. Its type code
 * routes them: raw chart bytes to the chart, timer ticks to the chart controller, decoded replies
 * (base info, quote) to the header, or a timeout toast. onStart sends the first requests. While
 * resumed, a scheduled executor messages the main-thread handler every AppContext.hqRefreshRate
 * seconds, and the handler repeats the quote and tick requests. Landscape hands off to
 * StockLandActivity, and a horizontal fling on the header restarts this screen for the
 * neighbouring security.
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

import com.jalrovel.fzh.AppContext;
import com.jalrovel.fzh.R;
import com.jalrovel.fzh.databases.DjrjstkDatabaseHelper;
import com.jalrovel.fzh.databases.HqinfoDatabaseHelper;
import com.jalrovel.fzh.databases.SelfDatabaseHelper;
import com.jalrovel.fzh.entity.PopTypeData;
import com.jalrovel.fzh.entity.SelfSec;
import com.jalrovel.fzh.service.StockService;
import com.jalrovel.fzh.service.UIListener;
import com.jalrovel.fzh.stock.EComView;
import com.jalrovel.fzh.stock.EGetData;
import com.jalrovel.fzh.stock.Public;
import com.jalrovel.fzh.stock.bean.gqbq_data;
import com.jalrovel.fzh.stock.bean.remote_baseinfo2;
import com.jalrovel.fzh.stock.bean.sim_codeinfo;
import com.jalrovel.fzh.stock.bean.sim_hqinfo;
import com.jalrovel.fzh.utils.UIHelper;
import com.jalrovel.fzh.views.AnimationTab;
import com.jalrovel.fzh.views.MACDWindow;
import com.jalrovel.fzh.views.ScrollerTabLayout;
import com.jalrovel.fzh.views.TQWindow;
import com.jalrovel.fzh.views.TimeWindow;
import com.jalrovel.fzh.volume.BaseVolume;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class StockPlatePortraitActivity extends Activity implements
		UIListener, View.OnTouchListener {
	/**
	 * Default of two decimals, replaced in onCreate from GetXSFlag: flag 0 gives "#0", flag 3
	 * gives "#0.000", and any other flag keeps two decimals; with flag 3, 12.3456 prints as
	 * "12.346".
	 */
	private DecimalFormat df = new DecimalFormat("#0.00");
	private Intent intent;
	/** 绘图类 */
	private EComView mEComView;
	
	private EGetData mEgetData = new EGetData();

	/**
	 * Used only when no "code" extra arrives; in that case codeObject stays null, and the calls
	 * that cast codeObject receive null.
	 */
	private String code = "600812";
	private String codeName;

	/**
	 * The untrimmed "code" extra; it is what StockService and GetIndex receive, while code holds
	 * the trimmed copy used for database and stock-type lookups.
	 */
	private Object codeObject;
	private sim_hqinfo m_Hq;
	/**
	 * Stays -1 unless both the "code" and "setcode" extras are present.
	 */
	private short setcode = -1;
	/**
	 * Passed unchanged to every StockService request from this screen and never reassigned here.
	 */
	private int taskViewType = 0;
	/**
	 * 0 while the intraday tab is shown, 2 once a K-line tab has been chosen; the tab listener
	 * uses it to call setCurPad only on the first switch and to restore pad 1 on the way back.
	 */
	private int mCurPad = 0;

	private Button btn_no_right;
	private Button btn_macd;
	private LinearLayout addLayout;
	private TextView addText;
	private ImageView addImg;

	private SelfDatabaseHelper selfDatabaseHelper;
 
	private ScrollerTabLayout stockNameLayout;
	private ScrollerTabLayout stockNumLayout;
	 
 
	private ScrollView friendlyScrollView;
	private AnimationTab animationTab;
	private DjrjstkDatabaseHelper djrjcwDatabaseHelper;
	
	private MACDWindow macdWindow;
	private TimeWindow timeWindow;
	private TQWindow tqWindow;
	 
	/**
	 * Stored from the 0x0f reply when its exception type is 0.
	 */
	private gqbq_data pgqbq;
	/**
	 * Seeded from the local database in onStart and replaced by each successful 0x10 reply.
	 */
	private remote_baseinfo2 pbase;
	private double earningsPerShare;
	
    private TableRow priceLayout;  // 股价布局
    
	/**
	 * Position of the current security in EGetData's in-memory list; it is looked up again before
	 * each use rather than trusted.
	 */
	private int stockIndex = 0;

	/**
	 * Set when Public.GetStockType reports 6 or 16; the quote reply then prints "--" for two
	 * valuation fields.
	 */
	private boolean isJj = false;
	/**
	 * Keeps the timeout toast to one showing per activity instance.
	 */
	private boolean timeoutToastShown = false;
	
	private int setDomain;
	private sim_codeinfo mSimcodeinfo;
	
	private TextView chajiaText;
	private TextView tv_name, tv_code, tv_price, tv_zhangfu;
	private TextView tv_high,tv_open,tv_volumn,tv_inner,tv_low,tv_hsl,tv_outter,tv_money,tv_zongzhi,tv_liuzhi,tv_syl,tv_sjl;

	private boolean isOut = false;
	
	/**
	 * Only onFling acts; the other callbacks return false so they consume nothing.
	 */
	private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		public void onShowPress(MotionEvent e) {

		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			return false;
		}

		public void onLongPress(MotionEvent e) {
 
		}

		// A mostly horizontal fling: a positive velocityX steps to the previous security in the
		// in-memory list, a negative one to the next. The screen is restarted for that code and
		// this one finished. Nothing happens when no entry exists at that index.
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			if (Math.abs(velocityX) <= Math.abs(velocityY))
				return false; // a mostly vertical fling scrolls the page
			if(velocityX > 0){
				if(mSimcodeinfo == null)
					return false;
				// The index is taken from the current mSimcodeinfo, not from stockIndex; for
				// example, at position 5 a rightward fling loads entry 4.
				stockIndex = mEgetData.GetIndex(mSimcodeinfo.setcode,
						mSimcodeinfo.Code);
				stockIndex -= 1;
				sim_codeinfo tmpinfo = mEgetData.GetMemStkInfo(stockIndex);
				if (tmpinfo != null) {
					mSimcodeinfo = tmpinfo;
					Intent intent = new Intent(StockPlatePortraitActivity.this,
							StockPlatePortraitActivity.class);
					// The code bytes are decoded with the platform default charset, while the name
					// is decoded as GBK.
					String code = new String(mSimcodeinfo.Code);
				
							intent.putExtra("code",code);
							intent.putExtra("codeName", new String(mSimcodeinfo.Name, java.nio.charset.Charset.forName("GBK")));
							// onCreate reads "setcode" via getSerializableExtra and
							// String.valueOf, so any boxed number type is accepted.
							intent.putExtra("setcode", mSimcodeinfo.setcode);
							intent.putExtra("setDomain", setDomain);
							startActivity(intent);
							finish();
			 
				}
			 
			 
			}else{
				if(mSimcodeinfo == null)
					return false;
				stockIndex = mEgetData.GetIndex(mSimcodeinfo.setcode,
						mSimcodeinfo.Code);
				stockIndex += 1;
				sim_codeinfo tmpinfo = mEgetData.GetMemStkInfo(stockIndex);
				if (tmpinfo != null) {
					mSimcodeinfo = tmpinfo;
					Intent intent = new Intent(StockPlatePortraitActivity.this,
							StockPlatePortraitActivity.class);
					String code = new String(mSimcodeinfo.Code);
				
							intent.putExtra("code",code);
							intent.putExtra("codeName", new String(mSimcodeinfo.Name, java.nio.charset.Charset.forName("GBK")));
							intent.putExtra("setcode", mSimcodeinfo.setcode);
							intent.putExtra("setDomain", setDomain);
							startActivity(intent);
							finish();
			 
				}
				
				
			}
			// The fling counts as consumed even when no neighbouring entry was found.
			return true;
		}

		public boolean onDown(MotionEvent e) {
			return false;
		}
	};

	private GestureDetector mDetector = new GestureDetector(mOnGestureListener);
	 private ProgressBar progressBar;
	/**
	 * Message ids for EComView.PadMsg: ZBINDEX goes with doChangeZb, PERIOD with the K-line tab
	 * and time menus, and TQ and NOTQ with setTQMenu.
	 */
	private final int ZBINDEX = 6046;
	private final int PERIOD = 6025;
	private final int TQ = 1149;
	private final int NOTQ = 1150;
	/**
	 * Earnings per share must exceed this before the price is divided by it, so zero or negative
	 * earnings leave the ratio at 0.
	 */
	private final double COMPPREC = 0.00001;

	@SuppressLint("HandlerLeak")
    private  Handler handler=new Handler(){
        public void handleMessage(Message msg) {
        	
			// The ticks follow 200 ms after the quote and the chart's timer call 200 ms later,
			// posted so that the main thread is not held meanwhile.
			StockService.GetCurrStockData(StockPlatePortraitActivity.this,setcode,(String) codeObject, taskViewType, (short) 2002);
       	 
			postDelayed(new Runnable() {
				public void run() {
					StockService.GetTickData(StockPlatePortraitActivity.this, setcode,(String) codeObject,(short) 0,(short)50, taskViewType, (short) 2001);
				}
			}, 200);

			postDelayed(new Runnable() {
				public void run() {
					// ORing 0x1000 and 0x0003 gives 0x1003, the value passed to OnTimer.
					int wParam = (0x1000|0x0003);
					int lParam = 0;
					mEComView.m_thControl.OnTimer(wParam, lParam);
				}
			}, 400);
            
            
        };
    };
    

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		intent = getIntent();
		
		// Registers this instance in the shared UIHelper.activities list.
		UIHelper.activities.add(this);
		
		selfDatabaseHelper = SelfDatabaseHelper.getInstance(this);
	 
		codeObject = intent.getSerializableExtra("code");
		Serializable setcodeObject = intent.getSerializableExtra("setcode");
		codeName = intent.getStringExtra("codeName");
		
		if (codeObject != null) {
			code = ((String) codeObject).trim();
			if (setcodeObject != null) {
				// Going through String.valueOf accepts a boxed Short or Integer; a value outside
				// the short range makes parseShort throw NumberFormatException.
				setcode = Short.parseShort(String.valueOf(setcodeObject));
			}
		}
		// This first lookup by setcode and code bytes feeds GetXSFlag; mSimcodeinfo is replaced
		// further down by an index lookup.
		mSimcodeinfo = mEgetData.GetMemStkInfo(setcode, code.getBytes());
		// Drops the first two characters of the code and adds 800; for example, "600812" gives 812
		// + 800 = 1612. A non-numeric tail or a code shorter than two characters throws.
		setDomain = (short) (Integer.parseInt(code.substring(2)) + 800);

		if(Public.GetStockType(setcode, code.getBytes())==6||Public.GetStockType(setcode, code.getBytes())==16){
			isJj = true;
		}
	 
		// 调整股价显示精度
		int xsflag = mEgetData.GetXSFlag(mSimcodeinfo);
		if (xsflag == 0) {
			df = new DecimalFormat("#0");
		} else if (xsflag == 2) {
			df = new DecimalFormat("#0.00");
		} else if (xsflag == 3) {
			df = new DecimalFormat("#0.000");
		}
	 
	
		
		Configuration mConfiguration = this.getResources().getConfiguration(); // 获取设置的配置信息

		int orient = mConfiguration.orientation; // 获取屏幕方向

		// finish() only schedules the close, so in landscape or undefined orientation the rest of
		// onCreate still runs and inflates the layout; the intent field is overwritten here with
		// the hand-off intent.
		switch (orient) {

		case Configuration.ORIENTATION_UNDEFINED:
		case Configuration.ORIENTATION_LANDSCAPE:
			intent = new Intent();
			intent.setClass(StockPlatePortraitActivity.this,
					StockLandActivity.class);
			intent.putExtra("code", (String) codeObject);
			intent.putExtra("setcode", setcode);
			intent.putExtra("setDomain", setDomain);
			intent.putExtra("from", 1);
		 	startActivity(intent);
			finish();
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			break;
		case Configuration.ORIENTATION_SQUARE:
			break;
		}

		setContentView(R.layout.activity_plate);
		
		chajiaText = (TextView) findViewById(R.id.tv_chajia);
		priceLayout = (TableRow) findViewById(R.id.price_layout);
		    
	    addLayout = (LinearLayout) findViewById(R.id.add_position);
	    addText = (TextView) findViewById(R.id.add_text);
	    addImg = (ImageView) findViewById(R.id.add_img);
		
	    progressBar =(ProgressBar) findViewById(R.id.loading_bar);
	    
		djrjcwDatabaseHelper = DjrjstkDatabaseHelper.getInstance(this);
		HqinfoDatabaseHelper.getInstance(this);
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
		
		mEComView = new EComView(this, this);
		
		btn_no_right = (Button) findViewById(R.id.btn_right);
		btn_macd = (Button) findViewById(R.id.btn_macd);
		
		// Places the chart's surface above the window; bringToFront then reorders the two buttons
		// within their own parent.
		mEComView.setZOrderOnTop(true);
		btn_no_right.bringToFront();
		btn_macd.bringToFront();
	 
		 // Both buttons start hidden; the tab listener shows them on tabs 1 to 3 and hides them on
		 // tab 0.
		 btn_macd.setVisibility(View.GONE);
		
		btn_no_right.setVisibility(View.GONE);
		
		// 头部滚动条
		stockNameLayout = (ScrollerTabLayout) findViewById(R.id.stock_name_layout);
		stockNumLayout = (ScrollerTabLayout) findViewById(R.id.stock_num_layout);
		
		// Uses the untrimmed codeObject, as onResume does when it resends the same 5084 message
		// with the index.
		int index = mEgetData.GetIndex(setcode, (String) codeObject);
		mSimcodeinfo = mEgetData.GetMemStkInfo(index);
		mEComView.PadMsg(5084, index, 0);
	 
		stockNameLayout.setViewGroup(friendlyScrollView);
		stockNumLayout.setViewGroup(friendlyScrollView);
	 
		// Because onDown returns false, the detector does not claim ACTION_DOWN; making the views
		// long-clickable lets them take the gesture, so the later move and up events, and with
		// them the fling, still arrive here.
		stockNameLayout.setOnTouchListener(this);
		stockNameLayout.setLongClickable(true);
		stockNumLayout.setOnTouchListener(this);
		stockNumLayout.setLongClickable(true);
	 
		 
		// Must run after mEComView and friendlyScrollView exist, because it attaches the chart to
		// the frame and gives it the scroll view as its parent view.
		setTab();
		 
		btn_no_right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				 // tqWindow is assigned further down in onCreate; this works because the click can
				 // only come after onCreate returns.
				 tqWindow.showAsDropDown(v);
			}
		});
		
		btn_macd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				macdWindow.showAsDropDown(v,-150,-80);
			}
		});
		// Tab 0 takes the branch that never touches timeWindow, which is not created until below.
		animationTab.setCurrentItem(0);
		/**
		 * 查询自选股中是否存在 如果存在 则显示删除自选股 否则 显示添加自选股
		 */
		SelfSec sec = selfDatabaseHelper.isSelfSecExist(setcode,code);
		// Status 3 or 5 counts as being in the watchlist; addAndDelete treats 2 or 4 as removed.
		if (sec != null && (sec.getStatus() == 3 || sec.getStatus() == 5)) {
			addText.setText(R.string.title_delete_optional);
			addImg.setBackgroundResource(R.drawable.del_hq_option_img);
		}

		// 添加自选按钮事件
		addLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addAndDelete();
			}
		});
		
		LinearLayout backLayout = (LinearLayout) findViewById(R.id.back_layout);
		backLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		//MACD指标下拉
		final List<PopTypeData> datas = BaseVolume.getMacdPop();
		macdWindow = new MACDWindow(this,datas);
		macdWindow.setOnPopupWindowClickListener(new MACDWindow.OnPopupWindowClickListener() {
			
			@Override
			public void onPopupWindowItemClick(int position) {
				PopTypeData data = datas.get(position);
				btn_macd.setText(data.getName());
				doChangeZb(data.getType());
			}
		});
		macdWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				
			}
		});
		//分时下拉
		final List<PopTypeData> times = BaseVolume.getTimePop();
		timeWindow = new TimeWindow(this,times);
		timeWindow.setOnPopupWindowClickListener(new MACDWindow.OnPopupWindowClickListener() {
			
			@Override
			public void onPopupWindowItemClick(int position) {
				PopTypeData data = times.get(position);
				setTimeMenu(data.getType());
			}
		});
		timeWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				
			}
		});
		
		//TQ下拉
		final List<PopTypeData> tqs = BaseVolume.getTQPop();
		tqWindow = new TQWindow(this,tqs);
		tqWindow.setOnPopupWindowClickListener(new MACDWindow.OnPopupWindowClickListener() {
			
			@Override
			public void onPopupWindowItemClick(int position) {
				PopTypeData data = tqs.get(position);
				btn_no_right.setText(data.getName());
				setTQMenu(data.getType());
			}
		});
		tqWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				
			}
		});
	}
	
	/**
	 * Toggles the watchlist row. If there is no row, one is inserted with status 5; status 2 or 4
	 * is updated to 5; any other status, such as 3 or 5, is updated to 4. The broadcast goes out
	 * on every call, including when a null codeName skips the insert.
	 */
	private void addAndDelete(){
		SelfSec sec = selfDatabaseHelper.isSelfSecExist(setcode,code);
		if (sec == null) {
			// codeName comes from the "codeName" extra or the 0x106C quote. While it is null, no
			// row is inserted and no feedback is shown.
			if(codeName!=null){
				selfDatabaseHelper.insertSelfSec(setcode, (short)5, code, codeName);
				addText.setText(R.string.title_delete_optional);
				addImg.setBackgroundResource(R.drawable.del_hq_option_img);
				UIHelper.showToast(getBaseContext(),"添加成功");
			}
		} else if (sec.getStatus() == 2 || sec.getStatus() == 4) {
			selfDatabaseHelper.updateSelfSec((short) 5, sec);
			addText.setText(R.string.title_delete_optional);
			addImg.setBackgroundResource(R.drawable.del_hq_option_img);
			UIHelper.showToast(getBaseContext(),"添加成功");
		} else {
			selfDatabaseHelper.updateSelfSec((short) 4, sec);
			addText.setText(R.string.title_add_optional);
			addImg.setBackgroundResource(R.drawable.add_optional_normal);
			UIHelper.showToast(getBaseContext(),"取消成功");
		}

		Intent intent = new Intent("UPDATE_OPTIONAL_DATA");
		sendBroadcast(intent);
	}

	//TQ下拉菜单事件
	private void setTQMenu(int index){
		// Popup position 0 sends TQ with 1, position 1 sends NOTQ, and position 2 sends TQ with 2;
		// any other position is ignored.
		switch (index) {
		case 0:
			mEComView.PadMsg(TQ, 1, 0);
			break;
		case 1:
			mEComView.PadMsg(NOTQ, 0, 0);
			break;
		case 2:
			mEComView.PadMsg(TQ, 2, 0);
			break;
		}
	}
	
	/**
	 * Adds the chart to the stock_layout frame and wires the tabs. Tab 0 restores pad 1 only if a
	 * K-line pad was active. Tabs 1 and 2 pick periods 4 and 5: SetPad when the chart is not yet
	 * on pad 2, otherwise a PERIOD message. For example, moving from tab 1 to tab 2 sends
	 * PadMsg(PERIOD, 5, 0). Tab 3 opens the time popup.
	 */
	private void setTab(){
		FrameLayout frameLayout = (FrameLayout) findViewById(R.id.stock_layout);
		mEComView.setmParentView(friendlyScrollView);
		frameLayout.addView(mEComView);
		mEComView.setVisibility(View.VISIBLE);
	 
		animationTab.initTab(this.getResources().getStringArray(R.array.stock_zs_tick));
 
		animationTab.setOnTabChangeListener(new AnimationTab.OnTabChangeListener() {
			@Override
			public void tabChange(int index, View v) {
				if(index == 0){
					btn_no_right.setVisibility(View.GONE);
					btn_macd.setVisibility(View.GONE);
					mEComView.setVisibility(View.VISIBLE);
					if(mCurPad > 0){
						mEComView.SetPad(1, 0);
					}
					mCurPad = 0;
				}
				else{
					if(mCurPad != 2){
						mCurPad = 2;
						mEComView.setCurPad(mCurPad);
						btn_macd.setVisibility(View.VISIBLE);
						btn_no_right.setVisibility(View.VISIBLE);
				 	}
					if(index == 1){
						btn_no_right.setVisibility(View.VISIBLE);
						btn_macd.setVisibility(View.VISIBLE);
						mEComView.setVisibility(View.VISIBLE);
						if(mEComView.getPad() != 2){
							mEComView.SetPad(2, 4);
						}
						else{
							mEComView.PadMsg(PERIOD, 4, 0);
						}
					}
					else if(index == 2){
						btn_no_right.setVisibility(View.VISIBLE);
						btn_macd.setVisibility(View.VISIBLE);
						mEComView.setVisibility(View.VISIBLE);
						if(mEComView.getPad() != 2){
							mEComView.SetPad(2, 5);
						}
						else{
							mEComView.PadMsg(PERIOD, 5, 0);
						}
					}
					else if(index == 3){
						btn_no_right.setVisibility(View.VISIBLE);
						btn_macd.setVisibility(View.VISIBLE);
						mEComView.setVisibility(View.VISIBLE);
						timeWindow.showAsDropDown(v);
					}
				} 
			}
		});
	}
	
	/**
	 * Same pattern as the tabs: SetPad when the chart is not on pad 2, otherwise a PERIOD message.
	 * Types 0, 2, 3 and 4 select periods 7, 1, 2 and 3; other types are ignored.
	 */
	private void setTimeMenu(int type){
		switch (type) {
		case 0:
			if(mEComView.getPad() != 2){
				mEComView.SetPad(2,7);
			}
			else{
				mEComView.PadMsg(PERIOD, 7, 0);
			}
			break;
		case 1:
			if(mEComView.getPad() != 2){
				mEComView.SetPad(2,8);
			}
			else{
				mEComView.PadMsg(PERIOD, 0, 0);
			}
			break;
		case 2:
			if(mEComView.getPad() != 2){
				mEComView.SetPad(2,1);
			}
			else{
				mEComView.PadMsg(PERIOD, 1, 0);
			}
			break;
		case 3:
			if(mEComView.getPad() != 2){
				mEComView.SetPad(2,2);
			}
			else{
				mEComView.PadMsg(PERIOD, 2, 0);
			}
			break;
		case 4:
			if(mEComView.getPad() != 2){
				mEComView.SetPad(2,3);
			}
			else{
				mEComView.PadMsg(PERIOD, 3, 0);
			}
			break;
		}
	}

	/**
	 * The params layout depends on type. For 0: [1] Short request, [2] bytes, [4] Bundle. For 1:
	 * [2] and [3] int timer arguments. For 2: [1] Short request, [2] result object, [3] Integer
	 * exception type, where 0 is treated as success. Because it touches views directly, Android
	 * requires it to run on the main thread; the progress bar is hidden on every call, even while
	 * finishing.
	 */
	public synchronized void refreshUI(Object... params) {
		// 页面显示进度条
		progressBar.setVisibility(View.GONE);
		if (!isFinishing()) {
			int type = (Integer) params[0];
			if (type == 0) {// 绘图请求
				short req = (Short) params[1];
				byte[] data = (byte[]) params[2];
				Bundle b = (Bundle) params[4];
				mEComView.setSyn_buf(data, b);
				mEComView.m_thControl.onReceiveData(req);
			} else if (type == 1) {// 定时器请求
				int wParam = (Integer) params[2];
				int lParam = (Integer) params[3];
				mEComView.m_thControl.OnTimer(wParam, lParam);
			} else if (type == 2) {// 数据请求
				int req = (Short) params[1];
				int exceptionType;

				switch (req) {

				case 0x0f:
					exceptionType = (Integer) params[3];

					if (exceptionType == 0) {
						pgqbq = (gqbq_data) params[2];
					}
					break;
				case 0x10:
					exceptionType = (Integer) params[3];
					if (exceptionType == 0) {
						// With no quote yet, the base-info result is stored in pbase and the
						// callback returns; the quote reply draws from it.
						pbase = (remote_baseinfo2) params[2];
						// Returning here leaves pbase stored; the next quote reply uses it to fill
						// the valuation fields.
						if(m_Hq == null)
							return;

						

						// A positive J_zgb also guards the J_jzc / J_zgb division below.
						if (pbase.J_zgb > 0) {
							double syl = 0;
					 		tv_zongzhi.setText(Html.fromHtml("<font color='#818286'>总值 </font><font color='white'>"
									+ UIHelper.formatPriceN(m_Hq.Sellp[3])
									+ "</font>"));
					 		tv_liuzhi.setText(Html.fromHtml("<font color='#818286'>流值 </font><font color='white'>"
									+ UIHelper.formatPriceN(m_Hq.Sellp[4])
									+ "</font>"));
							if (pbase.J_zgb * 10 > 1)
							{
								// Example: J_jly 100, J_HalfYearFlag 6 and J_zgb 50 give 100 * 12
								// / 6 / 500 = 0.4; at a price of 10 the ratio becomes 25.
								earningsPerShare = pbase.J_jly * 12.0F / pbase.J_HalfYearFlag / (pbase.J_zgb * 10.0F);
								if (earningsPerShare > COMPPREC)
								{
									syl =m_Hq.Now / earningsPerShare;
								}
							}

							tv_syl.setText(Html.fromHtml("<font color='#818286'>换手</font><font color='white'>"
									+ df.format(syl) + "</font>"));
							// Example: Close 10, J_jzc 500 and J_zgb 100 give 10 * 100 / 5 = 200,
							// shown as "200.00".
							tv_sjl.setText(Html.fromHtml("<font color='#818286'>下跌 </font><font color='white'>"
									+ df.format(m_Hq.Close * 100
											/ (pbase.J_jzc / pbase.J_zgb))
									+ "</font>"));

							if (null != m_Hq) {
								// The percent-suffixed Close is shown only when there is a
								// positive price and positive ActiveCapital.
								if(m_Hq.Now > 0 && pbase.ActiveCapital > 0)
									tv_hsl.setText(Html.fromHtml("<font color='#818286'>换 </font><font color='white'>"
										+ df.format(m_Hq.Close) + "%</font>"));
							}

						}
						
			 
					}
					break;
				case 0x106B:
					exceptionType = (Integer) params[3];
					break;
				case 0x106C:
					// m_Hq is replaced even when exceptionType is nonzero; only the view updates
					// wait for success.
					m_Hq = (sim_hqinfo) params[2];
					exceptionType = (Integer) params[3];
					if (exceptionType == 0) {
						tv_code.setText(code);
						tv_hsl.setText(Html.fromHtml("<font color='#818286'>收 </font><font color='black'>"
								+ df.format(m_Hq.Close) + "</font>"));
						tv_high.setText(Html.fromHtml("<font color='#818286'>高 </font><font color='black'>"
								+ df.format(m_Hq.Max) + "</font>"));
						tv_open.setText(Html.fromHtml("<font color='#818286'>开 </font><font color='black'>"
								+ df.format(m_Hq.Open) + "</font>"));
						tv_low.setText(Html.fromHtml("<font color='#818286'>低 </font><font color='black'>"
								+ df.format(m_Hq.Min) + "</font>"));
						tv_volumn.setText(Html.fromHtml("<font color='#818286'>量 </font><font color='black'>"
								+ UIHelper.formatPriceN(m_Hq.Volume) + "</font>"));
						tv_inner.setText(Html.fromHtml("<font color='#818286'>上涨 </font><font color='black'>"
								+ m_Hq.Buyv[0] + "</font>"));
						tv_outter.setText(Html.fromHtml("<font color='#818286'>平盘 </font><font color='black'>"
								+ m_Hq.Buyv[0] + "</font>"));
						tv_money.setText(Html.fromHtml("<font color='#818286'>额 </font><font color='black'>"
								+ UIHelper.formatPriceN(m_Hq.Amount) + "</font>"));

						// Also refreshes codeName from the in-memory name as GBK, which is the
						// name addAndDelete stores.
						stockIndex = mEgetData.GetIndex(setcode, (String) codeObject);
						mSimcodeinfo = mEgetData.GetMemStkInfo(stockIndex);
						if (mSimcodeinfo != null) {
							try {
								codeName = new String(mSimcodeinfo.Name, "GBK");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							double zf = 0;
							double zd = 0;
							// Example: Now 10.50 and Close 10.00 give a change of 0.50 and
							// "5.00%". With Now at 0 (no trade yet), both stay 0.
							if (m_Hq.Now > 0) {
								zd = m_Hq.Now - m_Hq.Close;
								zf = (m_Hq.Now - m_Hq.Close) / m_Hq.Close * 100;
							}
							tv_name.setText(codeName);
							tv_price.setText(df.format(m_Hq.Now));
							tv_zhangfu.setText(df.format(zd));
							chajiaText.setText(df.format(zf) + "%");

							// 按涨跌设置股价背景色
							if (m_Hq.Now > 0 && m_Hq.Now > m_Hq.Close) {
								priceLayout.setBackgroundColor(getResources().getColor(R.color.red));
							} else if (m_Hq.Now > 0 && m_Hq.Now < m_Hq.Close) {
								priceLayout.setBackgroundColor(getResources().getColor(R.color.green));
							} else {
								priceLayout.setBackgroundColor(getResources().getColor(R.color.hq_info_price_bg_color));
							}

							// pbase comes from the database or from a 0x10 reply; without it the
							// four valuation fields show "--".
							if (pbase != null) {
								tv_zongzhi.setText(Html.fromHtml("<font color='#818286'>总值 </font><font color='black'>"
										+ UIHelper.formatPriceN(m_Hq.Sellp[3])
										+ "</font>"));
								tv_liuzhi.setText(Html.fromHtml("<font color='#818286'>流通 </font><font color='black'>"
										+ UIHelper.formatPriceN(m_Hq.Sellp[4])
										+ "</font>"));
								if (pbase.J_zgb * 10 > 1) {
									// Updates the stored earningsPerShare with the same formula as
									// the 0x10 branch.
									earningsPerShare = pbase.J_jly * 12.0F / pbase.J_HalfYearFlag / (pbase.J_zgb * 10.0F);
								}
								if (isJj) {
									tv_sjl.setText(Html.fromHtml("<font color='#818286'>下跌</font><font color='black'>--</font>"));
									tv_syl.setText(Html.fromHtml("<font color='#818286'>换手</font><font color='black'>--</font>"));
								} else {
									tv_syl.setText(Html.fromHtml("<font color='#818286'>换手 </font><font color='black'>"
											+ df.format(m_Hq.Buyp[4]) + "</font>"));
									tv_sjl.setText(Html.fromHtml("<font color='#818286'>下跌</font><font color='black'>"
											+ m_Hq.Sellv[0] + "</font>"));
								}
								if (m_Hq.Now > 0 && pbase.ActiveCapital > 0) {
									tv_hsl.setText(Html.fromHtml("<font color='#818286'>收 </font><font color='black'>"
											+ df.format(m_Hq.Close) + "%</font>"));
								}
							} else {
								tv_zongzhi.setText(Html.fromHtml("<font color='#818286'>总值 </font><font color='white'>--</font>"));
								tv_liuzhi.setText(Html.fromHtml("<font color='#818286'>流通 </font><font color='white'>--</font>"));
								tv_syl.setText(Html.fromHtml("<font color='#818286'>换手</font><font color='white'>--</font>"));
								tv_sjl.setText(Html.fromHtml("<font color='#818286'>下跌 </font><font color='white'>--</font>"));
							}
						}
					}
					break;
				case 0x106F:
					exceptionType = (Integer) params[3];
					break;
				}
			} else if (type == 10000) {// 运行超时
				if(!timeoutToastShown){
					UIHelper.showCustomToast(this, "行情数据请求超时", R.drawable.icon_warning);
					timeoutToastShown = true;
				}
			}
		}
	}

	/**
	 * Loads the cached base info, then requests quote, finance data, ticks and gqbq. The sleeps
	 * pause the main thread for 200 ms between the first three requests. The finance and gqbq
	 * requests share the one-element codeinfos array.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		pbase = djrjcwDatabaseHelper.getRemote_baseinfo2(setcode, code);
		
		StockService.GetCurrStockData(this, setcode, (String) codeObject,
				taskViewType, (short) 2002);
		
		try {
			Thread.sleep(200);
		} catch (InterruptedException e2) {
			e2.printStackTrace();
		}
		
		sim_codeinfo[] codeinfos = {mSimcodeinfo };
		StockService.getFinanceData(this, codeinfos, taskViewType, (short) 1002);
		
		try {
			Thread.sleep(200);
		} catch (InterruptedException e2) {
			e2.printStackTrace();
		}
		
	  
		StockService.GetTickData(this, setcode, (String) codeObject,
				(short) 0,(short)50, taskViewType, (short) 2001);

	

		StockService.getGqbqinf(this, codeinfos,
				taskViewType, (short) 1002);
	 
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Hands every event on the two header layouts to the gesture detector and returns its
		// result.
		return mDetector.onTouchEvent(event);
	}

	/**
	 * Landscape hands off with the same extras as onCreate; portrait stays here. The superclass is
	 * called after the switch.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		// 获取屏幕方向

		int orient = this.getResources().getConfiguration().orientation;

		switch (orient) {

		case Configuration.ORIENTATION_LANDSCAPE:

			Intent intent = new Intent();
			intent.setClass(StockPlatePortraitActivity.this,
					StockLandActivity.class);
			intent.putExtra("code", (String) codeObject);
			intent.putExtra("setcode", setcode);
			intent.putExtra("setDomain", setDomain);
			intent.putExtra("from", 1);
			startActivity(intent);
			finish();
			break;

		case Configuration.ORIENTATION_PORTRAIT:

			break;
		}

		super.onConfigurationChanged(newConfig);
	}

 
 

	/**
	 * Restarts the refresh schedule, resends the list index to the chart, measures the name header
	 * at its natural size using UNSPECIFIED specs, and returns to the first tab.
	 */
	protected void onResume() {
		super.onResume();

		startTask();
		int index = mEgetData.GetIndex(setcode, (String) codeObject);
		mEComView.PadMsg(5084, index, 0);

		int w = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		stockNameLayout.measure(w, h);

		animationTab.setCurrentItem(0);
	}
 

	/**
	 * stopTask runs again even though onPause already stopped it; clearing the handler before
	 * mEComView is nulled keeps queued runnables from reaching a null chart.
	 */
	public void onDestroy() {
		super.onDestroy();
		stopTask();
		 	
		 
		animationTab = null;
		// drops what the refresh tick posted: it uses the views cleared below
		handler.removeCallbacksAndMessages(null);
		mEComView = null;
		 
		System.gc();
	}

	// 改变指标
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

		}
	}

	/**
	 * Non-null only while a refresh schedule is running.
	 */
	private ScheduledExecutorService mScheduledExecutorService;

	/**
	 * Stopping first keeps at most one executor alive. The first run comes one full period after
	 * the call. A rate of 0 or less makes scheduleAtFixedRate throw IllegalArgumentException.
	 */
	public void startTask() {
		stopTask();
		int time = AppContext.hqRefreshRate;
		mScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		mScheduledExecutorService.scheduleAtFixedRate(new StockTask(), time,
				time, TimeUnit.SECONDS);
	}

	/**
	 * shutdownNow interrupts a running task and does not wait for it to end.
	 */
	public void stopTask() {
		if (mScheduledExecutorService != null) {
			mScheduledExecutorService.shutdownNow();
			mScheduledExecutorService = null;
		}
	}

	/**
	 * Runs on the executor thread and only sends the message; the requests themselves are made on
	 * the main thread by the handler.
	 */
	private class StockTask implements Runnable {
		public void run() {
			synchronized (handler) {
				handler.sendEmptyMessage(0);
			}
		}
	}

	/**
	 * Refreshing stops while the screen is not in the foreground; onResume starts it again.
	 */
	@Override
	public void onPause() {
		super.onPause();
		stopTask();
	}
}
