package com.jalrovel.fzh.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrovel.fzh.R;
import com.jalrovel.fzh.entity.StockItem;

import java.util.List;

/**
 * The index cells of the A-share home grid. A null item (the placeholders shown before the first
 * reply) draws an empty cell. Price and change are red when the change is up, green when down.
 */
public class StockItemAdapter extends BaseAdapter {

	private List<StockItem> stockItems;
	private LayoutInflater inflater;
	private int upColor, downColor;

	public StockItemAdapter(Context context, List<StockItem> stockItems) {
		this.stockItems = stockItems;
		this.inflater = LayoutInflater.from(context);
		upColor = context.getResources().getColor(R.color.red);
		downColor = context.getResources().getColor(R.color.green);
	}

	/**
	 * Does not refresh the grid; the caller must call notifyDataSetChanged.
	 */
	public void setData(List<StockItem> stockItems) {
		this.stockItems = stockItems;
	}

	@Override
	public int getCount() {
		return stockItems == null ? 0 : stockItems.size();
	}

	@Override
	public Object getItem(int position) {
		return stockItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.stock_zs_item, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.stock_name);
			holder.price = (TextView) convertView.findViewById(R.id.stock_price);
			holder.cha = (TextView) convertView.findViewById(R.id.stock_cha);
			holder.zf = (TextView) convertView.findViewById(R.id.stock_zf);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		StockItem item = stockItems.get(position);
		if (item == null) {
			holder.name.setText("");
			holder.price.setText("");
			holder.cha.setText("");
			holder.zf.setText("");
			return convertView;
		}
		holder.name.setText(item.getStockNameTv());
		holder.price.setText(item.getStockPriceTv());
		holder.cha.setText(item.getStockChaTv());
		holder.zf.setText(item.getStockZfTv());
		// The change text carries its sign, e.g. "-12.30" is down.
		String cha = item.getStockChaTv();
		int color = (cha != null && cha.startsWith("-")) ? downColor : upColor;
		holder.price.setTextColor(color);
		holder.cha.setTextColor(color);
		holder.zf.setTextColor(color);
		return convertView;
	}

	private static class ViewHolder {
		TextView name, price, cha, zf;
	}
}
