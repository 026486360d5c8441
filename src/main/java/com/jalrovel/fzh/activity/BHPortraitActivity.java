/*
 * Shows a portrait quote screen for one instrument, or hands it straight to BHLandActivity when
 * the device is in landscape. onCreate reads the instrument from the launching intent, picks a
 * decimal format, and builds a chart view whose period and indicator are driven by the tabs and
 * two popup menus. It also builds an order-book view that the tabs swap in. A scheduled executor
 * started in onResume posts to a main-thread handler, which requests the quote, then ticks, then a
 * chart timer step. StockService answers through refreshUI, which routes chart data to the chart,
 * ticks and best prices to the order-book view, and quote fields to the header text views. A
 * favourites button toggles the instrument's record in SelfDatabaseHelper, and horizontal flings
 * on the header move to the neighbouring entry in EGetData's in-memory list.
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
import com.jalrovel.fzh.stock.Public;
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
 * Acts as the StockService callback through refreshUI, and as the touch listener for the two
 * header layouts so their events reach the gesture detector.
 */
public class BHPortraitActivity extends Activity implements UIListener, View.OnTouchListener{
	
	/**
	 * Starts at two decimals; onCreate may replace it before setTab hands it to the order-book
	 * view, so setTab must keep running after that choice.
	 */
	private DecimalFormat df = new DecimalFormat("#0.00");
	
	//声明与保存历史相关的变量信息
	private final int ZBINDEX = 6046;		//指标指令
	private final int PERIOD = 6025;		//历史指令(周期)
	private EGetData mEgetData = new EGetData();
	
	private TextView chajiaText;
	private TableRow priceLayout;
	private LinearLayout addLayout;
	private TextView addText;
	private ImageView addImg;
	private ProgressBar progressBar;
	private ScrollView friendlyScrollView;
	private ScrollerTabLayout stockNameLayout, stockNumLayout;
	
	private EComView mEComView;
	
	private AnimationTab animationTab;			//浮动tab
	private PagerViewTape pankouview;
	/**
	 * Created by startTask and shut down and cleared by stopTask, so at most one refresh schedule
	 * exists at a time.
	 */
	private ScheduledExecutorService mScheduledExecutorService; //定时器标识
	private SelfDatabaseHelper selfDatabaseHelper;
	private MACDWindow macdWindow;
	private TimeWindow timeWindow;
	
	/**
	 * Passed unchanged to every StockService request made here.
	 */
	private int taskViewType=0;
	/**
	 * Used only when the intent carries no "code" extra; otherwise it is replaced by the trimmed
	 * extra.
	 */
	private String code = "600812";
	private Intent intent;
	private Object codeObject;
	private String codeName;
	/**
	 * Stays -1 unless both "code" and "setcode" extras are present; parsing through String.valueOf
	 * accepts a Short or a String extra alike.
	 */
	private short setcode=-1;
	/**
	 * Which tab group is showing: 0 time chart, 1 order book, 2 history; it lets the tab listener
	 * skip chart switches that are already in effect.
	 */
	private int mCurPad = 0;
	private int stockIndex=0;
	
	private TextView tv_name,tv_code,tv_price,tv_zhangfu,tv_high,tv_open,
	tv_volumn,tv_outter,tv_inner,tv_low,tv_money,tv_hsl,tv_syl,tv_sjl,tv_liuzhi,tv_zongzhi;
	private Button btn_macd;
	/**
	 * Reused for every quote; only its first best bid and ask entries are filled, with prices
	 * passed through CalcNoTaxPrice, before it goes to the order-book view.
	 */
	private sim_hqinfo mtemp_Hq = new sim_hqinfo();
	private sim_codeinfo mSimcodeinfo;
	/**
	 * onCreate declares a local of the same name, so this field keeps 2 and is what refreshUI
	 * passes to CalcNoTaxPrice.
	 */
	private short xsflag = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Adds this screen to the shared UIHelper.activities list.
		UIHelper.activities.add(this);
		intent = getIntent();
		selfDatabaseHelper=SelfDatabaseHelper.getInstance(this);
		//如果不为空，说明有数据传入
		codeObject = intent.getSerializableExtra("code");
		Serializable setcodeObject = intent.getSerializableExtra("setcode");
		codeName=intent.getStringExtra("name");
		if (codeObject != null) {
			code = ((String) codeObject).trim();
			if (setcodeObject != null) {
				// 市场代码
				setcode = Short.parseShort(String.valueOf(setcodeObject));
			}
		}
		
		// Looks the instrument up in EGetData's in-memory list by market and code. GetXSFlag then
		// sets the number of decimals used by all prices shown here: flag 3 shows 12.3456 as
		// 12.346, flag 0 shows it as 12. Any value other than 0 to 3 keeps two decimals.
		int nIndex = mEgetData.GetIndex(setcode , (String)codeObject);
		mSimcodeinfo = mEgetData.GetMemStkInfo(nIndex);
		int xsflag = mEgetData.GetXSFlag(mSimcodeinfo);
		if(xsflag == 0)			df = new DecimalFormat("#0");
		else if(xsflag == 1)	df = new DecimalFormat("#0.0");
		else if(xsflag == 2)	df = new DecimalFormat("#0.00");
		else if(xsflag == 3)	df = new DecimalFormat("#0.000");
		// An undefined or landscape orientation starts BHLandActivity with the same code and
		// market and then finishes this screen. The views below are still built because nothing
		// returns here.
		int orient = this.getResources().getConfiguration().orientation;
		switch (orient) {
			case Configuration.ORIENTATION_UNDEFINED:
				intent = new Intent();
				intent.setClass(BHPortraitActivity.this, BHLandActivity.class);
				intent.putExtra("code", ((String) codeObject));
				intent.putExtra("setcode", setcode);
				startActivity(intent);
				this.finish();
			break;
			case Configuration.ORIENTATION_LANDSCAPE:
				intent = new Intent();
				intent.setClass(BHPortraitActivity.this, BHLandActivity.class);
				intent.putExtra("code", ((String) codeObject));
				intent.putExtra("setcode", setcode);
				startActivity(intent);
				this.finish();
			break;

			default:
			break;
		}
		setContentView(R.layout.activity_xh_hq);
		chajiaText = (TextView) this.findViewById(R.id.tv_chajia);
		priceLayout = (TableRow) this.findViewById(R.id.price_layout);
		addLayout = (LinearLayout) this.findViewById(R.id.add_position);
		addText = (TextView) this.findViewById(R.id.add_text);
		addImg = (ImageView) this.findViewById(R.id.add_img);
		
		progressBar = (ProgressBar) this.findViewById(R.id.loading_bar);
		friendlyScrollView = (ScrollView) this.findViewById(R.id.scroll_layout);
		
		animationTab = (AnimationTab) this.findViewById(R.id.stock_tabs);
		
		tv_name = (TextView) this.findViewById(R.id.tv_name);
		tv_code = (TextView) this.findViewById(R.id.tv_code);
		tv_price = (TextView) this.findViewById(R.id.tv_price);
		tv_zhangfu = (TextView) this.findViewById(R.id.tv_zhangfu);

		tv_high = (TextView) this.findViewById(R.id.tv_high);
		tv_open = (TextView) this.findViewById(R.id.tv_open);
		tv_volumn = (TextView) this.findViewById(R.id.tv_volumn);
		tv_inner = (TextView) this.findViewById(R.id.tv_inner);
		
		tv_low = (TextView) this.findViewById(R.id.tv_low);
		tv_hsl = (TextView) this.findViewById(R.id.tv_hsl);
		tv_money = (TextView) this.findViewById(R.id.tv_money);
		tv_outter = (TextView) this.findViewById(R.id.tv_outter);
		
		tv_zongzhi = (TextView) this.findViewById(R.id.tv_zongzhi);
		tv_liuzhi = (TextView) this.findViewById(R.id.tv_liuzhi);
		tv_syl = (TextView) this.findViewById(R.id.tv_syl);
		tv_sjl = (TextView) this.findViewById(R.id.tv_sjl);
		
		btn_macd = (Button) this.findViewById(R.id.btn_macd);

		// The chart is created here but is only placed in the layout by setTab; it is told about
		// the scroll view so the two can share touches.
		mEComView = new EComView(this, this);
		mEComView.setZOrderOnTop(true);
		mEComView.setmParentView(friendlyScrollView);
		
		// Hands the instrument's list index to the chart before it is shown.
		mEComView.PadMsg(5084, nIndex, 0);
		
		stockNameLayout = (ScrollerTabLayout) findViewById(R.id.stock_name_layout);
		stockNumLayout = (ScrollerTabLayout) findViewById(R.id.stock_num_layout);
		// Flings on the name and code rows are routed to mDetector. Making the rows long-clickable
		// lets them claim the touch sequence on ACTION_DOWN, even though onDown returns false, so
		// the move and up events that form a fling still arrive.
		stockNameLayout.setViewGroup(friendlyScrollView);
		stockNumLayout.setViewGroup(friendlyScrollView);
		stockNameLayout.setOnTouchListener(this);
		stockNameLayout.setLongClickable(true);
		stockNumLayout.setOnTouchListener(this);
		stockNumLayout.setLongClickable(true);
		// Registers the tab listener before the tab selection below and before the history tab is
		// restored at the end of onCreate.
		setTab();
		// macd
		btn_macd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				macdWindow.showAsDropDown(v, -150, -80);
			}
		});
		
		animationTab.setCurrentItem(0);
		// Makes the first quote and tick requests right away instead of waiting one refresh
		// period.
		getData();
		
		LinearLayout backLayout = (LinearLayout) BHPortraitActivity.this.findViewById(R.id.back_layout);
		backLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BHPortraitActivity.this.finish();
			}
		});
		
		//设置自选按钮
		SelfSec sec = selfDatabaseHelper.isSelfSecExist(setcode, code);
		if(sec != null && (sec.getStatus()==3 || sec.getStatus()==5)){
			addText.setText(R.string.title_delete_optional);
			addImg.setBackgroundResource(R.drawable.del_hq_option_img);
		}
		addLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addAndDelete();
			}
		});
		// 显示的数据
		final List<PopTypeData> datas = BaseVolume.getMacdPop();
		// Picking an indicator relabels the MACD button and sends the item's type to doChangeZb.
		macdWindow = new MACDWindow(this, datas);
		macdWindow.setOnPopupWindowClickListener(new MACDWindow.OnPopupWindowClickListener() {
			@Override
			public void onPopupWindowItemClick(int position) {
				PopTypeData data = datas.get(position);
				btn_macd.setText(data.getName());
				doChangeZb(data.getType());
			}
		});
		// 显示的数据
		final List<PopTypeData> times = BaseVolume.getTimePop();
		timeWindow = new TimeWindow(this, times);
		timeWindow.setOnPopupWindowClickListener(new MACDWindow.OnPopupWindowClickListener() {
			@Override
			public void onPopupWindowItemClick(int position) {
				PopTypeData data = times.get(position);
				setTimeMenu(data.getType());
			}
		});
		// Brings the indicator button back whenever the period menu closes.
		timeWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				btn_macd.setVisibility(View.VISIBLE);
			}
		});
		// Restores the last history view when the chart was last in history mode: period 4 selects
		// tab 2 and period 5 selects tab 3. Any other period selects tab 4, with the period menu
		// suppressed once.
		if (Global.g_nCurrentPad == 2) {
			switch (Global.g_nLastPeriod) {
			case 4:
				animationTab.setCurrentItem(2);
				break;
			case 5:
				animationTab.setCurrentItem(3);
				break;
			default:
				// 选中第4个tab时不弹出周期菜单
				isFirstShow = false;
				animationTab.setCurrentItem(4);
				break;
			}
		}
	}
	/**
	 * 加/删自选
	 */
	private void addAndDelete(){
		// If there is no record, it inserts one with status 5, but only when a name is known;
		// without a name nothing is stored. If a record exists, status 2 or 4 is set to 5 (add
		// again) and any other status is set to 4 (remove). The label and icon follow each change.
		SelfSec sec = selfDatabaseHelper.isSelfSecExist(setcode, code);
		if(sec == null){
			if(codeName !=null){
        		selfDatabaseHelper.insertSelfSec(setcode, (short)5, code, codeName);
            	addText.setText(R.string.title_delete_optional);
            	addImg.setBackgroundResource(R.drawable.del_hq_option_img);
            	UIHelper.showToast(getBaseContext(),"添加成功");
            }
        }else{
        	if(sec.getStatus() != 2 && sec.getStatus()!=4){
        		selfDatabaseHelper.updateSelfSec((short)4, sec);
            	addText.setText(R.string.title_add_optional);
            	addImg.setBackgroundResource(R.drawable.add_optional_normal);
            	UIHelper.showToast(getBaseContext(), "取消成功");
           }else{
        	   selfDatabaseHelper.updateSelfSec((short)5, sec);
        	   addText.setText(R.string.title_delete_optional);
        	   addImg.setBackgroundResource(R.drawable.del_hq_option_img);
        	   UIHelper.showToast(getBaseContext(), "添加成功");
           }    
        }
		//更新自选列表
        Intent intent = new Intent("UPDATE_OPTIONAL_DATA");        
        sendBroadcast(intent);
	}
	/**
	 * 设置时间列表
	 * @param index
	 */
	private void setTimeMenu(int index) {
		// Maps the period menu item to a chart period: 0→7, 1→0, 2→1, 3→2, 4→3. If the chart is
		// not in history mode, SetPad switches it there; otherwise PadMsg changes only the period.
		// Example: item 2 while the time chart is showing calls SetPad(2, 1); a second pick of
		// item 2 sends PadMsg(6025, 1, 0). Other indexes do nothing.
		switch (index) {
		case 0: // 月K
			if (mEComView.getPad() != 2) {
				mEComView.SetPad(2, 7);
			} else
				mEComView.PadMsg(PERIOD, 7, 0);
			break;
		case 1: // 1分钟（SetPad 的 8 即周期 0）
			if (mEComView.getPad() != 2) {
				mEComView.SetPad(2, 8);
			} else {
				mEComView.PadMsg(PERIOD, 0, 0);
			}
			break;
		case 2: // 5分钟
			if (mEComView.getPad() != 2) {
				mEComView.SetPad(2, 1);
			} else {
				mEComView.PadMsg(PERIOD, 1, 0);
			}
			break;
		case 3: // 15分钟
			if (mEComView.getPad() != 2) {
				mEComView.SetPad(2, 2);
			} else {
				mEComView.PadMsg(PERIOD, 2, 0);
			}
			break;
		case 4: // 30分钟
			if (mEComView.getPad() != 2) {
				mEComView.SetPad(2, 3);
			} else {
				mEComView.PadMsg(PERIOD, 3, 0);
			}
			break;
		}
	}
	/**
	 * 浮动TAB图
	 */
	private void setTab() {
		FrameLayout frameLayout = (FrameLayout)this.findViewById(R.id.stock_layout);
		pankouview = (PagerViewTape)this.findViewById(R.id.tape_view);
		pankouview.setParentScrollView(friendlyScrollView);
		// The chart is added to stock_layout here only; later tab changes just toggle its
		// visibility.
		frameLayout.addView(mEComView);
		pankouview.setVisibility(View.GONE);
		pankouview.setFormat(df);
		mEComView.setVisibility(View.VISIBLE);
		animationTab.initTab(getResources().getStringArray(R.array.stock_tick));
		animationTab.setOnTabChangeListener(new AnimationTab.OnTabChangeListener() {
			@Override
			public void tabChange(int position, View view) {
				// SetPad(1, 0) is sent only when coming back from another tab, so selecting tab 0
				// while it is already current sends no chart command.
				if (position == 0) { // 分时
					btn_macd.setVisibility(View.GONE);
					pankouview.setVisibility(View.GONE);
					mEComView.setVisibility(View.VISIBLE);

					if (mCurPad > 0)
						mEComView.SetPad(1, 0);
					mCurPad = 0;
				} else if (position == 1) { // 叫卖
					btn_macd.setVisibility(View.GONE);
					pankouview.setVisibility(View.VISIBLE);
					mEComView.setVisibility(View.GONE);
					mCurPad = 1;
				} else {
					// setCurPad(2) runs only when entering the history group from tab 0 or 1;
					// moving between history tabs skips it.
					if (mCurPad != 2) {
						mCurPad = 2;
						mEComView.setCurPad(2);
					}
					//历史k线分页显示
					if (position == 2) {
						btn_macd.setVisibility(View.VISIBLE);
						pankouview.setVisibility(View.GONE);
						mEComView.setVisibility(View.VISIBLE);
						if (mEComView.getPad() != 2) {
							mEComView.SetPad(2, 4);
						} else
							mEComView.PadMsg(PERIOD, 4, 0);
					} else if (position == 3) {
						btn_macd.setVisibility(View.VISIBLE);
						pankouview.setVisibility(View.GONE);
						mEComView.setVisibility(View.VISIBLE);
						if (mEComView.getPad() != 2) {
							mEComView.SetPad(2, 5);
						} else
							mEComView.PadMsg(PERIOD, 5, 0);
					} else if (position == 4) { // 弹出周期菜单
						btn_macd.setVisibility(View.VISIBLE);
						pankouview.setVisibility(View.GONE);
						mEComView.setVisibility(View.VISIBLE);
						// isFirstShow is false only after onCreate restored this tab, so that one
						// selection skips the popup and re-arms it for the next one.
						if (isFirstShow)
							timeWindow.showAsDropDown(view);
						else
							isFirstShow = true;
					}
				}
			}  
		});
	}
	private boolean isFirstShow = true;
	@Override
	public synchronized void refreshUI(Object... params) {
		progressBar.setVisibility(View.GONE);
		if (!isFinishing()) {
			int type = (Integer) params[0];// 指令的类型
			if (type == 0) {
				short req = (Short) params[1];        // 请求时的ID
				byte[] data = (byte[]) params[2];     // 返回的数据
				Bundle b = (Bundle) params[4];
				mEComView.setSyn_buf(data, b);
				mEComView.m_thControl.onReceiveData(req);
			} else if (type == 1) { // WM_TIMER 消息
				int wParam = (Integer) params[2];
				int lParam = (Integer) params[3];
				mEComView.m_thControl.OnTimer(wParam, lParam);
			} else if (type == 2) { // 实时返回的数据
				int req = (Short) params[1];
				switch (req) {
				// Tick reply: the bytes are parsed before the check, but the order-book view is
				// updated only when params[3] is 0.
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
				// The reply is read but causes no change on screen.
				case 4203:{
					int exceptionType = (Integer) params[3];
					
					break;
				}
				case 4204: {// 获取行情
					int exceptionType;
					
					// The quote arrays are read before the error flag is checked, so Buyp and
					// Sellp need at least one entry here; the display below needs five entries in
					// Buyp and Sellp and four in Buyv.
					sim_hqinfo m_Hq = (sim_hqinfo) params[2];
					stockIndex = mEgetData.GetIndex(setcode , (String)codeObject);
					mSimcodeinfo = mEgetData.GetMemStkInfo(stockIndex);
					float tempFloat[] = new float[1];
					tempFloat[0] = Public.CalcNoTaxPrice(mSimcodeinfo, m_Hq.Buyp[0], xsflag);
					mtemp_Hq.Buyp = tempFloat;
					tempFloat = new float[1];
					tempFloat[0] = Public.CalcNoTaxPrice(mSimcodeinfo, m_Hq.Sellp[0], xsflag);
					mtemp_Hq.Sellp = tempFloat;
					int tempInt[] = new int[1];
					tempInt[0] = m_Hq.Buyv[0];
					mtemp_Hq.Buyv = tempInt;
					tempInt = new int[1];
					tempInt[0] = m_Hq.Sellv[0];
					mtemp_Hq.Sellv = tempInt;
					
					exceptionType = (Integer) params[3];
					if (exceptionType == 0) {
						if (pankouview != null) {
							
							pankouview.setHqData(mtemp_Hq);
							pankouview.invalidate();
						
						}
						tv_code.setText(code);
						if(mSimcodeinfo!=null){
		        			try {
		        				if (mSimcodeinfo != null) {
									// The list name is stored as GBK bytes; if decoding fails, the
									// name from the intent stays in use.
									codeName = new String(mSimcodeinfo.Name,"GBK");
								}
		        				
							} catch (UnsupportedEncodingException e) {

								e.printStackTrace();
							}
		        			
		        			double zf = 0;
		        			double zd = 0;
		        			
		        			tv_name.setText(codeName);
		        			tv_price.setText(df.format(m_Hq.Now));
		        			tv_open.setText(Html.fromHtml("<font color='#818286'>开 </font><font color='black'>"+df.format(m_Hq.Open)+"</font>"));
		        			tv_high.setText(Html.fromHtml("<font color='#818286'>买 </font><font color='black'>"+df.format(m_Hq.Buyp[0])+"</font>"));
		        			tv_low.setText(Html.fromHtml("<font color='#818286'>卖 </font><font color='black'>"+df.format(m_Hq.Sellp[0])+"</font>"));
		        			tv_inner.setText(Html.fromHtml("<font color='#818286'>订货量 </font><font color='black'>"+m_Hq.VolInStock+"</font>"));//持仓
		        			// Shows VolInStock minus Buyv[3].
		        			tv_outter.setText(Html.fromHtml("<font color='#818286'>订货差 </font><font color='black'>"+(m_Hq.VolInStock-m_Hq.Buyv[3])+"</font>"));
		        			// Change against Sellp[4], computed only for a positive price.
		        			// Example: Now 105 and Sellp[4] 100 give zd 5 and zf 5, shown as
		        			// "5.00%" on red. Now 95 gives green. Now 0 leaves both at 0 on the
		        			// neutral colour.
		        			if((m_Hq.Now)>0){
		        				zf = (m_Hq.Now - m_Hq.Sellp[4])/m_Hq.Sellp[4]*100;
		        				zd = m_Hq.Now - m_Hq.Sellp[4];
		        			}
		        			tv_zhangfu.setText(df.format(zd));
		        			// The percentage always uses two decimals, whatever df was set to.
		        			chajiaText.setText(new DecimalFormat("#0.00").format(zf)+"%");
		        			if (m_Hq.Now > m_Hq.Sellp[4])
		        				priceLayout.setBackgroundColor(getResources().getColor(R.color.red));
		        			else if (m_Hq.Now > 0 && m_Hq.Now < m_Hq.Sellp[4])
		        				priceLayout.setBackgroundColor(getResources().getColor(R.color.green));
		        			else
		        				priceLayout.setBackgroundColor(getResources().getColor(R.color.hq_info_price_bg_color));
		        			tv_hsl.setText(Html.fromHtml("<font color='#818286'>均 </font><font color='black'>"+df.format(m_Hq.Buyp[4])+"</font>"));
		        			tv_volumn.setText(Html.fromHtml("<font color='#818286'>内 </font><font color='black'>"+m_Hq.Inside+"</font>"));
		        			tv_money.setText(Html.fromHtml("<font color='#818286'>外 </font><font color='black'>"+m_Hq.Outside+"</font>"));
		        			tv_zongzhi.setText(Html.fromHtml("<font color='#818286'>总手 </font><font color='black'>"+m_Hq.Volume+"</font>"));
		        			tv_liuzhi.setText(Html.fromHtml("<font color='#818286'>现手 </font><font color='black'>"+m_Hq.NowVol+"</font>"));
		        			tv_syl.setText(Html.fromHtml("<font color='#818286'>最高 </font><font color='black'>"+df.format(m_Hq.Max)+"</font>"));
		        			tv_sjl.setText(Html.fromHtml("<font color='#818286'>最低 </font><font color='black'>"+df.format(m_Hq.Min)+"</font>"));

		        		}
					}
				
				}
					break;
				default:
					break;
				}
			} else if (type == 10000) {
				// The timeout toast is shown once per screen instance; timeoutToastShown is never
				// reset.
				if(!timeoutToastShown)
				{
					UIHelper.showCustomToast(this, "行情数据请求超时", R.drawable.icon_warning);
					timeoutToastShown = true;
				}
			}
		}
	}
	
	private boolean timeoutToastShown = false;
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The ticks follow 200 ms after the quote and the chart's timer call 200 ms later,
			// posted so that the main thread is not held meanwhile.
			StockService.GetCurrStockData(BHPortraitActivity.this,setcode ,(String)codeObject, taskViewType,(short)2002);
			postDelayed(new Runnable() {
				public void run() {
					StockService.GetTickData(BHPortraitActivity.this, setcode, (String)codeObject,(short) 0,(short)50, taskViewType, (short)2001);
				}
			}, 200);
			postDelayed(new Runnable() {
				public void run() {
					mEComView.m_thControl.OnTimer(4099,0);
				}
			}, 400);
		}
	};
	/**
	 * 获取订货信息等
	 */
	private void getData(){
		// Without a network it only shows a long toast, but the refresh timer started in onResume
		// still runs. The 200 ms sleep blocks the calling thread, which is the main thread when
		// called from onCreate; an interrupt is only logged.
		if(NetStateUtil.isNetworkAvailable()){
			StockService.GetCurrStockData(this, setcode, (String) codeObject,taskViewType, (short) 1002);
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			StockService.GetTickData(this, setcode, (String)codeObject,(short) 0,(short)50, taskViewType, (short)1002);
		}else{
			Toast.makeText(BHPortraitActivity.this, "没有网络连接,请设置!", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only onFling acts; every other callback does nothing and returns false.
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
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			
			// A mostly horizontal fling to the right opens the previous entry in the in-memory
			// list, one to the left the next one. This screen closes only when a neighbour is
			// found.
			if (Math.abs(velocityX) <= Math.abs(velocityY))
				return false; // a mostly vertical fling scrolls the page
			// Example: if the current entry has index 10, a right fling opens 9 and a left fling
			// opens 11. If GetMemStkInfo gives null for that index, the screen stays open but the
			// fling is still reported as handled.
			if (velocityX > 0) { //向右滑动时  得到该股票的上一级股票
				if (mSimcodeinfo == null)
					return false;
				stockIndex = mEgetData.GetIndex(mSimcodeinfo.setcode, mSimcodeinfo.Code);
				stockIndex = stockIndex - 1;
				//重新获取前面一支股票
				
				sim_codeinfo tmpinfo = mEgetData.GetMemStkInfo(stockIndex);
				if (tmpinfo != null) {
					mSimcodeinfo = tmpinfo;
					// IntentUtil opens the screen for the new entry before this one finishes.
					IntentUtil.toActivity(mSimcodeinfo, BHPortraitActivity.this);
					BHPortraitActivity.this.finish();
				}

			} else {
				if (mSimcodeinfo == null)
					return false;
				stockIndex = mEgetData.GetIndex(mSimcodeinfo.setcode, mSimcodeinfo.Code);
				stockIndex = stockIndex + 1;
				sim_codeinfo tmpinfo = mEgetData.GetMemStkInfo(stockIndex);
				if (tmpinfo != null) {
					mSimcodeinfo = tmpinfo;
					IntentUtil.toActivity(mSimcodeinfo, BHPortraitActivity.this);
					BHPortraitActivity.this.finish();
				}
			}
			return true;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

	};

	/**
	 * Created at construction with the listener above; onTouch feeds it every event from the two
	 * header rows.
	 */
	private GestureDetector mDetector = new GestureDetector(mOnGestureListener);

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return mDetector == null ? false : mDetector.onTouchEvent(event);
	}
	

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// 判断手机的朝向(横向/竖屏)
		int orient = getResources().getConfiguration().orientation;

		// Only landscape hands over to BHLandActivity with the same code and market and then
		// finishes; undefined and portrait keep this screen.
		switch (orient) {
		case Configuration.ORIENTATION_UNDEFINED:
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			Intent intent = new Intent();
			intent.setClass(BHPortraitActivity.this, BHLandActivity.class);
			intent.putExtra("code", ((String) codeObject));
			intent.putExtra("setcode", setcode);
			startActivity(intent);
			this.finish();
			break;
		}
		super.onConfigurationChanged(newConfig);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Restarts polling each time the screen returns to the foreground; onPause stops it.
		startTask();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stopping the schedule first means no new refresh messages are posted while the views are
		// being cleared.
		stopTask();
		// drops what the refresh tick posted: it uses the views cleared below
		handler.removeCallbacksAndMessages(null);
		mEComView = null;
		animationTab = null;
		pankouview = null;
		System.gc();   
	}
	
	//转换指标
	private void doChangeZb(int type) {
		// Indicator menu types 0 to 5 each send ZBINDEX with a fixed pair of arguments. Example:
		// type 3 sends PadMsg(6046, 11, 10). Other types send nothing.
		switch (type) {
		case 0: // 分时
			mEComView.PadMsg(ZBINDEX, 19, 0);
			break;
		case 1: // MACD
			mEComView.PadMsg(ZBINDEX, 0, 0);
			break;
		case 2: // KDJ
			mEComView.PadMsg(ZBINDEX, 14, 0);
			break;
		case 3: // BIAS
			mEComView.PadMsg(ZBINDEX, 11, 10);
			break;
		case 4: // WR
			mEComView.PadMsg(ZBINDEX, 18, 13);
			break;
		case 5: // RSI
			mEComView.PadMsg(ZBINDEX, 15, 15);
			break;
		}
	}
	/**
	 * Runs on the executor thread and only posts message 0, so every request and chart call
	 * happens on the main thread in the handler.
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
	 * 开启定时器
	 */
	public void startTask() {
		// Stopping first keeps repeated onResume calls from stacking executors. The first run
		// comes one full period after start: a rate of 5 fires at 5 s, 10 s, and so on. A rate of
		// 0 or less makes scheduleAtFixedRate throw IllegalArgumentException.
		stopTask();
		int time = AppContext.hqRefreshRate;
		mScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		mScheduledExecutorService.scheduleAtFixedRate(new StockTask(), time, time, TimeUnit.SECONDS);
	}
	/**
	 * 停止定时器
	 */
	public void stopTask() {
		if (mScheduledExecutorService != null) {
			// shutdownNow cancels the schedule and interrupts a run in progress; clearing the
			// field lets the next startTask build a new executor.
			mScheduledExecutorService.shutdownNow();
			mScheduledExecutorService = null;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Paired with startTask in onResume, so quotes are polled only while the screen is in the
		// foreground.
		stopTask();
	}
	@Override
	public void onStop() {
		super.onStop();
	}
}
