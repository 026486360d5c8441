/*
 * A focusable popup that lists the names of PopTypeData items. Tapping an item reports its
 * position to the listener and closes the popup. The protected constructor lets subclasses such as
 * TQWindow supply another layout, which must contain a pop_lsit ListView.
 */
package com.jalrovel.fzh.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalrovel.fzh.R;
import com.jalrovel.fzh.entity.PopTypeData;

import java.util.List;

/**
 * 技术指标选择菜单（周期、复权菜单由此派生）
 */
public class MACDWindow extends PopupWindow {

	public interface OnPopupWindowClickListener {
		void onPopupWindowItemClick(int position);
	}

	private OnPopupWindowClickListener listener;

	public MACDWindow(Context context, List<PopTypeData> datas) {
		this(context, datas, R.layout.activity_macd_window);
	}

	protected MACDWindow(Context context, final List<PopTypeData> datas,
			int layoutId) {
		super(context);
		final LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(layoutId, null);
		ListView listView = (ListView) view.findViewById(R.id.pop_lsit);
		listView.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return datas.size();
			}

			@Override
			public Object getItem(int position) {
				return datas.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are inflated once and reused through convertView; only the text is set
				// again.
				if (convertView == null)
					convertView = inflater.inflate(R.layout.list_popwindow_item,
							parent, false);
				TextView name = (TextView) convertView.findViewById(R.id.pop_name);
				name.setText(datas.get(position).getName());
				return convertView;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// The listener may be null; the popup still closes after any click.
				if (listener != null)
					listener.onPopupWindowItemClick(position);
				dismiss();
			}
		});
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		// Focusable and outside-touchable together with a background drawable let Back or a touch
		// outside dismiss the popup; on older Android versions an outside touch does not dismiss
		// it without a background.
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public void setOnPopupWindowClickListener(OnPopupWindowClickListener l) {
		listener = l;
	}
}
