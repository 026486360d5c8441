package com.jalrovel.fzh.service;

/**
 * 
 * 描述：用户行情通讯类型
 */
public class Type {
	/**
	 * Screen ids are in the 1000s and per-stock quote ids in the 2000s; the list order does not
	 * follow the values.
	 */
	public static final short homeAssignId = 1001;// 0.首页
	public static final short homeAssignId2 = 1010;// 0.首页
	public static final short FundAssignId = 1003;// 3.基金
	public static final short SpotAssignId = 1004;// 4.现货白银
	public static final short StockAssignId = 1005;// 5.沪港通
	public static final short StockHqAssignId = 1002;// 2.沪深股市
	public static final short FutureAssignId = 1006;// 6.期货金融
	public static final short OptionalAssignId = 1007;//8.自选股
	public static final short RankAssignId = 1008;//9.智能选股 排行榜
	public static final short ZsRankAssignId = 1009;//9.智能选股 指数股票
	public static final short StockMainAssignId = 1011;//9.智能选股 指数股票
	public static final short StockMainAssignId2 = 1012;//3.股市主页
	public static final short  hqtick=2001;//单股个股走势分笔
	public static final short  hqgghq=2002;//单股个股行情
	public static final short  hqcomhq=2003;//对比行情
	public static final short StockMainAssignId3 = 1022;//9.智能选股 指数股票

	// 定时任务
	public static final int TYPE_ONRECV = 0;// 用户行情返回回调
	public static final int TYPE_ONTIME = 1;// 用户行情定时任务
	public static final int TYPE_TIMEOUT = 2;// 用户行情连接超时
	public static final int TYPE_UPDATEHOSTMORE = 3;// 连接新的用户行情主机（目前只是备份host）
	public static final int TYPE_STATESHOW = 5;//行情连接状态

	
}
