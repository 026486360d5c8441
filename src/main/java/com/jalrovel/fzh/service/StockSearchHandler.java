/*
 * Offers two stock lookups. searchStock matches a query against the keys of a static, shared code
 * table. searchStockByMemory passes the query bytes to EPKeyguy and logs how long the call took.
 * getInstance always builds a new object, since the cached field is final and null.
 */
package com.jalrovel.fzh.service;

import android.content.Context;
import android.util.Log;

import com.jalrovel.fzh.entity.StockCode;
import com.jalrovel.fzh.stock.EPKeyguy;
import com.jalrovel.fzh.stock.bean.KeyGuyContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

/**
 * 
 * 描述：选股搜索SearchHandler
 */

public class StockSearchHandler {
	private Context context;
	private static final StockSearchHandler searchHandler = null;
	private static HashMap<String, StockCode> stockTable = new HashMap<String, StockCode>();

	private StockSearchHandler(Context context) {
		super();
		this.context = context;

	}

	public static StockSearchHandler getInstance(Context context) {
		if (searchHandler == null) {
			return new StockSearchHandler(context);
		} 
		else {
			return searchHandler;
		}
	
	}

	public static HashMap<String, StockCode> getStockTable() {
		return stockTable;
	}

	/**
	 * 代码搜索
	 * 
	 * @param code
	 * @return
	 */
	public ArrayList<StockCode> searchStock(String code) {
		ArrayList<StockCode> list = new ArrayList<StockCode>();

		// Each key is matched by substring after the query is lowercased, so keys with uppercase
		// letters never match. Results follow HashMap iteration order and are not sorted.
		Set<String> keys = stockTable.keySet();

		code = code.toLowerCase(Locale.getDefault());

		for (String s : keys) {
			if (s.contains(code))// 循环遍历所有的键
			{
				list.add(stockTable.get(s));
			}
		}
		return list;
	}

	public KeyGuyContent[] searchStockByMemory(String code) {
		EPKeyguy ek = new EPKeyguy();
		// The bytes use the default charset; inputnum is their count, so multibyte text is passed
		// whole.
		byte[] inputstr = code.getBytes();
		int inputnum = inputstr.length;

		long curtime = System.currentTimeMillis();
		// The elapsed milliseconds of this call are logged at info level.
		KeyGuyContent[] ret = ek.SetInputStr(inputstr, inputnum);

		long endtime = System.currentTimeMillis();
		long spent = endtime - curtime;
		Log.i("tag", "******************搜索耗时：：：" + spent);

		return ret;
	}
}
