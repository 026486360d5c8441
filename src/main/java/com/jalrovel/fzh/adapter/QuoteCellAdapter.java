package com.jalrovel.fzh.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrovel.fzh.R;

import java.util.List;

/**
 * The grid cells of the A-share home (StockItemAdapter, StockHotAdapter): one layout with a few
 * TextViews, filled by the subclass. A null item (the placeholders shown before the first reply)
 * draws an empty cell. A change % is red when up, green when it starts with "-".
 */
public abstract class QuoteCellAdapter<T> extends BaseAdapter {

	private List<T> items;
	private LayoutInflater inflater;
	private int layout;
	private int[] ids;
	private int upColor, downColor;

	protected QuoteCellAdapter(Context context, List<T> items, int layout, int... ids) {
		this.items = items;
		this.inflater = LayoutInflater.from(context);
		this.layout = layout;
		this.ids = ids;
		upColor = context.getResources().getColor(R.color.red);
		downColor = context.getResources().getColor(R.color.green);
	}

	/**
	 * Does not refresh the grid; the caller must call notifyDataSetChanged.
	 */
	public void setData(List<T> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView[] cells;
		if (convertView == null) {
			convertView = inflater.inflate(layout, null);
			cells = new TextView[ids.length];
			for (int i = 0; i < ids.length; i++) {
				cells[i] = (TextView) convertView.findViewById(ids[i]);
			}
			convertView.setTag(cells);
		} else {
			cells = (TextView[]) convertView.getTag();
		}
		T item = items.get(position);
		if (item == null) {
			for (TextView cell : cells) {
				cell.setText("");
			}
		} else {
			bind(cells, item);
		}
		return convertView;
	}

	/** Fills the cells (in the order of the ids given) from a non-null item. */
	protected abstract void bind(TextView[] cells, T item);

	protected int colorOf(String zdf) {
		return (zdf != null && zdf.startsWith("-")) ? downColor : upColor;
	}
}
