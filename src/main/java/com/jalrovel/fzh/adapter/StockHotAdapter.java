package com.jalrovel.fzh.adapter;

import android.content.Context;
import android.widget.TextView;

import com.jalrovel.fzh.R;
import com.jalrovel.fzh.entity.StockHotItem;

import java.util.List;

/**
 * The hot-sector cells of the A-share home: the sector's change % and its leading stock with that
 * stock's change %, each change % coloured by its own sign.
 */
public class StockHotAdapter extends QuoteCellAdapter<StockHotItem> {

	public StockHotAdapter(Context context, List<StockHotItem> hotItems) {
		super(context, hotItems, R.layout.stock_hot_item, R.id.bk_name, R.id.bk_zdf, R.id.gp_name, R.id.gp_zdf);
	}

	@Override
	protected void bind(TextView[] cells, StockHotItem item) {
		cells[0].setText(item.getBkname());
		cells[1].setText(item.getBkzdf());
		cells[2].setText(item.getGpname());
		cells[3].setText(item.getGpzdf());
		cells[1].setTextColor(colorOf(item.getBkzdf()));
		cells[3].setTextColor(colorOf(item.getGpzdf()));
	}
}
