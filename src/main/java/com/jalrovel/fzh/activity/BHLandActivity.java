/*
 * Landscape chart screen for one security, chosen by the "code" and "setcode" intent extras.
 * onCreate builds an EComView, hands it the security's index, and wires two tab bars: the period
 * bar switches between pad 1 and pad 2 and sends PERIOD messages, and the indicator bar sends
 * ZBINDEX messages. onStart makes a single request with 1002. While the screen is resumed, a
 * single-thread scheduler posts to handler every AppContext.hqRefreshRate seconds, and handler
 * requests 2002 and then calls OnTimer. StockService answers through refreshUI: type 0 feeds raw
 * bytes to the chart, 4204 fills the header quote, and 10000 reports a timeout.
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
import android.view.View.OnClickListener;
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
import com.jalrovel.fzh.utils.NetStateUtil;
import com.jalrovel.fzh.utils.UIHelper;
import com.jalrovel.fzh.views.TabPageIndicator;
import com.jalrovel.fzh.views.TabPageIndicator.OnTabChangeListener;
import com.jalrovel.fzh.views.TabView;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BHLandActivity extends Activity implements OnClickListener,
		UIListener {

	private Button btnLeft, btnRight;
	private TabPageIndicator slideNaviBarPeriod;
	private TabPageIndicator slideNaviBarKpi;
	private Intent intent;
	private EComView mEComView;
	/**
	 * True while the period bar is shown and false while the indicator bar is shown; only onClick
	 * flips it, and changeBtnState then renders it.
	 */
	private boolean isPeriod = true;
	private int taskViewType = 0;
	/**
	 * Stays -1 unless both extras are present; it is passed to GetIndex and to every StockService
	 * request.
	 */
	private short setcode = -1;
	private Object codeObject;
	/**
	 * The pad (1 or 2) that the tab handlers last chose; the period listener compares it so
	 * SetPad(1, 0) is called only when leaving pad 2.
	 */
	private int curPad=1;
	/**
	 * First argument of PadMsg for an indicator choice; PERIOD below plays the same role for a
	 * period choice.
	 */
	private final int ZBINDEX=6046;
	private final int PERIOD=6025;
	private EGetData mEgetData;
	private sim_codeinfo mSimcodeinfo;
	/**
	 * df formats the percentage and always keeps two decimals; dfprice formats prices and may be
	 * replaced in onCreate by the security's decimal flag.
	 */
	private DecimalFormat df,dfprice;
	private Button btn_fuquan;
	private TextView tv_name, tv_code, tv_nowprice, tv_zhangfu;
	private boolean timeoutToastShown = false;
	private ScheduledExecutorService mScheduledExecutorService;
	/**
	 * Created in the constructor without a looper, so it binds to the thread that builds the
	 * activity; the scheduler thread only sends messages to it, and all view work runs here.
	 */
	private Handler handler;
	private ProgressBar progressBar;

	/**
	 * Sets up the formatters and the refresh handler before onCreate; dfprice starts at two
	 * decimals until the decimal flag is known.
	 */
	public BHLandActivity() {
		mEgetData = new EGetData();
		df = new DecimalFormat("#0.00");
		dfprice = new DecimalFormat("#0.00");
		handler =  new Handler() {
			public void handleMessage(android.os.Message msg) {
				
                // Each tick sends request 2002 when online, then 200 ms later (posted, so this
                // thread is not held) drives the chart with OnTimer(4099, 0). Offline ticks do
                // nothing.
                if(NetStateUtil.isNetworkAvailable()){
                	StockService.GetCurrStockData(BHLandActivity.this, setcode,
            				(String) codeObject, taskViewType, (short) 2002);
                	postDelayed(new Runnable() {
						public void run() {
							int wParam=4099;
							int lParam=0;

							mEComView.m_thControl.OnTimer(wParam, lParam);
						}
					}, 200);
                }

			}
		};
	
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UIHelper.activities.add(this);
		intent = this.getIntent();
		codeObject = intent.getSerializableExtra("code");
		Serializable setcodeObject = intent.getSerializableExtra("setcode");
		// setcode is parsed only when both extras are present; Short.parseShort throws
		// NumberFormatException if the setcode extra's text is not a short.
		if (codeObject != null && setcodeObject != null) {
			setcode = Short.parseShort(String.valueOf(setcodeObject));

		}
		setContentView(R.layout.activity_stock_land);
		
		progressBar = (ProgressBar) findViewById(R.id.loading_bar);
		
		tv_name = (TextView) findViewById(R.id.name);
		tv_code = (TextView) findViewById(R.id.code);
		tv_nowprice = (TextView) findViewById(R.id.nowprice);
		tv_zhangfu = (TextView) findViewById(R.id.zhangfu);
		// Must run after setContentView and before the two initTab calls below, because it fills
		// the tab bar fields they use.
		init();

		// 初始化周期按钮
		slideNaviBarPeriod.initTab(getResources().getStringArray(
				R.array.stock_period));
		// Tab 0 returns to pad 1. Each other tab maps to a period value: with the chart not yet on
		// pad 2 it calls SetPad(2, value), otherwise PadMsg(PERIOD, value, 0). For example, tab 1
		// on pad 1 calls SetPad(2, 4), and tab 1 on pad 2 sends PadMsg(PERIOD, 4, 0).
		slideNaviBarPeriod.setOnTabChangeListener(new OnTabChangeListener() {
			@Override
			public void tabChange(TabView view) {
				int index = view.getIndex();
				if (index==0){
					if (curPad==2)
						mEComView.SetPad(1, 0);
					curPad=1;
				}else {
					// Leaves curPad at 2 whether it was 1 or already 2.
					if (curPad==1)
						curPad=2;
					if (index==1){
						if (mEComView.getPad()!=2)
						mEComView.SetPad(2, 4);
						else
						mEComView.PadMsg(PERIOD, 4, 0);
					}else if(index == 2) {
						if (mEComView.getPad()!=2)
							mEComView.SetPad(2, 5);
						else
							mEComView.PadMsg(PERIOD, 5, 0);
						
					}else if(index == 3) {
						if (mEComView.getPad()!=2)
							mEComView.SetPad(2, 8);
						else
							mEComView.PadMsg(PERIOD, 0, 0);
						
					}
					else if(index == 4) {
						if (mEComView.getPad()!=2)
							mEComView.SetPad(2, 1);
						else
							mEComView.PadMsg(PERIOD, 1, 0);
						
					}else if(index == 5) {
						if (mEComView.getPad()!=2)
							mEComView.SetPad(2, 2);
						else
							mEComView.PadMsg(PERIOD, 2, 0);
						
					}else if(index == 6) {
						if (mEComView.getPad()!=2)
							mEComView.SetPad(2, 3);
						else
							mEComView.PadMsg(PERIOD, 3, 0);
						
					}else if(index == 7) {
						if (mEComView.getPad()!=2)
							mEComView.SetPad(2, 7);
						else
							mEComView.PadMsg(PERIOD, 7, 0);
						
					}
				}
			}
		});

		// 初始化指标按钮
		slideNaviBarKpi.initTab(getResources().getStringArray(
				R.array.stock_kpi));
		// Each indicator tab first makes sure pad 2 is shown, then sends a fixed pair; for
		// example, tab 2 sends PadMsg(ZBINDEX, 14, 14). The first number of each pair is what
		// onClick later reads back from Global.g_nLastZb.
		slideNaviBarKpi.setOnTabChangeListener(new OnTabChangeListener() {
			@Override
			public void tabChange(TabView view) {
				int index = view.getIndex();
				if (mEComView.getPad()!=2){
					curPad=2;
					mEComView.SetPad(2, 0);
				}
				if(index == 0) {
					mEComView.PadMsg(ZBINDEX, 19, 0);
				}else if(index == 1) {
					mEComView.PadMsg(ZBINDEX, 0, 1);
				}
				else if(index == 2) {
					mEComView.PadMsg(ZBINDEX, 14, 14);
				}else if(index == 3) {
					mEComView.PadMsg(ZBINDEX, 11, 11);
				}else if(index == 4) {
					mEComView.PadMsg(ZBINDEX, 15, 15);
				}else if(index == 5) {
					mEComView.PadMsg(ZBINDEX, 18, 0);
				}else if(index == 6) {
					mEComView.PadMsg(ZBINDEX, 16, 0);
				}
			}
		});

		// mEComView is created only after both listeners are registered, so tab handlers that run
		// before this point would find it null.
		FrameLayout layout = (FrameLayout) findViewById(R.id.comview_zst);
		// 初始化分析视图
		mEComView = new EComView(this, this);
		int index = mEgetData.GetIndex(setcode, (String) codeObject);
		mSimcodeinfo = mEgetData.GetMemStkInfo(index);
		// The decimal flag picks the price pattern. Flag 3 gives "#0.000", so 12.3456 prints as
		// "12.346"; flag 0 gives "#0". Any other flag keeps "#0.00".
		int xsflag=mEgetData.GetXSFlag(mSimcodeinfo);
		if (xsflag == 0) {
			dfprice = new DecimalFormat("#0");
		}
		else if (xsflag == 1) {
			dfprice = new DecimalFormat("#0.0");
		}
		else if (xsflag == 2) {
			dfprice = new DecimalFormat("#0.00");
		}
		else if (xsflag == 3) {
			dfprice = new DecimalFormat("#0.000");
		}
		// Gives the view the security's memory index before the view is attached to the layout.
		mEComView.PadMsg(5084, index, 0);
		layout.addView(mEComView);

		btn_fuquan = (Button) findViewById(R.id.btn_fuquan);
		btn_fuquan.setVisibility(View.GONE);
		
		// Restores the period tab when the chart was last on pad 2, using the reverse of the
		// period listener's values; for example, 4 selects tab 1 and 7 selects tab 7. Any unlisted
		// value selects tab 0.
		if(Global.g_nCurrentPad==2){
			curPad=2;
			switch (Global.g_nLastPeriod) {
			case 4:
				slideNaviBarPeriod.setCurrentItem(1);
				break;
			case 5:
				slideNaviBarPeriod.setCurrentItem(2);
				break;
				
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
		// Sends the first full request (1002) on every start when online; both branches make the
		// same call. When offline it only shows a toast, and the timed 2002 requests still start
		// from onResume.
		if(NetStateUtil.isNetworkAvailable()){
			  if (mSimcodeinfo !=null ){
		StockService.GetCurrStockData(BHLandActivity.this, setcode,
				(String) codeObject, taskViewType, (short) 1002);
			  }else{
				  StockService.GetCurrStockData(BHLandActivity.this, setcode,
							(String) codeObject, taskViewType, (short) 1002);
			  }
		}else{
			Toast.makeText(BHLandActivity.this, "没有网络连接,请设置!",
					Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * 初始控件对象
	 */
	private void init() {
		// Fills the two tab bars and the two mode buttons; both buttons share this activity's
		// onClick.
		slideNaviBarPeriod = (TabPageIndicator) findViewById(R.id.slide_bar_period);
		slideNaviBarKpi = (TabPageIndicator) findViewById(R.id.slide_bar_kpi);
		btnLeft = (Button) findViewById(R.id.btn_left);
		btnRight = (Button) findViewById(R.id.btn_right);
		btnLeft.setOnClickListener(this);
		btnRight.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_left:
			// Left button: acts only when the indicator bar is showing, and returns the chart to
			// pad 1 only if period tab 0 is the current period selection.
			if (!isPeriod) {
				isPeriod = !isPeriod;
				changeBtnState();
				if(slideNaviBarPeriod.getCurrIndex() == 0) {
					mEComView.SetPad(1, 0);
				}
			}
			break;
		case R.id.btn_right:
			if (isPeriod) {
				isPeriod = !isPeriod;
				changeBtnState();
				// Right button: shows pad 2, then reselects the indicator tab from
				// Global.g_nLastZb by reversing the indicator listener's first numbers (for
				// example, 14 selects tab 2); an unknown value leaves the selection as it is.
				mEComView.SetPad(2, 0);
				switch (Global.g_nLastZb) {
				case 19:
					slideNaviBarKpi.setCurrentItem(0);
					break;
				case 0:
					slideNaviBarKpi.setCurrentItem(1);
					break;
				case 14:
					slideNaviBarKpi.setCurrentItem(2);
					break;
				case 11:
					slideNaviBarKpi.setCurrentItem(3);
					break;
				case 15:
					slideNaviBarKpi.setCurrentItem(4);
					break;
				case 18:
					slideNaviBarKpi.setCurrentItem(5);
					break;
				case 16:
					slideNaviBarKpi.setCurrentItem(6);
					break;
				default:
					break;
				}
			}

			break;

		default:
			break;
		}
	}

	/**
	 * 切换周期指标按钮和对应的图标
	 */
	private void changeBtnState() {
		// Shows exactly one of the two bars and highlights its button; call it after isPeriod
		// changes.
		slideNaviBarPeriod.setVisibility(isPeriod ? View.VISIBLE : View.GONE);
		slideNaviBarKpi.setVisibility(!isPeriod ? View.VISIBLE : View.GONE);

		btnLeft.setBackgroundResource(isPeriod ? R.drawable.btn_stock_select
				: R.drawable.btn_stock_normal);
		btnRight.setBackgroundResource(!isPeriod ? R.drawable.btn_stock_select
				: R.drawable.btn_stock_normal);

	}

	@Override
	public synchronized void refreshUI(Object... args) {
		// The spinner is hidden on any callback, even when the activity is finishing.
		progressBar.setVisibility(View.GONE);
		if (isFinishing()) {
			return;
		}
		// Layout of args: [0] is the type. For type 0, [1] is the Short request code, [2] the
		// payload bytes and [4] a Bundle. For type 2, [1] is the Short request code, [2] the quote
		// object and [3] an Integer status.
		int type = (Integer) args[0];
		if (type == 0) {
			short req=(Short) args[1];
			byte[] data=(byte[]) args[2];
			Bundle b = (Bundle) args[4];		
						
			// The buffer must be set before onReceiveData, which processes the request that
			// arrived.
			mEComView.setSyn_buf(data, b);
			mEComView.m_thControl.onReceiveData(req);
			
		} else if (type == 1) {

		} else if (type == 2) {
			int req = (Short) args[1];
			switch (req) {
			case 4203: {
				int exceptionType = (Integer) args[3];
			}
				break;
			case 4204: {
				sim_hqinfo m_Hq = (sim_hqinfo) args[2];
				int exceptionType = (Integer) args[3];
				// The header is updated only when the status is 0; the name is decoded as GBK and
				// falls back to the code text when mSimcodeinfo is null.
				if (exceptionType == 0) {
					String tempCode = new String(m_Hq.code);
					String codeName = tempCode;
					try {
						if(mSimcodeinfo!=null)
							codeName = new String(mSimcodeinfo.Name, "GBK");

					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					double zf = 0;
					double zd = 0;
					// The change is measured against Sellp[4]. For example, with Now 10.50 and
					// Sellp[4] 10.00, zd is 0.50 and zf is 5.0, shown as "0.50   5.00%" in red
					// under the two-decimal pattern. With no code info, or when Now is 0 or less,
					// both values stay 0.
					if (mSimcodeinfo != null&&m_Hq.Now>0) {
						zd = m_Hq.Now - m_Hq.Sellp[4];
						zf = (m_Hq.Now - m_Hq.Sellp[4]) / m_Hq.Sellp[4] * 100;
					}

					tv_code.setText(tempCode);
					tv_name.setText(codeName + " ");
					tv_zhangfu.setText(dfprice.format(zd)+"   "+df.format(zf)+"%");
					tv_nowprice.setText(dfprice.format(m_Hq.Now));

					if (m_Hq.Now > m_Hq.Sellp[4]) {
						tv_zhangfu.setTextColor(getResources().getColor(
								R.color.red));
						tv_nowprice.setTextColor(getResources().getColor(
								R.color.red));
					} else if (m_Hq.Now < m_Hq.Sellp[4]) {
						tv_zhangfu.setTextColor(getResources().getColor(
								R.color.green));
						tv_nowprice.setTextColor(getResources().getColor(
								R.color.green));
					} else {
						tv_zhangfu.setTextColor(Color.WHITE);
						tv_nowprice.setTextColor(Color.WHITE);
					}

				}
			}
				break;
			case 4207: {
				int exceptionType = (Integer) args[3];
			}
				break;
			}
		}else if (type == 10000) {
			UIHelper.dismissDialog();
			// timeoutToastShown is never reset, so the timeout toast appears at most once per activity
			// instance.
			if (!timeoutToastShown) {
				UIHelper.showCustomToast(this, "行情数据请求超时",
						R.drawable.icon_warning);
				timeoutToastShown = true;
			}

		}

	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		// Reads the orientation from the resources, which already reflect the new configuration.
		// For portrait it reopens the same security in BHPortraitActivity with the same extras and
		// closes this screen.
		int orient = this.getResources().getConfiguration().orientation;
	    switch(orient) {
	    	case Configuration.ORIENTATION_PORTRAIT:
	    		
	    		
	    		Intent intent = new Intent();
	    		intent.setClass(this, BHPortraitActivity.class);
	    		intent.putExtra("code", (String) codeObject);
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
	public void onDestroy() {
		super.onDestroy();
		// drops what the refresh tick posted: it uses the views cleared below
		handler.removeCallbacksAndMessages(null);
		mEComView = null;
		slideNaviBarPeriod = null;
		slideNaviBarKpi = null;

		// stopTask checks for null, so calling it here after onPause has already stopped the
		// scheduler does nothing.
		stopTask();
		System.gc();
	}

	public void startTask() {
		// Stopping first means repeated onResume calls never leave two schedulers posting. The
		// rate is read once, so a new hqRefreshRate applies from the next resume. For example, a
		// rate of 10 gives the first tick 10 s after resume and then one every 10 s. A rate of 0
		// or less makes scheduleAtFixedRate throw IllegalArgumentException.
		stopTask();
		int time = AppContext.hqRefreshRate;
		mScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		mScheduledExecutorService.scheduleAtFixedRate(new StockLandTask(), time,
				time, TimeUnit.SECONDS);
	}

	public void stopTask() {
		if (mScheduledExecutorService != null) {
			// shutdownNow stops further ticks, but messages already sent to handler stay queued
			// and are still handled.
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
	private class  StockLandTask implements Runnable {

		@Override
		public void run() {
			// Runs on the scheduler thread and only posts message 0, so the request and the chart
			// timer run on handler's thread.
			synchronized (handler) {
				
				handler.sendEmptyMessage(0);
			}
		}
		
	}
	
}
