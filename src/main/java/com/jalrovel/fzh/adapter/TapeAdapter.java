/*
 * Turns parallel vols and prices arrays into order-book rows, with level() reversing the sell side
 * so its highest level is on top; each row shows a label, a price, a volume and a bar scaled
 * against max.
 */
package com.jalrovel.fzh.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrovel.fzh.R;

import java.text.DecimalFormat;

/**
 * 买卖档位（盘口），卖盘从卖五（最高档）排到卖一，买盘从买一排到买五
 */
public class TapeAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private int max;
	private int[] vols;
	private float[] prices;
	private boolean isSell;
	private DecimalFormat dfprice;
	private String[] nums;

	public TapeAdapter(Context context, int max, int[] vols, float[] prices, boolean isSell, DecimalFormat dfprice) {
		this.inflater = LayoutInflater.from(context);
		this.max = max;
		this.vols = vols;
		this.prices = prices;
		this.isSell = isSell;
		this.dfprice = dfprice;
		this.nums = context.getResources().getStringArray(isSell ? R.array.tape_sell_num : R.array.tape_buy_num);
	}

	@Override
	public int getCount() {
		return vols.length;
	}

	/** 档位下标：卖盘倒序 */
	private int level(int position) {
		// With five levels on the sell side, position 0 gives level 4 and position 4 gives level
		// 0; prices and nums must be at least as long as vols.
		return isSell ? vols.length - 1 - position : position;
	}

	@Override
	public Object getItem(int position) {
		return prices[level(position)];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused, but their views are looked up again on each call.
		View v = convertView != null ? convertView : inflater.inflate(R.layout.tape_five_item, null);
		int i = level(position);
		TextView tv_num = (TextView) v.findViewById(R.id.stock_name);
		TextView tv_price = (TextView) v.findViewById(R.id.stock_price);
		TextView tv_vol = (TextView) v.findViewById(R.id.stock_amout);
		ProgressBar pb = (ProgressBar) v.findViewById(isSell ? R.id.pb_vol_green : R.id.pb_vol_red);
		// 卖一在 tape_sell_num 的最后，买一在 tape_buy_num 的最前
		tv_num.setText(isSell ? nums[nums.length - 1 - i] : nums[i]);
		// A zero or negative price or volume shows "--".
		tv_price.setText(prices[i] > 0 ? dfprice.format(prices[i]) : "--");
		tv_vol.setText(vols[i] > 0 ? String.valueOf(vols[i]) : "--");
		pb.setVisibility(View.VISIBLE);
		pb.setMax(max);
		// Bar length is vols[i] out of max, so a max of 1000 with 250 fills a quarter; the bar's
		// colour follows the side.
		pb.setProgress(vols[i]);
		return v;
	}

}
