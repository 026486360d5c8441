/*
 * Shows a ranked list of plates and keeps it current through paging, column sorting and a timed
 * refresh, all backed by StockService requests for 50 rows at a time. Each request passes this
 * fragment as the UIListener, so replies come back through refreshUI. There, assist id 10013 marks
 * a load the user started (first load, paging or sort) and 10014 marks an auto refresh. Scrolling
 * to either end moves the request start startxh by 30 and sets isLoadingMoreData, which blocks
 * further paging and the timer's refresh until a reply or a timeout clears it. The scheduled
 * executor started in setData posts to a Handler every AppContext.hqRefreshRate seconds, and
 * onDestroyView stops it.
 */
package com.jalrovel.fzh.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrovel.fzh.AppContext;
import com.jalrovel.fzh.R;
import com.jalrovel.fzh.activity.StockPlateRankActivity;
import com.jalrovel.fzh.adapter.StockAdapter;
import com.jalrovel.fzh.service.StockService;
import com.jalrovel.fzh.service.UIListener;
import com.jalrovel.fzh.stock.EGetData;
import com.jalrovel.fzh.stock.bean.sim_codeinfo;
import com.jalrovel.fzh.stock.bean.sim_hqinfo;
import com.jalrovel.fzh.views.MyListView;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 板块排行
 */
@SuppressLint("NewApi")
public class BkGnPlateFragment extends Fragment implements UIListener {

    private StockAdapter adapter;
    private MyListView listView;
    private Context context;
    /**
     * Only auto-refresh replies assign this, so it is null when the adapter is built and paging or
     * sort replies reach the adapter without passing through it.
     */
    private sim_hqinfo[] adapterData;
    /**
     * Footer row; its load_tv and load_bar show paging progress and are hidden once a reply
     * arrives or no more rows are left.
     */
    private LinearLayout parentLayout;
    private ProgressBar progressBar;
    private ScheduledExecutorService mScheduledExecutorService;
    private EGetData mEgetData = new EGetData();
    /**
     * Holds only the most recent name lookup made while a reply is processed.
     */
    private sim_codeinfo mSimcodeinfo;
    private TextView tvMC;
    private TextView tvZDF;
    private TextView tvXJ;
    /**
     * Set when a paging request goes out and cleared by its reply or a timeout; while set, scroll
     * paging and updateRankData send nothing.
     */
    private boolean isLoadingMoreData = false;
    /**
     * firstVisibleItem + visibleItemCount from onScroll; it equals total once the last row, the
     * footer, is on screen.
     */
    private int lastItem;
    private TextView load_tv;
    private ProgressBar load_bar;
    /**
     * Item count reported by onScroll, so it includes the header and footer rows.
     */
    private int total;
    // 一屏时第一条
    private int firstItem;
    /**
     * Column code sent with each request: 14 for the amount column, 6 for price, and 0 for name
     * and for the default order. It starts at 14 to match the initial sortColumn.
     */
    private short coltype = 14;
    /**
     * Sort direction sent to the server, with the same values as DESC and ASC; it starts as
     * descending.
     */
    private short stype = 1;
    private short setDomain = 33;
    // 当前排序列id
    private int sortColumn = R.id.stock_amout;
    // 上一次排序列id
    private int lastColumn = 0;
    // 排序类型 降序=1 升序=2 默认=0
    private int sortType = 1;
    // 请求起始序号
    private short startxh = 0;
    // 请求步长
    private int stepSize = 30;
    // 请求个数
    private int wantnum = 50;
    // 返回数据个数
    private int count = 50;
    // 用于记录滚动时的位置
    private int firstY = 0;
    /**
     * Adapter position of the first visible row, saved before a request so the reply can restore
     * the scroll with firstY.
     */
    private int firstP = 0;
    // 记录上拉或下拉
    private int updown = 1;

    private int taskViewType = 0;

    private static final short DESC = 1;
    private static final short ASC = 2;

    /**
     * Any message, whatever it holds, runs updateRankData on the Looper thread this Handler bound
     * to when the fragment was built. This keeps view work off the timer thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            updateRankData();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        context = getActivity();
        return inflater.inflate(R.layout.activity_hotplate_list, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = (MyListView) view.findViewById(R.id.listView1_flan);
        // A zero cache colour hint stops the list from filling its background with a solid colour
        // while it scrolls.
        listView.setCacheColorHint(0);
        progressBar = (ProgressBar) view.findViewById(R.id.loading_bar);
        parentLayout = (LinearLayout) LinearLayout.inflate(context,
                R.layout.loadbar, null);
        load_tv = (TextView) parentLayout.findViewById(R.id.load_tv);
        load_bar = (ProgressBar) parentLayout.findViewById(R.id.load_bar);
        // Header and footer are added before setAdapter, which older platforms require. The header
        // is a separate inflation that nothing refers to later, and it shifts every row position
        // by one.
        listView.addHeaderView(LinearLayout.inflate(context, R.layout.loadbar, null));
        listView.addFooterView(parentLayout);
        tvMC = (TextView) view.findViewById(R.id.stock_name);
        tvZDF = (TextView) view.findViewById(R.id.stock_amout);
        tvXJ = (TextView) view.findViewById(R.id.stock_price);
        // adapterData is still null at this point; the first reply fills the adapter through
        // setDate.
        adapter = new StockAdapter(context, adapterData);
        listView.setAdapter(adapter);
        // 设置排序监听
        setSortListener();
        setData();
    }

    private void setData() {

        // First load from row 0 with coltype 14 and descending order, matching the initial sort
        // column. Because updown starts at 1 and firstP at 0, the reply scrolls to position 0.
        StockService.getMultiCurrStockDataEx(this, setDomain, coltype,
                (short) 0, (short) wantnum, (short) 1, taskViewType,
                (short) 10013);

        // listview 滚动加载更多数据
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The footer is shown on every scroll state change and hidden again below when
                // there is nothing left to fetch.
                load_bar.setVisibility(View.VISIBLE);
                load_tv.setVisibility(View.VISIBLE);
                // 滚动到底部时加载更多数据
                if (lastItem == total && isLoadingMoreData == false) {
                    // A reply shorter than wantnum means the end was reached, so count == wantnum
                    // is the only case that pages further.
                    if (count == wantnum) {
                        isLoadingMoreData = true;
                        updown = 1;
                        // Example: startxh 0 becomes 30 and the request covers rows 30–79, so rows
                        // 30–49 of the old window stay in the new one. The compound assignment
                        // narrows the result back to short.
                        startxh += stepSize;
                        StockService.getMultiCurrStockDataEx(
                                BkGnPlateFragment.this, setDomain, coltype,
                                startxh, (short) wantnum, stype, taskViewType,
                                (short) 10013);

                        // Position is captured now, before the reply replaces the data, so
                        // refreshUI can place the same rows back.
                        firstP = listView.getFirstVisiblePosition();
                        View v = listView.getChildAt(0);
                        firstY = (v == null) ? 0 : v.getTop();

                    } else { // 数据已经加载完毕
                        load_bar.setVisibility(View.GONE);
                        load_tv.setVisibility(View.GONE);
                    }
                }

                // 滚动到第一条时，加载上一步长的数据
                else if (firstItem == 0 && isLoadingMoreData == false) {
                    if (startxh != 0) {
                        isLoadingMoreData = true;
                        updown = 2;
                        // Steps back by 30 and stops at 0. Example: startxh 60 becomes 30, and 30
                        // becomes 0, after which the else branch hides the footer.
                        startxh = (short) (startxh - stepSize > 0 ? startxh - stepSize
                                : 0);
                        StockService.getMultiCurrStockDataEx(
                                BkGnPlateFragment.this, setDomain, coltype,
                                startxh, (short) wantnum, stype, taskViewType,
                                (short) 10013);

                        firstP = listView.getFirstVisiblePosition();
                        View v = listView.getChildAt(0);
                        firstY = (v == null) ? 0 : v.getTop();
                    } else {// 数据加载完成
                        load_bar.setVisibility(View.GONE);
                        load_tv.setVisibility(View.GONE);
                    }
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {

                // 第一个可见条目索引值
                firstItem = firstVisibleItem;
                // 条目总数
                total = totalItemCount;
                lastItem = firstVisibleItem + visibleItemCount;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {

                if (listView.isScrolling) {
                    // The row's tag is a StockAdapter.TextViewColumn whose sim_hqinfo is sent to
                    // StockPlateRankActivity as the "plateHq" extra; rows without a tag or quote
                    // do nothing.
                    Object tag = view.getTag();
                    if (null != tag) {
                        StockAdapter.TextViewColumn tx = (StockAdapter.TextViewColumn) tag;
                        sim_hqinfo hqinfo = tx.hq;
                        if (null != hqinfo) {
                            Intent intent = new Intent(context,
                                    StockPlateRankActivity.class);
                            intent.putExtra("plateHq", hqinfo);
                            context.startActivity(intent);
                        }
                    }
                }
            }
        });

        // The refresh timer starts only after the first request has been sent.
        startTask();

    }

    /**
     * Each header gets its own listener instance, but all of them read and write the fragment's
     * shared sort fields.
     */
    private void setSortListener() {
        tvMC.setOnClickListener(new SortListener());
        tvZDF.setOnClickListener(new SortListener());
        tvXJ.setOnClickListener(new SortListener());
    }

    @Override
    public void refreshUI(Object... params) {
        // Runs for every callback, including timeouts, so the spinner shown by a sort never stays
        // on.
        progressBar.setVisibility(View.GONE);
        // A request that timed out (10000) ends the wait for a page as its reply would.
        if ((Integer) params[0] == 10000)
            isLoadingMoreData = false;

        // Type 2 carries the request code in params[1], the quote array in params[2] and a Bundle
        // with "AssisID" in params[4].
        int refreshType = (Integer) params[0];
        int req;

        switch (refreshType) {
        case 2:

            req = (Short) params[1];
            int assisId = ((Bundle) params[4]).getInt("AssisID");

            // Only request 4203 updates the list; any other code leaves it untouched.
            if (req == 4203) {
                sim_hqinfo[] stockDataBuf = (sim_hqinfo[]) params[2];

                int i = 0;
                // User-started loads replace the whole window, update count and reposition the
                // list according to updown.
                if (assisId == 10013) {
                    for (sim_hqinfo data : stockDataBuf) {
                        // The first entry with a blank code ends the data; entries after it are
                        // ignored and i counts the rows before it.
                        if (new String(data.code).trim().length() == 0) {
                            break;
                        }

                        // The name comes from the local code table decoded as GBK. If the code is
                        // not found, the raw code text is used as the name.
                        mSimcodeinfo = mEgetData.GetMemStkInfo(data.setcode,
                                new String(data.code));
                        try {
                            if (mSimcodeinfo != null) {
                                data.codeName = new String(mSimcodeinfo.Name,
                                        "GBK").trim();
                            } else {
                                data.codeName = new String(data.code);
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        ++i;
                    }
                    // Copies only the i valid rows, so the adapter never sees the blank entries.
                    sim_hqinfo[] tempDataBuf = new sim_hqinfo[i];
                    for (int j = 0; j < i; j++) {
                        tempDataBuf[j] = stockDataBuf[j];
                    }

                    load_bar.setVisibility(View.GONE);
                    load_tv.setVisibility(View.GONE);
                    // 记录本次返回数据个数
                    count = tempDataBuf.length;
                    // setDate alone is relied on here for the two paging cases; only the sort case
                    // below also calls notifyDataSetChanged.
                    adapter.setDate(tempDataBuf);

                    // 加载下一步长
                    if (updown == 1) {
                        // 第一条 - 步长=上一步长第一个可见位置
                        int t = firstP - stepSize > 0 ? (firstP - stepSize) : 0;
                        // After paging down the rows move up by 30. Example: with firstP 45 the
                        // same row is now at 15; with firstP 10 the result clamps to 0.
                        listView.setSelectionFromTop(t, firstY);

                    }// 加载上一步长

                    else if (updown == 2) {
                        // 总长度 - （上次总长度 - 步长） = 本次第一个可见位置
                        int t = count - (wantnum - stepSize) > 0 ? (count - (wantnum - stepSize))
                                : 0;
                        // After paging up the old rows move down. Example: a full reply of 50
                        // gives t = 50 − 20 = 30; a reply of 40 gives 20.
                        listView.setSelectionFromTop(t, firstY);

                    } else {
                        // updown 0 comes only from a sort click, which reloads from row 0 without
                        // restoring a scroll position.
                        adapter.notifyDataSetChanged();
                    }

                    // Only this reply and a timeout clear the flag, so paging and auto refresh
                    // stay paused until one of them arrives.
                    isLoadingMoreData = false;
                    // The arrow on the headers is redrawn after every user-started load, not only
                    // after sorts.
                    setSortRow(sortColumn, lastColumn, sortType);

                } else if (assisId == 10014) { // 排行榜自动刷新

                    // Same trimming and naming as the 10013 branch, but it does not change count,
                    // updown or the paging flag.
                    for (sim_hqinfo data : stockDataBuf) {
                        if (new String(data.code).trim().length() == 0) {
                            break;
                        }
                        mSimcodeinfo = mEgetData.GetMemStkInfo(data.setcode,
                                new String(data.code));
                        try {
                            if (mSimcodeinfo != null) {
                                data.codeName = new String(mSimcodeinfo.Name,
                                        "GBK").trim();
                            } else {
                                data.codeName = new String(data.code);
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        ++i;
                    }

                    sim_hqinfo[] tempDataBuf = new sim_hqinfo[i];
                    for (int j = 0; j < i; j++) {
                        tempDataBuf[j] = stockDataBuf[j];
                    }

                    // An empty refresh leaves the current rows on screen.
                    if (tempDataBuf.length > 0) {

                        // The scroll position is saved and restored around the swap, so a refresh
                        // of the same window does not make the list jump.
                        firstP = listView.getFirstVisiblePosition();
                        View v = listView.getChildAt(0);
                        firstY = (v == null) ? 0 : v.getTop();
                        adapterData = tempDataBuf;
                        adapter.setDate(adapterData);
                        adapter.notifyDataSetChanged();
                        listView.setSelectionFromTop(firstP, firstY);
                    }

                }
                break;
            }
        }

    }

    /**
     * Handles a click on a column header: it works out the new column and direction, then reloads
     * from the top.
     */
    private class SortListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // Sorting restarts at row 0, and updown 0 makes the reply skip repositioning.
            startxh = 0;
            updown = 0;
            // 记录上次排序列id
            lastColumn = sortColumn;
            sortColumn = v.getId();
            // Clicking the same column cycles 1 → 2 → 0 → 1, that is descending, ascending,
            // default. Clicking another column always starts at 1.
            sortType++;

            if (sortColumn == lastColumn) {

                if (sortType >= 3) {
                    sortType = 0; // 三次点击后排序为默认值
                }

            } else if (sortColumn != lastColumn) {
                sortType = 1;
            }

            // Example: a second click on price gives sortType 2, so coltype 6 with ASC; a third
            // click gives 0, so coltype 0 with ASC.
            switch (sortColumn) {
            case R.id.stock_name:
                if (sortType == 1) {
                    coltype = 0;
                    stype = DESC;
                } else if (sortType == 2) {
                    coltype = 0;
                    stype = ASC;
                } else {
                    // 默认值
                    coltype = 0;
                    stype = ASC;
                }
                break;
            case R.id.stock_price:
                if (sortType == 1) {
                    coltype = 6;
                    stype = DESC;
                } else if (sortType == 2) {
                    coltype = 6;
                    stype = ASC;
                } else {
                    coltype = 0;
                    stype = ASC;
                }
                break;
            case R.id.stock_amout:
                if (sortType == 1) {
                    coltype = 14;
                    stype = DESC;
                } else if (sortType == 2) {
                    coltype = 14;
                    stype = ASC;
                } else {
                    coltype = 0;
                    stype = ASC;
                }

                break;
            }

            // The spinner stays visible until refreshUI hides it on the next callback.
            progressBar.setVisibility(View.VISIBLE);
            StockService.getMultiCurrStockDataEx(BkGnPlateFragment.this,
                    setDomain, coltype, (short) 0, (short) wantnum, stype,
                    taskViewType, (short) 10013);
        }
    }

    /**
     * Shows the sort arrow on the active header by appending a "[sortrow]" marker covered by an
     * image.
     */
    private void setSortRow(final int sortColumn, int lastColumn, int sortType) {

        TextView sortView = null;
        TextView lastView = null;
        switch (lastColumn) {

        case R.id.stock_name:
            lastView = tvMC;
            break;
        case R.id.stock_price:

            lastView = tvXJ;
            break;
        case R.id.stock_amout:
            lastView = tvZDF;
            break;
        default:
            break;
        }

        switch (sortColumn) {

        case R.id.stock_name:
            sortView = tvMC;
            break;
        case R.id.stock_price:
            sortView = tvXJ;
            break;
        case R.id.stock_amout:
            sortView = tvZDF;
            break;
        default:
            break;
        }

        // Removes the marker from the previously sorted header so only one header carries an
        // arrow.
        if (lastView != null && lastView != sortView) {

            lastView.setText(lastView.getText().toString()
                    .replace("[sortrow]", ""));
        }
        if (sortView != null) {

            // The marker is stripped before it is added again, so repeated calls never stack
            // markers.
            sortView.setText(sortView.getText().toString()
                    .replace("[sortrow]", ""));
            Drawable drawable = null;
            // The arrow is chosen from the field this.sortType (1 down, 2 up, otherwise a blank
            // image), not from the parameter of the same name.
            if (this.sortType == 1) {
                // 降
                drawable = context.getResources().getDrawable(
                        R.drawable.down);
            } else if (this.sortType == 2) {
                // 升
                drawable = context.getResources().getDrawable(R.drawable.up);

            } else {
                // 默认
                drawable = context.getResources().getDrawable(
                        R.drawable.white);
            }

            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight());// 设置边界
            // The ImageSpan covers exactly the 9 characters of the appended marker, so the image
            // is drawn in their place.
            SpannableString spannable = new SpannableString(
                    sortView.getText().toString() + "[sortrow]");
            ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);// 基线对齐
            spannable.setSpan(span,
                    sortView.getText().length(), // 起始位置
                    sortView.getText().length() + "[sortrow]".length(), // 结束位置
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            sortView.setText(spannable);
        }
    }

    /**
     * Calling stopTask first ensures a restart never leaves two timers running.
     */
    public void startTask() {
        stopTask();
        // Used as both the first delay and the period, in seconds. Example: a value of 5 fires at
        // 5 s, 10 s, 15 s and so on.
        int delay = AppContext.hqRefreshRate;
        mScheduledExecutorService = Executors
                .newSingleThreadScheduledExecutor();
        mScheduledExecutorService.scheduleAtFixedRate(new RankTask(), delay,
                delay, TimeUnit.SECONDS);
    }

    public void stopTask() {

        if (mScheduledExecutorService != null) {
            // shutdownNow cancels the schedule, and setting the field to null makes a second stop
            // a no-op.
            mScheduledExecutorService.shutdownNow();
            mScheduledExecutorService = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The timer started with the view ends with it.
        stopTask();
    }

    /**
     * Re-requests the current window (same startxh, column and direction) tagged 10014. It sends
     * nothing while a paging request is pending, so a refresh reply cannot overwrite the page
     * being loaded.
     */
    public void updateRankData() {

        if (!isLoadingMoreData)
            StockService.getMultiCurrStockDataEx(this, setDomain, coltype,
                    startxh, (short) wantnum, stype, taskViewType,
                    (short) 10014);

    }

    // 排行榜刷新任务
    private class RankTask implements Runnable {
        @Override
        public void run() {
            // Runs on the executor thread and only posts a message; the handler does the real work
            // on its own thread.
            synchronized (BkGnPlateFragment.this) {
                handler.sendEmptyMessage(0);
            }
        }
    }
}
