package com.jalrovel.fzh.exception;

import android.content.Context;
import android.util.Log;

/**
 * 全局异常
 */
public class TradeGlobalException  implements Thread.UncaughtExceptionHandler {
	 /**
	  * The tag text differs from the class name; log filters must match this string.
	  */
	 private static final String TAG = "TuanGlobalException";
	 private Thread.UncaughtExceptionHandler mOriginHandler;
	 private String mThreadName;
	 private Context mContext;
	 
	 public void setThreadName(String tName){
		 Thread.currentThread().setName(tName);
	 }
	 
	 public TradeGlobalException(){
		 init();
	 }
	 
	 public TradeGlobalException(Context context){
		 mContext = context;
		 init();
	 }
	 
	 private void init(){
		 Thread t = Thread.currentThread();
		 // Name and handler are read at construction: the handler installed before this one is
		 // the constructing thread's; the log names the failing thread t.
		 mThreadName = t.getName();
		 mOriginHandler = t.getUncaughtExceptionHandler();
	 }
	 
	@Override
	public void uncaughtException(Thread t, Throwable e) {
		System.out.println(TAG);
		System.out.println("ThreadName::" + t.getName());
		
		e.printStackTrace();
		
		//只是记录程序异常，还没发送
		Log.d(TAG, "uncaught exception in thread " + t.getName());
		Log.d(TAG, "exception info:", e);
		
		// Forwarding keeps the previous handler's behaviour. With no previous handler the
		// exception is only printed and logged.
		if (mOriginHandler != null){
			mOriginHandler.uncaughtException(t, e);
		}
		
		if(mContext == null){
		}
	}

}
