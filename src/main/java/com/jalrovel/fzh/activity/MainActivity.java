/*
 * Hosts five tab screens in a TabHost run by the activity group's local activity manager, and each
 * tab starts its own activity from an intent. A custom bar of five clickable layouts stands in for
 * the tab indicators. onClick maps each layout id to an index, and setTabIndex switches the host
 * and repaints the text colour and icon of all five tabs. Back key presses are intercepted: a
 * second press within two seconds of the first stops two services and ends the process.
 */
package com.jalrovel.fzh.activity;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrovel.fzh.R;
import com.jalrovel.fzh.service.CommonService;
import com.jalrovel.fzh.service.StockService;
import com.jalrovel.fzh.utils.UIHelper;
import com.umeng.update.UmengUpdateAgent;

@SuppressWarnings("deprecation")
public class MainActivity extends ActivityGroup implements View.OnClickListener {

    private TabHost tabHost;
    private LinearLayout layout1, layout2, layout3, layout4, layout5;
    private TextView text1, text2, text3, text4, text5;
    private ImageView image1, image2, image3, image4, image5;
    /**
     * Time in milliseconds of the last back press that showed the exit hint. Starting at 0 makes
     * the first press always show the hint, because the current time minus 0 is far above 2000.
     */
    private long mExitTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UmengUpdateAgent.update(this);
        setContentView(R.layout.activity_main);
        tabHost = (TabHost) findViewById(R.id.tabhost);
        // setup with the local activity manager has to come before initView adds tabs, since tabs
        // whose content is an Intent need that manager to start their activities.
        tabHost.setup(getLocalActivityManager());
        initView();
    }

    private void initView() {
        layout1 = (LinearLayout) findViewById(R.id.tab_layout1);
        layout2 = (LinearLayout) findViewById(R.id.tab_layout2);
        layout3 = (LinearLayout) findViewById(R.id.tab_layout3);
        layout4 = (LinearLayout) findViewById(R.id.tab_layout4);
        layout5 = (LinearLayout) findViewById(R.id.tab_layout5);
        layout1.setOnClickListener(this);
        layout2.setOnClickListener(this);
        layout3.setOnClickListener(this);
        layout4.setOnClickListener(this);
        layout5.setOnClickListener(this);
        text1 = (TextView) findViewById(R.id.tab_text1);
        text2 = (TextView) findViewById(R.id.tab_text2);
        text3 = (TextView) findViewById(R.id.tab_text3);
        text4 = (TextView) findViewById(R.id.tab_text4);
        text5 = (TextView) findViewById(R.id.tab_text5);
        image1 = (ImageView) findViewById(R.id.tab_image1);
        image2 = (ImageView) findViewById(R.id.tab_image2);
        image3 = (ImageView) findViewById(R.id.tab_image3);
        image4 = (ImageView) findViewById(R.id.tab_image4);
        image5 = (ImageView) findViewById(R.id.tab_image5);
        // The tabs are added in this order, which fixes indexes 0 to 4; onClick and setTabIndex
        // both depend on that numbering.
        Intent opIntent = new Intent(this, OptionalActivity.class);
        Intent gpIntent = new Intent(this, HqStockActivity.class);
        Intent bhIntent = new Intent(this, HqSpotActivity.class);
        Intent jjIntent = new Intent(this, HqFundActivity.class);
        Intent searchIntent = new Intent(this, SearchActivity.class);
        tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator("tab1").setContent(opIntent));
        tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator("tab2").setContent(gpIntent));
        tabHost.addTab(tabHost.newTabSpec("tab3").setIndicator("tab3").setContent(bhIntent));
        tabHost.addTab(tabHost.newTabSpec("tab4").setIndicator("tab4").setContent(jjIntent));
        tabHost.addTab(tabHost.newTabSpec("tab5").setIndicator("tab5").setContent(searchIntent));
        // This only switches the host to the first tab. setTabIndex is not called here, so the bar
        // starts with whatever colours and icons the layout declares.
        tabHost.setCurrentTab(0);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // 自选
        case R.id.tab_layout1:
            setTabIndex(0);
            break;
        // 沪深A股
        case R.id.tab_layout2:
            setTabIndex(1);
            break;
        // 板块热点
        case R.id.tab_layout3:
            setTabIndex(2);
            break;
        // 基金频道
        case R.id.tab_layout4:
            setTabIndex(3);
            break;
        // 搜索
        case R.id.tab_layout5:
            setTabIndex(4);
            break;
        default:
            break;
        }
    }

    /**
     * Resets all five labels and icons to their unselected look, then highlights only the one
     * matching index. An index outside 0 to 4 leaves every tab unselected.
     */
    private void setTabIndex(int index) {
        text1.setTextColor(getResources().getColor(R.color.main_tab_unselect_color));
        text2.setTextColor(getResources().getColor(R.color.main_tab_unselect_color));
        text3.setTextColor(getResources().getColor(R.color.main_tab_unselect_color));
        text4.setTextColor(getResources().getColor(R.color.main_tab_unselect_color));
        text5.setTextColor(getResources().getColor(R.color.main_tab_unselect_color));
        image1.setBackgroundResource(R.drawable.op_uncheck);
        image2.setBackgroundResource(R.drawable.stock_uncheck);
        image3.setBackgroundResource(R.drawable.bh_uncheck);
        image4.setBackgroundResource(R.drawable.jj_uncheck);
        image5.setBackgroundResource(R.drawable.search_uncheck);

        // The host is switched between the reset and the highlight, so exactly one tab ends up
        // marked for any index from 0 to 4.
        tabHost.setCurrentTab(index);

        switch (index) {
        case 0:
            text1.setTextColor(getResources().getColor(R.color.main_tab_select_color));
            image1.setBackgroundResource(R.drawable.op_check);
            break;
        case 1:
            text2.setTextColor(getResources().getColor(R.color.main_tab_select_color));
            image2.setBackgroundResource(R.drawable.stock_check);
            break;
        case 2:
            text3.setTextColor(getResources().getColor(R.color.main_tab_select_color));
            image3.setBackgroundResource(R.drawable.bh_check);
            break;
        case 3:
            text4.setTextColor(getResources().getColor(R.color.main_tab_select_color));
            image4.setBackgroundResource(R.drawable.jj_check);
            break;
        case 4:
            text5.setTextColor(getResources().getColor(R.color.main_tab_select_color));
            image5.setBackgroundResource(R.drawable.search_check);
            break;
        default:
            break;
        }

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Counting only key-down means the key-up of the same press can never count as the second
        // press.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            // Example: with mExitTime at 0, a press at 10000 ms gives 10000 > 2000, so the hint
            // shows and mExitTime becomes 10000. A press at 11500 gives 1500, which exits. A press
            // at 12500 instead gives 2500, so the hint shows again and the two-second window
            // restarts.
            if ((System.currentTimeMillis() - this.mExitTime) > 2000) {
                Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
                this.mExitTime = System.currentTimeMillis();
            } else {
                // Both services are stopped before UIHelper.exitApp, finish and System.exit, so
                // they do not keep running once the process ends.
                Intent intent = new Intent(MainActivity.this, StockService.class);
                stopService(intent);
                intent = new Intent(MainActivity.this, CommonService.class);
                stopService(intent);
                UIHelper.exitApp();
                finish();
                System.exit(0);
            }
            // The back press is consumed in both branches, so the default back handling never
            // finishes the group on a single press.
            return true;
        }
        // All keys other than back-down go through normal dispatch.
        return super.dispatchKeyEvent(event);
    }

}
