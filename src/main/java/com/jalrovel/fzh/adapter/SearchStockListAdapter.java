/*
 * Lists securities from a search and lets the user add each one to, or remove it from, the
 * self-selected list kept by SelfDatabaseHelper. The map, keyed as setcode-code, marks which
 * results are already selected; getView checks it to offer a delete or an add action. Each click
 * updates the database, the map and AppContext.optionalIsChange, then calls notifyDataSetChanged
 * so the row rebinds with the other action.
 */
package com.jalrovel.fzh.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrovel.fzh.AppContext;
import com.jalrovel.fzh.R;
import com.jalrovel.fzh.databases.SelfDatabaseHelper;
import com.jalrovel.fzh.entity.SelfSec;
import com.jalrovel.fzh.entity.StockCode;
import com.jalrovel.fzh.utils.UIHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SearchStockListAdapter extends BaseAdapter {
    private List<StockCode>    itemData;
    private LayoutInflater     inflater;
    private int                itemLayout;
    private Context            context;
    /**
     * Keys have the form setcode-code with the code trimmed, e.g. setcode 1 and code " 600000 "
     * give "1-600000".
     */
    private Map<String, SelfSec> map;
    private SelfDatabaseHelper selfDatabaseHelper;
    private int                type        = 0;
    public SearchStockListAdapter(Context context, List<StockCode> itemData, int itemLayout, Map<String, SelfSec> map) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.itemLayout = itemLayout;
        this.map = map;
        selfDatabaseHelper = SelfDatabaseHelper.getInstance(this.context);
        // A null or empty list is replaced by a new empty one so getCount has a list to size; a
        // non-empty list is kept by reference, so clearList empties the caller's list too.
        if (itemData != null && itemData.size() > 0) {
            this.itemData = itemData;
        } else {
            this.itemData = new ArrayList<StockCode>();
        }
    }

    public Map<String, SelfSec> getMap() {
        return map;
    }

    public void setMap(Map<String, SelfSec> map) {
        this.map = map;
    }

    public void setItemData(List<StockCode> itemData) {
        this.itemData = itemData;
    }

    /**
     * The map is the caller's object, so clearing it empties the caller's selection as well.
     */
    public void clearList() {
        this.itemData.clear();
        this.map.clear();
    }

    @Override
    public int getCount() {
        return itemData.size();
    }

    @Override
    public Object getItem(int position) {
        return itemData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final StockCode stockCode = (StockCode) getItem(position);

        final ItemView itemView;

        if (convertView == null) {
            convertView = inflater.inflate(itemLayout, null);
            itemView = new ItemView();
            itemView.name = (TextView) convertView.findViewById(R.id.search_name);
            itemView.code = (TextView) convertView.findViewById(R.id.search_code);
            itemView.addLayout = (LinearLayout) convertView.findViewById(R.id.search_add);
            itemView.addBtn = (ImageView) convertView.findViewById(R.id.add_img);
            itemView.addText = (TextView) convertView.findViewById(R.id.add_text);
            convertView.setTag(itemView);
        } else {
            itemView = (ItemView) convertView.getTag();
        }

        // The key trims the code, but the database calls below pass getCode() untrimmed.
        final String key = new StringBuilder().append(stockCode.getSetcode()).append("-").append(stockCode.getCode().trim()).toString();

        if (type == 0) {
            itemView.addLayout.setVisibility(View.VISIBLE);
        } else {
            itemView.addLayout.setVisibility(View.INVISIBLE);
        }

        // Listeners are set on every bind because a recycled row may have carried the other action
        // for another security.
        if (map.containsKey(key.trim())) {
            itemView.addBtn.setBackgroundResource(R.drawable.del_option_img);
            itemView.addText.setText("删除");
            itemView.addLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Status 4 is the same value DragListAdapter writes when a row is removed
                    // there.
                    selfDatabaseHelper.updateSelfSec((short) 4, (short) stockCode.getSetcode(), stockCode.getCode());
                    map.remove(key);
                    notifyDataSetChanged();
                    UIHelper.showToast(context, "已成功删除自选股！");
                    AppContext.optionalIsChange = true;
                }
            });
        } else {
            itemView.addBtn.setBackgroundResource(R.drawable.add_btn_selected);
            itemView.addText.setText("添加");
            itemView.addLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppContext.optionalIsChange = true;
                    // A record already in the database is revived by setting status 5 instead of
                    // being inserted again; otherwise a new one is built with status 5, the market
                    // id, the code as label and the name.
                    SelfSec selfSec = selfDatabaseHelper.isSelfSecExist((short) stockCode.getSetcode(), stockCode.getCode());
                    if (selfSec == null) {
                        selfSec = new SelfSec();
                        selfSec.setiMarketID((short) stockCode.getSetcode());
                        selfSec.setStatus((short) 5);
                        selfSec.setSzLable(stockCode.getCode());
                        selfSec.setName(stockCode.getName());
                        selfDatabaseHelper.insertSelfSec(selfSec);
                        map.put(key, selfSec);
                    } else {
                        selfDatabaseHelper.updateSelfSec((short) 5, selfSec);
                        map.put(key, selfSec);
                    }
                    // Rebinding turns this row's button into the delete action, since its key is
                    // now in the map.
                    notifyDataSetChanged();
                    UIHelper.showToast(context, "已成功将该证券加入到自选！");
                }
            });
        }

        StockCode stock = itemData.get(position);
        itemView.name.setText(stock.getName().trim());
        itemView.code.setText(stock.getCode().trim());

        return convertView;
    }

    /**
     * Holder for one row's views, stored as the convertView tag.
     */
    class ItemView {
        TextView name;
        TextView code;
        LinearLayout addLayout;
        ImageView addBtn;
        TextView addText;
    }
}
