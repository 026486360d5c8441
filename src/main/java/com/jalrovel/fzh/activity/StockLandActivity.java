/*
 * Runs the landscape chart screen for one security: the intent's code and setcode choose it, an
 * EComView draws the minute page or the K-line page, and two tab bars send that view period and
 * indicator messages. Data comes back through refreshUI, with a type in params[0]: chart replies
 * go into the view, and quote headers fill the name and price row. While the screen is resumed, a
 * single-thread scheduler posts a tick every AppContext.hqRefreshRate seconds to the main-thread
 * handler, which requests new data and then fires the chart timer. Turning to portrait opens the
 * screen chosen by portraitIntent and finishes this one, while Global keeps the last pad, period
 * and indicator between screens.
 */
package com.jalrovel.fzh.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrovel.fzh.AppContext;
import com.jalrovel.fzh.R;
import com.jalrovel.fzh.entity.PopTypeData;
import com.jalrovel.fzh.service.StockService;
import com.jalrovel.fzh.service.UIListener;
import com.jalrovel.fzh.stock.EComView;
import com.jalrovel.fzh.stock.EGetData;
import com.jalrovel.fzh.stock.Global;
import com.jalrovel.fzh.stock.bean.sim_codeinfo;
import com.jalrovel.fzh.stock.bean.sim_hqinfo;
import com.jalrovel.fzh.utils.NetStateUtil;
import com.jalrovel.fzh.utils.UIHelper;
import com.jalrovel.fzh.views.MACDWindow;
import com.jalrovel.fzh.views.TQWindow;
import com.jalrovel.fzh.views.TabPageIndicator;
import com.jalrovel.fzh.views.TabView;
import com.jalrovel.fzh.volume.BaseVolume;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 股票横屏Activity（个股、板块指数）；指数横屏ZSLandActivity在此之上只改复权按钮和转竖屏去处
 */
public class StockLandActivity extends Activity implements View.OnClickListener, UIListener {

	/** 下半部分周期类型栏 */
	private TabPageIndicator slideNaviBarPeriod;
	/** 下半部分图表类型栏 */
	private TabPageIndicator slideNaviBarKpi;

	private Button btnLeft;// 左边的按钮
	private Button btnRight;// 右边的按钮
	private Button btn_fuquan;// 复权
	/**
	 * Popup listing the BaseVolume.getTQPop entries, built in initFuquan and opened below the
	 * adjustment button.
	 */
	private TQWindow tqWindow;
	/**
	 * Starts true, with the period bar shown; onClick only acts when the pressed button changes
	 * this flag.
	 */
	private boolean isPeriod = true;// 判断左右按钮是Zb还是Period

	private TextView tv_name, tv_code, tv_nowprice, tv_zhangfu;// 名称 代码 当前值 涨幅或涨幅率

	private Intent intent;
	/**
	 * Code from the "code" extra; it is cast to String wherever used, so the extra must be a
	 * String.
	 */
	private Object codeObject;
	/**
	 * Starts as the "name" extra; each usable quote reply replaces it with the GBK-decoded name
	 * from mSimcodeinfo.
	 */
	private String codeName;
	/** 从板块分时进入（from=1）时的板块域，竖屏时带回 */
	private Serializable setDomainObject;
	/**
	 * Any value other than 1 makes portraitIntent return to StockPortraitActivity.
	 */
	private int from = 0;

	/**
	 * Passed unchanged to every GetCurrStockData call; nothing here changes it from 0.
	 */
	private int taskViewType = 0;
	private short setcode = -1;// 设置setcode
	private EComView mEComView;// 主图控件

	/**
	 * Mirrors the chart page, 1 for minute and 2 for K-line; tab clicks update it and onCreate
	 * restores it from Global.g_nCurrentPad.
	 */
	private int curPad = 1;// 记录当前页

	/**
	 * 0x179e is 6046 and 0x1789 is 6025, the indicator and period cases of EComView.PadMsg; TQ and
	 * NOTQ match its 1149 and 1150 cases.
	 */
	private final int ZBINDEX = 0x179e;// 指标
	private final int PERIOD = 0x1789;// 周期
	private final int TQ = 1149;// 复权
	private final int NOTQ = 1150;// 不复权

	/**
	 * Limits the timeout toast to one per screen instance, however often type 10000 arrives.
	 */
	private boolean timeoutToastShown = false;

	private sim_codeinfo mSimcodeinfo;
	private EGetData mEgetData = new EGetData();
	private DecimalFormat df = new DecimalFormat("#0.00");
	/**
	 * df formats the change percent; dfprice formats prices and the absolute change, and onCreate
	 * replaces it to match the security's decimal count.
	 */
	private DecimalFormat dfprice = new DecimalFormat("#0.00");
	private ProgressBar progressBar;

	/**
	 * Non-null only between startTask and stopTask.
	 */
	private ScheduledExecutorService mScheduledExecutorService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		intent = getIntent();

		UIHelper.activities.add(StockLandActivity.this);

		codeObject = intent.getSerializableExtra("code");
		Serializable setcodeObject = intent.getSerializableExtra("setcode");
		codeName = intent.getStringExtra("name");
		setDomainObject = intent.getSerializableExtra("setDomain");
		from = intent.getIntExtra("from", 0);

		// setcode stays -1 unless both extras exist; going through String.valueOf accepts a Short,
		// Integer or String extra, and a non-numeric or out-of-range value throws
		// NumberFormatException.
		if (codeObject != null && setcodeObject != null) {
			setcode = Short.parseShort(String.valueOf(setcodeObject));
		}

		setContentView(R.layout.activity_stock_land);

		tv_name = (TextView) findViewById(R.id.name);
		tv_code = (TextView) findViewById(R.id.code);
		tv_nowprice = (TextView) findViewById(R.id.nowprice);
		tv_zhangfu = (TextView) findViewById(R.id.zhangfu);
		progressBar = (ProgressBar) findViewById(R.id.loading_bar);
		// Must come before the tab setup below, which uses the bars this looks up.
		init();

		// 初始化下半部分周期
		slideNaviBarPeriod.initTab(getResources().getStringArray(R.array.stock_period));
		// 点击周期
		slideNaviBarPeriod.setOnTabChangeListener(new TabPageIndicator.OnTabChangeListener() {

			@Override
			public void tabChange(TabView tabView) {
				int index = tabView.getIndex();
				// Tab 0 is the minute chart, and the page is only switched back when the chart was
				// on K-line.
				if (index == 0) {
					if (curPad == 2) {
						mEComView.SetPad(1, 0);
					}
					curPad = 1;
				} else {
					curPad = 2;
					// 周期：1日K 2周K 3分钟(8即0) 4五分钟 5十五分钟 6三十分钟 7月K
					int[] periods = { 0, 4, 5, 8, 1, 2, 3, 7 };
					int period = periods[index];
					// From the minute page, SetPad switches page and period in one step; on K-line
					// only a PERIOD message is sent, and PadMsg records it in
					// Global.g_nLastPeriod.
					if (mEComView.getPad() != 2) {
						mEComView.SetPad(2, period);
					} else {
						mEComView.PadMsg(PERIOD, period == 8 ? 0 : period, 0);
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
				// Indicators are drawn on the K-line page, so the chart moves there first;
				// SetPad(2, 0) keeps the current period.
				if (mEComView.getPad() != 2) {
					curPad = 2;
					mEComView.SetPad(2, 0);
				}
				// PadMsg stores wParam in Global.g_nLastZb, which onClick maps back to a tab, for
				// example 14 to tab 2.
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
		// This screen is the listener, so chart replies reach refreshUI.
		mEComView = new EComView(this, StockLandActivity.this);

		// 转为数据平台类型
		int index = mEgetData.GetIndex(setcode, (String) codeObject);
		// index is the security's slot in EGetData, used both for its info and for the 5084
		// message.
		mSimcodeinfo = mEgetData.GetMemStkInfo(index);
		// 获取小数位，与竖屏一致
		int xsflag = mEgetData.GetXSFlag(mSimcodeinfo);
		// Flag 0 shows whole numbers, flag 3 shows three decimals, and any other value keeps two.
		if (xsflag == 0) {
			dfprice = new DecimalFormat("#0");
		} else if (xsflag == 3) {
			dfprice = new DecimalFormat("#0.000");
		}

		// 5084 sets the security on both chart units; the data request waits until the view has a
		// size, which it only gets after addView.
		mEComView.PadMsg(5084, index, 0);

		layout.addView(mEComView);

		// Hook that ZSLandActivity overrides; it runs after mEComView exists because its menu
		// clicks send messages to it.
		initFuquan();

		// Restores the K-line tab from Global.g_nLastPeriod, the inverse of the periods table, for
		// example period 4 to tab 1; an unmatched period selects tab 0.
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

	/**
	 * 复权按钮及其弹出菜单
	 */
	protected void initFuquan() {
		btn_fuquan = (Button) findViewById(R.id.btn_fuquan);
		// A click shows the chosen item's name on the button and passes its type to setTQMenu.
		final List<PopTypeData> tqs = BaseVolume.getTQPop();
		tqWindow = new TQWindow(this, tqs);
		tqWindow.setOnPopupWindowClickListener(new MACDWindow.OnPopupWindowClickListener() {
			@Override
			public void onPopupWindowItemClick(int position) {
				PopTypeData data = tqs.get(position);
				btn_fuquan.setText(data.getName());
				setTQMenu(data.getType());
			}
		});
		btn_fuquan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tqWindow.showAsDropDown(v);
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		// First request of the screen, sent with 1002 as its last argument where the timer ticks
		// send 2002; with no network only a toast appears.
		if (NetStateUtil.isNetworkAvailable()) {// 联网状态
			StockService.GetCurrStockData(StockLandActivity.this, this.setcode, (String) codeObject, taskViewType,
					(short) 1002);
		} else {
			Toast.makeText(StockLandActivity.this, "没有网络连接,请设置!", Toast.LENGTH_LONG).show();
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
		btnLeft.setOnClickListener(this);
		btnRight.setOnClickListener(this);
	}

	/**
	 * 设置复权（与竖屏相同：0前复权 1不复权 2后复权）
	 */
	private void setTQMenu(int index) {
		// Type 0 sends TQ with 1, type 2 sends TQ with 2, type 1 sends NOTQ, and any other type is
		// ignored.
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
	 * 值变——周期 周期——指标
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 指标
		case R.id.btn_right:
			if (isPeriod) {
				isPeriod = false;
				changeBtnState();
				// Goes to the K-line page keeping its period, then selects the tab of the last
				// indicator, for example g_nLastZb 18 selects tab 5; an unknown value leaves the
				// selection as it is.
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
				// Only the minute tab needs a page change, because any other period tab is already
				// on page 2.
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
		// Replies that arrive while finishing are dropped; how params is laid out depends on
		// params[0].
		if (!isFinishing()) {
			int type = (Integer) params[0];
			// 来自StockService
			if (type == 0) {
				// Type 0 carries the request code in params[1], the bytes in params[2] and a
				// Bundle in params[4]; the buffer must be stored before onReceiveData reads it.
				short req = (Short) params[1];
				byte[] data = (byte[]) params[2];
				Bundle b = (Bundle) params[4];
				mEComView.setSyn_buf(data, b);
				mEComView.m_thControl.onReceiveData(req);
			}
			// 来自ComView.DataThread
			else if (type == 1) {
				// The chart timer acts only when wParam is 4099.
				int wParam = (Integer) params[2];
				int lParam = (Integer) params[3];
				mEComView.m_thControl.OnTimer(wParam, lParam);
			} else if (type == 2) {
				// 4204 is the quote header; any exceptionType other than 0 leaves the header row
				// unchanged.
				int req = (Short) params[1];
				if (req == 4204) {
					sim_hqinfo m_Hq = (sim_hqinfo) params[2];
					int exceptionType = (Integer) params[3];
					if (exceptionType == 0) {
						// Decoded with the platform default charset.
						String tempCode = new String(m_Hq.code);
						try {
							if (mSimcodeinfo != null) {
								codeName = new String(mSimcodeinfo.Name, "GBK");
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						if (codeName == null) {
							codeName = tempCode;
						}
						// 涨跌、涨幅 相对昨收，未成交时为0
						double zf = 0;
						double zd = 0;
						// Change against the previous close: Now 10.50 and Close 10.00 give 0.50
						// and 5.00%, and with Now 0 both stay 0.
						if (m_Hq.Now > 0) {
							zd = (m_Hq.Now - m_Hq.Close);
							zf = ((m_Hq.Now - m_Hq.Close) / m_Hq.Close) * 100;
						}
						tv_code.setText(tempCode.trim());
						tv_name.setText(codeName.trim() + " ");
						tv_zhangfu.setText(dfprice.format(zd) + "   " + df.format(zf) + "%");
						tv_nowprice.setText(dfprice.format(m_Hq.Now));

						if (m_Hq.Now > 0 && m_Hq.Now > m_Hq.Close) { // 涨（红色）
							tv_zhangfu.setTextColor(getResources().getColor(R.color.red));
							tv_nowprice.setTextColor(getResources().getColor(R.color.red));
						} else if (m_Hq.Now > 0 && m_Hq.Now < m_Hq.Close) { // 跌（绿色）
							tv_zhangfu.setTextColor(getResources().getColor(R.color.green));
							tv_nowprice.setTextColor(getResources().getColor(R.color.green));
						} else {// 持平（白色）
							tv_zhangfu.setTextColor(Color.WHITE);
							tv_nowprice.setTextColor(Color.WHITE);
						}
					}
				}
			} else if (type == 10000) { // 请求超时连接
				if (!timeoutToastShown) {
					UIHelper.showCustomToast(this, "行情数据请求超时", R.drawable.icon_warning);
					timeoutToastShown = true;
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only a switch to portrait is handled; other changes just reach super.
		int orient = getResources().getConfiguration().orientation;
		switch (orient) {
		case Configuration.ORIENTATION_PORTRAIT:
			// code and setcode are added whatever target portraitIntent picks, and this screen
			// finishes after starting it.
			Intent intent = portraitIntent(codeName);
			intent.putExtra("code", (String) codeObject);
			intent.putExtra("setcode", setcode);
			startActivity(intent);
			finish();
			break;
		}
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * 竖屏：从板块分时进入的回到板块分时，否则回到个股
	 */
	protected Intent portraitIntent(String codeName) {
		Intent intent = new Intent();
		// The plate screen gets setDomain and "codeName", while the stock screen gets "name".
		if (from == 1) {
			intent.setClass(StockLandActivity.this, StockPlatePortraitActivity.class);
			intent.putExtra("setDomain", setDomainObject);
			intent.putExtra("codeName", codeName);
		} else {
			intent.setClass(StockLandActivity.this, StockPortraitActivity.class);
			intent.putExtra("name", codeName);
		}
		return intent;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// drops what the refresh tick posted: it uses the views cleared below
		handler.removeCallbacksAndMessages(null);
		mEComView = null;
		slideNaviBarPeriod = null;
		slideNaviBarKpi = null;
	}

/* -------------------------}定时获取数据用到以下代码{-------------------------------*/

	/**
	 * 开启获取数据任务
	 */
	public void startTask() {
		// Stopping first keeps at most one executor alive across repeated onResume calls.
		stopTask();
		int time = AppContext.hqRefreshRate;
		mScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		// The first delay equals the period, so a rate of 5 ticks at 5, 10 and 15 seconds and
		// never at once; onStart sends the first request.
		mScheduledExecutorService.scheduleAtFixedRate(new StockLandTask(), time, time, TimeUnit.SECONDS);
	}

	/**
	 * 停止获取数据任务
	 */
	public void stopTask() {
		if (mScheduledExecutorService != null) {
			// Nulling the field lets startTask build a new executor, since a shut-down one cannot
			// be reused.
			mScheduledExecutorService.shutdownNow();
			mScheduledExecutorService = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Ticks only run while the screen is in the foreground.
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
			// Runs on the executor thread and only sends message 0, so requests and chart calls
			// run on the handler's thread.
			synchronized (handler) {
				handler.sendEmptyMessage(0);
			}
		}
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the activity,
	 * which is the main thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// 只有有网络连通情况下才请求数据
			if (NetStateUtil.isNetworkAvailable()) {
				StockService.GetCurrStockData(StockLandActivity.this, setcode, (String) codeObject, taskViewType,
						(short) 2002);
				// the chart's timer call 200 ms later, posted so that the main thread is not held
				postDelayed(new Runnable() {
					public void run() {
						// 0x1003 is 4099, the only wParam EControl.OnTimer acts on.
						mEComView.m_thControl.OnTimer(0x1003, 0);
					}
				}, 200);
			}
		}
	};

}
