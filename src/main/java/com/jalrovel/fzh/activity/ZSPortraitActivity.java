/*
 * Shows a portrait quote screen for one instrument. onCreate reads the "code", "setcode" and
 * "name" extras, hands off to ZSLandActivity when the screen is landscape, and builds an EComView
 * chart under tabs that switch between a tick view and period charts. Data comes back through
 * refreshUI, the UIListener callback passed to StockService: raw chart bytes and timer ticks go to
 * the chart, and parsed quotes fill the header. While the screen is resumed, a scheduled executor
 * posts to the main-thread handler, which requests data again and ticks the chart. Horizontal
 * flings open the neighbouring instrument, and the add button toggles the watchlist row kept by
 * SelfDatabaseHelper.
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
import com.jalrovel.fzh.databases.SelfDatabaseHelper;
import com.jalrovel.fzh.entity.PopTypeData;
import com.jalrovel.fzh.entity.SelfSec;
import com.jalrovel.fzh.service.StockService;
import com.jalrovel.fzh.service.UIListener;
import com.jalrovel.fzh.stock.EComView;
import com.jalrovel.fzh.stock.EGetData;
import com.jalrovel.fzh.stock.Global;
import com.jalrovel.fzh.stock.bean.sim_codeinfo;
import com.jalrovel.fzh.stock.bean.sim_hqinfo;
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

public class ZSPortraitActivity extends Activity implements UIListener, View.OnTouchListener {
	private LinearLayout backLayout;
	private ScrollView friendlyScrollView;
	private ScrollerTabLayout stockNameLayout, stockNumLayout;
	private TableRow priceLayout;
	private LinearLayout addLayout;
	private TextView tv_name, tv_code, tv_price, tv_zhangfu;
	private TextView tv_lclose, tv_high, tv_open, tv_volumn, tv_zjs, tv_djs, tv_low, tv_hsl, tv_money, chajiaText, tv_zhenfu;
	// 市盈率
	private TextView tv_syl;
	// 市净率
	private TextView tv_sjl;

	// 加载进度条
	private ProgressBar progressBar;
	private EComView mEComView;
	/**
	 * Two-decimal format for prices and percentages, such as 3.5 → "3.50". dfint below rounds to a
	 * whole number with no grouping, such as 1234.6 → "1235".
	 */
	private DecimalFormat df = new DecimalFormat("#0.00");
	private DecimalFormat dfint = new DecimalFormat("#");
	/**
	 * Created only by startTask and shut down and nulled by stopTask, so it is non-null only while
	 * auto refresh is running.
	 */
	private ScheduledExecutorService mScheduledExecutorService;
	private Handler handler;
	private SelfDatabaseHelper selfDatabaseHelper;
	private AnimationTab animationTab;
	private MACDWindow macdWindow;
	private TimeWindow timeWindow;
	private Button btn_macd;
	private EGetData mEgetData = new EGetData();// 解析类、获取存储股票类、处理数据类

	/**
	 * taskViewType stays 0 and is passed unchanged to every StockService request. orient holds the
	 * last orientation read.
	 */
	private int taskViewType = 0, orient;
	private String code = "600812", codeName;
	/**
	 * Stays -1 when the intent has no "code" extra or no "setcode" extra.
	 */
	private short setcode = -1;
	/**
	 * 0 while tab 0 (tick view) is shown and 2 once a chart tab has been chosen. Returning to tab
	 * 0 calls SetPad(1, 0) only when this is above 0.
	 */
	private int mCurPad = 0;
	private int stockIndex = 0;
	/**
	 * onCreate overwrites this with the "code" extra, and later code casts it to String for
	 * lookups and requests.
	 */
	private Object codeObject = "000001".getBytes();
	private Intent intent;
	private sim_codeinfo mSimcodeinfo;
	/**
	 * Message codes passed as the first argument of PadMsg. ZBINDEX selects an indicator and
	 * PERIOD changes the period when the chart is already on pad 2.
	 */
	private final int ZBINDEX = 6046;
	private final int PERIOD = 6025;
	/**
	 * When false, the next change to tab 3 skips the time popup and sets this back to true.
	 */
	private boolean isFirstShow = true;
	private boolean timeoutToastShown = false; // 仅提示一次

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 添加Activity到堆栈
		UIHelper.activities.add(this);
		intent = getIntent();
		// getSerializableExtra returns null for a missing extra, so without "code" codeObject
		// becomes null and the default code string is kept.
		codeObject = intent.getSerializableExtra("code");
		Serializable setcodeObject = intent.getSerializableExtra("setcode");
		codeName = intent.getStringExtra("name");

		if (codeObject != null) {
			code = ((String) codeObject).trim();
			if (setcodeObject != null) {
				// String.valueOf lets a Short, Integer or String extra parse alike, e.g. Short 1 →
				// "1" → 1. Non-numeric text throws NumberFormatException.
				setcode = Short.parseShort(String.valueOf(setcodeObject));
			}
		}

		orient = getResources().getConfiguration().orientation;
		// UNDEFINED is handled like landscape here, unlike in onConfigurationChanged. finish()
		// does not end this method, so the layout below is still built.
		switch (orient) {
		case Configuration.ORIENTATION_UNDEFINED:
		case Configuration.ORIENTATION_LANDSCAPE:
			// 横屏
			intent = new Intent();
			intent.setClass(this, ZSLandActivity.class);
			intent.putExtra("code", (String) codeObject);
			intent.putExtra("setcode", setcode);
			startActivity(intent);
			finish();
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			// 竖屏（默认）
			break;
		default:

			break;
		}

		selfDatabaseHelper = SelfDatabaseHelper.getInstance(this);
		setContentView(R.layout.activity_zs_hq);
		progressBar = (ProgressBar) findViewById(R.id.loading_bar);
		friendlyScrollView = (ScrollView) findViewById(R.id.scroll_layout);
		animationTab = (AnimationTab) findViewById(R.id.stock_tabs);
		
		// 设置返回按钮
		backLayout = (LinearLayout) findViewById(R.id.back_layout);
		// 股票名称
		tv_name = (TextView) findViewById(R.id.tv_name);
		// 股票代码
		tv_code = (TextView) findViewById(R.id.tv_code);
		// 股票价格
		tv_price = (TextView) findViewById(R.id.tv_price);
		// 涨跌
		tv_zhangfu = (TextView) findViewById(R.id.tv_zhangfu);
		// 高
		tv_high = (TextView) findViewById(R.id.tv_high);
		// 开
		tv_open = (TextView) findViewById(R.id.tv_open);
		// 量
		tv_volumn = (TextView) findViewById(R.id.tv_volumn);
		// 涨家数
		tv_zjs = (TextView) findViewById(R.id.tv_zjs);
		// 跌家数
		tv_djs = (TextView) findViewById(R.id.tv_djs);
		// 低
		tv_low = (TextView) findViewById(R.id.tv_low);
		// 换手率
		tv_hsl = (TextView) findViewById(R.id.tv_hsl);
		// 额
		tv_money = (TextView) findViewById(R.id.tv_money);
		// 涨跌百分比
		chajiaText = (TextView) findViewById(R.id.tv_chajia);
		// 价格布局
		priceLayout = (TableRow) findViewById(R.id.price_layout);
		// 昨
		tv_lclose = (TextView) findViewById(R.id.tv_lclose);
		// 振幅
		tv_zhenfu = (TextView) findViewById(R.id.tv_zhenfu);
		// 市盈率
		tv_syl = (TextView) findViewById(R.id.tv_syl);
		// 市净率
		tv_sjl = (TextView) findViewById(R.id.tv_sjl);

		// 指标
		btn_macd = (Button) findViewById(R.id.btn_macd);

		// The chart view is built in code and added to the layout only inside setTab.
		mEComView = new EComView(this, this);
		mEComView.setZOrderOnTop(true);

		btn_macd.bringToFront();
		btn_macd.setVisibility(View.GONE);

		// 初始化图
		int index = mEgetData.GetIndex(setcode, (String)codeObject);
		mSimcodeinfo = mEgetData.GetMemStkInfo(index);
		mEComView.PadMsg(5084, index, 0);
		
		stockNameLayout = (ScrollerTabLayout) findViewById(R.id.stock_name_layout);
		stockNumLayout = (ScrollerTabLayout) findViewById(R.id.stock_num_layout);
		addLayout = (LinearLayout)findViewById(R.id.add_position);
		addText = (TextView)findViewById(R.id.add_text);
		addImg = (ImageView)findViewById(R.id.add_img);

		// Both tab layouts send their touches to onTouch, which feeds the fling detector that
		// switches instruments.
		stockNameLayout.setViewGroup(friendlyScrollView);
		stockNumLayout.setViewGroup(friendlyScrollView);

		stockNameLayout.setOnTouchListener(this);
		stockNameLayout.setLongClickable(true);

		stockNumLayout.setOnTouchListener(this);
		stockNumLayout.setLongClickable(true);

		// setTab only registers the tab listener. The listener uses btn_macd and timeWindow, so
		// the setCurrentItem calls further down come after both popups exist.
		this.setTab();

		btn_macd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The negative offsets move the popup 150 px left and 80 px up from its usual spot
				// below the button.
				macdWindow.showAsDropDown(v, -150, -80);
			}
		});
		
		backLayout.setOnClickListener(new View.OnClickListener() {   
			@Override   
			public void onClick(View v) {   
				finish();
			}
		});  
		
		// Status 3 or 5 counts as already in the watchlist, so the button starts as "delete". Any
		// other status, or no row, keeps the "add" label from the layout.
		SelfSec sec=selfDatabaseHelper.isSelfSecExist(setcode, code);
		if(sec!=null){
			if(sec.getStatus()==3||sec.getStatus()==5){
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
		
		List<PopTypeData> datas=BaseVolume.getMacdPop();
		/*** 定义Popwindow窗口点击的事件 **/
		macdWindow = new MACDWindow(this, datas);
		macdWindow.setOnPopupWindowClickListener(new MACDWindow.OnPopupWindowClickListener() {
			public void onPopupWindowItemClick(int position) {
				// The clicked position picks the entry in datas. Its name becomes the button label
				// and its type selects the indicator in doChangeZb.
				PopTypeData data=datas.get(position);
				btn_macd.setText( data.getName());
				doChangeZb(data.getType());
			}
		});

		List<PopTypeData> times=BaseVolume.getTimePop();
		/*** 定义Popwindow窗口点击的事件 **/
		timeWindow = new TimeWindow(this, times);
		timeWindow.setOnPopupWindowClickListener(new MACDWindow.OnPopupWindowClickListener() {
			public void onPopupWindowItemClick(int position) {
				PopTypeData data=times.get(position);
				setTimeMenu(data.getType());
			}
		});
		
		// Choosing tab 3 hides btn_macd, and closing the time popup shows it again.
		timeWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				btn_macd.setVisibility(View.VISIBLE);
			}
		});

		// The tab is restored from globals only when g_nCurrentPad is 2. For example,
		// g_nLastPeriod 4 → tab 1 and 5 → tab 2, the same periods those tabs request. Any other
		// value → tab 3.
		animationTab.setCurrentItem(0);
		if (Global.g_nCurrentPad == 2) {
			switch (Global.g_nLastPeriod) {
			case 4:
				animationTab.setCurrentItem(1);
				break;
			case 5:
				animationTab.setCurrentItem(2);
				break;
			default:
				// Clearing the flag stops this restore from opening the time popup.
				isFirstShow=false;
				animationTab.setCurrentItem(3);
				break;
			}
		}
		this.getData();
	}
	
	private TextView addText;
	private ImageView addImg;
	/**
	 * Toggles the instrument in the watchlist. With no row, it inserts one with status 5, but only
	 * when codeName is known. A row with status 2 or 4 goes back to 5 (added). Any other status
	 * becomes 4 (removed). The button label and image follow the new state.
	 */
	private void addAndDelete(){
		SelfSec sec=selfDatabaseHelper.isSelfSecExist(setcode, code);
		if(sec==null){
			if(codeName!=null){
				selfDatabaseHelper.insertSelfSec(setcode, (short) 5, code, codeName);
				addText.setText(R.string.title_delete_optional);
				addImg.setBackgroundResource(R.drawable.del_hq_option_img);
				UIHelper.showToast(getBaseContext(), "添加成功");
			}
		}else{
			if(sec.getStatus()!=2&&sec.getStatus()!=4){
				selfDatabaseHelper.updateSelfSec((short) 4,sec);
				addText.setText(R.string.title_add_optional);
				addImg.setBackgroundResource(R.drawable.add_optional_normal);
				UIHelper.showToast(getBaseContext(), "取消成功");
			}else{
				selfDatabaseHelper.updateSelfSec((short) 5,sec);
				addText.setText(R.string.title_delete_optional);
				addImg.setBackgroundResource(R.drawable.del_hq_option_img);
				UIHelper.showToast(getBaseContext(), "添加成功");
			}
		}
		// The broadcast is sent on every call, even when codeName was null and nothing was
		// inserted.
		Intent intent=new Intent("UPDATE_OPTIONAL_DATA");
		sendBroadcast(intent);
	}
	/**
	 * Maps time-popup items 0–4 to period arguments. If the chart is not yet on pad 2, SetPad
	 * switches it with the period. Otherwise a PERIOD message changes only the period.
	 */
	private void setTimeMenu(int index){
		switch (index) {
		case 0:
			if (mEComView.getPad() != 2)
				mEComView.SetPad( 2, 7 );
			else
				mEComView.PadMsg( PERIOD, 7, 0 );
			break;
		case 1:
			if (mEComView.getPad() != 2)
				mEComView.SetPad( 2, 8 );
			else
				mEComView.PadMsg( PERIOD, 0, 0 );
			break;
		case 2:
			if (mEComView.getPad() != 2)
				mEComView.SetPad(2, 1);
			else
				mEComView.PadMsg( PERIOD, 1, 0 );
			break;

		case 3:
			if (mEComView.getPad() != 2)
				mEComView.SetPad( 2, 2);
			else
				mEComView.PadMsg(  PERIOD, 2, 0 );
			break;

		case 4:
			if (mEComView.getPad() != 2)
				mEComView.SetPad( 2, 3);
			else
				mEComView.PadMsg(  PERIOD, 3, 0 );
			break;
		default:
			break;
		}
	}
	/**
	 * Puts the chart into stock_layout, fills the tabs from R.array.stock_zs_tick, and registers
	 * the tab listener that drives the chart pads.
	 */
	private void setTab() {
		FrameLayout frameLayout = (FrameLayout) findViewById(R.id.stock_layout);
		mEComView.setmParentView(friendlyScrollView);
		frameLayout.addView(mEComView);
		mEComView.setVisibility(View.VISIBLE);
		String[] tab=this.getResources().getStringArray(R.array.stock_zs_tick);
		animationTab.initTab(tab);
		animationTab.setOnTabChangeListener(new AnimationTab.OnTabChangeListener() {
			public void tabChange(int index,View v) {
				if(index==0){
					btn_macd.setVisibility(View.GONE);
					mEComView.setVisibility(View.VISIBLE);
					if (mCurPad > 0)
						mEComView.SetPad(1, 0);
					mCurPad =0;
				}else{
					// The first move away from tab 0 records pad 2 in the chart before any period
					// is requested.
					if (mCurPad == 0) {
						mCurPad = 2;
						mEComView.setCurPad(mCurPad);
					}
				
					if(index==1){
						btn_macd.setVisibility(View.VISIBLE);
						if (mEComView.getPad() != 2)
							mEComView.SetPad( 2, 4);
						else
							mEComView.PadMsg(  PERIOD, 4, 0 );
					}else if(index==2){
						btn_macd.setVisibility(View.VISIBLE);
						if (mEComView.getPad() != 2)
							mEComView.SetPad( 2, 5);
						else
							mEComView.PadMsg(  PERIOD, 5, 0 );
					}else if(index==3){
						btn_macd.setVisibility(View.GONE);
						// Tab 3 requests nothing by itself. The period is sent only when an item
						// is picked in the time popup, through setTimeMenu.
						if(isFirstShow){
							timeWindow.showAsDropDown(v);
						}else{
							isFirstShow=true;
						}
					}
				}
			}
		});
	}

	@Override
	public synchronized void refreshUI(Object... params) {
		// Hidden on every callback, even while the activity is finishing.
		progressBar.setVisibility(View.GONE);
		if (!isFinishing()) // 页面正在关闭时不刷新
		{
			// 根据标志位区分是哪种类型，从而选择性刷新页面
			int type = (Integer) params[0];
			if (type == 0) {
				short req = (Short) params[1];
				byte[] data = (byte[]) params[2];
				Bundle b = (Bundle) params[4];
				// The bytes and Bundle must be in the chart before onReceiveData handles the
				// request code.
				mEComView.setSyn_buf(data, b);
				mEComView.m_thControl.onReceiveData(req);
			} else if (type == 1) {
				int wParam = (Integer) params[2];
				int lParam = (Integer) params[3];
				mEComView.m_thControl.OnTimer(wParam, lParam);
			} else if (type == 2) {
				int req = (Short) params[1];
				switch (req) {
				case 4204:
					sim_hqinfo m_Hq = (sim_hqinfo) params[2];
					int exceptionType = (Integer) params[3];
					if (exceptionType == 0) {
						tv_code.setText(code);
						tv_price.setText(df.format(m_Hq.Now));
						// Buyv[0] and Sellv[0] are shown as the counts of rising and falling
						// members. A value of 0 is shown as "--".
						tv_zjs.setText(Html.fromHtml("<font color='#818286'>涨 </font><font color='black'>" + (m_Hq.Buyv[0] == 0 ? "--" : m_Hq.Buyv[0]) + "家</font>"));
						tv_djs.setText(Html.fromHtml("<font color='#818286'>跌 </font><font color='black'>" + (m_Hq.Sellv[0] == 0 ? "--" : m_Hq.Sellv[0]) + "家</font>"));
						tv_open.setText(Html.fromHtml("<font color='#818286'>开 </font><font color='black'>" + df.format( m_Hq.Open) + "</font>"));
						// Inside is shown in units of 10,000 with no decimals.
						tv_volumn.setText(Html.fromHtml("<font color='#818286'>量 </font><font color='black'>" + dfint.format(m_Hq.Inside / 10000) + "万</font>"));

						// The index and name are looked up again on each quote. The name is
						// decoded from GBK bytes, and the rest of the header is filled only when
						// the lookup succeeds.
						stockIndex = mEgetData.GetIndex(setcode, (String) codeObject);
						mSimcodeinfo = mEgetData.GetMemStkInfo(stockIndex);
						if (mSimcodeinfo != null) {
							try {
								if(mSimcodeinfo!=null){
									codeName = new String(mSimcodeinfo.Name, "GBK");
								}
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							// Percentage change from the previous close, e.g. Now 3050, Close 3000
							// → 50 / 3000 × 100 = 1.67%.
							double zf=(m_Hq.Now - m_Hq.Close) / m_Hq.Close*100.0F;
							tv_name.setText(codeName);
							// 涨跌
							tv_zhangfu.setText(df.format(m_Hq.Now - m_Hq.Close));
							chajiaText.setText(df.format(zf)+"%");
							tv_hsl.setText(Html.fromHtml("<font color='#818286'>换 --</font>"));
							// 额
							tv_money.setText(Html.fromHtml("<font color='#818286'>额 </font><font color='black'>" + df.format(m_Hq.Amount / 100000000f) + "亿</font>"));
							// 昨
							tv_lclose.setText(Html.fromHtml("<font color='#818286'>昨 </font><font color='black'>" + m_Hq.Close + "</font>"));
	
							// 高
							tv_high.setText(Html.fromHtml("<font color='#818286'>高 </font><font color='black'>" + df.format(m_Hq.Max) + "</font>"));
							// 低
							tv_low.setText(Html.fromHtml("<font color='#818286'>低 </font><font color='black'>" + df.format(m_Hq.Min) + "</font>"));
	
							// Range as a percentage of the previous close, e.g. Max 3060, Min
							// 2990, Close 3000 → 70 / 3000 × 100 = 2.33%.
							tv_zhenfu.setText(Html.fromHtml("<font color='#818286'>振 </font><font color='black'>" + df.format(((m_Hq.Max - m_Hq.Min) / m_Hq.Close)*100.0F) + "%</font>"));
	
							tv_syl.setText(Html.fromHtml( "<font color='#818286'>市盈 </font><font color='black'>--</font>"));
		
							tv_sjl.setText(Html.fromHtml( "<font color='#818286'>市净 </font><font color='black'>--</font>"));
							// Red above the previous close, green below it, and the neutral colour
							// when equal.
							if (m_Hq.Now > m_Hq.Close)
								priceLayout.setBackgroundColor(getResources().getColor(R.color.red));
							else if (m_Hq.Now < m_Hq.Close)
								priceLayout.setBackgroundColor(getResources().getColor(R.color.green));
							else
								priceLayout.setBackgroundColor(getResources().getColor(R.color.hq_info_price_bg_color));
						}
					}
	
					break;
	
				// Rank (4203) and tick (4207) replies only read their exception type and change
				// nothing on screen.
				case 4203:
					int rankExceptionType = (Integer) params[3];
					break;
	
				case 4207:
					int tickExceptionType = (Integer) params[3];
					break;
				default:
	
					break;
				}
			} else if (type == 10000) {
				// The flag is never reset, so repeated timeouts on this screen show one toast.
				if (!timeoutToastShown) {
					UIHelper.showCustomToast(this, "行情数据请求超时",R.drawable.icon_warning);
					timeoutToastShown = true;
				}
			}
		}
	}

	private void getData() {
		if (NetStateUtil.isNetworkAvailable()) {
			// The first request goes out only when the network is up. Without a network, a toast
			// shows and the screen waits for the timer refresh after onResume.
			mSimcodeinfo = mEgetData.GetMemStkInfo(setcode, code.getBytes());
			StockService.GetCurrStockData(this, setcode, (String) codeObject, taskViewType, (short) 1002);
		} else {
			Toast.makeText(this, "没有网络连接,请设置!", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// mDetector is declared after mOnGestureListener, so both field initializers have run
		// before any touch arrives.
		if (mDetector == null) {
			return false;
		}
		return mDetector.onTouchEvent(event);
	}

	private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {

		public boolean onDown(MotionEvent e) {
			return false;
		}

		// 左右滑动切换到上一只或下一只股票
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Only a fling that is more horizontal than vertical switches instruments.
			if (Math.abs(velocityX) <= Math.abs(velocityY))
				return false; // a mostly vertical fling scrolls the page
			// A rightward fling (positive velocityX) opens the previous list entry, and a leftward
			// fling opens the next one.
			if (velocityX > 0) {
				if (mSimcodeinfo == null)
					return false;
				stockIndex = mEgetData.GetIndex(mSimcodeinfo.setcode, mSimcodeinfo.Code);
				stockIndex -= 1;
				sim_codeinfo tmpinfo = mEgetData.GetMemStkInfo(stockIndex);
				// At either end of the list the lookup gives null, so the screen stays, but the
				// fling is still reported as handled.
				if (tmpinfo != null) {
					mSimcodeinfo = tmpinfo;
					IntentUtil.toActivity(mSimcodeinfo, ZSPortraitActivity.this);
					ZSPortraitActivity.this.finish();
				}
			} else {
				if (mSimcodeinfo == null)
					return false;
				stockIndex = mEgetData.GetIndex(mSimcodeinfo.setcode, mSimcodeinfo.Code);
				stockIndex += 1;
				sim_codeinfo tmpinfo = mEgetData.GetMemStkInfo(stockIndex);
				if (tmpinfo != null) {
					mSimcodeinfo = tmpinfo;
					IntentUtil.toActivity(mSimcodeinfo, ZSPortraitActivity.this);
					ZSPortraitActivity.this.finish();
				}
			}

			return true;
		}

		public void onLongPress(MotionEvent e) {
			
		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			
			return false;
		}

		public void onShowPress(MotionEvent e) {
			
		}

		public boolean onSingleTapUp(MotionEvent e) {
			
			return false;
		}
	};

	private GestureDetector mDetector = new GestureDetector(mOnGestureListener);

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only LANDSCAPE hands off to ZSLandActivity here. UNDEFINED keeps this screen.
		orient = getResources().getConfiguration().orientation;
		switch (orient) {
		case Configuration.ORIENTATION_LANDSCAPE:
			// 横屏
			Intent intent = new Intent();
			intent.setClass(this, ZSLandActivity.class);
			intent.putExtra("code", (String) codeObject);
			intent.putExtra("setcode", setcode);
			startActivity(intent);
			finish();
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			// 竖屏（默认）
			break;
		default:

			break;
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume restarts the refresh timer and scrolls back to the top.
		this.startTask();
		friendlyScrollView.scrollTo(0, 0);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The timer stops first so that StockTask cannot post new messages after the queue is
		// cleared.
		stopTask();
		// drops what the refresh tick posted: it uses the views cleared below
		handler.removeCallbacksAndMessages(null);
		mEComView = null;
		animationTab = null;
		System.gc();
	}

	/**
	 * Maps indicator-popup types 0–5 to ZBINDEX messages with their argument pairs. Type 6 and
	 * unknown types send nothing.
	 */
	private void doChangeZb(int type) {
		switch (type) {
		case 0:
			mEComView.PadMsg( ZBINDEX, 19, 0 );
			break;
		case 1:
			mEComView.PadMsg( ZBINDEX, 0, 0 );
			break;
		case 2:
			mEComView.PadMsg( ZBINDEX, 14, 0 );
			break;
		case 3:
			mEComView.PadMsg( ZBINDEX, 11, 10 );
			break;
		case 4:
			mEComView.PadMsg( ZBINDEX, 18, 13 );
			break;
		case 5:
			mEComView.PadMsg( ZBINDEX, 15, 15 );
			break;
		case 6:
			break;
		default:
			break;
		}
	}

	private class StockTask implements Runnable {
		/**
		 * Runs on the executor thread and only posts a message. All UI work happens in
		 * handleMessage on the handler's thread.
		 */
		public void run() {
			synchronized (handler) {
				handler.sendEmptyMessage(0);
			}
		}
	}

	// 开始自动刷新任务
	public void startTask() {
		// Stopping first keeps repeated onResume calls from leaving more than one executor
		// running.
		stopTask();
		// The first run waits the same number of seconds as the period. A value of 0 or less makes
		// scheduleAtFixedRate throw IllegalArgumentException.
		int time = AppContext.hqRefreshRate;
		// 开启单线程定时器，用于循环定时器任务
		mScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		// 开启定时自动刷新
		mScheduledExecutorService.scheduleAtFixedRate(new StockTask(), time, time, TimeUnit.SECONDS);
	}

	// 停止自动刷新任务
	public void stopTask() {
		// shutdownNow also interrupts a running StockTask. Setting the field to null lets
		// startTask and repeated stopTask calls tell that nothing is scheduled.
		if (mScheduledExecutorService != null) {
			mScheduledExecutorService.shutdownNow();
			mScheduledExecutorService = null;
		}
	}

	/**
	 * 暂停
	 */
	@Override
	public void onPause() {
		super.onPause();
		this.stopTask();
	}
	{
		// The instance initializer runs while the activity is constructed, so handler exists
		// before onCreate and is bound to the thread that builds the activity.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) { // 定时器处理
				// Timer requests use request code 2002, while the first load in getData uses 1002.
				// The chart's own timer call follows 200 ms after the request, posted so that the
				// main thread is not held meanwhile.
				StockService.GetCurrStockData(ZSPortraitActivity.this, setcode, (String) codeObject, taskViewType, (short) 2002);

				// The delayed runnable uses mEComView. onDestroy removes pending callbacks before
				// it sets the view to null.
				postDelayed(new Runnable() {
					public void run() {
						mEComView.m_thControl.OnTimer(4099, 0);
					}
				}, 200);
			}
		};
	}
}
