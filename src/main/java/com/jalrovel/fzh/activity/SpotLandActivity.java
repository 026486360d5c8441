/*
 * Shows one instrument's quote chart in landscape and keeps it refreshed while the screen is in
 * front. onCreate reads the "code" and "setcode" extras, builds the EComView chart and wires two
 * mutually exclusive tab bars, period and indicator, to SetPad and PadMsg calls on it. curPad and
 * isPeriod record which pad and which bar are active. onStart makes one data request, and onResume
 * starts a fixed-rate task that posts to handler, which requests data again and then ticks the
 * chart. Results come back through refreshUI, which branches on params[0]; turning the device to
 * portrait hands the same code and setcode to SpotPortraitActivity.
 */
package com.jalrovel.fzh.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrovel.fzh.AppContext;
import com.jalrovel.fzh.R;
import com.jalrovel.fzh.service.StockService;
import com.jalrovel.fzh.service.UIListener;
import com.jalrovel.fzh.stock.EComView;
import com.jalrovel.fzh.stock.EGetData;
import com.jalrovel.fzh.stock.Global;
import com.jalrovel.fzh.stock.bean.sim_codeinfo;
import com.jalrovel.fzh.stock.bean.sim_hqinfo;
import com.jalrovel.fzh.stock.bean.sim_tick;
import com.jalrovel.fzh.utils.NetStateUtil;
import com.jalrovel.fzh.utils.UIHelper;
import com.jalrovel.fzh.views.TabPageIndicator;
import com.jalrovel.fzh.views.TabView;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 现货横屏Activity
 */
public class SpotLandActivity extends Activity implements View.OnClickListener, UIListener {

	/** 下半部分周期类型栏 */
	private TabPageIndicator slideNaviBarPeriod;
	/** 下半部分图表类型栏 */
	private TabPageIndicator slideNaviBarKpi;

	private Button btnLeft;// 左边的按钮
	private Button btnRight;// 右边的按钮
	private Button btn_fuquan;// 复权
	/**
	 * True while the period bar is shown; onClick flips it and changeBtnState reads it to set both
	 * bars and both button backgrounds.
	 */
	private boolean isPeriod = true;// 判断左右按钮是Zb还是Period

	private TextView tv_name, tv_code, tv_nowprice, tv_zhangfu;// 名称 代码 当前值 涨幅或涨幅率

	private Intent intent;
	/**
	 * Raw "code" extra, cast to String wherever it is used; it stays null when the extra is
	 * absent.
	 */
	private Object codeObject;

	/**
	 * Never reassigned, so every StockService request here passes 0.
	 */
	private int taskViewType = 0;
	/**
	 * Stays -1 unless both the "code" and "setcode" extras are present.
	 */
	private short setcode = -1;// 设置setcode
	private EComView mEComView;// 主图控件

	/**
	 * Either 1 or 2; it becomes 2 when a non-zero period tab or any indicator tab is chosen, or
	 * when Global.g_nCurrentPad is 2 at creation.
	 */
	private int curPad = 1;// 记录当前页

	/**
	 * ZBINDEX and PERIOD are passed as the first PadMsg argument so the chart knows which bar the
	 * other two arguments came from.
	 */
	private final int ZBINDEX = 0x179e;// 指标
	private final int PERIOD = 0x1789;// 周期

	/**
	 * Keeps the timeout toast to at most one per activity instance, however many timeouts arrive.
	 */
	private boolean timeoutToastShown = false;

	private sim_codeinfo mSimcodeinfo;
	private EGetData mEgetData = new EGetData();
	private DecimalFormat df = new DecimalFormat("#0.00");
	/**
	 * onCreate replaces this with a pattern matching the instrument's decimal places; for an
	 * xsflag outside 0 to 3 it stays "#" and prices round to whole numbers.
	 */
	private DecimalFormat dfprice = new DecimalFormat("#");
	private ProgressBar progressBar;

	/**
	 * Created by startTask and shut down and cleared by stopTask, so at most one refresh executor
	 * is alive.
	 */
	private ScheduledExecutorService mScheduledExecutorService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		intent = getIntent();

		// Registers this screen in the shared UIHelper.activities list.
		UIHelper.activities.add(SpotLandActivity.this);

		codeObject = intent.getSerializableExtra("code");
		Serializable setcodeObject = intent.getSerializableExtra("setcode");

		if (codeObject != null && setcodeObject != null) {
			// Parsed from the extra's string form, so a "setcode" of 3 becomes (short) 3; a
			// non-numeric value throws NumberFormatException.
			setcode = Short.parseShort(String.valueOf(setcodeObject));
		}

		setContentView(R.layout.activity_stock_land);

		tv_name = (TextView) findViewById(R.id.name);
		tv_code = (TextView) findViewById(R.id.code);
		tv_nowprice = (TextView) findViewById(R.id.nowprice);
		tv_zhangfu = (TextView) findViewById(R.id.zhangfu);
		progressBar = (ProgressBar) findViewById(R.id.loading_bar);
		// Must run before the initTab calls below, because it is what assigns both tab bars.
		init();

		// 初始化下半部分周期
		slideNaviBarPeriod.initTab(getResources().getStringArray(R.array.stock_period));
		// 点击周期
		slideNaviBarPeriod.setOnTabChangeListener(new TabPageIndicator.OnTabChangeListener() {

			@Override
			public void tabChange(TabView tabView) {
				// Tab index 0 returns the chart to pad 1, and only calls SetPad when curPad was 2.
				// Any other index switches into pad 2 with SetPad if the chart is not already
				// there, and otherwise only sends PadMsg. For example, index 3 gives SetPad(2, 8)
				// from pad 1 but PadMsg(PERIOD, 0, 0) from pad 2. mEComView is read when a tab
				// fires, and it is assigned further down in onCreate.
				int index = tabView.getIndex();
				if (index == 0) {
					if (curPad == 2) {
						mEComView.SetPad(1, 0);
					}
					curPad = 1;
				} else {
					if (curPad == 1) {
						curPad = 2;
					}

					if (index == 1) {
						if (mEComView.getPad() != 2) {
							mEComView.SetPad(2, 4);
						} else {
							mEComView.PadMsg(PERIOD, 4, 0);
						}
					} else if (index == 2) {
						if (mEComView.getPad() != 2) {
							mEComView.SetPad(2, 5);
						} else {
							mEComView.PadMsg(PERIOD, 5, 0);
						}
					} else if (index == 3) {
						if (mEComView.getPad() != 2) {
							mEComView.SetPad(2, 8);
						} else {
							mEComView.PadMsg(PERIOD, 0, 0);
						}
					} else if (index == 4) {
						if (mEComView.getPad() != 2) {
							mEComView.SetPad(2, 1);
						} else {
							mEComView.PadMsg(PERIOD, 1, 0);
						}
					} else if (index == 5) {

						if (mEComView.getPad() != 2) {
							mEComView.SetPad(2, 2);
						} else {

							mEComView.PadMsg(PERIOD, 2, 0);
						}
					} else if (index == 6) {
						if (mEComView.getPad() != 2) {
							mEComView.SetPad(2, 3);
						} else {
							mEComView.PadMsg(PERIOD, 3, 0);
						}
					} else if (index == 7) {
						if (mEComView.getPad() != 2) {
							mEComView.SetPad(2, 7);
						} else {
							mEComView.PadMsg(PERIOD, 7, 0);
						}
					}

				}
			}
		});

		// 初始化下半部分KPI
		slideNaviBarKpi.initTab(getResources().getStringArray(R.array.stock_kpi));
		// 点击KPI
		slideNaviBarKpi.setOnTabChangeListener(new TabPageIndicator.OnTabChangeListener() {
			@Override
			public void tabChange(TabView tabView) {

				int index = tabView.getIndex();

				// Any indicator tab first forces the chart into pad 2 with SetPad(2, 0), then
				// sends the indicator choice.
				if (mEComView.getPad() != 2) {
					curPad = 2;
					mEComView.SetPad(2, 0);
				}

				// Maps each tab to fixed PadMsg arguments, e.g. tab 2 sends (ZBINDEX, 14, 14).
				// onClick reverses this mapping from Global.g_nLastZb.
				if (index == 0) {
					mEComView.PadMsg(ZBINDEX, 19, 0);
				} else if (index == 1) {
					mEComView.PadMsg(ZBINDEX, 0, 1);
				} else if (index == 2) {
					mEComView.PadMsg(ZBINDEX, 14, 14);
				} else if (index == 3) {
					mEComView.PadMsg(ZBINDEX, 11, 11);
				} else if (index == 4) {
					mEComView.PadMsg(ZBINDEX, 15, 15);
				} else if (index == 5) {
					mEComView.PadMsg(ZBINDEX, 18, 0);
				} else if (index == 6) {
					mEComView.PadMsg(ZBINDEX, 16, 0);
				}

			}
		});

		FrameLayout layout = (FrameLayout) findViewById(R.id.comview_zst);
		mEComView = new EComView(this, SpotLandActivity.this);

		// 转为数据平台类型
		int index = mEgetData.GetIndex(setcode, (String) codeObject);
		mSimcodeinfo = mEgetData.GetMemStkInfo(index);
		// 获取小数位
		short xsflag = mEgetData.GetXSFlag(mSimcodeinfo);

		// The decimal count sets the price pattern; e.g. xsflag 2 gives "#0.00", so 12.3 is shown
		// as "12.30".
		if (xsflag == 0) {
			dfprice = new DecimalFormat("#0");
		} else if (xsflag == 1) {
			dfprice = new DecimalFormat("#0.0");
		} else if (xsflag == 2) {
			dfprice = new DecimalFormat("#0.00");
		} else if (xsflag == 3) {
			dfprice = new DecimalFormat("#0.000");
		}

		mEComView.PadMsg(5084, index, 0);

		layout.addView(mEComView);

		btn_fuquan = (Button) findViewById(R.id.btn_fuquan);
		btn_fuquan.setVisibility(View.GONE);

		// Restores the period tab from Global.g_nLastPeriod using the reverse of the tab
		// listener's mapping, e.g. period 4 selects tab 1. Any value that is not listed selects
		// tab 0.
		if (Global.g_nCurrentPad == 2) {
			curPad = 2;
			// 显示当前周期
			switch (Global.g_nLastPeriod) {

			case 0:
				slideNaviBarPeriod.setCurrentItem(3);
				break;
			case 1:
				slideNaviBarPeriod.setCurrentItem(4);
				break;
			case 2:
				slideNaviBarPeriod.setCurrentItem(5);
				break;
			case 3:
				slideNaviBarPeriod.setCurrentItem(6);
				break;
			case 4:
				slideNaviBarPeriod.setCurrentItem(1);
				break;
			case 5:
				slideNaviBarPeriod.setCurrentItem(2);
				break;
			case 7:
				slideNaviBarPeriod.setCurrentItem(7);
				break;
			default:
				slideNaviBarPeriod.setCurrentItem(0);
				break;
			}

		}

	}

	@Override
	public void onStart() {
		super.onStart();

		// The request uses code 1002 whenever the network is up; both branches make the same call,
		// so mSimcodeinfo does not change what is sent. Without a network, only a long toast is
		// shown.
		if (NetStateUtil.isNetworkAvailable()) {// 联网状态

			if (mSimcodeinfo != null) {
				StockService.GetCurrStockData(SpotLandActivity.this, this.setcode, (String) codeObject, taskViewType,
						(short) 1002);
			} else {
				StockService.GetCurrStockData(SpotLandActivity.this, this.setcode, (String) codeObject, taskViewType,
						(short) 1002);
			}

		} else {

			Toast.makeText(SpotLandActivity.this, "没有网络连接,请设置!", Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * 初始化View信息
	 */
	private void init() {
		slideNaviBarPeriod = (TabPageIndicator) findViewById(R.id.slide_bar_period);
		slideNaviBarKpi = (TabPageIndicator) findViewById(R.id.slide_bar_kpi);
		btnLeft = (Button) findViewById(R.id.btn_left);
		btnRight = (Button) findViewById(R.id.btn_right);
		// Both buttons route to onClick, which tells them apart by view id.
		btnLeft.setOnClickListener(this);
		btnRight.setOnClickListener(this);
	}

	/**
	 * 值变——周期 周期——指标
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		// 指标
		case R.id.btn_right:
			// Acts only when the period bar is showing, so a second tap does nothing. The chart
			// goes to pad 2 before the indicator tab is reselected from Global.g_nLastZb, e.g. 14
			// selects tab 2; unlisted values leave the selection as it is.
			if (isPeriod) {
				isPeriod = false;
				changeBtnState();
				mEComView.SetPad(2, 0);
				switch (Global.g_nLastZb) {
				case 0:
					slideNaviBarKpi.setCurrentItem(1);
					break;
				case 11:
					slideNaviBarKpi.setCurrentItem(3);
					break;
				case 14:
					slideNaviBarKpi.setCurrentItem(2);
					break;
				case 15:
					slideNaviBarKpi.setCurrentItem(4);
					break;
				case 16:
					slideNaviBarKpi.setCurrentItem(6);
					break;
				case 18:
					slideNaviBarKpi.setCurrentItem(5);
					break;
				case 19:
					slideNaviBarKpi.setCurrentItem(0);
					break;
				default:
					break;
				}
			}
			break;

		// 周期
		case R.id.btn_left:
			if (!isPeriod) {
				isPeriod = true;
				changeBtnState();
				// Returns to pad 1 only when period tab 0 (the first tab) is selected; other
				// periods already belong to pad 2.
				if (slideNaviBarPeriod.getCurrIndex() == 0) {
					mEComView.SetPad(1, 0);
				}
			}
			break;
		}
	}

	/**
	 * 更换按钮状态
	 */
	private void changeBtnState() {
		slideNaviBarPeriod.setVisibility(isPeriod ? View.VISIBLE : View.GONE);
		slideNaviBarKpi.setVisibility(isPeriod ? View.GONE : View.VISIBLE);
		btnLeft.setBackgroundResource(isPeriod ? R.drawable.btn_stock_select : R.drawable.btn_stock_normal);
		btnRight.setBackgroundResource(isPeriod ? R.drawable.btn_stock_normal : R.drawable.btn_stock_select);
	}

	@Override
	public synchronized void refreshUI(Object... params) {

		// 隐藏加载进度条
		progressBar.setVisibility(View.GONE);

		if (!isFinishing()) {

			// params[0] identifies the source: 0 is StockService data, 1 is a timer tick, 2 is a
			// parsed result keyed by request code, and 10000 is a request timeout.
			int type = (Integer) params[0];

			// 来自StockService
			if (type == 0) {
				short req = (Short) params[1];
				byte[] data = (byte[]) params[2];
				int exceptionType = (Integer) params[3];
				Bundle b = (Bundle) params[4];
				// The raw buffer and Bundle must reach the view before onReceiveData, which then
				// handles them for request req.
				mEComView.setSyn_buf(data, b);
				mEComView.m_thControl.onReceiveData(req);
			}

			// 来自ComView.DataThread
			else if (type == 1) {

				// For a timer tick, only params[2] and params[3] are read and forwarded to
				// OnTimer.
				int wParam = (Integer) params[2];
				int lParam = (Integer) params[3];

				mEComView.m_thControl.OnTimer(wParam, lParam);

			}else if(type ==2){

				// params[1] arrives boxed as a Short and is widened to int for the switch.
				int req = (short) params[1];
				Log.i("**", "activity回调 的请求编号为:" + req);
				switch (req) {
					case 4204: {
						// 数据更新
						sim_hqinfo m_Hq = (sim_hqinfo) params[2];
						int exceptionType = (Integer) params[3];
						if (exceptionType == 0) {
							// The code bytes are decoded with the platform default charset. The
							// name is decoded as GBK when code info exists, and otherwise falls
							// back to the code text.
							String tempCode = new String(m_Hq.code);
							String codeName = tempCode;
							try {
								if (mSimcodeinfo != null) {
									codeName = new String(mSimcodeinfo.Name, "GBK");
								}
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}

							// 涨幅(跌幅) （当前价-昨收）/昨收
							double zf = 0;
							double zd = 0;
							// Change is measured against Sellp[4]. For example, Now 10.5 and
							// Sellp[4] 10 give zd 0.5 and zf 5.00%. Without code info, or with Now
							// at 0, both values stay 0.
							if (mSimcodeinfo != null && m_Hq.Now > 0) {
								zd = (m_Hq.Now - m_Hq.Sellp[4]);
								zf = ((m_Hq.Now - m_Hq.Sellp[4]) / m_Hq.Sellp[4]) * 100;
							}

							tv_code.setText(tempCode.trim());
							tv_name.setText(codeName.trim() + " ");
							tv_zhangfu.setText(dfprice.format(zd) + "   " + df.format(zf) + "%");
							tv_nowprice.setText(dfprice.format(m_Hq.Now));

							// Colour uses the same Sellp[4] reference: red above it, green below
							// it, white when equal.
							if (m_Hq.Now > m_Hq.Sellp[4]) { // 涨（红色）
								tv_zhangfu.setTextColor(getResources().getColor(R.color.red));
								tv_nowprice.setTextColor(getResources().getColor(R.color.red));
							} else if (m_Hq.Now < m_Hq.Sellp[4]) { // 跌（绿色）
								tv_zhangfu.setTextColor(getResources().getColor(R.color.green));
								tv_nowprice.setTextColor(getResources().getColor(R.color.green));
							} else {// 持平（白色）

								tv_zhangfu.setTextColor(Color.WHITE);
								tv_nowprice.setTextColor(Color.WHITE);

							}
						}

					}

						break;
					case 4207: {
						// 获取分笔
						sim_tick[] sim_ticks = EGetData.GetPKData((byte[]) params[2]);
						int exceptionType = (Integer) params[3];
					}
					break;
					case 4203: {
						sim_hqinfo[] sim_hqinfos = (sim_hqinfo[]) params[2];
						int exceptionType = (Integer) params[3];
					}
					break;
				}

			}else if (type == 10000) { // 请求超时连接

				// Any open UIHelper dialog is dismissed on every timeout, even when the toast is
				// suppressed.
				UIHelper.dismissDialog();

				if (!timeoutToastShown) {
					UIHelper.showCustomToast(this, "行情数据请求超时", R.drawable.icon_warning);
					timeoutToastShown = true;
				}
			}

		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Orientation comes from the current resources rather than newConfig. Only portrait
		// triggers the handoff, which passes code and setcode (as a short) to SpotPortraitActivity
		// and then finishes this screen.
		int orient = getResources().getConfiguration().orientation;
		switch (orient) {
		case Configuration.ORIENTATION_PORTRAIT:
			Intent intent = new Intent();
			intent.setClass(SpotLandActivity.this, SpotPortraitActivity.class);
			intent.putExtra("code", (String) codeObject);
			intent.putExtra("setcode", setcode);
			startActivity(intent);
			finish();
			break;
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// drops what the refresh tick posted: it uses the views cleared below
		handler.removeCallbacksAndMessages(null);
		mEComView = null;
		slideNaviBarPeriod = null;
		slideNaviBarKpi = null;
		System.gc();
	}
	
/* -------------------------}定时获取数据用到以下代码{-------------------------------*/
	
	/**
	 * 开启获取数据任务
	 */
	public void startTask() {
		// Stopping first means repeated onResume calls never leave two executors posting ticks.
		stopTask();
		int time = AppContext.hqRefreshRate;
		mScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		// The first run waits one full period; with hqRefreshRate 5, ticks come at 5 s, 10 s, 15 s
		// and so on.
		mScheduledExecutorService.scheduleAtFixedRate(new StockLandTask(), time, time, TimeUnit.SECONDS);
	}

	/**
	 * 停止获取数据任务
	 */
	public void stopTask() {
		if (mScheduledExecutorService != null) {
			// shutdownNow stops future runs, but messages already posted to handler stay queued
			// until handled or removed.
			mScheduledExecutorService.shutdownNow();
			mScheduledExecutorService = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopTask();
	}

	@Override
	protected void onResume() {
		super.onResume();
		startTask();
	}

	/**
	 * 横屏定时任务
	 */
	private class StockLandTask implements Runnable {
		public void run() {
			// Runs on the executor thread; sendEmptyMessage moves the work onto the looper the
			// handler was created on.
			synchronized (handler) {
				handler.sendEmptyMessage(0);
			}
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// 只有有网络连通情况下才请求数据
			if (NetStateUtil.isNetworkAvailable()) {
					// Periodic refreshes use request code 2002, which sets them apart from the
					// single 1002 request made in onStart.
					StockService.GetCurrStockData(SpotLandActivity.this, setcode, 
							(String) codeObject, taskViewType, 
							(short) 2002);
						
					// The timer call follows the data request 200 ms later, posted so that the
					// main thread is not held meanwhile.
					postDelayed(new Runnable() {
						public void run() {
							int wParam = 0x1003;
							int lParam = 0;
							mEComView.m_thControl.OnTimer(wParam, lParam);
						}
					}, 200);
				
			}
		}
	};

}
