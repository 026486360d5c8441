package com.jalrovel.fzh.adapter;

import android.content.Context;
import android.widget.TextView;

import com.jalrovel.fzh.R;
import com.jalrovel.fzh.entity.StockItem;

import java.util.List;

/**
 * The index cells of the A-share home grid. Price and change are red when the change is up, green
 * when down.
 */
public class StockItemAdapter extends QuoteCellAdapter<StockItem> {

	public StockItemAdapter(Context context, List<StockItem> stockItems) {
		super(context, stockItems, R.layout.stock_zs_item, R.id.stock_name, R.id.stock_price, R.id.stock_cha,
				R.id.stock_zf);
	}

	@Override
	protected void bind(TextView[] cells, StockItem item) {
		cells[0].setText(item.getStockNameTv());
		cells[1].setText(item.getStockPriceTv());
		cells[2].setText(item.getStockChaTv());
		cells[3].setText(item.getStockZfTv());
		// The change text carries its sign, e.g. "-12.30" is down.
		int color = colorOf(item.getStockChaTv());
		cells[1].setTextColor(color);
		cells[2].setTextColor(color);
		cells[3].setTextColor(color);
	}
}
