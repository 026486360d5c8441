/*
 * Splash screen that copies the bundled SQLite databases, checks the network and starts the stock
 * and common services, then waits for their broadcasts. A single receiver handles three broadcast
 * actions: a server connection result, per-market code-loading progress and a local-load result.
 * Each success path either requests host data or moves on to MainActivity, and each failure shows
 * a dialog whose button stops both services and ends the process.
 */
package com.jalrovel.fzh.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrovel.fzh.R;
import com.jalrovel.fzh.service.CommonService;
import com.jalrovel.fzh.service.StockService;
import com.jalrovel.fzh.service.UIListener;
import com.jalrovel.fzh.stock.EGetData;
import com.jalrovel.fzh.stock.Global;
import com.jalrovel.fzh.utils.NetStateUtil;
import com.jalrovel.fzh.utils.SqliteUtil;
import com.umeng.analytics.MobclickAgent;

/************************************************************************/
/* 启动加载页面                                                          */
/************************************************************************/
public class StartActivity extends FragmentActivity implements UIListener{

	/* 从服务器获取数据 */
	private EGetData m_pGetData = new EGetData();
	
	// UI元件
	private ProgressBar loadBar;
	private TextView typeText;
	private TextView loadText;
	private LinearLayout loadLayout;
	
	// 状态
	private int loadprog;
	/**
	 * Latest progress reported per market; each broadcast replaces its market's value and the bar
	 * shows their sum.
	 */
	private int m_nSZRcv,m_nSHRcv,m_nSFRcv,m_nSCRcv,m_nDCRcv,m_nZCRcv,m_nBHRcv;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		
		// The databases are copied before the services start in init, which runs only after this.
		SqliteUtil.copySqliteAndZip(this, "djrjstk");
		SqliteUtil.copySqlite(this, "hqinfo");
		
		// 注册广播
		registerReceiver(receiver, new IntentFilter("CONNECT_SERVER_SUCCESS"));
		// One receiver is registered under three filters; the single unregisterReceiver in
		// onDestroy removes all of them.
		registerReceiver(receiver, new IntentFilter("HQ_CODE_SUCCESS"));
		registerReceiver(receiver, new IntentFilter("LOAD_LOCA_SUCCESS"));
		
		init();
	}

	/************************************************************************/
	/* 初始化                                                                           */
	/************************************************************************/
	private void init() {
		loadBar  = (ProgressBar) findViewById(R.id.loading_bar);
		typeText = (TextView) findViewById(R.id.load_type);
		loadText = (TextView) findViewById(R.id.load_text);
		loadLayout = (LinearLayout) findViewById(R.id.load_layout);
		
		if(NetStateUtil.isNetworkAvailable()){
			// 启动服务
			StockService.setInitActivity(StartActivity.this);
			startService(new Intent(this, StockService.class));
			startService(new Intent(this, CommonService.class));
		}else{
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
			alertBuilder.setIcon(android.R.drawable.ic_dialog_alert);
			alertBuilder.setMessage("网络连接错误，请检查网络！");
			alertBuilder.setNeutralButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					StartActivity.this.finish();
					// Finishing alone would leave the process running, so it is killed here.
					System.exit(0);
				}
			});
			alertBuilder.show();
		}
	}

	@Override
	public void onResume() {
		super.onResume();		
		// Analytics session tracking needs onResume and onPause called in pairs.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void refreshUI(Object... sub) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 反注册广播
		unregisterReceiver(receiver);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back stops both services and kills the process, so the super call below matters only
			// for other keys.
			exit();
		}
		return super.onKeyDown(keyCode, event);
	}

	/************************************************************************/
	/* 退出系统                                                             */
	/************************************************************************/
	private void exit() {
		// 退出
		stopService(new Intent(this, StockService.class));
		stopService(new Intent(this, CommonService.class));
		StartActivity.this.finish();
		System.exit(0);
	}
	
	/************************************************************************/
	/* 接收网络连接消息                                                              */
	/************************************************************************/
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts that arrive after finish() are ignored, so no dialog or second
			// MainActivity is started from a closing screen.
			if(!StartActivity.this.isFinishing()){
				if ("CONNECT_SERVER_SUCCESS".equals(action)) {
					int mold = intent.getIntExtra("mold", -1);
					// A mold of 0 means connected. Any other value, including the -1 default when
					// the extra is missing, shows the error dialog.
					if (mold == 0) {
						// 说明连接服务器成功
						m_pGetData.GetHostMoreInfo(StartActivity.this, (byte) 1);
					} else {
						AlertDialog.Builder alertBuilder = new AlertDialog.Builder(StartActivity.this);
						alertBuilder.setIcon(android.R.drawable.ic_dialog_alert);
						alertBuilder.setMessage("服务器连接错误，请检查网络！");
						alertBuilder.setNeutralButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								exit();
							}
						});
						alertBuilder.show();
					}
				}else if ("HQ_CODE_SUCCESS".equals(action)) {
					loadLayout.setVisibility(View.VISIBLE);
					int loadCount = Integer.valueOf(Global.all_hq_code_count);
					loadBar.setMax(loadCount);
					String str = "";
					int progress = intent.getIntExtra("progress",0);
					short type = intent.getShortExtra("type", (short) -1);
					
					// Types 0, 1 and 3 to 7 each set one market counter. An unlisted type leaves
					// the label empty and the counters unchanged, though the bar is still redrawn.
					if(type == 0){
						str = "加载深圳股票代码 ";
						m_nSZRcv = progress;
					}else if(type == 1){
						m_nSHRcv = progress;
						str = "加载上海股票代码 ";
					}else if(type == 3){
						m_nSFRcv = progress;
						str = "加载上海期货代码 ";
					}else if(type == 4){
						m_nSCRcv = progress;
						str = "加载上海商品代码 ";
					}else if(type == 5){
						m_nDCRcv = progress;
						str = "加载大连商品代码 ";
					}else if(type == 6){
						m_nZCRcv = progress;
						str = "加载郑州商品代码 ";
					}else if(type == 7){
						m_nBHRcv = progress;
						str = "加载渤海商品代码 ";
					}
					else if(type == 100){
						loadLayout.setVisibility(View.GONE);
						Intent it = new Intent(StartActivity.this, MainActivity.class);      
			            startActivity(it);      
			            finish();
					}
					// Example: with a total code count of 1000, Shenzhen at 300 and Shanghai at
					// 200 give a progress of 500. The label then shows 500*100/1000, which is 50%.
					// Multiplying before dividing keeps integer division from truncating each
					// ratio to 0.
					loadprog = m_nSZRcv + m_nSHRcv + m_nSFRcv + m_nSCRcv + m_nDCRcv + m_nZCRcv + m_nBHRcv ;
					loadBar.setProgress(loadprog);
					loadText.setText(loadprog*100/loadCount+"%");
					typeText.setText(str);
				} else if (action.equals("LOAD_LOCA_SUCCESS")) {// 加载初始化代码
					// Only a type of 0 counts as success. A missing extra defaults to -1 and shows
					// the failure dialog.
					int type = intent.getIntExtra("type", -1);
						if(type == 0){
							loadLayout.setVisibility(View.GONE);
							Intent it = new Intent(StartActivity.this,MainActivity.class);
							startActivity(it);
							finish();
						}else{
							AlertDialog.Builder alertBuilder = new AlertDialog.Builder(StartActivity.this);
							alertBuilder.setIcon(android.R.drawable.ic_dialog_alert);
							alertBuilder.setMessage("初始化失败，请重新打开！");
							alertBuilder.setNeutralButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									exit();
								}
							});
							alertBuilder.show();
						}
				}
			}
		}
	};
	
}
