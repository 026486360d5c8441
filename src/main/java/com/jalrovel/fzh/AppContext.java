/*
 * Application subclass that holds process-wide static state. On creation it initialises the
 * persistence helper, publishes itself in context, and loads ConfigData, which getConfigData
 * returns; that value is null until onCreate has run.
 */
package com.jalrovel.fzh;

import android.app.Application;
import android.os.Handler;

import com.jalrovel.fzh.entity.ConfigData;
import com.jalrovel.fzh.stock.bean.gqbq_data;
import com.jalrovel.fzh.utils.PersistentHelper;

public class AppContext extends Application {
	public static final String HOST = "203.0.113.10";
	public static final String PORT = "8899";
	public static AppContext context;
	public static gqbq_data g_gqbq;
	public static Handler mHandler=new Handler();
	public static short SORTTYPR=6;
	public static short stype=0;
	/**
	 * BHLandActivity.startTask reads this as both the first delay and the period, in seconds, of
	 * its quote refresh.
	 */
	public static int hqRefreshRate = 10;
	public static boolean optionalIsChange=false ;
	private static ConfigData configData=null;
	@Override
	public void onCreate() {
		super.onCreate();
		/**
		 * 初始化持久化对象
		 */
		PersistentHelper.init(this);
		context = this;
		configData = ConfigData.getInstance(this);
		configData.readConfigData();
	}
	 public static ConfigData getConfigData() {
			return configData;
		}

		public static void setConfigData(ConfigData configData) {
			AppContext.configData = configData;
		}
	
}
