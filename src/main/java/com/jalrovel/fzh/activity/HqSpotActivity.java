/*
 * Shows a sortable, paged list of stock quotes for one market. Every request goes through
 * StockService.getMultiCurrStockDataEx with shared state: setDomain, coltype, stype, startxh and
 * wantnum. Requests are sent at start, on a sort-header click, on scrolling to either end of the
 * list, on a timer while the screen is resumed, and on a connection-success broadcast. Replies
 * come back through refreshUI, which fills in names via EGetData, trims the rows, hands them to
 * the adapter and restores the scroll position from the updown and firstY values that
 * onScrollStateChanged recorded. The list holds a window of wantnum rows that moves by count rows
 * as the user scrolls.
 */
package com.jalrovel.fzh.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrovel.fzh.AppContext;
import com.jalrovel.fzh.R;
import com.jalrovel.fzh.adapter.StockAdapter;
import com.jalrovel.fzh.service.StockService;
import com.jalrovel.fzh.service.UIListener;
import com.jalrovel.fzh.stock.EGetData;
import com.jalrovel.fzh.stock.bean.sim_codeinfo;
import com.jalrovel.fzh.stock.bean.sim_hqinfo;
import com.jalrovel.fzh.utils.IntentUtil;
import com.jalrovel.fzh.utils.NetStateUtil;
import com.jalrovel.fzh.utils.UIHelper;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 大盘行情界面
 */
public class HqSpotActivity extends Activity implements AbsListView.OnScrollListener, UIListener {

    // 默认排序方式
    private final static short DESC = 1; // 0x0001降序
    /**
     * sortType cycles DESC, ASC, then 0 for repeated clicks on one header; 0 matches neither
     * constant, so the sort code falls back to name order.
     */
    private final static short ASC = 2; // 0x0002升序
    /**
     * Looks up a stock's name by market and code for each row of a reply.
     */
    private EGetData mEgetData = new EGetData();
    private sim_codeinfo mSimcodeinfo;
    /**
     * Incremented by ScrollTask and sent as the message what value, which handleMessage does not
     * read.
     */
    private int mCurrentId = 0;
    /**
     * Created in startTask and shut down and set to null in stopTask, so it exists only while the
     * activity is resumed.
     */
    private ScheduledExecutorService mScheduledExecutorService;
    // 默认排序列
    private int sortColumn = R.id.stock_amout;
    // 上次排序列
    private int lastColumn = 0;
    // 默认排序类型， 1为降序(第一次点击顺序)，2为升序(第二次点击逆序)
    private int sortType = DESC;
    private ListView listView;
    private sim_hqinfo[] hqinfo;// 股票数据基础信息集合
    /**
     * Holds the trimmed rows last handed to the adapter.
     */
    private sim_hqinfo[] tempDataBuf;// 保存请求成功后数据的临时对象
    private StockAdapter adapter;
    private Context context;
    private ProgressBar progressBar;
    // 请求股票市场代码，默认请求股票市场
    private short setDomain = 19;

    /**
     * Footer row whose bar and text show while more data may load and are hidden after each reply.
     */
    private LinearLayout parentLayout;
    private ProgressBar load_bar;
    private TextView load_tv;

    // 排序列代码
    private short coltype = 14; // 涨幅降序
    // 1表示降序，2表示升序
    private short stype = DESC;

    // 开始序号
    private short startxh = 0;
    // 请求股票个数
    private int count = 30;
    /**
     * wantnum rows are requested per window and startxh moves by count, so with 50 and 30
     * consecutive windows share 20 rows.
     */
    private int wantnum = 50;
    /**
     * Data rows only, set in onScroll.
     */
    private int total = 0;
    /**
     * Set false while a downward request is pending or after a short page, which stops repeated
     * requests at the bottom.
     */
    private boolean hasMoreData = true;
    /**
     * Adapter positions, which include the header row at position 0.
     */
    private int firstItem, lastItem;
    /**
     * Pixel top of a visible child, captured before a window shift so setSelectionFromTop can put
     * that row back at the same height.
     */
    private int firstY = 0;
    /**
     * Number of visible rows, used in refreshUI to judge whether a short page fills the screen.
     */
    private int visibleCount = 0;
    private int updown = 0; // 2向下，1向上,0刷新
    // False while a window shift up waits for its reply, so further scroll events send no other.
    private boolean isBack = true;
    /**
     * Limits the timeout toast to once per activity instance.
     */
    private boolean timeoutToastShown = false;

    // 请求行情模块
    private int taskViewType = 0;

    // 股票列表名称,竞价价,涨幅
    private TextView tvMC, tvJYJ, tvZF;

    /**
     * Created on the main thread, so each timer message runs here on the UI thread and reissues
     * the current window request with the current sort and start values.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (NetStateUtil.isNetworkAvailable()) {
                StockService.getMultiCurrStockDataEx(HqSpotActivity.this, setDomain, coltype, startxh, (short) wantnum, stype, taskViewType,
                        (short) 1004);
            }
        }

    };

    /**
     * Registers the receiver before the first request, so a connection that succeeds later
     * triggers a fresh load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hq_spot);

        context = this;

        // 注册连接服务广播
        registerReceiver(receiver, new IntentFilter("CONNECT_SERVER_SUCCESS"));

        // 初始化页面数据
        initView();

    }

    private void initView() {
        // 初始化进度条
        progressBar = (ProgressBar) findViewById(R.id.loading_bar);
        // The header and footer load rows are why onScroll subtracts 2 and why list positions are
        // one past data indexes.
        parentLayout = (LinearLayout) LinearLayout.inflate(context, R.layout.loadbar, null);

        // 初始化item下载进度条
        load_tv = (TextView) parentLayout.findViewById(R.id.load_tv);
        load_bar = (ProgressBar) parentLayout.findViewById(R.id.load_bar);
        // The footer stays hidden until onScrollStateChanged shows it.
        load_tv.setVisibility(View.GONE);
        load_bar.setVisibility(View.GONE);

        // 初始化结果列表
        listView = (ListView) findViewById(R.id.listView1_flan);
        // 添加底部加载栏
        listView.addFooterView(parentLayout);
        // 添加头部加载栏
        listView.addHeaderView(LinearLayout.inflate(context, R.layout.loadbar, null));
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setOnScrollListener(this);

        // 设置listview的adapter
        adapter = new StockAdapter(context, hqinfo);
        // The adapter gets new rows later through setDate in refreshUI.
        listView.setAdapter(adapter);

        // 为listview设置itemClick监听器
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition counts the header row, so position maps to the right stock.
                sim_hqinfo hqinfo = (sim_hqinfo) listView.getItemAtPosition(position);
                IntentUtil.toActivity(hqinfo, context);
            }
        });

        // 绑定列头各列
        tvMC = (TextView) findViewById(R.id.stock_name);
        tvJYJ = (TextView) findViewById(R.id.stock_price);
        tvZF = (TextView) findViewById(R.id.stock_amout);

        if (NetStateUtil.isNetworkAvailable()) {
            progressBar.setVisibility(View.VISIBLE);
            // Passes 19 directly, the same value setDomain starts with.
            StockService.getMultiCurrStockDataEx(this, (short) 19, coltype, startxh, (short) wantnum, stype, taskViewType,
                    (short) 1004);
        } else {
            // Without a network no request goes out, so the spinner is hidden.
            progressBar.setVisibility(View.GONE);
        }

        // 设置排序listener
        setSortListener();

    }

    /**
     * 设置排序listener
     */
    private void setSortListener() {
        // 名称
        tvMC.setOnClickListener(new SortListener());
        // 竞价价
        tvJYJ.setOnClickListener(new SortListener());
        // 涨幅
        tvZF.setOnClickListener(new SortListener());

    }

    /**
     * 排序事件监听器
     */
    private class SortListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // Resetting startxh and updown makes the reply act as a fresh first page, refreshed
            // without repositioning.
            startxh = 0;
            updown = 0;
            lastColumn = sortColumn;
            sortColumn = v.getId();

            // Example: on repeated clicks on one header, 1 becomes 2 (ASC), then 3 wraps to 0,
            // then 1 again. A different header forces DESC. Since the defaults are the change
            // column and DESC, the first click on that header gives ASC.
            sortType++;
            if (sortColumn == lastColumn) {
                if (sortType >= 3) {
                    sortType = 0;
                }
            } else if (sortColumn != lastColumn) {
                sortType = DESC;
            }

            // Maps the header and sortType to the column code sent to the server; 0x000E is the
            // default coltype 14.
            switch (sortColumn) {
            case R.id.stock_name:// 名称
                // 降
                if (sortType == DESC) {
                    coltype = 0x0000;
                    stype = DESC;
                } else if (sortType == ASC) {// 升
                    coltype = 0x0000;
                    stype = ASC;
                } else {
                    // 名称顺序
                    coltype = 0x0000;
                    stype = ASC;
                }

                break;
            case R.id.stock_price:// 竞价价
                // 降
                if (sortType == DESC) {
                    coltype = 0x0006;
                    stype = DESC;
                } else if (sortType == ASC) {// 升
                    coltype = 0x0006;
                    stype = ASC;
                } else {
                    // 名称顺序
                    coltype = 0x0000;
                    stype = ASC;
                }
                break;
            case R.id.stock_amout:// 涨幅
                // 涨幅降
                if (sortType == DESC) {
                    coltype = 0x000E;
                    stype = DESC;
                } else if (sortType == ASC) {// 升
                    coltype = 0x000E;
                    stype = ASC;
                } else {
                    // 名称顺序
                    coltype = 0x0000;
                    stype = ASC;
                }
                break;
            // Any other view id leaves coltype and stype unchanged.
            default:

                break;
            }

            // Unlike a scroll, a click with no network shows no message.
            if (NetStateUtil.isNetworkAvailable()) {
                progressBar.setVisibility(View.VISIBLE);
                StockService.getMultiCurrStockDataEx(HqSpotActivity.this, setDomain, coltype, startxh, (short) wantnum, stype, taskViewType,
                        (short) 1004);
            }

        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // A load bar row is added as header and another as footer, so two rows are not stock
        // data. With 52 rows reported, total is 50 data rows.
        total = totalItemCount - 2;
        firstItem = firstVisibleItem;
        // Example: with 52 rows and positions 41 to 51 visible, lastItem is 41+11-2 = 50, which
        // equals total once the footer is on screen.
        lastItem = firstVisibleItem + visibleItemCount - 2;
        visibleCount = visibleItemCount;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // 若网络正常
        if (NetStateUtil.isNetworkAvailable()) {
            // Any scroll state change away from the top shows the footer while more data may come.
            if (firstItem != 0) {
                if (hasMoreData) {
                    load_bar.setVisibility(View.VISIBLE);
                    load_tv.setVisibility(View.VISIBLE);
                }
            }
            // Reached when the footer row is visible.
            if (total == lastItem)// 滚动到最后了
            {
                if (hasMoreData) {
                    // Cleared before sending, so later scroll events at the bottom send nothing
                    // until a full reply sets it back.
                    hasMoreData = false;

                    // 若当前滚动到最后了，则重新从当前startxh开始请求数据，并将listview定位在并未显示数据的第一个item处
                    startxh += count;

                    // Example: startxh 0 becomes 30, so the new window covers rows 30 to 79 and
                    // rows 30 to 49 reappear near its top. The top of child 0 is saved right after
                    // this request.
                    StockService.getMultiCurrStockDataEx(this, setDomain, coltype, startxh, (short) wantnum, stype, taskViewType,
                            (short) 1004);
                    // 获取firstItem的top
                    firstY = listView.getChildAt(0).getTop();
                    // 向下标记
                    updown = 2;
                } else {
                    load_bar.setVisibility(View.GONE);
                    load_tv.setVisibility(View.GONE);
                    // Even with no request sent, the direction is marked downward for a later
                    // reply.
                    updown = 2;
                }
            } else if ((firstItem == 0) || (firstItem == 1)) {
                // 滚动到最顶部了
                if (startxh != 0 && isBack) {
                    // Blocks further upward shifts until refreshUI or a timeout sets isBack back
                    // to true.
                    isBack = false;
                    // 当滚动到最顶部，则重新从前一请求数据（一般是与当前位置相差为list一页的数据量）开始开始请求数据，这是再通过setSelectionFromTop()将ListView定位回当前视图位置
                    startxh = (short) (((startxh - count) > 0) ? (startxh - count) : 0);
                    // The shifted window has rows after it again, so downward loading is
                    // re-enabled.
                    hasMoreData = true;
                    // 重新请求数据
                    StockService.getMultiCurrStockDataEx(this, setDomain, coltype, startxh, (short) wantnum, stype, taskViewType,
                            (short) 1004);
                    // 获取firstItem的top
                    firstY = listView.getChildAt(1).getTop();
                    // 向上标记
                    updown = 1;
                } else if (startxh == 0) {
                    // Already at the first window, so only the footer is hidden.
                    load_bar.setVisibility(View.GONE);
                    load_tv.setVisibility(View.GONE);
                    updown = 1;
                }

            }
        } else {
            // Any scroll state change with no network shows this toast.
            Toast.makeText(context, "\u6ca1\u6709\u7f51\u7edc\u8fde\u63a5,\u8bf7\u8bbe\u7f6e!", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * args[0] is a status: 2 carries args[1] as a command and, for 4203, args[2] as the quote
     * rows; 10000 is a timeout.
     */
    @Override
    public void refreshUI(Object... args) {
        progressBar.setVisibility(View.GONE);

        // 接收到行情通知数据，显示listview
        int type = (Integer) args[0];

        // 根据类型对数据状态进行相应处理
        if (type == 2) {// 请求成功
            short cmd = (Short) args[1];
            switch (cmd) {

            // 多股行情数据
            case 4203:
                sim_hqinfo[] stockDataBuf = (sim_hqinfo[]) args[2];
                int index = 0;
                for (sim_hqinfo hqinfo : stockDataBuf) {
                    // Stops at wantnum rows or at the first row whose code is blank, so rows after
                    // a blank code are dropped.
                    if (index == wantnum) {
                        break;
                    }
                    if (new String(hqinfo.code).trim().length() == 0) {

                        break;
                    }
                    // 根据市场和code查询股票信息（股票名称、拼音）
                    mSimcodeinfo = mEgetData.GetMemStkInfo(hqinfo.setcode, new String(hqinfo.code));
                    try {
                        if (mSimcodeinfo != null) {

                            // The stored name bytes are decoded as GBK.
                            hqinfo.codeName = new String(mSimcodeinfo.Name, "GBK");
                        } else {
                            hqinfo.codeName = new String(hqinfo.code);
                        }
                    } catch (UnsupportedEncodingException e) {
                        // If GBK is not supported, codeName keeps its old value and the loop goes
                        // on.
                        e.printStackTrace();
                    }
                    index++;
                }
                // 复制有效数据至最终数据接收对象
                sim_hqinfo[] validRows = new sim_hqinfo[index];
                // Copies only the rows checked above into an exact-length array.
                for (int i = 0; i < index; i++) {
                    validRows[i] = stockDataBuf[i];
                }
                tempDataBuf = validRows;
                // Any reply ends a pending upward shift.
                isBack = true;
                load_bar.setVisibility(View.GONE);
                load_tv.setVisibility(View.GONE);
                // A full window means more rows may follow.
                if (validRows.length == wantnum) {
                    adapter.setDate(tempDataBuf);
                    if (startxh != 0) {

                        // 当listview项添加完毕后，跳转到首项显示位置
                        if (updown == 1)// 向上滚
                        {
                            // After an upward shift by count, the row that was first now sits
                            // count rows later, plus one for the header. Example: startxh 60 to 30
                            // puts old data row 0 at position 31.
                            listView.setSelectionFromTop(count + 1, firstY);
                        } else if (updown == 2)// 向下滚
                        {
                            // After a downward shift by count, the same row is count positions
                            // earlier. Example: firstItem 41 becomes 11.
                            listView.setSelectionFromTop(firstItem - count, firstY);
                        } else {
                            adapter.notifyDataSetChanged();// 数据改变通知适配器(updown
                                                           // == 0)
                        }
                    } else {

                        adapter.notifyDataSetChanged();// 数据改变通知适配器
                    }
                    // Re-enables the bottom request that was blocked while waiting.
                    hasMoreData = true;
                } else if (validRows.length > 0 && validRows.length < wantnum) {

                    // A short window means the end of the data was reached.
                    hasMoreData = false;
                    if (validRows.length > visibleCount || startxh == 0) {
                        // A short first page (startxh 0) is the whole list and is always shown.
                        // Example: with 50 wanted, count 30 and 10 rows visible, more than 29
                        // valid rows are shown and the scroll position is restored.
                        adapter.setDate(tempDataBuf);
                        adapter.notifyDataSetChanged();// 数据改变通知适配器
                        // Restores the position only if enough rows lie past position count+1 to
                        // fill the screen.
                        if (startxh != 0 && validRows.length > (wantnum - count - 1 + visibleCount))
                            listView.setSelectionFromTop(count + 1, firstY);
                    } else {
                        // 数据没填满全屏自动向上加载数据
                        if (startxh > 0) {
                            // The window moves back by visibleCount so more rows fill the screen;
                            // this request uses 1008 instead of 1004.
                            startxh -= visibleCount;

                            StockService.getMultiCurrStockDataEx(this, setDomain, coltype, startxh, (short) wantnum, stype, taskViewType,
                                    (short) 1008);
                            updown = 2;
                        }

                    }
                }
                // 标记当前排序列
                setSortRow(sortColumn, lastColumn, sortType);

                break;
            default:
                break;
            }
        } else if (type == 10000) {// 请求出错
            // A shift up that timed out no longer blocks scrolling.
            isBack = true; // a page that timed out is waited for no more
            // 显示请求超时信息
            if (timeoutToastShown == false) {
                UIHelper.showCustomToast(context, "\u884c\u60c5\u6570\u636e\u8bf7\u6c42\u8d85\u65f6", R.drawable.icon_warning);
                // Later timeouts stay silent for this activity.
                timeoutToastShown = true;
            }
        }

    }

    // 标记列状态
    private void setSortRow(int sortColumn, int lastColumn, int sortType) {
        // The sort marker is an ImageSpan over the literal text "[sortrow]" added to the header
        // text, so removing that text removes the icon.
        TextView tempView = null;
        TextView lastView = null;

        // 上次数据列
        switch (lastColumn) {
        case R.id.stock_name:// 名称
            lastView = tvMC;
            break;
        case R.id.stock_price:// 竞价价
            lastView = tvJYJ;
            break;
        case R.id.stock_amout:// 涨幅
            lastView = tvZF;
            break;
        }

        // 当前数据列
        switch (sortColumn) {
        case R.id.stock_name:// 名称
            tempView = tvMC;
            break;
        case R.id.stock_price:// 竞价价
            tempView = tvJYJ;
            break;
        case R.id.stock_amout:// 涨幅
            tempView = tvZF;
            break;
        }

        // 如果不是第一次点击下标，需要对上次的数据进行复位
        if (lastView != null && lastView != tempView) {
            // Clears the marker from the previous header only when a different header is now
            // sorted.
            lastView.setText(lastView.getText().toString().replace("[sortrow]", ""));
        }

        // 对当前点击的列下标SpannableString对象
        if (tempView != null) {
            // Strips any old marker first so markers do not pile up on repeated clicks.
            tempView.setText(tempView.getText().toString().replace("[sortrow]", ""));

            Drawable drawable = null;

            // 降序排列标记
            if (sortType == DESC) {
                drawable = context.getResources().getDrawable(R.drawable.down);
            } else if (sortType == ASC) {// 升序排列标记
                drawable = context.getResources().getDrawable(R.drawable.up);
            } else {// 不标记
                // sortType 0 (name order) shows the white image instead of an arrow.
                drawable = context.getResources().getDrawable(R.drawable.white);
            }

            // An ImageSpan draws within the drawable's bounds, so without this the icon would have
            // zero size.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

            SpannableString spannable = new SpannableString(tempView.getText().toString() + "[sortrow]");

            ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
            // The span covers exactly the "[sortrow]" suffix, starting at the length of the
            // stripped text.
            spannable.setSpan(span, tempView.getText().length(), tempView.getText().length() + "[sortrow]".length(),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            tempView.setText(spannable);

        }

    }

    /**
     * Runs on the executor thread and only posts a message, so the request itself is sent on the
     * UI thread by handler.
     */
    private class ScrollTask implements Runnable {

        @Override
        public void run() {
            // Locks on the activity while changing mCurrentId.
            synchronized (HqSpotActivity.this) {
                mCurrentId++;
                handler.sendEmptyMessage(mCurrentId);
            }
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        startTask();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopTask();
    }

    public void startTask() {
        // Stopping first ensures only one executor runs even if startTask is called twice.
        stopTask();
        int time = AppContext.hqRefreshRate;
        mScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        // The first run comes one period after start, with hqRefreshRate in seconds;
        // scheduleAtFixedRate throws IllegalArgumentException if the period is not positive.
        mScheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), time, time, TimeUnit.SECONDS);
    }

    public void stopTask() {
        if (mScheduledExecutorService != null) {
            // shutdownNow cancels future runs, but messages already posted to handler are still
            // delivered.
            mScheduledExecutorService.shutdownNow();
            mScheduledExecutorService = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in onCreate.
        super.onDestroy();
        // 取消注册服务广播
        unregisterReceiver(receiver);
    }

    /**
     * 连接服务广播接收器
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // 连接服务成功
            if ("CONNECT_SERVER_SUCCESS".equals(action)) {
                // Re-sends the current window request with the present sort and start values.
                StockService.getMultiCurrStockDataEx(HqSpotActivity.this, setDomain, coltype, startxh, (short) wantnum, stype, taskViewType,
                        (short) 1004);
            }
        }
    };
}
