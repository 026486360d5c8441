package com.jalrovel.fzh.stock;

import com.jalrovel.fzh.stock.bean.hostmore_ans;

/**
 * Process-wide state shared by the connection, the data parsers, the chart and the screens.
 */
public class Global {
	// HTTP proxy (CONNECT tunnel) used by EComm when g_bUseProxy is set
	public static boolean g_bUseProxy = false;
	public static String g_szProxyHost;
	public static int g_nProxyPort;

	// MainID / AssisID of outgoing requests
	public static short g_nMainID = 0;
	public static int g_nAssisID = 0;

	// 昨日数据标志 (from the host info answer)
	public static boolean g_bYesterdayFlag = false;
	public static boolean g_bXhYesterdayFlag = false;
	public static hostmore_ans g_hostmore_ans = new hostmore_ans();

	// market of the code-count request in flight, and the total code count
	public static short g_setcode;
	public static int all_hq_code_count = 0;

	// chart state: last pad (1 minute chart, 2 K-line), last K-line period, last indicator
	public static int g_nCurrentPad = 1;
	public static int g_nLastPeriod;
	public static int g_nLastZb;

	/** Advances the MainID of the next requests (1..0x7FFF). */
	public static synchronized void NextMainID() {
		g_nMainID++;
		if (g_nMainID <= 0) {
			g_nMainID = 1;
		}
	}
}
