/*
 * Shows the user's saved securities with live quotes. initOptional reads the saved list from
 * SelfDatabaseHelper. When the network is up it requests quotes through StockService, with this
 * activity passed as the listener, and refreshUI fills the adapter from a type 2 / 4202 reply;
 * when the network is down it shows rows carrying only names. The list reloads on resume, on the
 * "CONNECT_SERVER_SUCCESS" and "UPDATE_OPTIONAL_DATA" broadcasts, and on a timer. That timer runs
 * between onResume and onPause and posts to a main-thread handler every hqRefreshRate seconds.
 */
package com.jalrovel.fzh.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrovel.fzh.AppContext;
import com.jalrovel.fzh.R;
import com.jalrovel.fzh.adapter.OpStockAdapter;
import com.jalrovel.fzh.databases.SelfDatabaseHelper;
import com.jalrovel.fzh.entity.SelfSec;
import com.jalrovel.fzh.service.StockService;
import com.jalrovel.fzh.service.UIListener;
import com.jalrovel.fzh.stock.EGetData;
import com.jalrovel.fzh.stock.bean.sim_codeinfo;
import com.jalrovel.fzh.stock.bean.sim_hqinfo;
import com.jalrovel.fzh.utils.IntentUtil;
import com.jalrovel.fzh.utils.NetStateUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class OptionalActivity extends Activity implements UIListener {

    private TextView comBtn;
    private ListView listView;
    private OpStockAdapter adapter;
    /**
     * Never given a non-null value in this class; it is only passed to the adapter as null.
     */
    private sim_hqinfo[] sim_hqinfos;
    private ProgressBar progressBar;
    private RelativeLayout noLayout;
    /**
     * Holds the latest quote rows built in refreshUI. initOptional declares a local with the same
     * name, so the offline rows never touch this field.
     */
    private sim_hqinfo[] tempDataBuf;
    /**
     * Number of saved securities from the last initOptional, which caps how many reply rows
     * refreshUI copies; it starts at 50 until the first load.
     */
    private int wantnum = 50;
    private EGetData mEgetData = new EGetData();
    private sim_codeinfo mSimcodeinfo;

    private SelfDatabaseHelper databaseHelper;
    /**
     * Both actions trigger the same full reload.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("CONNECT_SERVER_SUCCESS".equals(action)) {
                initOptional();
            } else if (intent.getAction().equals("UPDATE_OPTIONAL_DATA")) {
                initOptional();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_optional);
        databaseHelper = SelfDatabaseHelper.getInstance(this);
        // The same receiver is registered once per action; the single unregisterReceiver in
        // onDestroy removes both registrations.
        registerReceiver(receiver, new IntentFilter("UPDATE_OPTIONAL_DATA"));
        registerReceiver(receiver, new IntentFilter("CONNECT_SERVER_SUCCESS"));
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        initOptional();
        startTask();
    }

    private void initView() {
        noLayout = (RelativeLayout) findViewById(R.id.no_optional);
        comBtn = (TextView) findViewById(R.id.compile_btn);
        listView = (ListView) findViewById(R.id.optional_list);
        // The adapter starts with null data and gets rows later through setDate.
        adapter = new OpStockAdapter(this, sim_hqinfos);
        listView.setAdapter(adapter);
        progressBar = (ProgressBar) findViewById(R.id.loading_bar);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                sim_hqinfo stockInfo = (sim_hqinfo) listView.getItemAtPosition(position);
                IntentUtil.toActivity(stockInfo, OptionalActivity.this);
            }
        });

        comBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(OptionalActivity.this, OptionalEditActivity.class));
            }
        });

        noLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(OptionalActivity.this, SearchActivity.class));
            }
        });

        // When offline no quote reply will come to hide the bar in refreshUI, so it is hidden
        // here.
        if (!NetStateUtil.isNetworkAvailable()) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void initOptional() {
        List<sim_codeinfo> list = new ArrayList<sim_codeinfo>();
        List<SelfSec> temp = databaseHelper.getAllSelfSecs();
        if (temp != null && temp.size() != 0) {
            noLayout.setVisibility(View.GONE);
            comBtn.setVisibility(View.VISIBLE);
            sim_codeinfo[] codeinfos = new sim_codeinfo[temp.size()];
            // A local that shadows the field of the same name; it feeds only the offline branch.
            sim_hqinfo[] tempDataBuf = new sim_hqinfo[temp.size()];
            for (int i = 0; i < temp.size(); i++) {
                SelfSec sec = temp.get(i);
                sim_codeinfo codeinfo = new sim_codeinfo();
                codeinfo.setcode = sec.getiMarketID();
                // The label is converted with the platform default charset, both here and for the
                // row code below.
                codeinfo.Code = sec.getSzLable().getBytes();
                codeinfos[i] = codeinfo;
                sim_hqinfo hqinfo = new sim_hqinfo();
                hqinfo.codeName = sec.getName();
                hqinfo.setcode = sec.getiMarketID();
                hqinfo.code = sec.getSzLable().getBytes();
                tempDataBuf[i] = hqinfo;
            }
            // Set before the request so that refreshUI trims the reply to the current number of
            // saved securities.
            wantnum=temp.size();
            if (NetStateUtil.isNetworkAvailable()) {
                StockService.GetMultiCurrStockDataEx(this, codeinfos, 0, (short) 1007);
            } else {
                // Offline, the rows carry a name, market and code but no quote data, and are
                // passed with -1 where refreshUI passes 0.
                adapter.setDate(tempDataBuf, -1);
                adapter.notifyDataSetChanged();
            }
        } else {
            noLayout.setVisibility(View.VISIBLE);
            comBtn.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            // With nothing saved, the adapter is cleared and the prompt that opens search is
            // shown.
            sim_hqinfos = null;
            adapter.setDate(sim_hqinfos, 0);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void refreshUI(Object... params) {
        // Replies that arrive while the activity is finishing are dropped before any view is
        // touched.
        if (this.isFinishing())
            return;
        progressBar.setVisibility(View.GONE);
        // params[0] is the reply type, params[1] a Short sub-type and params[2] the quote array;
        // any other type or sub-type only hides the progress bar.
        int type = (Integer) params[0];
        switch (type) {
        case 2:
            switch ((Short) params[1]) {
            case 4202:
                sim_hqinfo[] stockDataBuf = (sim_hqinfo[]) params[2];
                // Example: with wantnum 3 and a reply of 5 rows, the loop copies rows 0 to 2 and
                // breaks at index 3. With a reply of 2 rows, slot 2 stays null.
                tempDataBuf = new sim_hqinfo[wantnum];
                int index = 0;
                for (sim_hqinfo info : stockDataBuf) {
                    if(index==wantnum){
                        break;
                    }
                    // The stored row is the same object as info, so the name set below also
                    // applies to the row in tempDataBuf.
                    tempDataBuf[index]=stockDataBuf[index];
                    // Looks up the full record by market and code. Its name bytes are decoded as
                    // GBK; when there is no record, the code text is used as the name instead.
                    mSimcodeinfo = mEgetData.GetMemStkInfo(mEgetData.GetIndex(info.setcode, new String(info.code)));
                    try {
                        if (mSimcodeinfo != null) {
                            info.codeName = new String(mSimcodeinfo.Name,"GBK");
                        } else {
                            info.codeName = new String(info.code);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    index++;
                }
                adapter.setDate(tempDataBuf, 0);
                adapter.notifyDataSetChanged();
                break;
            }
        }

    }

    private ScheduledExecutorService mScheduledExecutorService;

    private class RankTask implements Runnable {

        public void run() {
            // The timer thread only posts a message. The reload itself runs on the handler's
            // thread, because initOptional changes views.
            synchronized (OptionalActivity.this) {
                handler.sendEmptyMessage(0);
            }

        }
    }

    private void startTask() {
        // Stopping first means repeated onResume calls never leave two timers running.
        stopTask();
        // The rate is used as both the first delay and the period. For example, 5 gives a first
        // tick 5 seconds after resume and then one every 5 seconds.
        int time = AppContext.hqRefreshRate;
        mScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        mScheduledExecutorService.scheduleAtFixedRate(new RankTask(), time, time, TimeUnit.SECONDS);
    }

    private void stopTask() {
        if (mScheduledExecutorService != null) {
            // shutdownNow cancels later runs; setting the field to null makes the next stopTask do
            // nothing.
            mScheduledExecutorService.shutdownNow();
            mScheduledExecutorService = null;
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each timer tick repeats the whole load, which reads the database and sends a new
            // quote request.
            initOptional();
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        stopTask();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the two registerReceiver calls in onCreate.
        unregisterReceiver(receiver);
    }
}
