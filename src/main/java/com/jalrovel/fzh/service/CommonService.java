/*
 * Runs app-wide background jobs on a single worker thread. The static addTaskToExecute overloads
 * put CommonTask objects on a shared priority queue, ordered by the comparator that CommonTask
 * supplies. ProcessDataThread takes tasks one at a time, and toProcessTask runs the job chosen by
 * the task id, packs any result into a Message and posts it to CommonServiceHandler. That handler
 * is built on the main thread and passes the result to the task's UIListener. Because the queue is
 * static, tasks can be queued before the service starts; they are run once onCreate starts the
 * worker.
 */
package com.jalrovel.fzh.service;

import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.jalrovel.fzh.entity.CommonTask;
import com.jalrovel.fzh.entity.NewsCenterCategory;
import com.jalrovel.fzh.entity.StockCode;
import com.jalrovel.fzh.stock.bean.KeyGuyContent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * 公共接口服务类
 */

public class CommonService extends Service {
	/**
	 * Static and shared by every caller. The initial capacity of 11 only sizes the heap at first;
	 * the queue grows without a bound.
	 */
	private static final PriorityBlockingQueue<CommonTask> taskQueue = new PriorityBlockingQueue<CommonTask>(
			11, new CommonTask());// 优先处理任务队列
	private Thread processDataThread;// 任务队列
	@SuppressWarnings("unused")
	private SQLiteDatabase db;
	private CommonServiceHandler handler;
	private static StockSearchHandler searchHandler;
	/**
	 * Read by the worker at the top of each loop. onDestroy clears it, but the worker checks it
	 * only after take() returns, so it stops after the next task arrives.
	 */
	private static boolean isRun = false;// 任务队列.while(true)
	private static final String TAG = "CommonService";
	private static final String FILE_NAME = "NewsSettingData.cfg";// 自定义栏目配置文件
	public static boolean isJump=false;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		isRun = true;
		// Built in onCreate on the main thread, so refreshUI callbacks run on the UI thread. Both
		// exist before the thread starts: tasks queued before the service may run at once.
		handler = new CommonServiceHandler();
		searchHandler = StockSearchHandler.getInstance(this);

		processDataThread = new Thread(new ProcessDataThread());
		processDataThread.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// Each start request queues task 18. START_NOT_STICKY keeps the system from re-creating
		// the service after it is killed.
		CommonService.addTaskToExecute(18);
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isRun = false;
		isJump=false;
		Log.e(TAG, "=== CommonService onDestroy ===");
	}

	public static void addTaskToExecute(UIListener uiListener,
			Map<? extends Object, ? extends Object> map, int TaskId) {
		// A new search drops the pending searches, so just the latest query is processed; other
		// tasks stay queued.
		if (TaskId == 3)// 选股代码搜索
			taskQueue.removeIf(t -> t.getTaskId() == 3);
		// uiListener may be null in this overload; the handler's NullPointerException catch then
		// skips the callback.
		CommonTask task = new CommonTask(TaskId);
		task.setmUIListener(uiListener);
		task.setTaskParamas(map);
		taskQueue.put(task);
	}

	public static void addTaskToExecute(Map<? extends Object, ? extends Object> map, int TaskId) {
		CommonTask task = new CommonTask(TaskId);
		task.setTaskParamas(map);
		// A no-op listener lets the handler's refreshUI call go through for tasks queued without a
		// callback.
		task.setmUIListener(new UIListener(){
			public void refreshUI(Object... obj) { }
		});
		taskQueue.put(task);
	}
	public static void addTaskToExecute(int TaskId) {
		CommonTask task = new CommonTask(TaskId);
		task.setTaskParamas( new HashMap<Object, Object>());
		task.setmUIListener(new UIListener(){
			public void refreshUI(Object... obj) { }
		});
		taskQueue.put(task);
	}
	private class ProcessDataThread implements Runnable {
		@Override
		public void run() {
			Thread.currentThread().setName("ProcessDataThread");
			// Any exception, including an interrupt while waiting in take(), is logged, and the
			// loop goes on.
			while (isRun) {
				
				try {
					CommonTask currentTask = taskQueue.take();
					toProcessTask(currentTask);
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				} 
				
				
			}
		}
	} 

	/**
	 * 描述：公共Service处理Handler
	 */

	private static class CommonServiceHandler extends Handler {
		public void handleMessage(Message msg) {
			// A NullPointerException, for example from a null listener, is swallowed and that
			// message is dropped.
			try {
				// msg.what holds the task id. Ids with no case here, such as 1 and 4, produce no
				// callback. Ids 9 and 10 pass the id first, followed by the size string or "0".
				switch (msg.what) {
				case 2:
					ArrayList<NewsCenterCategory> customCategorys = msg
							.getData().getParcelableArrayList("categorys");// 自定义栏目
					((CommonTask) msg.obj).getmUIListener().refreshUI(
							customCategorys);
					break;
				case 3:
					ArrayList<StockCode> stockCodeList = msg.getData()
							.getParcelableArrayList("stocks");
					((CommonTask) msg.obj).getmUIListener().refreshUI(
							stockCodeList);
					break;
				case 9:
					String cacheSize = msg.getData().getString("CacheSize");// 缓存大小
					((CommonTask) msg.obj).getmUIListener().refreshUI(
							9, cacheSize);
					break;
				case 10:
					((CommonTask) msg.obj).getmUIListener().refreshUI(
							10, "0");
					break;
				}
			} catch (NullPointerException e) {
			}
		}
	}

	/**
	 * 公共Service任务处理
	 * 
	 * @param task
	 */

	@SuppressWarnings("unchecked")
	private void toProcessTask(CommonTask task) {
		// The message carries the task itself so the handler can reach the task's listener.
		Message msg = new Message();
		msg.what = task.getTaskId();
		msg.obj = task;
		try {
			switch (task.getTaskId()) {
			case 1:
				taskNewsWriteSetting(task);
				break;
			case 2:
				Bundle newsSetBundle = new Bundle();// 栏目配置
				newsSetBundle.putParcelableArrayList("categorys",
						taskNewsReadSetting(task));
				msg.setData(newsSetBundle);
				break;
			case 3:
				Bundle stockSearchBundle = new Bundle();
				stockSearchBundle.putParcelableArrayList("stocks",
						taskStockSearch(task));
				msg.setData(stockSearchBundle);
				break;
			case 4:
				searchHandler = StockSearchHandler.getInstance(this);
				break;
			case 9:
				String size = taskGetCacheSize();
				Bundle cacheSizeBundle = new Bundle();
				cacheSizeBundle.putSerializable("CacheSize", size);
				msg.setData(cacheSizeBundle);
				break;
			case 10:
				taskDeleteCacheFile(this.getCacheDir());
				break;
			}
		} catch (Exception e) {
			Log.i("commservice", e.toString());
		}
		// The message is sent even when the job threw. Message.getData() then gives an empty
		// Bundle, so the listener of task 2 or 3 receives null instead of a list.
		handler.sendMessage(msg);
	}

	/**
	 * 
	 * 获取缓存大小
	 * 
	 * @return
	 */
	private String taskGetCacheSize() {
		// 获取应用程序缓存目录文件
		long size = 0;
		File file1 = this.getCacheDir();
		File file2 = this.getFilesDir();// 保存配置等信息
		File files[] = { file1, file2 };
		for (File dir : files) {
			size += getFileSize(dir);
		}
		size = size / 1024;
		String cacheSize = String.valueOf(size) + "KB";
		// size is in KB here, and the text switches to whole megabytes only from 2048 KB. For
		// example, 3,500,000 bytes is 3417 KB, and 3417/1024 = 3 gives "3M". 1,500,000 bytes is
		// 1464 KB, and 1464/1024 = 1 keeps "1464KB".
		if (size / 1024 > 1) {
			cacheSize = String.valueOf(size / 1024) + "M";
		}
		return cacheSize;
	}

	/**
	 * 递归方法 计算应用程序缓存目录内文件大小
	 * 
	 * @param file
	 * @return
	 */
	private long getFileSize(File file) {
		long size = 0;

		// Returns 0 for a null argument, a missing path or a plain file; each subdirectory adds
		// its own total through recursion.
		if (file == null || !file.exists() || !file.isDirectory()) {
			return size;
		}
		File flist[] = file.listFiles();
		for (File child : flist) {
			if (child.isFile()) {
				size += child.length();

			} else if (child.isDirectory()) {
				size += getFileSize(child);
			}
		}
		return size;
	}

	/**
	 * 
	 * 清除应用程序缓存目录文件
	 */
	private void taskDeleteCacheFile(File file) {
		if (file == null || !file.exists() || !file.isDirectory()) {
		} else {
			File flist[] = file.listFiles();
			for (File child : flist) {
				if (child.isFile()) {
					child.delete();
				} else if (child.isDirectory()) {
					taskDeleteCacheFile(child);
				}
			}
			// Children are removed first because File.delete fails on a non-empty directory. The
			// directory passed in, here the cache dir itself, is removed last.
			file.delete();
		}

	}

	/**
	 * 
	 * 写入栏目配置文件
	 */
	@SuppressWarnings("unchecked")
	private void taskNewsWriteSetting(CommonTask task) {
		ArrayList<NewsCenterCategory> categorys = (ArrayList<NewsCenterCategory>) task
				.getTaskParamas().get("categorys");
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			// MODE_PRIVATE replaces any earlier file, and the whole list is serialized as one
			// object.
			fos = this.openFileOutput(FILE_NAME, MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(categorys);
			oos.flush();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		} finally {
			try {
				if (oos != null) {
					// The object stream is closed before the file stream it wraps; close failures
					// are only logged.
					oos.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				Log.e(TAG, e.toString());
			}

		}
	}

	/**
	 * 
	 * 读取栏目配置文件
	 * 
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private ArrayList<NewsCenterCategory> taskNewsReadSetting(CommonTask task) {
		// Stays null when the file does not exist yet or cannot be read, and that null is what
		// task 2 delivers to its listener.
		ArrayList<NewsCenterCategory> customCategorys = null;
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(openFileInput(FILE_NAME));
			customCategorys = (ArrayList<NewsCenterCategory>) ois.readObject();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		} finally {
			try {
				if (ois != null)
					ois.close();
			} catch (IOException e) {
				Log.e(TAG, e.toString());
			}
		}
		return customCategorys;
	}

	/**
	 * 
	 * 选股代码搜索
	 * 
	 * @param task
	 * @return
	 */
	private ArrayList<StockCode> taskStockSearch(CommonTask task) {// 选股代码搜索
		@SuppressWarnings("unchecked")
		Map<String, String> param = (Map<String, String>) task
				.getTaskParamas();

		// The query is read from the "code" key of the task parameters.
		KeyGuyContent[] sks = searchHandler.searchStockByMemory(param
				.get("code"));

		ArrayList<StockCode> list = new ArrayList<StockCode>();
		for (KeyGuyContent kc : sks) {
			// A null name marks the end of the filled results, so the loop stops at the first one.
			if (kc.name == null) {
				break;
			}
			StockCode stk = new StockCode();
			// Content bytes are turned into the code string using the platform default charset.
			stk.setCode(new String(kc.Content));
			stk.setName(kc.name);
			stk.setSetcode(kc.setcode);
			list.add(stk);
		}
		return list;
	}
}
