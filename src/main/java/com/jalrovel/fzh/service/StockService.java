/*
 * Runs a background service that owns the quote-server connection, carrying request packets out to
 * it and reply data back to screens. Static builders pack a request into the shared m_ReqBuffer,
 * using two-byte fields written by Util.intToHByte, and pass it to SendIt, which queues a copy as
 * a StockTask. The AccessNetData thread takes tasks one at a time and hands each to EComm through
 * doDataTask. EComm posts results to StockServiceHandler, which parses them with one shared
 * EGetData and either calls refreshUI on the task's listener or drives the download of the market
 * code tables into EGetData.head and per-market files. Tasks queued before onCreate wait until
 * onCreate starts the consumer thread.
 */
package com.jalrovel.fzh.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.jalrovel.fzh.AppContext;
import com.jalrovel.fzh.entity.ConfigData;
import com.jalrovel.fzh.entity.ServerInfo;
import com.jalrovel.fzh.stock.EComm;
import com.jalrovel.fzh.stock.EGetData;
import com.jalrovel.fzh.stock.Global;
import com.jalrovel.fzh.stock.Util;
import com.jalrovel.fzh.stock.bean.autobase_req;
import com.jalrovel.fzh.stock.bean.emb_combhq_req;
import com.jalrovel.fzh.stock.bean.emb_gghq_req;
import com.jalrovel.fzh.stock.bean.emb_multihq_req;
import com.jalrovel.fzh.stock.bean.emb_tick_req;
import com.jalrovel.fzh.stock.bean.gqbq_data;
import com.jalrovel.fzh.stock.bean.remote_baseinfo2;
import com.jalrovel.fzh.stock.bean.sim_codeinfo;
import com.jalrovel.fzh.stock.bean.sim_codeinfo_local;
import com.jalrovel.fzh.stock.bean.sim_hqinfo;
import com.jalrovel.fzh.utils.PersistentHelper;
import com.jalrovel.fzh.utils.PreferencesUtil;
import com.jalrovel.fzh.utils.ToastUtil;
import com.jalrovel.fzh.utils.UIHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * Request builders and the task queue are static, so screens can call them without a service
 * instance; the handler, the parser and the download counters belong to the running instance.
 */
public class StockService extends Service {
	// 用来存放请求任务数据的队列。
	private static PriorityBlockingQueue<StockTask> mDataTaskQueue = new PriorityBlockingQueue<StockTask>(100);
	/**
	 * Set in onCreate from AppContext; supplies the data_file prefix for the cached code files and
	 * the server list that ConnectThread falls back on.
	 */
	private static ConfigData config;
	private PersistentHelper mPersistentHelper;
	/**
	 * Controls the consumer loop, but the loop reads it only after take returns, so a thread
	 * blocked on an empty queue stays blocked after this turns false.
	 */
	private static boolean isRun = false;
	/**
	 * Turns true only when the last market (7) finishes downloading and is saved; loading the
	 * cached files in the req 13 branch leaves it unchanged.
	 */
	public static boolean mInitData = false;
	/**
	 * Receives refreshUI(1) when the download ends and is passed to every host info request; the
	 * reference is static, so it outlives the service until it is replaced.
	 */
	private static UIListener initActivity;
	private EComm mConn;
	private Thread mAccessNetDataTaskThread;
	/**
	 * Built with the no-argument Handler constructor inside onCreate, which Android runs on the
	 * main thread, so every reply is handled on the main looper.
	 */
	public StockServiceHandler mHandler;
	
	public static void setInitActivity(UIListener initActivity) {
		StockService.initActivity = initActivity;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Registered before mConn exists; the receiver checks mConn for null, so a broadcast that
		// arrives early is dropped instead of failing.
		registerReceiver(receiver, new IntentFilter("NET_IS_CONNECT"));
		// 初始化通信相关的事件处理者
		mHandler = new StockServiceHandler();
		// The connection gets this handler, which is how its replies and timeouts reach
		// StockServiceHandler.
		mConn = new EComm(mHandler, this);
		config = AppContext.getConfigData();
		mPersistentHelper = PersistentHelper.getInstance();

		// doConnectIt(true) is called before start, so the flag is in place when the connection
		// thread begins running.
		mConn.doConnectIt(true);
		mConn.start();
		// isRun must be true before the consumer thread starts; otherwise its while loop exits at
		// once.
		isRun = true;
		// 开辟新线程接受任务数据并执行
		mAccessNetDataTaskThread = new Thread(new AccessNetData());
		mAccessNetDataTaskThread.start();
		// mConn is already set at this point, so ConnectThread skips its own construction branch
		// and only calls ConnectIt, off the main thread.
		new ConnectThread().start();
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("NET_IS_CONNECT".equals(intent.getAction())&&mConn!=null) {
				mConn.isNetConnect = true;
			}

		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
		// Both run flags are cleared and the server is closed before the process is killed;
		// anything still in the queue and all static state die with the process.
		isRun = false;
		EComm.isRun = false;
		mConn.CloseServer();
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(1);
	}

	/**
	 * Every request builder writes its packet into this one buffer; SendIt queues a copy.
	 */
	private static byte[] m_ReqBuffer = new byte[4096];
	

	/**
	 * Copies only the first nBufLen bytes, so the caller can overwrite the shared buffer with the
	 * next request at once. taskType becomes the task ID that the handler routes on (0 for parsed
	 * screen data, anything else for raw bytes), and req is recorded with the task.
	 */
	public static void SendIt(UIListener originUI, byte[] lpBuf, int nBufLen, int nMain, int nAssis, int taskType,
			int req) {

		StockTask st = new StockTask();
		st.setLpBuf(Arrays.copyOf(lpBuf, nBufLen));
		st.setnBufLen(nBufLen);
		st.setnMain(nMain);
		st.setnAssis(nAssis);
		st.setmUIListener(originUI);

		st.setiTaskID(taskType);
		st.setReq(req);
		// Can be called from any thread; put on this unbounded queue returns immediately.
		mDataTaskQueue.put(st);

	}

	@Override
	public IBinder onBind(Intent intent) {
		// Nothing binds to the service; clients reach it only through its static methods and
		// broadcasts.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_NOT_STICKY means the system does not recreate the service on its own after killing
		// it.
		return START_NOT_STICKY;
	}

	// 真正做IO操作的指令
	private void doDataTask(StockTask st) {
		// The listener is set per task just before sending, and since there is one consumer
		// thread, the connection's listener always belongs to the task sent last.
		mConn.setmUIListener(st.getmUIListener());
		// nMain and nAssis travel as ints in the task and are narrowed to short only here.
		mConn.SendIt(st.getLpBuf(), st.getnBufLen(), (short) st.getnMain(), (short) st.getnAssis(), st);
	}

	
	@SuppressLint("HandlerLeak")
	public class StockServiceHandler extends Handler {
		/**
		 * Holds the task of the message being handled; it is a field, not a local, so
		 * handleMessage is synchronized.
		 */
		StockTask st;

		@SuppressLint("HandlerLeak")
		@Override
		public synchronized void handleMessage(Message msg) {

			try {
				// Bundle.getInt returns 0 when the key is absent, so messages without an
				// exception_type pass 0 on to the listener.
				int exceptionType = msg.getData().getInt("exception_type");
				Bundle extras = msg.getData();
				// msg.obj may be null. Only the last two branches check st; in the others a null
				// task or listener raises the NullPointerException caught at the end, and that
				// message is dropped.
				st = (StockTask) msg.obj;
				// Message codes work as follows. 1 forwards wparam and lparam, 2 ends a task that
				// got no answer in time (EComm posts those past 30 s, 60 s for task ID 1), 3
				// carries host data and repeats the host info request through the static init
				// listener, and 5 shows toasts. Anything else is a data reply routed by its req
				// value.
				if (msg.what == 1) {
					st.getmUIListener().refreshUI(msg.what, msg.getData().getShort("req"),
							msg.getData().getInt("wparam"), msg.getData().getInt("lparam"), exceptionType);

				} else if (msg.what == Type.TYPE_TIMEOUT) {
					// Only task ID 0 gets refreshUI(10000) on the timeout; every expired task is
					// then removed from the connection by its key.
					if (st.getiTaskID() == 0) {
						st.getmUIListener().refreshUI(10000);
					}
					mConn.removeStockTask(st.getStockTaskKey());
				} else if (msg.what == Type.TYPE_UPDATEHOSTMORE) {
					m_pGetData.setM_lpBuf((msg.getData().getByteArray("data")));
					m_pGetData.GetHostMoreInfo(initActivity, (byte) 0x1);

				} else if (msg.what == Type.TYPE_STATESHOW) {
					extras = msg.getData();
					// Type 0 shows the text only while the app is in front and otherwise cancels
					// the current toast. Type 2 cancels, then shows a custom toast and broadcasts
					// CONNECT_SERVER_SUCCESS with "mold", again only in front. Any other type does
					// nothing.
					if (extras.getInt("type") == 0) {
						// 显示toast 信息
						if (isRunningForeground()) {
							ToastUtil.showMessage(StockService.this, extras.getString("info"));
						} else {
							ToastUtil.cancelCurrentToast();
						}
					} else if (extras.getInt("type") == 2) {
						ToastUtil.cancelCurrentToast();
						// 当前应用是否在前台
						if (isRunningForeground()) {
							UIHelper.showCustomToast(StockService.this, extras.getString("info"));
							Intent intent = new Intent();
							intent.putExtra("mold", extras.getInt("mold"));
							intent.setAction("CONNECT_SERVER_SUCCESS");
							sendBroadcast(intent);
						}
					}
				} else { // 其他数据返回处理
					// The same intent carries each progress broadcast; extras are overwritten per
					// reply, so "progress" is an entry count, except for the final broadcast,
					// which sends 100 with type 100.
					Intent intent = new Intent();
					intent.setAction("HQ_CODE_SUCCESS");
					// Code-table download, in market order 0, 1, 3, 4, 5, 6, 7 (2 is never
					// fetched). Each reply's ACK returns how many entries it parsed, which is
					// added to that market's counter. Example: total 2500 and replies of 800, 800,
					// 800 and 100 take the counter through 800, 1600, 2400 and 2500; the fourth
					// reply saves market 0 and asks for market 1 from its own counter. The
					// counters are never reset here, so a finished market is skipped by later
					// replies.
					if (msg.getData().getShort("req") == 4201
							|| msg.getData().getShort("req") == 1104) {
						m_pGetData.setM_lpBuf((msg.getData().getByteArray("data")));
						if (m_nSZRcv < (EGetData.m_InModeAns.szstocknum)) {

							// The counter passed in is the start offset the parser writes from, so
							// it must be the value before this reply is added.
							m_nSZRcv += m_pGetData.GetNewGPInfACK((short) (0x00), (short) m_nSZRcv);
							intent.putExtra("progress", m_nSZRcv);
							intent.putExtra("type", (short) 0x0);
							sendBroadcast(intent);

							if (m_nSZRcv < (EGetData.m_InModeAns.szstocknum)) {

								m_pGetData.GetNewGPInf((short) (0x00), (short) m_nSZRcv);
							} else {
								saveCode((short) 0);
								m_pGetData.GetNewGPInf((short) (0x01), (short) m_nSHRcv);
							}

						} else if (m_nSHRcv < (EGetData.m_InModeAns.shstocknum)) {
							m_nSHRcv += m_pGetData.GetNewGPInfACK((short) (0x01), (short) m_nSHRcv);
							intent.putExtra("progress", m_nSHRcv);
							intent.putExtra("type", (short) 0x1);
							sendBroadcast(intent);

							if (m_nSHRcv < (EGetData.m_InModeAns.shstocknum)) {

								m_pGetData.GetNewGPInf((short) (0x01), (short) m_nSHRcv);
							} else {

								saveCode((short) 1);
								m_pGetData.GetNewGPInf((short) (0x03), (short) m_nSFRcv);
							}

						} else if (m_nSFRcv < (EGetData.m_InModeAns.sfstocknum)) {
							m_nSFRcv += m_pGetData.GetNewGPInfACK((short) (0x03), (short) m_nSFRcv);
							intent.putExtra("progress", m_nSFRcv);
							intent.putExtra("type", (short) 0x3);
							sendBroadcast(intent);

							if (m_nSFRcv < (EGetData.m_InModeAns.sfstocknum)) {

								m_pGetData.GetNewGPInf((short) (0x03), (short) m_nSFRcv);
							} else {

								saveCode((short) 3);
								m_pGetData.GetNewGPInf((short) (0x04), (short) m_nSCRcv);
							}

						} else if (m_nSCRcv < (EGetData.m_InModeAns.scstocknum)) {
							m_nSCRcv += m_pGetData.GetNewGPInfACK((short) (0x04), (short) m_nSCRcv);
							intent.putExtra("progress", m_nSCRcv);
							intent.putExtra("type", (short) 0x4);
							sendBroadcast(intent);

							if (m_nSCRcv < (EGetData.m_InModeAns.scstocknum)) {

								m_pGetData.GetNewGPInf((short) (0x04), (short) m_nSCRcv);
							} else {

								saveCode((short) 4);
								m_pGetData.GetNewGPInf((short) (0x05), (short) m_nDCRcv);
							}

						} else if (m_nDCRcv < (EGetData.m_InModeAns.dcstocknum)) {
							m_nDCRcv += m_pGetData.GetNewGPInfACK((short) (0x05), (short) m_nDCRcv);
							intent.putExtra("progress", m_nDCRcv);
							intent.putExtra("type", (short) 0x5);
							sendBroadcast(intent);

							if (m_nDCRcv < (EGetData.m_InModeAns.dcstocknum)) {

								m_pGetData.GetNewGPInf((short) (0x05), (short) m_nDCRcv);
							} else {

								saveCode((short) 5);
								m_pGetData.GetNewGPInf((short) (0x06), (short) m_nZCRcv);
							}

						} else if (m_nZCRcv < (EGetData.m_InModeAns.zcstocknum)) {
							m_nZCRcv += m_pGetData.GetNewGPInfACK((short) (0x06), (short) m_nZCRcv);
							intent.putExtra("progress", m_nZCRcv);
							intent.putExtra("type", (short) 0x6);
							sendBroadcast(intent);

							if (m_nZCRcv < (EGetData.m_InModeAns.zcstocknum)) {

								m_pGetData.GetNewGPInf((short) (0x06), (short) m_nZCRcv);
							} else {

								saveCode((short) 6);
								m_pGetData.GetNewGPInf((short) (0x07), (short) m_nBHRcv);
							}

						} else if (m_nBHRcv < (EGetData.m_InModeAns.bhstocknum)) {
							m_nBHRcv += m_pGetData.GetNewGPInfACK((short) (0x07), (short) m_nBHRcv);
							intent.putExtra("progress", m_nBHRcv);
							intent.putExtra("type", (short) 0x7);
							sendBroadcast(intent);

							if (m_nBHRcv < (EGetData.m_InModeAns.bhstocknum)) {

								m_pGetData.GetNewGPInf((short) (0x07), (short) m_nBHRcv);
							} else {

								// The last market also finishes the whole download: it marks the
								// data ready, tells the init listener, broadcasts the final
								// progress and then builds the pinyin lookup.
								saveCode((short) 7);
								mInitData = true;
								if (initActivity != null)
									initActivity.refreshUI(1);
								intent.putExtra("progress", 100);
								intent.putExtra("type", (short) 100);
								sendBroadcast(intent);
								m_pGetData.Translate();
							}

						}
					} else if (msg.getData().getShort("req") == 13) {
						m_pGetData.setM_lpBuf((msg.getData().getByteArray("data")));
						boolean initCode = m_pGetData.GetHostMoreInfoACK();
						if (initCode) {
							boolean isNeedUpdate = needUpdate(Global.g_hostmore_ans.szinfdate);
							if (isNeedUpdate)
								m_pGetData.GetStockNum((short) (0x00), 0L);
							else {
								// Array slots match market codes, so slot 2 stays null because no
								// market-2 file is ever written.
								sim_codeinfo_local[] codeinfo_local = new sim_codeinfo_local[8];
								String fileName = config.data_file + "_" + 0 + ".dat";
								sim_codeinfo_local codesSZ = (sim_codeinfo_local) mPersistentHelper
										.readObject(fileName);
								codeinfo_local[0] = codesSZ;
								fileName = config.data_file + "_" + 1 + ".dat";
								sim_codeinfo_local codesSH = (sim_codeinfo_local) mPersistentHelper
										.readObject(fileName);
								codeinfo_local[1] = codesSH;
								codeinfo_local[2] = null;
								fileName = config.data_file + "_" + 3 + ".dat";
								sim_codeinfo_local codesSF = (sim_codeinfo_local) mPersistentHelper
										.readObject(fileName);
								codeinfo_local[3] = codesSF;
								fileName = config.data_file + "_" + 4 + ".dat";
								sim_codeinfo_local codesSC = (sim_codeinfo_local) mPersistentHelper
										.readObject(fileName);
								codeinfo_local[4] = codesSC;
								fileName = config.data_file + "_" + 5 + ".dat";
								sim_codeinfo_local codesDC = (sim_codeinfo_local) mPersistentHelper
										.readObject(fileName);
								codeinfo_local[5] = codesDC;
								fileName = config.data_file + "_" + 6 + ".dat";
								sim_codeinfo_local codesZC = (sim_codeinfo_local) mPersistentHelper
										.readObject(fileName);
								codeinfo_local[6] = codesZC;
								fileName = config.data_file + "_" + 7 + ".dat";
								sim_codeinfo_local codesBH = (sim_codeinfo_local) mPersistentHelper
										.readObject(fileName);
								codeinfo_local[7] = codesBH;
								// Local load reports success with type 0 and failure with type -1
								// on the same LOAD_LOCA_SUCCESS action, so receivers must check
								// the extra.
								boolean loadCode = m_pGetData.loadAndUpdateLocalCodesSZ(codeinfo_local);
								m_pGetData.Translate();// 拼音码（键盘精灵搜索用）

								// 载入成功
								if (loadCode)
									sendBroadcast(new Intent("LOAD_LOCA_SUCCESS").putExtra("type", 0));
								else {
									sendBroadcast(new Intent("LOAD_LOCA_SUCCESS").putExtra("type", -1));
								}

							}
						} else {
							m_pGetData.GetHostMoreInfo(initActivity, (byte) 0x1);
						}

					} else if (msg.getData().getShort("req") == 1102) {
						m_pGetData.setM_lpBuf((msg.getData().getByteArray("data")));

						// Only parses the stock-count reply; this branch sends no broadcast and
						// calls no listener.
						m_pGetData.GetStockNumACK();
					} else if (st != null && st.getiTaskID() == 0) {// 其他个股界面的数据返回时
						msg.what = 2;
						if (msg.getData().getShort("req") == 4207) {
							st.getmUIListener().refreshUI(msg.what, msg.getData().getShort("req"), msg.getData().getByteArray("data"),
									exceptionType);
						} else if (msg.getData().getShort("req") == 4204) {
							m_pGetData.setM_lpBuf((msg.getData().getByteArray("data")));
							// The reply carries its own code and goes into a fresh object: screens
							// keep the one they get, and the code table keeps its book arrays.
							m_Hq = new sim_hqinfo();
							m_pGetData.GetCurrStockDataACK(m_pStkInfo, m_Hq);
							st.getmUIListener().refreshUI(msg.what, msg.getData().getShort("req"), m_Hq, exceptionType,
									extras);
						} else if (msg.getData().getShort("req") == 4203) {
							m_pGetData.setM_lpBuf((msg.getData().getByteArray("data")));
							// The parser fills objects in place, so all 100 are created first. The
							// listener always receives 100 slots, and any slot the reply does not
							// reach keeps a freshly constructed object.
							sim_hqinfo[] stockDataBuf = new sim_hqinfo[100];
							for (int i = 0; i < stockDataBuf.length; i++) {
								stockDataBuf[i] = new sim_hqinfo();
							}
							m_pGetData.GetMultiCurrStockDataExACK(stockDataBuf);
							st.getmUIListener().refreshUI(msg.what, msg.getData().getShort("req"), stockDataBuf,
									exceptionType, extras);
						} else if (msg.getData().getShort("req") == 4202) {
							m_pGetData.setM_lpBuf((msg.getData().getByteArray("data")));
							sim_hqinfo[] stockDataBuf = new sim_hqinfo[100];
							for (int i = 0; i < stockDataBuf.length; i++) {
								stockDataBuf[i] = new sim_hqinfo();
							}
							m_pGetData.GetMultiCurrStockDataACK(stockDataBuf);
							st.getmUIListener().refreshUI(msg.what, msg.getData().getShort("req"), stockDataBuf,
									exceptionType, extras);
						} else if (msg.getData().getShort("req") == 16) {
							m_pGetData.setM_lpBuf((msg.getData().getByteArray("data")));

							// A new object per reply, so a screen that keeps an earlier result is
							// not changed by later ones.
							remote_baseinfo2 pbase = new remote_baseinfo2();
							m_pGetData.GetBaseInfACK(pbase);
							st.getmUIListener().refreshUI(msg.what, msg.getData().getShort("req"), pbase, exceptionType,
									extras);
						} else if (msg.getData().getShort("req") == 15) {
							m_pGetData.setM_lpBuf((msg.getData().getByteArray("data")));
							gqbq_data cdata = new gqbq_data();
							m_pGetData.GetGbbqInfAck(cdata);
							st.getmUIListener().refreshUI(msg.what, msg.getData().getShort("req"), cdata, exceptionType,
									extras);
						}
					} else {
						// Any other task ID gets the raw reply bytes and the original msg.what,
						// and has to parse them itself.
						if (st != null && st.getmUIListener() != null) {
							st.getmUIListener().refreshUI(msg.what, msg.getData().getShort("req"),
									msg.getData().getByteArray("data"), exceptionType, extras);
						}
					}
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Static and shared by every caller; a 4204 reply is parsed against whatever GetCurrStockData
	 * stored last.
	 */
	private static sim_codeinfo m_pStkInfo;
	/**
	 * Request 4207 is 14 bytes: req, setcode, a 6-byte code slot, startxh and wantnum. nf moves 0,
	 * 2, 4, 10, 12, 14. Always returns true once the task is queued.
	 */
	static public boolean GetTickData(UIListener uiListener, short setcode, String code, short startxh, short num,
			int taskViewType,short nAssisID) {
		sim_codeinfo scode = new sim_codeinfo();

		scode.Code = code.getBytes();
		scode.setcode = setcode;

		short nf = 0;
		emb_tick_req req = new emb_tick_req();

		req.req = 4207;

		System.arraycopy(scode.Code, 0, req.code, 0, code.getBytes().length);
		req.startxh = startxh; // 开始序号
		req.wantnum = num; // 要求的数量

		Util.intToHByte(req.req, nf, 2, m_ReqBuffer); // 指令
		nf += 2;

		Util.intToHByte(scode.setcode, nf, 2, m_ReqBuffer); // 市场
		nf += 2;

		System.arraycopy(scode.Code, 0, m_ReqBuffer, nf, code.getBytes().length); // 代码
		// nf always moves by 6 whatever the code length, so the fields after the code sit at fixed
		// offsets.
		nf += 6;

		Util.intToHByte(req.startxh, nf, 2, m_ReqBuffer); // 开始序号
		nf += 2;

		Util.intToHByte(req.wantnum, nf, 2, m_ReqBuffer); // 要求的数量
		nf += 2;

		SendIt(uiListener, m_ReqBuffer, nf, Global.g_nMainID, nAssisID, taskViewType, 4207);
		return true;
	}

	/**
	 * Request 4204 is 10 bytes: req, setcode and the 6-byte code slot (nf goes 2, 4, 10).
	 */
	static public void GetCurrStockData(UIListener uiListener, short setcode, String code, int taskViewType,short nAssisID) {
		sim_codeinfo scode = new sim_codeinfo();

		scode.setcode = setcode;
		scode.Code = code.getBytes();

		// Handed to the 4204 parse, which takes the code from the reply itself; the next call
		// replaces it.
		m_pStkInfo = scode;

		short nf = 0;
		emb_gghq_req req = new emb_gghq_req();

		req.req = 4204;
		req.setcode = scode.setcode;

		Util.intToHByte(req.req, nf, 2, m_ReqBuffer); // 指令
		nf += 2;

		Util.intToHByte(req.setcode, nf, 2, m_ReqBuffer); // 市场
		nf += 2;

		System.arraycopy(scode.Code, 0, m_ReqBuffer, nf, code.getBytes().length); // 代码
		nf += 6;
		SendIt(uiListener, m_ReqBuffer, nf, Global.g_nMainID, nAssisID, taskViewType, 4204);

	}

	/**
	 * Lowercase-g variant: request 4203 asks the server for a range of a market by column and sort
	 * order; the capitalised GetMultiCurrStockDataEx below sends 4202 for an explicit code list.
	 * The packet is six two-byte fields, 12 bytes, written in the order req, setDomain, coltype,
	 * startxh, wantnum, sorttype, whatever order the bean is filled in.
	 */
	static public void getMultiCurrStockDataEx(UIListener uiListener, short setDomain, short coltype, short startxh,
			short wantnum, short sorttype, int taskViewType,short nAssisID) {
		short nf = 0;

		emb_multihq_req req = new emb_multihq_req();

		req.coltype = coltype; // 字段类型
		req.setDomain = setDomain; // 市场
		req.sorttype = sorttype; // 排序类型
		req.wantnum = wantnum; // 要求的数量
		req.startxh = startxh;
		req.req = 4203;

		Util.intToHByte(req.req, nf, 2, m_ReqBuffer); // 指令
		nf += 2;

		Util.intToHByte(req.setDomain, nf, 2, m_ReqBuffer); // 市场
		nf += 2;

		Util.intToHByte(req.coltype, nf, 2, m_ReqBuffer); // 字段类型
		nf += 2;

		Util.intToHByte(req.startxh, nf, 2, m_ReqBuffer); // 要求开始序号
		nf += 2;

		Util.intToHByte(req.wantnum, nf, 2, m_ReqBuffer); // 要求数量
		nf += 2;

		Util.intToHByte(req.sorttype, nf, 2, m_ReqBuffer); // 排序类型
		nf += 2;

		SendIt(uiListener, m_ReqBuffer, nf, Global.g_nMainID, nAssisID, taskViewType, 4203);
	}

	/**
	 * Request 4202 packs up to 100 entries of 7 bytes into a 700-byte block; codes past the
	 * hundredth are not sent. The packet is always 2 + 2 + 700 = 704 bytes, which fits the
	 * 4096-byte buffer. Example: 3 codes give wantnum 3 and fill bytes 0 to 20, leaving the rest
	 * of the block zero.
	 */
	static public void GetMultiCurrStockDataEx(UIListener uiListener, sim_codeinfo[] codeinfos, int taskViewType,short nAssisID) {
		byte[] CodeHead = new byte[700];
		// A null entry is skipped but keeps its index, so its 7 bytes stay zero at that position.
		for (int i = 0; i < Math.min(100, codeinfos.length); i++) {
			sim_codeinfo codeinfo = codeinfos[i];
			if (codeinfo == null)
				continue;
			// A fresh zeroed array per entry: setcode is cut to its low byte, a longer code is cut
			// to 6 bytes, and a shorter one is padded with zeros.
			byte[] entry = new byte[7];
			entry[0] = (byte) codeinfo.setcode;
			System.arraycopy(codeinfo.Code, 0, entry, 1, Math.min(codeinfo.Code.length, 6));
			System.arraycopy(entry, 0, CodeHead, i * 7, 7);
		}

		short nf = 0;
		emb_combhq_req req = new emb_combhq_req();

		req.req = 4202; // 指令
		req.codehead = CodeHead;

		// The count sent is the number of entries packed, null entries included.
		req.wantnum = (short) Math.min(100, codeinfos.length); // 要求数量

		Util.intToHByte(req.req, nf, 2, m_ReqBuffer); // 指令
		nf += 2;

		Util.intToHByte(req.wantnum, nf, 2, m_ReqBuffer); // 要求数量
		nf += 2;

		System.arraycopy(CodeHead, 0, m_ReqBuffer, nf, CodeHead.length);
		nf += CodeHead.length;// 数据包
		SendIt(uiListener, m_ReqBuffer, nf, Global.g_nMainID, nAssisID, taskViewType, 4202);
	}

	static public void getFinanceData(UIListener uiListener, sim_codeinfo[] codeinfos, int taskViewType,short nAssisID) {
		// Same 7-byte entry layout as request 4202, capped at 80 entries. The packet is 2 + 2 +
		// 560 = 564 bytes, and stknum is the number of entries packed.
		byte[] buf = new byte[560];
		// With more than 80 codes only the first 80 go out, so the caller has to split longer
		// lists. The reply comes back as req 16 and is parsed into remote_baseinfo2.
		for (int i = 0; i < Math.min(80, codeinfos.length); i++) {
			sim_codeinfo codeinfo = codeinfos[i];
			if (codeinfo == null)
				continue;
			byte[] entry = new byte[7];
			entry[0] = (byte) codeinfo.setcode;
			System.arraycopy(codeinfo.Code, 0, entry, 1, Math.min(codeinfo.Code.length, 6));
			System.arraycopy(entry, 0, buf, i * 7, 7);
		}

		short nf = 0;
		autobase_req req = new autobase_req();

		req.req = 16;
		req.stknum = (short) Math.min(80, codeinfos.length);
		req.buf = buf;

		Util.intToHByte(req.req, nf, 2, m_ReqBuffer); // 指令
		nf += 2;

		Util.intToHByte(req.stknum, nf, 2, m_ReqBuffer); // 查询代码的个数
		nf += 2;

		System.arraycopy(req.buf, 0, m_ReqBuffer, nf, buf.length); // 代码
		nf += buf.length;
		SendIt(uiListener, m_ReqBuffer, nf, Global.g_nMainID, nAssisID, taskViewType, 16);
	}

	static public void getGqbqinf(UIListener uiListener, sim_codeinfo[] codeinfos, int taskViewType,short nAssisID) {
		// Same layout as getFinanceData, with req 15 in place of 16.
		byte[] buf = new byte[560];
		for (int i = 0; i < Math.min(80, codeinfos.length); i++) {
			sim_codeinfo codeinfo = codeinfos[i];
			if (codeinfo == null)
				continue;
			byte[] entry = new byte[7];
			entry[0] = (byte) codeinfo.setcode;
			System.arraycopy(codeinfo.Code, 0, entry, 1, Math.min(codeinfo.Code.length, 6));
			System.arraycopy(entry, 0, buf, i * 7, 7);
		}

		short nf = 0;
		autobase_req req = new autobase_req();

		req.req = 15;
		// The reply comes back as req 15 and is parsed into gqbq_data.
		req.stknum = (short) Math.min(80, codeinfos.length);
		req.buf = buf;

		Util.intToHByte(req.req, nf, 2, m_ReqBuffer); // 指令
		nf += 2;

		Util.intToHByte(req.stknum, nf, 2, m_ReqBuffer); // 查询代码的个数
		nf += 2;

		System.arraycopy(req.buf, 0, m_ReqBuffer, nf, buf.length); // 代码
		nf += buf.length;
		SendIt(uiListener, m_ReqBuffer, nf, Global.g_nMainID, nAssisID, taskViewType, 15);
	}

	/**
	 * Only raises EComm.mOutConnectFlag and makes no connection itself; reConnect below, with a
	 * capital C, calls EComm.reConnect directly.
	 */
	public static void reconnect() {
		EComm.mOutConnectFlag = true;
	}

	/**
	 * 清除未处理完的请求队列
	 */
	public static void clearLostRequest() {
		// Sent as an ordinary queued task (task ID 1, req 10000, one zero byte, no listener), so
		// it reaches the connection in queue order, and the connection's listener becomes null
		// when it is sent.
		SendIt(null, new byte[1], 1, 0, 0, 1, 10000);
	}

	/**
	 * 重新连接
	 * 
	 */
	public static void reConnect() {
		EComm.reConnect();
	}

	/**
	 * 清除行情头数据
	 */
	public static void clearHqhead() {
		EGetData.clearHqhead();
	}

	/**
	 * 判断当前应用是否在前台运行
	 * 
	 */
	private boolean isRunningForeground() {
		// Returns false when the service is unavailable. Otherwise it checks whether the top
		// activity's component string of the most recent task contains this package name.
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

		if (activityManager == null)
			return false;

		// get the info from the currently running task
		String packageName = this.getPackageName();
		List<ActivityManager.RunningTaskInfo> appTask = activityManager.getRunningTasks(1);
		if (appTask != null && appTask.size() > 0
				&& appTask.get(0).topActivity.toString().contains(packageName)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 检测是否需要更新数据
	 */
	@SuppressLint("SimpleDateFormat")
	private boolean needUpdate(int servertime) {
		// Starts true, so a missing market-7 file forces a download. Only that file is checked
		// because it is written last in the download order. A failure in the check returns false
		// and keeps the local files.
		boolean result = true;
		try {
			String fileName = config.data_file + "_" + 7 + ".dat";
			File file = getFileStreamPath(fileName);
			if (file.exists()) {
				SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
				// The file's modification time is rendered as a yyyyMMdd integer so it compares
				// directly with the server's integer date.
				int localtime = Integer.valueOf(format.format(new Date(file.lastModified())));
				// Both are yyyyMMdd: a file from an earlier year is older whatever its month and day.
				if (localtime >= servertime) {
					result = false;

				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	/**
	 * Wraps EGetData.head[setCode] and writes it to data_file_N.dat; only after a successful save
	 * are that market's info date and code count stored in preferences. Market 0 records
	 * szinfdate, and every other market records shinfdate. Codes without a case, such as 2, do
	 * nothing.
	 */
	private void saveCode(short setCode){
		switch (setCode) {
		case 0:
			String fileName = config.data_file + "_" + 0 + ".dat";
			sim_codeinfo_local local = new sim_codeinfo_local();
			local.codes = EGetData.head[0];
			long startTime = System.currentTimeMillis();
			boolean isSave = mPersistentHelper.saveObject(local, fileName);
			// Elapsed milliseconds of the save, printed for market 0 only.
			System.out.println("耗时：" + (System.currentTimeMillis() - startTime));
			if (isSave) {
				PreferencesUtil.setPreferenceIntData("szdate", Global.g_hostmore_ans.szinfdate);
				PreferencesUtil.setPreferenceIntData("szcodenum", EGetData.m_InModeAns.szstocknum);
			}
			break;
		case 1:
			fileName = config.data_file + "_" + 1 + ".dat";
			local = new sim_codeinfo_local();
			local.codes = EGetData.head[1];
			isSave = mPersistentHelper.saveObject(local, fileName);
			if (isSave) {
				PreferencesUtil.setPreferenceIntData("shdate", Global.g_hostmore_ans.shinfdate);
				PreferencesUtil.setPreferenceIntData("shcodenum", EGetData.m_InModeAns.shstocknum);
			}
			break;
		case 3:
			fileName = config.data_file + "_" + 3 + ".dat";
			local = new sim_codeinfo_local();
			local.codes = EGetData.head[3];
			isSave = mPersistentHelper.saveObject(local, fileName);
			if (isSave) {
				PreferencesUtil.setPreferenceIntData("sfdate", Global.g_hostmore_ans.shinfdate);
				PreferencesUtil.setPreferenceIntData("sfcodenum", EGetData.m_InModeAns.sfstocknum);
			}
			break;
		case 4:
			fileName = config.data_file + "_" + 4 + ".dat";
			local = new sim_codeinfo_local();
			local.codes = EGetData.head[4];
			isSave = mPersistentHelper.saveObject(local, fileName);
			if (isSave) {
				PreferencesUtil.setPreferenceIntData("scdate", Global.g_hostmore_ans.shinfdate);
				PreferencesUtil.setPreferenceIntData("sccodenum", EGetData.m_InModeAns.scstocknum);
			}
			break;
		case 5:
			fileName = config.data_file + "_" + 5 + ".dat";
			local = new sim_codeinfo_local();
			local.codes = EGetData.head[5];
			isSave = mPersistentHelper.saveObject(local, fileName);
			if (isSave) {
				PreferencesUtil.setPreferenceIntData("dcdate", Global.g_hostmore_ans.shinfdate);
				PreferencesUtil.setPreferenceIntData("dccodenum", EGetData.m_InModeAns.dcstocknum);
			}
			break;
		case 6:
			fileName = config.data_file + "_" + 6 + ".dat";
			local = new sim_codeinfo_local();
			local.codes = EGetData.head[6];
			isSave = mPersistentHelper.saveObject(local, fileName);
			if (isSave) {
				PreferencesUtil.setPreferenceIntData("zcdate", Global.g_hostmore_ans.shinfdate);
				PreferencesUtil.setPreferenceIntData("zccodenum", EGetData.m_InModeAns.zcstocknum);
			}
			break;
		case 7:
			fileName = config.data_file + "_" + 7 + ".dat";
			local = new sim_codeinfo_local();
			local.codes = EGetData.head[7];
			isSave = mPersistentHelper.saveObject(local, fileName);
			if (isSave) {
				PreferencesUtil.setPreferenceIntData("bhdate", Global.g_hostmore_ans.shinfdate);
				PreferencesUtil.setPreferenceIntData("bhcodenum", EGetData.m_InModeAns.bhstocknum);
			}
			break;
		}
	}
	// 数据获取类
	private EGetData m_pGetData = new EGetData();
	/**
	 * Replaced by a new object on every 4204 reply.
	 */
	private sim_hqinfo m_Hq = new sim_hqinfo();
	/**
	 * Entries received per market (SZ 0, SH 1, SF 3, SC 4, DC 5, ZC 6, BH 7); each one also serves
	 * as the start offset of that market's next request.
	 */
	int m_nSZRcv = 0;
	int m_nSHRcv = 0;
	int m_nSFRcv = 0;
	int m_nSCRcv = 0;
	int m_nDCRcv = 0;
	int m_nZCRcv = 0;
	int m_nBHRcv = 0;
	// 一个线程利用循环模拟消费者程序，消费指令队列中的指令
	private class AccessNetData implements Runnable {
		@Override
		public void run() {
			// 设置线程名称
			Thread.currentThread().setName("AccessNetDataTask");
			// take blocks until a task arrives; a failure in one task is printed and the loop
			// moves on, so it does not stop the consumer.
			while (isRun) {
				try {
					// 从阻塞队列中取出请求数据
					StockTask currentTask = mDataTaskQueue.take();
					doDataTask(currentTask);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	class ConnectThread extends Thread {

		@Override
		public void run() {
			// Taken only if mConn is null: it connects to the first configured server. An empty
			// server list or a non-numeric port throws here and ends this thread.
			if (mConn == null){
					mConn = new EComm(mHandler, StockService.this);
					ServerInfo server = config.getServers().get(0);
					String host = server.getHost();
					int port = Integer.valueOf(server.getPort());
					mConn.setHostInfo(host, port);
					mConn.doConnectIt(true);
					mConn.start();
			}
			// Runs the connect on this thread rather than on the main thread.
			mConn.ConnectIt();
		}
	}
}
