/*
 * Shows one security in portrait: header quote figures, a chart view (EComView) that switches
 * between an intraday pad and K-line periods and indicators, and a tape panel of recent ticks.
 * onCreate reads the code and market from the intent, picks the price format, hands off to
 * StockLandActivity when the screen is not in portrait, builds the views and popups, then getData
 * sends the first requests to StockService. Replies come back through refreshUI, which routes them
 * by type and request number into the chart, the tape and the header text. While the screen is
 * resumed, a single-thread scheduler signals a Handler every hqRefreshRate seconds; the Handler
 * re-requests the quote and ticks and drives the chart's timer. A horizontal fling on the title
 * strips opens the neighbouring security.
 */
package com.jalrovel.fzh.activity;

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
import com.jalrovel.fzh.databases.DjrjstkDatabaseHelper;
import com.jalrovel.fzh.databases.SelfDatabaseHelper;
import com.jalrovel.fzh.entity.PopTypeData;
import com.jalrovel.fzh.entity.SelfSec;
import com.jalrovel.fzh.pagerviews.PagerViewTape;
import com.jalrovel.fzh.service.StockService;
import com.jalrovel.fzh.service.UIListener;
import com.jalrovel.fzh.stock.EComView;
import com.jalrovel.fzh.stock.EGetData;
import com.jalrovel.fzh.stock.Global;
import com.jalrovel.fzh.stock.Public;
import com.jalrovel.fzh.stock.bean.gqbq_data;
import com.jalrovel.fzh.stock.bean.remote_baseinfo2;
import com.jalrovel.fzh.stock.bean.sim_codeinfo;
import com.jalrovel.fzh.stock.bean.sim_hqinfo;
import com.jalrovel.fzh.stock.bean.sim_tick;
import com.jalrovel.fzh.utils.IntentUtil;
import com.jalrovel.fzh.utils.NetStateUtil;
import com.jalrovel.fzh.utils.UIHelper;
import com.jalrovel.fzh.views.AnimationTab;
import com.jalrovel.fzh.views.MACDWindow;
import com.jalrovel.fzh.views.ScrollerTabLayout;
import com.jalrovel.fzh.views.TQWindow;
import com.jalrovel.fzh.views.TimeWindow;
import com.jalrovel.fzh.volume.BaseVolume;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 分时，K线页面
 */
public class StockPortraitActivity extends Activity implements UIListener,View.OnTouchListener {
	
	/** 横竖屏切换目标页面 */
	private Intent intent;
	/** ScrollView */
	public ScrollView friendlyScrollView;
	/** 代码 */
	private TextView tv_code;
	/** 现价 */
	private TextView tv_price;
	/** 名称 */
	private TextView tv_name;
	/**
	 * Header cell for the day's high, filled from m_Hq.Max with the price format df when a quote
	 * arrives.
	 */
	private TextView tv_high;
	/**
	 * Header cell for the opening price, filled from m_Hq.Open.
	 */
	private TextView tv_open;
	/**总量*/
	private TextView tv_volumn;
	/** 内盘 */
	private TextView tv_inner;
	/** 外盘 */
	private TextView tv_outter;
	/** 换手率 **/
	private TextView tv_hsl;
	/** 涨跌 */
	private TextView tv_zhangfu;
	/**
	 * Header cell for the day's low, filled from m_Hq.Min.
	 */
	private TextView tv_low;
	/** 总额 */
	private TextView tv_money;
	/** 总值 */
	private TextView tv_zongzhi;
	/** 流值 */
	private TextView tv_liuzhi;
	/** 市盈率 */
	private TextView tv_syl;
	/** 市净率 */
	private TextView tv_sjl;
	/** 涨跌幅百分比 **/
	private TextView chajiaText;
	/** 添加自选 */
	private TextView addText;
	/** 添加/删除自选布局  */
	private LinearLayout addLayout;
	/** 添加/删除自选背景  */
	private ImageView addImg;
	/**价格布局*/
	private TableRow priceLayout;
	/**自选股*/
	private SelfDatabaseHelper selfDatabaseHelper;
	/**金融财务*/
	private DjrjstkDatabaseHelper djrjcwDatabaseHelper;
	/**基本信息*/
	private remote_baseinfo2 pbase;
	/**概念板块信息*/
	private gqbq_data pgqbq;
	/** 标题栏 */
	private ScrollerTabLayout stockNameLayout, stockNumLayout;
	/**进度条*/
	private ProgressBar progressBar;
	/** 内容栏 */
	private PagerViewTape pankouview;
	/** 触屏事件 */
	private EComView mEComView;
	/** 切换技术指标 */
	private Button btn_macd;
	/** 切换复权或周期 **/
	private Button btn_no_right;
	/** 行情tab视图 */
	private AnimationTab animationTab;
	/**
	 * Indicator popup; a choice sets the button text and goes through doChangeZb, and dismissing
	 * it shows the adjustment button again.
	 */
	private MACDWindow macdWindow;
	/**
	 * Adjustment popup; a choice sets the button text and goes through setTQMenu, and dismissing
	 * it shows the indicator button again.
	 */
	private TQWindow tqWindow;
	/**
	 * Period popup opened from the fifth tab; choices go through setTimeMenu, and dismissing it
	 * shows both chart buttons.
	 */
	private TimeWindow timeWindow;
	/**
	 * Latest quote from a 4204 reply, null until the first one arrives; case 16 checks it before
	 * drawing figures scaled by price.
	 */
	sim_hqinfo m_Hq;
	/**
	 * In-memory code entry for the shown security, used for the decimal flag, the display name,
	 * the finance requests and fling navigation; onCreate and each quote look it up again by
	 * index.
	 */
	private sim_codeinfo mSimcodeinfo;
	/**
	 * Starts as the intent's "name" extra and is replaced by the GBK-decoded entry name once a
	 * quote arrives; addAndDelete inserts a new watchlist row only while it is not null.
	 */
	private String codeName;

	/** 定义数字格式 */
	private DecimalFormat df = new DecimalFormat("#0.00");
	/** EGetData数据对象, 对外提供调用数据函数接口 */
	private EGetData mEgetData = new EGetData();

	/** 类型 */
	private int taskViewType = 0;
	/** 股票代码 */
	private String code = "600812";
	/** 市场 */
	private short setcode = -1;

	/** 是否已提示超时 */
	private boolean timeoutToastShown = false;
	/** 当前选中tab */
	private int mCurPad = 0;
	/**股票下标*/
	private int stockIndex = 0;
    /**传入的代码和市场*/
	private Object codeObject,setcodeObject;
	/**
	 * Set in onCreate when Public.GetStockType returns 6 or 16; such securities show "--" for both
	 * valuation ratios.
	 */
	private boolean isJj = false;  //基金
	
	/**
	 * Lets onCreate select the fifth tab without opening the period popup: it is cleared before
	 * that selection, and the tab listener then sets it back to true instead of showing the popup.
	 */
	private boolean isFirstShow = true;
	
	/**
	 * Gesture callbacks fed by onTouch from the two title strips; only onFling acts, and every
	 * other callback reports the event as not consumed.
	 */
	private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {
		
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
		
		@Override
		public void onShowPress(MotionEvent e) {
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}
		
		@Override
		public void onLongPress(MotionEvent e) {
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// A mostly horizontal fling: rightward opens the previous security in the in-memory
			// list, leftward the next. The activity relaunches itself and finishes. At either end
			// of the list, GetMemStkInfo returns null and the screen stays put.
			if (Math.abs(velocityX) <= Math.abs(velocityY))
				return false; // a mostly vertical fling scrolls the page
			sim_codeinfo tmpinfo;
			//向右滑动
			if(velocityX > 0){
				//搜索股票
				if(mSimcodeinfo == null) return false;
				// The neighbour is found by position in the in-memory list: if the current entry
				// is at 120, a rightward fling asks for 119 and a leftward one for 120 + 1 = 121.
				stockIndex = mEgetData.GetIndex(mSimcodeinfo.setcode, mSimcodeinfo.Code);
				stockIndex -= 1;
				tmpinfo = mEgetData.GetMemStkInfo(stockIndex);
				if(tmpinfo != null){
					mSimcodeinfo = tmpinfo;
					// The new entry opens in a fresh screen and this one finishes, so repeated
					// flings do not stack up activities.
					IntentUtil.toActivity(mSimcodeinfo, StockPortraitActivity.this);
					finish();
				}
			//向左滑动
			}else {
				//搜索股票
				if(mSimcodeinfo == null) return false;
				stockIndex = mEgetData.GetIndex(mSimcodeinfo.setcode, mSimcodeinfo.Code);
				stockIndex += 1;
				tmpinfo = mEgetData.GetMemStkInfo(stockIndex);
				if(tmpinfo != null){
					mSimcodeinfo = tmpinfo;
					IntentUtil.toActivity(mSimcodeinfo, StockPortraitActivity.this);
					finish();
				}
			}
			// The fling counts as consumed even when no neighbour exists.
			return true;
		}
		
		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}
	};
	
	/**
	 * Receives only the touch events that onTouch passes from the title strips.
	 */
	private GestureDetector mDetector = new GestureDetector(mOnGestureListener);

	// ----------------------------------------------------行情数据----------------------------------------------------/
	/**
	 * 技术指标
	 */
	private final int ZBINDEX = 6046;
	/**
	 * 周期数据查询
	 */
	private final int PERIOD = 6025;
	/**
	 * 弹出询问窗口：核权
	 */
	private final int TQ = 1149;
	/**
	 * 弹出询问窗口：不核权
	 */
	private final int NOTQ = 1150;

	/**
	 * 计算精度 
	 */
	private final double COMPPREC = 0.00001;
	/**
	 * Annualised earnings per share, rewritten by both case 16 and case 4204; the P/E ratio is
	 * drawn only when this exceeds COMPPREC, otherwise it shows 0.
	 */
	private double earningsPerShare;
	
	/**
	 * Reads "code", "setcode" and "name" from the intent; setcode stays -1 without a market extra,
	 * and code keeps its default without a code extra.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		intent = getIntent();
		UIHelper.activities.add(this);
		selfDatabaseHelper = SelfDatabaseHelper.getInstance(this);
		codeObject = intent.getSerializableExtra("code");
		setcodeObject = intent.getSerializableExtra("setcode");
		codeName = intent.getStringExtra("name");
		//获取代码
		if(codeObject != null){
			code = ((String)codeObject).trim();
			if(setcodeObject != null){
				// The extra passes through String.valueOf before parsing, so any serialized value
				// whose text is a short parses; other text throws NumberFormatException.
				setcode = Short.parseShort(String.valueOf(setcodeObject));
			}
		}
		
		// This first lookup by code bytes feeds only the decimal flag below; the index lookup
		// further down replaces it.
		mSimcodeinfo = mEgetData.GetMemStkInfo(setcode, code.getBytes());
		
		//基金（封闭式、开放式、其它）以及场外基金
		if(Public.GetStockType(setcode,code.getBytes())==6 || Public.GetStockType(setcode,code.getBytes())==16){
			isJj = true;
		}
		
		// The price format follows the flag: 0 gives "#0", 2 gives "#0.00", 3 gives "#0.000", and
		// any other value keeps the two-decimal default. For example, 3.4567 with flag 3 shows as
		// "3.457".
		int xsflag = mEgetData.GetXSFlag(mSimcodeinfo);
		if(xsflag==0)
			df = new DecimalFormat("#0");
		else if(xsflag==2)
			df = new DecimalFormat("#0.00");
		else if(xsflag==3)
			df = new DecimalFormat("#0.000");
		
		// Only portrait builds this screen. Landscape or undefined orientation passes the same
		// code and market to StockLandActivity and finishes; onConfigurationChanged does the same
		// on later rotation to landscape.
		int orient = getResources().getConfiguration().orientation;
		switch (orient) {
		case Configuration.ORIENTATION_UNDEFINED:
			intent = new Intent();
			intent.setClass(StockPortraitActivity.this, StockLandActivity.class);
			intent.putExtra("code",(String)codeObject );
			intent.putExtra("setcode", setcode);
			startActivity(intent);
			finish();
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			intent = new Intent();
			intent.setClass(StockPortraitActivity.this, StockLandActivity.class);
			intent.putExtra("code",(String)codeObject );
			intent.putExtra("setcode", setcode);
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
		setContentView(R.layout.activity_stock);
		chajiaText = (TextView) findViewById(R.id.tv_chajia);
		priceLayout = (TableRow) findViewById(R.id.price_layout);
		addLayout = (LinearLayout) findViewById(R.id.add_position);
		addText = (TextView) findViewById(R.id.add_text);
		addImg = (ImageView) findViewById(R.id.add_img);
		djrjcwDatabaseHelper = DjrjstkDatabaseHelper.getInstance(this);
		// 实例化自定义ScrollView
		friendlyScrollView = (ScrollView) findViewById(R.id.scroll_layout);
		animationTab = (AnimationTab) findViewById(R.id.stock_tabs);
		// 实例化常驻文字
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_code = (TextView) findViewById(R.id.tv_code);
		// 现价
		tv_price = (TextView) findViewById(R.id.tv_price);
		// 涨跌
		tv_zhangfu = (TextView) findViewById(R.id.tv_zhangfu);
		tv_high = (TextView) findViewById(R.id.tv_high);
		tv_open = (TextView) findViewById(R.id.tv_open);
		tv_volumn = (TextView) findViewById(R.id.tv_volumn);
		// 内盘
		tv_inner = (TextView) findViewById(R.id.tv_inner);
		tv_low = (TextView) findViewById(R.id.tv_low);
		//换手
		tv_hsl = (TextView) findViewById(R.id.tv_hsl);
		// 总额
		tv_money = (TextView) findViewById(R.id.tv_money);
		// 外盘
		tv_outter = (TextView) findViewById(R.id.tv_outter);
		// 总值
		tv_zongzhi = (TextView) findViewById(R.id.tv_zongzhi);
		// 流值
		tv_liuzhi = (TextView) findViewById(R.id.tv_liuzhi);
		// 市盈率
		tv_syl = (TextView) findViewById(R.id.tv_syl);
		// 市净率
		tv_sjl = (TextView) findViewById(R.id.tv_sjl);
		
		// The chart view is created in code; setTab later adds it to the stock_layout frame, so
		// that call must follow this one.
		mEComView = new EComView(this, StockPortraitActivity.this);
		btn_no_right = (Button) findViewById(R.id.btn_right);
		btn_macd = (Button) findViewById(R.id.btn_macd);
		
		mEComView.setZOrderOnTop(true);
		
		// 使某一组件处于最前端
		btn_no_right.bringToFront();
		btn_macd.bringToFront();
		// 隐藏切换复权和技术指标按钮
		btn_macd.setVisibility(View.GONE);
		btn_no_right.setVisibility(View.GONE);
		// The index from GetIndex reloads mSimcodeinfo and is passed to the chart as the first
		// argument of PadMsg 5084.
		int index = mEgetData.GetIndex(setcode, (String) codeObject );
		mSimcodeinfo = mEgetData.GetMemStkInfo(index);
		mEComView.PadMsg(5084, index, 0);
		// 标题栏
		stockNameLayout = (ScrollerTabLayout) findViewById(R.id.stock_name_layout);
		stockNumLayout = (ScrollerTabLayout) findViewById(R.id.stock_num_layout);
		//进度条
		progressBar = (ProgressBar) findViewById(R.id.loading_bar);
		// 在ScrollTabLayout中添加ScrollView句柄
		stockNameLayout.setViewGroup(friendlyScrollView);
		stockNumLayout.setViewGroup(friendlyScrollView);
		stockNameLayout.setOnTouchListener(this);
		stockNameLayout.setLongClickable(true);
		stockNumLayout.setOnTouchListener(this);
		stockNumLayout.setLongClickable(true);

		// setTab adds the chart to its frame and wires the tab listener that drives it, so it
		// needs mEComView to exist.
		setTab();
		
		// Each chart button hides the other while its popup is open; the popup's dismiss listener
		// shows the other button again.
		btn_no_right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 显示tqmenu
				tqWindow.showAsDropDown(v);
				btn_macd.setVisibility(View.GONE);
			}
		});

		btn_macd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 显示zbmenu
				macdWindow.showAsDropDown(v, -150, -80);
				btn_no_right.setVisibility(View.GONE);
			}
		});
		// The button starts in its "delete" state only for watchlist status 3 or 5; a missing row
		// or any other status keeps the layout's default.
		SelfSec selfSec = selfDatabaseHelper.isSelfSecExist(setcode, code);
		if (selfSec != null) {
			if (selfSec.getStatus() == 3 || selfSec.getStatus() == 5) {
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
		LinearLayout backLayout = (LinearLayout)findViewById(R.id.back_layout);
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		//技术指标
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
				btn_no_right.setVisibility(View.VISIBLE);
			}
		});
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
				btn_no_right.setVisibility(View.VISIBLE);
				btn_macd.setVisibility(View.VISIBLE);
			}
		});
		//复权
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
				btn_macd.setVisibility(View.VISIBLE);
			}
		});
		//显示默认页面
		animationTab.setCurrentItem(0);
		if(Global.g_nCurrentPad==2){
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

		// 获取行情数据
		getData();
	}
	
	/**
	 * 删除/添加自选
	 * 
	 */
	private void addAndDelete() {
		// Toggles the watchlist row. With no row, it inserts status 5, but only if a name is
		// known. With status 2 or 4, it sets 5 and shows "delete". With any other status, it sets
		// 4 and shows "add"; for example, status 3 becomes 4.
		SelfSec selfSec = selfDatabaseHelper.isSelfSecExist(setcode, code);
		if (selfSec == null) {
			if (codeName != null) {
				selfDatabaseHelper.insertSelfSec(setcode, (short) 5, code, codeName);
				addText.setText(R.string.title_delete_optional);
				addImg.setBackgroundResource(R.drawable.del_hq_option_img);
				UIHelper.showToast(getBaseContext(), "添加成功");
			}
		} else {
			if(selfSec.getStatus() == 2
					|| selfSec.getStatus() == 4) {
				selfDatabaseHelper.updateSelfSec((short) 5, selfSec);
				addText.setText(R.string.title_delete_optional);
				addImg.setBackgroundResource(R.drawable.del_hq_option_img);
				UIHelper.showToast(getBaseContext(), "添加成功");
			}else{
				selfDatabaseHelper.updateSelfSec((short) 4, selfSec);
				addText.setText(R.string.title_add_optional);
				addImg.setBackgroundResource(R.drawable.add_optional_normal);
				UIHelper.showToast(getBaseContext(), "取消成功");
			}
		}
		// The UPDATE_OPTIONAL_DATA broadcast goes out on every tap, including when nothing was
		// inserted because codeName was null.
		Intent intent = new Intent("UPDATE_OPTIONAL_DATA");
		StockPortraitActivity.this.sendBroadcast(intent);
	}

	/**
	 * 设置复权
	 * 
	 * @param index
	 */
	private void setTQMenu(int index) {
		// Position 0 sends TQ with mode 1, position 1 sends NOTQ, and position 2 sends TQ with
		// mode 2; any other position sends nothing.
		switch (index) {
		case 0: // 前复权
			mEComView.PadMsg(TQ, 1, 0);
			break;
		case 1: // 不复权
			mEComView.PadMsg(NOTQ, 0, 0);
			break;
		case 2: // 后复权
			mEComView.PadMsg(TQ, 2, 0);
			break;
		}
	}
	
	/**
	 * 设置tab
	 */
	private void setTab() {
		// The tape panel starts hidden and the chart visible; both receive the outer scroll view.
		FrameLayout frameLayout = (FrameLayout) findViewById(R.id.stock_layout);
		pankouview = (PagerViewTape) findViewById(R.id.tape_view);
		pankouview.setFormat(df);
		//默认先隐藏盘口交易view
		pankouview.setVisibility(View.GONE);
		mEComView.setmParentView(friendlyScrollView);
		frameLayout.addView(mEComView);
		pankouview.setParentScrollView(friendlyScrollView);
		mEComView.setVisibility(View.VISIBLE);
		// Titles come from the stock_tick array. Tab 0 shows the chart on pad 1, tab 1 shows the
		// tape panel, and tabs 2 and above show the chart on pad 2 with a period.
		animationTab.initTab(getResources().getStringArray(R.array.stock_tick));
		animationTab.setOnTabChangeListener(new AnimationTab.OnTabChangeListener() {
			
			@Override
			public void tabChange(int index, View v) {
				if(index == 0){
					btn_no_right.setVisibility(View.GONE);
					btn_macd.setVisibility(View.GONE);
					pankouview.setVisibility(View.GONE);
					mEComView.setVisibility(View.VISIBLE);
					// The chart returns to pad 1 only when coming from another pad; mCurPad
					// records the last pad chosen here.
					if(mCurPad>0)
						mEComView.SetPad(1,0);
					mCurPad = 0;
				}else if(index == 1){
					btn_no_right.setVisibility(View.GONE);
					btn_macd.setVisibility(View.GONE);
					pankouview.setVisibility(View.VISIBLE);
					mEComView.setVisibility(View.GONE);
					mCurPad = 1;
				}else{
					// Entering any K-line tab from another pad switches the chart to pad 2 once;
					// moving between K-line tabs keeps it.
					if(mCurPad != 2){
						mCurPad = 2;
						mEComView.setCurPad(2);
						btn_macd.setVisibility(View.VISIBLE);
						btn_no_right.setVisibility(View.VISIBLE);
					}
					if(index == 2){
						btn_no_right.setVisibility(View.VISIBLE);
						btn_macd.setVisibility(View.VISIBLE);
						pankouview.setVisibility(View.GONE);
						mEComView.setVisibility(View.VISIBLE);
						// If the chart is not yet on pad 2, SetPad switches it with period 4;
						// otherwise a PERIOD message changes only the period. Tab 3 does the same
						// with 5.
						if(mEComView.getPad() != 2)
							mEComView.SetPad(2, 4);
						else
							mEComView.PadMsg(PERIOD, 4, 0);
					}else if(index == 3){
						btn_no_right.setVisibility(View.VISIBLE);
						btn_macd.setVisibility(View.VISIBLE);
						pankouview.setVisibility(View.GONE);
						mEComView.setVisibility(View.VISIBLE);
						if(mEComView.getPad() != 2)
							mEComView.SetPad(2, 5);
						else
							mEComView.PadMsg(PERIOD, 5, 0);
					}else if(index == 4){
						btn_no_right.setVisibility(View.VISIBLE);
						btn_macd.setVisibility(View.VISIBLE);
						pankouview.setVisibility(View.GONE);
						mEComView.setVisibility(View.VISIBLE);
						// Tab 4 opens the period popup under the tab unless onCreate suppressed it
						// for this one selection.
						if(isFirstShow){
							timeWindow.showAsDropDown(v);
						}else{
							isFirstShow = true;
						}
					}
				}
				
			}
		});

	}
	
	/**
	 * 切换周期菜单
	 * @param index
	 */
	private void setTimeMenu(int index){
		// Maps a popup position to a chart period. It uses SetPad when the chart is off pad 2 and
		// a PERIOD message when it is on pad 2; for example, position 3 sends period 2. Positions
		// outside 0 to 4 do nothing.
		switch (index) {
		case 0:
			if(mEComView.getPad() !=2)
				mEComView.SetPad(2, 7);
			else
				mEComView.PadMsg(PERIOD, 7, 0);
			break;

		case 1:
			if(mEComView.getPad() !=2)
				mEComView.SetPad(2, 8);
			else
				mEComView.PadMsg(PERIOD, 0, 0);
			break;

		case 2:
			if(mEComView.getPad() !=2)
				mEComView.SetPad(2, 1);
			else
				mEComView.PadMsg(PERIOD, 1, 0);
			break;
		case 3:
			if(mEComView.getPad() !=2)
				mEComView.SetPad(2, 2);
			else
				mEComView.PadMsg(PERIOD, 2, 0);
			break;
		case 4:
			if(mEComView.getPad() !=2)
				mEComView.SetPad(2, 3);
			else
				mEComView.PadMsg(PERIOD, 3, 0);
			break;
		}
	
	}

	/**
	 * 任务类型
	 * 
	 * @param params
	 */
	@Override
	public synchronized void refreshUI(Object... params) {
		// The spinner hides on every callback, before the isFinishing check.
		progressBar.setVisibility(View.GONE);
		if (!isFinishing()) {
			// params[0] selects the kind of callback: 0 is raw data for the chart, 1 is a timer, 2
			// is a parsed reply keyed by the request number in params[1], and 10000 is a timeout.
			// Callers must pass these exact boxed types or the casts throw ClassCastException.
			int type = (Integer) params[0];
			// 0:行情数据刷新
			if (type == 0) {
				short req = (Short) params[1];
				byte[] data = (byte[]) params[2];
				Bundle b = (Bundle) params[4];
				// The buffer and bundle go to the chart before onReceiveData learns which request
				// they answer.
				mEComView.setSyn_buf(data, b);
				mEComView.m_thControl.onReceiveData(req);
			} 
			//1: 定时器消息 
			else if(type == 1){
				int wParam = (Integer)params[2];
				int lParam = (Integer)params[3];
				mEComView.m_thControl.OnTimer(wParam,lParam);
			}
			// 2金融财务传递数据
			else if (type == 2) {
				int req = (Short) params[1];
				switch (req) {
				case 15: {
					// Only exceptionType 0 replaces pgqbq and the shared AppContext.g_gqbq.
					int exceptionType = (Integer) params[3];
					if (exceptionType == 0) {
						pgqbq = (gqbq_data) params[2];
						AppContext.g_gqbq = pgqbq;
					}
					break;
				}
				case 16: {
					int exceptionType = (Integer) params[3];
	 				// The values below are scaled by the current price, so they are only drawn
	 				// once a quote has arrived. If this reply comes first, it is kept in pbase and
	 				// case 4204 fills the same fields from it later.
	 				if (exceptionType == 0) {
	 					pbase = (remote_baseinfo2) params[2];
	 					// Needs a quote and a positive total share count, because the figures
	 					// below scale by price and divide by J_zgb.
	 					if(m_Hq != null && pbase.J_zgb>0){
	 						double syl = 0;
							// Market value is price × J_zgb × 10000 before formatPrice; for
							// example, 10.0 × 50 × 10000 = 5,000,000.
							tv_zongzhi.setText(Html.fromHtml("<font color='#818286'>总值 </font><font color='white'>"+UIHelper.formatPrice(m_Hq.Now * pbase.J_zgb * 10000f)+"</font>"));
							tv_liuzhi.setText(Html.fromHtml("<font color='#818286'>流值 </font><font color='white'>"+UIHelper.formatPrice(m_Hq.Now * pbase.ActiveCapital * 10000f)+"</font>"));
							if (pbase.J_zgb * 10 > 1){
								// For example, J_jly 6, J_HalfYearFlag 6 and J_zgb 10 give 6 × 12
								// ÷ 6 ÷ 100 = 0.12; at price 12, syl is 100.
								earningsPerShare = pbase.J_jly * 12 / pbase.J_HalfYearFlag / (pbase.J_zgb * 10);
								if (earningsPerShare > COMPPREC)
									syl = m_Hq.Now / earningsPerShare;
							}
							if(isJj){
								tv_sjl.setText(Html.fromHtml("<font color='#818286'>市净 </font><font color='white'>--</font>"));
								tv_syl.setText(Html.fromHtml("<font color='#818286'>市盈 </font><font color='white'>--</font>"));
							}else{
								tv_syl.setText(Html.fromHtml("<font color='#818286'>市盈 </font><font color='white'>"+df.format(syl)+"</font>"));
								// For example, Close 8, J_jzc 400 and J_zgb 100 give 80 ÷ 4, shown
								// as "20.00".
								tv_sjl.setText(Html.fromHtml("<font color='#818286'>市净 </font><font color='white'>" + df.format(m_Hq.Close * 10 / (pbase.J_jzc / pbase.J_zgb)) + "</font>"));
							}
							// Turnover is Amount ÷ (Now × ActiveCapital × 100); for example,
							// 3,000,000 ÷ (10 × 1000 × 100) = 3, shown as "3.00%".
							if(m_Hq!=null && m_Hq.Now>0 && pbase.ActiveCapital >0)
								tv_hsl.setText(Html.fromHtml("<font color='#818286'>换 </font><font color='white'>"+(df.format((m_Hq.Amount/(m_Hq.Now*pbase.ActiveCapital*100)))+"%")+"</font>"));
	 					}
	 				}
					break;
				}
				case 4203: {
					((Integer) params[3]).intValue();
					break;
				}
				case 4204: {
						// m_Hq is replaced before the error check, so case 16 reads whatever this
						// reply carried.
						m_Hq = (sim_hqinfo) params[2];
						int exceptionType = (Integer) params[3];
						if (exceptionType == 0) {
							if(pankouview!=null){
								pankouview.setHqData(m_Hq);
								pankouview.invalidate();
							}
							tv_code.setText(code);
							// Turnover shows "--" until the block below can compute it from pbase.
							tv_hsl.setText(Html.fromHtml("<font color='#818286'>换 </font><font color='black'>--</font>"));
							tv_high.setText(Html.fromHtml("<font color='#818286'>高 </font><font color='black'>"+df.format(m_Hq.Max)+"</font>"));
							tv_open.setText(Html.fromHtml("<font color='#818286'>开 </font><font color='black'>"+df.format(m_Hq.Open)+"</font>"));
							tv_low.setText(Html.fromHtml("<font color='#818286'>低 </font><font color='black'>"+df.format(m_Hq.Min)+"</font>"));
							tv_volumn.setText(Html.fromHtml("<font color='#818286'>量 </font><font color='black'>"+UIHelper.formatPrice(m_Hq.Volume) + "</font>"));
							tv_inner.setText(Html.fromHtml("<font color='#818286'>内 </font><font color='black'>"+UIHelper.formatPrice(m_Hq.Inside)+"</font>"));
							tv_outter.setText(Html.fromHtml("<font color='#818286'>外 </font><font color='black'>"+UIHelper.formatPrice(m_Hq.Outside)+"</font>"));
							tv_money.setText(Html.fromHtml("<font color='#818286'>额 </font><font color='black'>"+UIHelper.formatPrice(m_Hq.Amount)+"</font>"));
							// The entry is looked up again on each quote, and its name is decoded
							// as GBK, replacing the name from the intent.
							stockIndex = mEgetData.GetIndex(setcode, (String) codeObject );
							mSimcodeinfo = mEgetData.GetMemStkInfo(stockIndex);
							if(mSimcodeinfo!=null){
								try {
									if (mSimcodeinfo != null)
										codeName = new String(mSimcodeinfo.Name, "GBK");

								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
								// Change and percent stay 0 while there is no trade price (Now ≤
								// 0). For example, Now 10.50 and Close 10.00 give zd 0.50 and zf
								// 5.00, shown as "5.00%".
								double zf = 0;
								double zd = 0;
								if (m_Hq.Now > 0) {
									zd = (m_Hq.Now - m_Hq.Close);
									zf = ((m_Hq.Now - m_Hq.Close) / m_Hq.Close)*100;
								}
								
								tv_price.setText(df.format(m_Hq.Now));
								tv_zhangfu.setText(df.format(zd));
								chajiaText.setText(df.format(zf)+"%");
								tv_name.setText(codeName);
								
								// The header is red above the previous close, green below it, and
								// neutral when equal or with no price.
								if (m_Hq.Now > 0 && m_Hq.Now > m_Hq.Close) {
									priceLayout.setBackgroundColor(
											getResources().getColor(R.color.red));
								} else if (m_Hq.Now > 0 && m_Hq.Now < m_Hq.Close) {
									priceLayout.setBackgroundColor(
											getResources().getColor(R.color.green));
								}else{
									priceLayout.setBackgroundColor(
											getResources().getColor(R.color.hq_info_price_bg_color));
								}
								// Draws the same figures as case 16 in black, using pbase from an
								// earlier reply or from the local database read in getData.
								if(pbase!=null){
									double syl = 0;
									tv_zongzhi.setText(Html.fromHtml("<font color='#818286'>总值 </font><font color='black'>"+UIHelper.formatPrice(m_Hq.Now * pbase.J_zgb * 10000f)+"</font>"));
									tv_liuzhi.setText(Html.fromHtml("<font color='#818286'>流值 </font><font color='black'>"+UIHelper.formatPrice(m_Hq.Now * pbase.ActiveCapital * 10000f)+"</font>"));
									if (pbase.J_zgb * 10 > 1){
										earningsPerShare = pbase.J_jly * 12 / pbase.J_HalfYearFlag / (pbase.J_zgb * 10);
										if (earningsPerShare > COMPPREC)
											syl = m_Hq.Now / earningsPerShare;
									}
									
									if(isJj){
										tv_sjl.setText(Html.fromHtml("<font color='#818286'>市净 </font><font color='black'>--</font>"));
										tv_syl.setText(Html.fromHtml("<font color='#818286'>市盈 </font><font color='black'>--</font>"));
									}else{
										tv_syl.setText(Html.fromHtml("<font color='#818286'>市盈 </font><font color='black'>"+df.format(syl)+"</font>"));
										tv_sjl.setText(Html.fromHtml("<font color='#818286'>市净 </font><font color='black'>" + df.format((m_Hq.Close * 10)/ (pbase.J_jzc / pbase.J_zgb)) + "</font>"));
									}
									
									//换手率 = 成交额/(流通股本 * 当前价格*100)
									if(m_Hq!=null && m_Hq.Now>0 && pbase.ActiveCapital >0)
										tv_hsl.setText(Html.fromHtml("<font color='#818286'>换 </font><font color='black'>"+(df.format((m_Hq.Amount/(m_Hq.Now*pbase.ActiveCapital*100)))+"%")+"</font>"));
								}
							}
						}
					break;
				}
				// Tick bytes are parsed whatever the outcome, but reach the tape only on
				// exceptionType 0.
				case 4207: {
					byte[] data = (byte[]) params[2];
					int exceptionType = (Integer) params[3];
					sim_tick[] tick = EGetData.GetPKData(data);
					if (exceptionType == 0) {
						if (pankouview != null) {
							pankouview.setTick(tick);
							pankouview.invalidate();
						}
					}
					break;
				}
				default:
					break;
				}
				
			}
			// 超时处理
			else if (type == 10000) {
				// The timeout toast appears at most once per activity instance; timeoutToastShown is
				// never cleared.
				if (!timeoutToastShown) {
					UIHelper.showCustomToast(this, "行情数据请求超时",
							R.drawable.icon_warning);
					timeoutToastShown = true;
				}
			}

		}
	}
	

	/**
	 * 获取数据
	 */
	private void getData() {
		// pbase starts from the local database copy, so the first quote can already fill the
		// valuation figures.
		pbase = djrjcwDatabaseHelper.getRemote_baseinfo2(setcode, code);
		// Finance and concept requests take an array holding only this entry, which is null if the
		// lookup found nothing.
		sim_codeinfo []codeinfos = {mSimcodeinfo};
		if(NetStateUtil.isNetworkAvailable()){
			// 获取行情，业绩，盘口行情，概念板块
			StockService.GetCurrStockData(this, setcode,(String) codeObject , taskViewType,(short) 2002);
			timeSleep();
			StockService.getFinanceData(this, codeinfos, taskViewType, (short) 1002);
			timeSleep();
			StockService.GetTickData(this, setcode, (String) codeObject, (short) 0, (short) 50, taskViewType, (short) 2001);
			StockService.getGqbqinf(this, codeinfos, taskViewType, (short) 1002);
		}else{
			// Without a network, no request is sent and only a toast appears.
			Toast.makeText(this, "没有网络连接,请设置!",Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		// Only landscape acts here: the code and market go to StockLandActivity and this screen
		// finishes.
		int orient = getResources().getConfiguration().orientation;
		switch (orient) {
		case Configuration.ORIENTATION_LANDSCAPE:
			Intent intent = new Intent();
			intent.setClass(StockPortraitActivity.this, StockLandActivity.class);
			intent.putExtra("code",(String)codeObject );
			intent.putExtra("setcode", setcode);
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Polling runs only while resumed; startTask stops any earlier scheduler first, so
		// repeated resumes keep a single one.
		startTask();
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Polling stops before the views are cleared.
		stopTask();
		animationTab = null;
		pankouview = null;
		// drops what the refresh tick posted: it uses the views cleared below
		handler.removeCallbacksAndMessages(null);
		mEComView = null;
		System.gc();
	}
	
	//切换指标
	private void doChangeZb(int type){
		// Sends ZBINDEX with two arguments per popup position; for example, position 1 sends (0,
		// 0) and position 3 sends (11, 10). Unknown positions send nothing.
		switch (type){
		case 0:  //趋势
			mEComView.PadMsg(ZBINDEX, 19, 0);
			break;
		case 1:  //MACD
			mEComView.PadMsg(ZBINDEX, 0, 0);
			break;
		case 2:  //KDJ
			mEComView.PadMsg(ZBINDEX, 14, 0);
			break;
		case 3:  //RSI
			mEComView.PadMsg(ZBINDEX, 11, 10);
			break;
		case 4:  //乖离
			mEComView.PadMsg(ZBINDEX, 18, 13);
			break;
		case 5:  //BOLL
			mEComView.PadMsg(ZBINDEX, 15, 15);
			break;
		} 
	}

	/**
	 * Created in startTask and set to null in stopTask, so it is null while paused.
	 */
	private ScheduledExecutorService mScheduledExecutorService;

	/**
	 * 开始定时向后台请求行情
	 */
	public void startTask() {
		stopTask();
		// The rate is in seconds and is also the first delay: 5 gives runs at 5, 10, 15 seconds. A
		// value of 0 or less makes scheduleAtFixedRate throw IllegalArgumentException.
		int time = AppContext.hqRefreshRate;
		mScheduledExecutorService = Executors
				.newSingleThreadScheduledExecutor();
		mScheduledExecutorService.scheduleAtFixedRate(new StockTask(), time,
				time, TimeUnit.SECONDS);
	}

	public void stopTask() {
		if (mScheduledExecutorService != null) {
			// shutdownNow cancels future runs; a message already sent to handler is still
			// delivered unless removed.
			mScheduledExecutorService.shutdownNow();
			mScheduledExecutorService = null;
		}
	}

	/**
	 * Runs on the scheduler thread and only posts message 0, so the requests themselves run on
	 * handler's thread.
	 */
	private class StockTask implements Runnable {
		@Override
		public void run() {
			synchronized (handler) {
				handler.sendEmptyMessage(0);
			}
		}
	}

	/**
	 * The no-argument Handler binds to the looper of the thread constructing the activity, which
	 * is the main thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 定时刷新行情
			// The ticks follow 200 ms after the quote and the chart's timer call 200 ms later,
			// posted so that the main thread is not held meanwhile.
			StockService
					.GetCurrStockData(StockPortraitActivity.this, setcode,
							(String) codeObject, taskViewType,(short) 2002);
			postDelayed(new Runnable() {
				public void run() {
					StockService.GetTickData(StockPortraitActivity.this,setcode, (String) codeObject, (short) 0, (short) 50, taskViewType, (short) 2001);
				}
			}, 200);
			postDelayed(new Runnable() {
				public void run() {
					int wParam = 4099;
					int lParam = 0;
					// The same chart timer entry that refreshUI type 1 reaches, here with wParam
					// 4099.
					mEComView.m_thControl.OnTimer(wParam, lParam);
				}
			}, 400);
		};
	};
	
	/**
	 * Blocks the calling thread for 200 ms; an interrupt prints the trace and returns early.
	 */
	private void timeSleep(){
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops polling; onResume starts it again.
		stopTask();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only the title strips use this listener; the result is true only when a horizontal fling
		// was handled.
		return mDetector.onTouchEvent(event);
	}
	
}
