package com.jalrovel.fzh.adapter;

import android.content.Context;

import com.jalrovel.fzh.stock.bean.sim_hqinfo;

/**
 * Adapter of the ranked quote lists. It shows the same list_stock_item rows as OpStockAdapter's
 * type 0 (change, colour and decimals worked out per row, TextViewColumn tags with the row's quote),
 * so it is that class with the one-argument setDate the rank screens call.
 */
public class StockAdapter extends OpStockAdapter {

	public StockAdapter(Context context, sim_hqinfo[] hqinfo) {
		super(context, hqinfo);
	}

	/**
	 * Does not refresh the list; the caller must call notifyDataSetChanged.
	 */
	public void setDate(sim_hqinfo[] hqinfo) {
		setDate(hqinfo, 0);
	}
}
