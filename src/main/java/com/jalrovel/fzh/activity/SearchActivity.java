/*
 * Searches stocks by typed code. Input comes from KeyboardUtil's on-screen keyboard, and the field
 * rejects text that would push it past 10 characters. Each text change either clears the list,
 * when the text is empty, or passes the upper-cased text to CommonService as task 3. refreshUI
 * receives a StockCode list and rebuilds a map of saved securities keyed by "market-label", which
 * the adapter also gets. Tapping a result opens it through IntentUtil using the market id and the
 * first six characters of the code.
 */
package com.jalrovel.fzh.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.jalrovel.fzh.AppContext;
import com.jalrovel.fzh.R;
import com.jalrovel.fzh.adapter.SearchStockListAdapter;
import com.jalrovel.fzh.databases.SelfDatabaseHelper;
import com.jalrovel.fzh.entity.SelfSec;
import com.jalrovel.fzh.entity.StockCode;
import com.jalrovel.fzh.service.CommonService;
import com.jalrovel.fzh.service.UIListener;
import com.jalrovel.fzh.stock.bean.sim_hqinfo;
import com.jalrovel.fzh.utils.IntentUtil;
import com.jalrovel.fzh.utils.KeyboardUtil;
import com.jalrovel.fzh.utils.UIHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description: 个股搜索界面
 */
public class SearchActivity extends Activity implements UIListener {

    private EditText searchEt;
    private LinearLayout backLayout;
    private ListView listView;
    private SearchStockListAdapter adapter;

    private SelfDatabaseHelper selfDatabaseHelper;
    private ArrayList<StockCode> itemData;
    /**
     * Shared with the adapter and refilled in place by getSelfSecMap.
     */
    private Map<String, SelfSec> map = new HashMap<String, SelfSec>();
    private StockCode mStockCode;
    private Activity activity;
    /**
     * Passed to every KeyboardUtil created here; this class only ever sets it to true.
     */
    private boolean isNumberKeyboard = true;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        UIHelper.activities.add(this);
        this.isNumberKeyboard = true;
        this.activity = this;

        backLayout = (LinearLayout) findViewById(R.id.back_layout);
        backLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SearchActivity.this.finish();
            }
        });

        selfDatabaseHelper = SelfDatabaseHelper.getInstance(this);
        searchEt = (EditText) findViewById(R.id.search_et);
        searchEt.setRawInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        listView = (ListView) findViewById(R.id.search_list);
        map = getSelfSecMap();
        adapter = new SearchStockListAdapter(this, itemData, R.layout.list_item_search, map);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                sim_hqinfo hqinfo = new sim_hqinfo();
                mStockCode = (StockCode) listView.getItemAtPosition(position);
                System.out.println(mStockCode.getCode());
                hqinfo.setcode = (short) mStockCode.getSetcode();
                // Requires the code to be at least six characters long; the first six become the
                // row's code bytes.
                hqinfo.code = mStockCode.getCode().substring(0, 6).getBytes();
                IntentUtil.toActivity(hqinfo, SearchActivity.this);
            }
        });

        searchEt.setFilters(new InputFilter[] { new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Compares the whole current text length with the inserted length, ignoring any
                // replaced range. Example: 8 characters plus 3 typed gives 11 > 10, so a toast
                // shows and the whole insertion is rejected; 8 plus 2 gives 10 and is accepted.
                int destLen = dest.toString().length();
                int sourceLen = source.toString().length();
                if (destLen + sourceLen > 10) {
                    Toast.makeText(SearchActivity.this.activity, R.string.search_input_length_exceed, Toast.LENGTH_SHORT)
                        .show();
                    return "";
                }
                return source;
            }
        } });

        searchEt.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void afterTextChanged(Editable s) {
                // Reads the full field text rather than the Editable argument and upper-cases it
                // before the search.
                String code = searchEt.getText().toString().toUpperCase();
                if (code == null || TextUtils.isEmpty(code)) {
                    adapter.clearList();
                    adapter.notifyDataSetChanged();
                } else {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("code", code);
                    // The search goes through CommonService with this activity as the caller and
                    // the text under the key "code".
                    CommonService.addTaskToExecute(SearchActivity.this, params, 3);
                }
            }

        });

        // With TYPE_NULL the system soft keyboard is not used, and the custom keyboard supplies
        // all input.
        searchEt.setInputType(InputType.TYPE_NULL);
        searchEt.setCursorVisible(true);
        searchEt.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Each touch creates and shows a new KeyboardUtil. Returning false lets the field
                // handle the touch normally as well.
                new KeyboardUtil(SearchActivity.this.activity, SearchActivity.this.activity, searchEt,
                    SearchActivity.this.isNumberKeyboard).showKeyboard();
                return false;
            }
        });
        new KeyboardUtil(activity, activity, searchEt, isNumberKeyboard).showKeyboard();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the shared optionalIsChange flag on every resume.
        AppContext.optionalIsChange = false;
    }

    /**
     * Keys are the market id, then "-", then the trimmed label; for example, market 1 with label
     * "600000 " gives "1-600000". Entries are written into the field map, the same object given to
     * the adapter, after it is cleared.
     */
    private Map<String, SelfSec> getSelfSecMap() {
        List<SelfSec> list = selfDatabaseHelper.getSelfSecs();
        map.clear();

        if (list != null) {
            for (SelfSec selfSec : list) {
                String key = selfSec.getiMarketID() + "-" + selfSec.getSzLable().trim();
                map.put(key, selfSec);
            }
        }
        return map;
    }

    @Override
    public void refreshUI(Object... params) {
        // params[0] is cast without a check to the result list. The saved map is rebuilt from the
        // database each time, so results show whether each stock is currently saved.
        itemData = (ArrayList<StockCode>) params[0];
        adapter.clearList();
        adapter.setItemData(itemData);
        adapter.setMap(getSelfSecMap());
        adapter.notifyDataSetChanged();
    }
}
