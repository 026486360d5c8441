/*
 * Shows stock quotes, one row per sim_hqinfo, with code, name, last price and percent change. For
 * type 0 rows getView looks up the security through EGetData to choose the price's decimal places,
 * computes the change against a reference price and colours price and change red, green or black.
 * setDate swaps in a new array and type without refreshing, so callers follow it with
 * notifyDataSetChanged. Sort type and column are static, so every instance shares them.
 */
package com.jalrovel.fzh.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrovel.fzh.R;
import com.jalrovel.fzh.stock.CONST;
import com.jalrovel.fzh.stock.EGetData;
import com.jalrovel.fzh.stock.bean.sim_codeinfo;
import com.jalrovel.fzh.stock.bean.sim_hqinfo;

import java.text.DecimalFormat;

public class OpStockAdapter extends BaseAdapter {

	private sim_hqinfo[] hqinfo;
	private LayoutInflater inflater;
	private int type;
	private sim_codeinfo mSimcodeinfo;
	/**
	 * Decimal places for the price, from EGetData.GetXSFlag; values 0 to 3 pick the patterns in
	 * getView.
	 */
	private short xsflag = 2;
	private sim_hqinfo m_Hq;
	private EGetData mEgetData;
	/**
	 * zd is the price change and zf the percent change of the row last computed; both persist
	 * between getView calls.
	 */
	private float zd, zf;

	public static final int SORT_TYPE_ASC = 1;
	public static final int SORT_TYPE_DESC = 0;
	/**
	 * Static, so one value is shared by all adapter instances; this class only stores it.
	 */
	private static int sortType;

	private static int sortColumn;
	public static final int SORT_TIME = 1;

	private int upColor = CONST.REDCOLOR;
	private int downColor = CONST.GREENCOLOR;

	/**
	 * df is replaced per row to match xsflag; dfzf is never replaced and always gives two decimals
	 * for the percent.
	 */
	private DecimalFormat df = new DecimalFormat("#0.00");// 保留两位小数

	private DecimalFormat dfzf = new DecimalFormat("#0.00");// 保留两位小数

	public static int getSortType() {
		return sortType;
	}

	public static void setSortType(int sortType) {
		OpStockAdapter.sortType = sortType;
	}

	public static int getSortColumn() {
		return sortColumn;
	}

	public static void setSortColumn(int sortColumn) {
		OpStockAdapter.sortColumn = sortColumn;
	}

	public OpStockAdapter(Context context, sim_hqinfo[] hqinfo) {
		this.mEgetData  =  new EGetData();
		this.hqinfo = hqinfo;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return hqinfo == null ? 0 : hqinfo.length;
	}

	@Override
	public Object getItem(int position) {
		return hqinfo == null ? null : hqinfo[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void clearData() {
		// Leaves a one-slot array whose entry is null, so getCount returns 1 and getView fills
		// nothing in that row.
		hqinfo = new sim_hqinfo[1];
	}

	public void setDate(sim_hqinfo[] hqinfo, int type) {
		this.hqinfo = hqinfo;
		this.type = type;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextViewColumn holder;
		// The four TextViews are looked up once per inflated row and reused through the tag when
		// the list recycles the view.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_stock_item, null);
			holder = new TextViewColumn();
			holder.name = (TextView) convertView.findViewById(R.id.stock_name);
			holder.code = (TextView) convertView.findViewById(R.id.stock_code);
			holder.price = (TextView) convertView.findViewById(R.id.stock_price);
			holder.amout = (TextView) convertView.findViewById(R.id.stock_amout);
			convertView.setTag(holder);
		} else {
			holder = (TextViewColumn) convertView.getTag();
		}
		if (hqinfo != null) {
			m_Hq = hqinfo[position];

			if (m_Hq != null) {
				if (type == 0) {
					holder.hq = m_Hq;
					mSimcodeinfo = mEgetData.GetMemStkInfo(m_Hq.setcode, new String(m_Hq.code));
					xsflag = mEgetData.GetXSFlag(mSimcodeinfo);
					// Markets with setcode above 1 measure the change against Sellp[4], giving 0%
					// when it is not positive; others use Close. Example: Now 10.50, Close 10.00
					// gives zd 0.50 and zf 5.0, shown as 5.00%.
					if (m_Hq.setcode > 1) {
						zd = m_Hq.Now - m_Hq.Sellp[4];
						if (m_Hq.Sellp[4] * 100 > 0)
							zf = zd / m_Hq.Sellp[4] * 100;
						else
							zf = 0;
					} else {
						zd = m_Hq.Now - m_Hq.Close;
						zf = zd / m_Hq.Close * 100;
					}

					// A flag outside 0 to 3 keeps whatever pattern df held from the previous row.
					if (xsflag == 0) {
						df = new DecimalFormat("#0");
					} else if (xsflag == 1) {
						df = new DecimalFormat("#0.0");
					} else if (xsflag == 2) {
						df = new DecimalFormat("#0.00");// 保留两位小数
					} else if (xsflag == 3) {
						df = new DecimalFormat("#0.000");
					}

					if (zd > 0) {
						holder.price.setTextColor(upColor);
						holder.amout.setTextColor(upColor);
					} else if (zd < 0) {
						holder.price.setTextColor(downColor);
						holder.amout.setTextColor(downColor);
					} else {
						holder.price.setTextColor(Color.BLACK);
						holder.amout.setTextColor(Color.BLACK);
					}

					String code = new String(m_Hq.code);
					holder.code.setText(code);
					holder.name.setText(m_Hq.codeName == null ? "" : m_Hq.codeName);
					// A zero last price shows -- in both columns instead of numbers.
					if (m_Hq.Now == 0) {
						holder.amout.setText("--");
						holder.price.setText("--");
					} else {
						holder.amout.setText(new StringBuilder().append(dfzf.format(zf)).append("%").toString());
						holder.price.setText(df.format(m_Hq.Now));
					}
				} else {
					// Other types compute nothing: the percent shown is zf as last set by a type 0
					// row, the price uses the current df, and text colours stay as the view had
					// them.
					String code = new String(m_Hq.code);
					holder.code.setText(code);
					holder.name.setText(m_Hq.codeName == null ? "" : m_Hq.codeName);
					if (m_Hq.Now == 0) {
						holder.amout.setText("--");
						holder.price.setText("--");
					} else {
						holder.amout.setText(new StringBuilder().append(dfzf.format(zf)).append("%").toString());
						holder.price.setText(df.format(m_Hq.Now));
					}
				}
			}
		}
		return convertView;
	}

	public class TextViewColumn {
		TextView code;
		TextView name;
		TextView price;
		TextView amout;
		/**
		 * Set only for type 0 rows.
		 */
		public sim_hqinfo hq;

	}

}
