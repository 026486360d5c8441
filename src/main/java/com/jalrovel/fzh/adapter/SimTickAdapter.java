/*
 * Shows tick rows of time, price and volume, dropping ticks whose Minute and Now are both zero.
 * The constructor packs the kept ticks at the front of ticks and counts them, and getCount and
 * getItem read only that packed array, so the unfiltered array handed to ArrayAdapter is not what
 * the rows display.
 */
package com.jalrovel.fzh.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalrovel.fzh.R;
import com.jalrovel.fzh.stock.Public;
import com.jalrovel.fzh.stock.bean.sim_tick;

import java.text.DecimalFormat;

public class SimTickAdapter extends ArrayAdapter<sim_tick> {
    private LayoutInflater inflater;
    /**
     * Number of kept ticks; slots of ticks from count onward stay null. Example: 240 slots with
     * 100 filled give count 100.
     */
    private int count = 0;
    private sim_tick[] ticks = null;

    DecimalFormat dfprice;

    public SimTickAdapter(Context context, sim_tick[] data, DecimalFormat dfprice) {
        super(context, 0, data);
        this.dfprice = dfprice;
        this.inflater = LayoutInflater.from(context);
        // With null data, ticks stays null and count stays 0, so the list shows no rows.
        if (data != null) {
            sim_tick[] tmptick = new sim_tick[data.length];
            for (sim_tick st : data) {
                if (st.Minute != 0 || st.Now != 0) {
                    tmptick[count] = st;
                    count++;
                }
            }
            this.ticks = tmptick;
        }
    }

    @Override
    public int getCount() {
        return count;
    }

    /**
     * The kept tick at position, not the one at that place in the unfiltered data.
     */
    @Override
    public sim_tick getItem(int position) {
        return ticks[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final sim_tick st = getItem(position);
        final View v;
        if (convertView == null) {
            v = inflater.inflate(R.layout.sim_tick_item, null);
        } else {
            v = convertView;
        }

        // Positions at or past count get blank text; within count the minute is formatted by
        // Public.getTdxTimeStr and the price by the caller's dfprice.
        if (position > (this.count - 1)) {
            TextView tv_min = (TextView) v.findViewById(R.id.tv_min);
            TextView tv_now = (TextView) v.findViewById(R.id.tv_now);
            TextView tv_nowvol = (TextView) v.findViewById(R.id.tv_nowvol);
            tv_min.setText("");
            tv_now.setText("");
            tv_nowvol.setText("");
        } else {
            TextView tv_min = (TextView) v.findViewById(R.id.tv_min);
            TextView tv_now = (TextView) v.findViewById(R.id.tv_now);
            TextView tv_nowvol = (TextView) v.findViewById(R.id.tv_nowvol);
            tv_min.setText(Public.getTdxTimeStr(st.Minute));
            tv_now.setText(this.dfprice.format(st.Now));
            tv_nowvol.setText(String.valueOf(st.NowVol));
        }

        return v;
    }

}
