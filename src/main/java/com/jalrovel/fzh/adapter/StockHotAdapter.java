package com.jalrovel.fzh.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrovel.fzh.R;
import com.jalrovel.fzh.entity.StockHotItem;

import java.util.List;

/**
 * The hot-sector cells of the A-share home: the sector's change % and its leading stock with that
 * stock's change %. A null item (the placeholders shown before the first reply) draws an empty
 * cell. A change % is red when up, green when it starts with "-".
 */
public class StockHotAdapter extends BaseAdapter {

	private List<StockHotItem> hotItems;
	private LayoutInflater inflater;
	private int upColor, downColor;

	public StockHotAdapter(Context context, List<StockHotItem> hotItems) {
		this.hotItems = hotItems;
		this.inflater = LayoutInflater.from(context);
		upColor = context.getResources().getColor(R.color.red);
		downColor = context.getResources().getColor(R.color.green);
	}

	/**
	 * Does not refresh the grid; the caller must call notifyDataSetChanged.
	 */
	public void setData(List<StockHotItem> hotItems) {
		this.hotItems = hotItems;
	}

	@Override
	public int getCount() {
		return hotItems == null ? 0 : hotItems.size();
	}

	@Override
	public Object getItem(int position) {
		return hotItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.stock_hot_item, null);
			holder = new ViewHolder();
			holder.bkName = (TextView) convertView.findViewById(R.id.bk_name);
			holder.bkZdf = (TextView) convertView.findViewById(R.id.bk_zdf);
			holder.gpName = (TextView) convertView.findViewById(R.id.gp_name);
			holder.gpZdf = (TextView) convertView.findViewById(R.id.gp_zdf);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		StockHotItem item = hotItems.get(position);
		holder.bkName.setText(item == null ? "" : item.getBkname());
		holder.bkZdf.setText(item == null ? "" : item.getBkzdf());
		holder.gpName.setText(item == null ? "" : item.getGpname());
		holder.gpZdf.setText(item == null ? "" : item.getGpzdf());
		if (item != null) {
			holder.bkZdf.setTextColor(colorOf(item.getBkzdf()));
			holder.gpZdf.setTextColor(colorOf(item.getGpzdf()));
		}
		return convertView;
	}

	private int colorOf(String zdf) {
		return (zdf != null && zdf.startsWith("-")) ? downColor : upColor;
	}

	private static class ViewHolder {
		TextView bkName, bkZdf, gpName, gpZdf;
	}
}
