/*
 * Opens the stock detail screen for 600036 against the quote server started by QuoteTestSupport.
 * It waits for the minute and K-line data the screen requests, then checks the values, the pad and
 * period chosen, and the globals that carry them over to the next opening. Tabs and menus are
 * driven as a user would: performClick on tab children, item clicks in the latest PopupWindow, and
 * touch events dispatched to the decor view. Drawing the chart into a bitmap after the checks
 * makes any exception thrown while painting the received data fail the test.
 */
package com.jalrovel.fzh.stock;

import static com.jalrovel.fzh.QuoteTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.jalrovel.fzh.AppContext;
import com.jalrovel.fzh.QuoteTestSupport;
import com.jalrovel.fzh.R;
import com.jalrovel.fzh.activity.StockPortraitActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;


/**
 * 个股详情页（StockPortraitActivity，按 IntentUtil 的方式打开）的分时图与K线图，对接替身行情服务器。
 * 招远银行 600036：昨收 35.21，当日首笔 35.46、末笔 35.91，日线 30 根加当日，
 * 20261201 除权（每 10 股派 3 元、送 2 股）。
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StockChartTest {
	private QuoteTestSupport q;
	private StockPortraitActivity activity;
	private EComView view;

	@Before
	public void setUp() throws Exception {
		// These statics outlive an activity, so they are reset for every test; g_gqbq set to null
		// makes the ex-rights wait further down depend on a fresh fetch.
		Global.g_nCurrentPad = 1;
		AppContext.g_gqbq = null;
		q = QuoteTestSupport.start();
		q.launchStart(); // 应用的启动：放好随包数据库，下载代码表
		open();
	}

	/** 如 IntentUtil 一样打开详情页 */
	private void open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StockPortraitActivity.class);
		intent.putExtra("code", "600036");
		intent.putExtra("setcode", (short) 1);
		intent.putExtra("name", "招远银行");
		activity = q.open(StockPortraitActivity.class, intent);
		ViewGroup layout = (ViewGroup) activity.findViewById(R.id.stock_layout);
		view = null;
		// Keeps the last EComView child of stock_layout; the assert fails if there is none.
		for (int i = 0; i < layout.getChildCount(); i++)
			if (layout.getChildAt(i) instanceof EComView)
				view = (EComView) layout.getChildAt(i);
		assertNotNull(view);
	}

	@After
	public void tearDown() {
		q.close();
	}

	private void tab(int index) {
		((ViewGroup) activity.findViewById(R.id.widget_main)).getChildAt(index).performClick();
	}

	/** 点开菜单后选第 position 项 */
	private void choose(int position) {
		// Takes the most recent popup, so call this only right after the tap that shows the menu.
		PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(w.isShowing());
		ListView list = (ListView) w.getContentView().findViewById(R.id.pop_lsit);
		// performItemClick with a null view still runs the list's item click listener with this
		// position and id.
		list.performItemClick(null, position, position);
		// The menu must close itself once an item is chosen.
		assertTrue(!w.isShowing());
	}

	/** A finger's tap at the centre of v, through the window as the screen gets it. */
	private void tap(View v) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		// The centre is taken in window coordinates because the events are sent to the decor view,
		// not to v.
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		View window = activity.getWindow().getDecorView();
		window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Runs the main-looper work the tap posted before the test checks any results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void waitKline(int period, int num) {
		// A negative num only requires more than 31 bars, for periods whose bar count depends on
		// the day's minutes; 20000 is the limit passed to waitFor.
		assertTrue("K-line of period " + period, waitFor(() -> view.m_pFxt.m_nPeriod == period
				&& !view.m_pFxt.m_bReqing && (num < 0 ? view.m_pFxt.m_nNum > 31 : view.m_pFxt.m_nNum == num), 20000));
	}

	private float first() {
		// The oldest bar's open and the newest bar's close are the two ends checked after each
		// price adjustment.
		return view.m_pFxt.m_Data[0].Open;
	}

	private float last() {
		return view.m_pFxt.m_Data[view.m_pFxt.m_nNum - 1].Close;
	}

	/** Draws the chart as the view does: drawing must not fail. */
	private static void draw(EUBase u) {
		// The bitmap takes the unit's inner rect, so layout must already have given that rect a
		// non-zero size.
		Bitmap bmp = Bitmap.createBitmap((int) u.m_rcIn.width(), (int) u.m_rcIn.height(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		if (u instanceof EZst) {
			c.drawColor(CONST.BLACK_COLOR);
			((EZst) u).paint(c, new Paint());
		} else {
			((EFxt) u).paint(c);
		}
	}

	@Test
	public void minuteChartOfTheDay() throws Exception {
		EZst zst = view.m_pZst;
		// The chart is ready once its first run is over and no request is pending.
		assertTrue("minute data arrives", waitFor(() -> !zst.m_bFirstRun && !zst.m_bReqing, 20000));
		assertEquals(1, view.getPad());
		assertEquals(35.46f, zst.m_MinuteData[0].Now, 0.001f);
		// Index 239 is expected to be the session's last minute, holding the day's last trade.
		assertEquals(35.91f, zst.m_MinuteData[239].Now, 0.001f);
		assertEquals(35.21f, zst.m_Hq.Close, 0.001f);
		draw(zst);
	}

	@Test
	public void klineOfEachTabWithIndicator() throws Exception {
		// Tab 2 should load period 4 with 31 bars and switch the view to pad 2; both the pad and
		// the period are saved in globals.
		tab(2);
		waitKline(4, 31);
		assertEquals(2, view.getPad());
		assertEquals(2, Global.g_nCurrentPad);
		assertEquals(4, Global.g_nLastPeriod);
		assertEquals(34.50f, first(), 0.001f);
		assertEquals(35.91f, last(), 0.001f);
		draw(view.m_pFxt);
		// Tab 3 asks for period 5, in which the same days fall into 7 bars.
		tab(3);
		waitKline(5, 7);
		assertEquals(5, Global.g_nLastPeriod);
		assertEquals(35.91f, last(), 0.001f);
		draw(view.m_pFxt);
		// 再开详情页时恢复上次的K线周期
		open();
		waitKline(5, 7);
		// The reopened screen starts on the K-line pad because the saved period is restored.
		assertEquals(2, view.getPad());
		// Tab 0 goes back to pad 1 and saves that globally.
		tab(0);
		assertEquals(1, view.getPad());
		assertEquals(1, Global.g_nCurrentPad);
	}

	@Test
	public void popupsChooseChart() throws Exception {
		tab(4); // 更多：月K与分钟周期
		choose(0);
		// The first item gives period 7 with two bars.
		waitKline(7, 2);
		assertEquals(7, Global.g_nLastPeriod);
		draw(view.m_pFxt);
		tab(4);
		choose(1);
		// The second item gives period 0, whose bar count only has to exceed 31.
		waitKline(0, -1);
		assertEquals(35.91f, last(), 0.001f);
		draw(view.m_pFxt);
		// 再开详情页时，更多下选过的周期的K线
		open();
		waitKline(0, -1);
		assertEquals(2, view.getPad());

		tab(2);
		waitKline(4, 31);
		// The button is tapped through the window rather than with performClick, so touch dispatch
		// to it is exercised too.
		tap(activity.findViewById(R.id.btn_macd));
		choose(2); // KDJ
		// Choosing KDJ sets indicator 14 on the chart and in the saved global, and relabels the
		// button.
		assertEquals(14, view.m_pFxt.m_nZb);
		assertEquals(14, Global.g_nLastZb);
		assertEquals("KDJ", ((Button) activity.findViewById(R.id.btn_macd)).getText().toString());

		// The adjustment menu is only used after the ex-rights data has reached AppContext.
		assertTrue("ex-rights arrive", waitFor(() -> AppContext.g_gqbq != null, 20000));
		Button tq = (Button) activity.findViewById(R.id.btn_right);
		tap(tq);
		choose(0); // 前复权：除权日前的价 (10P-3)/12
		// (10 × 34.50 − 3) / 12 = 28.50 for the oldest bar, while today's close lies after the
		// ex-date and stays at 35.91.
		assertEquals(28.50f, first(), 0.01f);
		assertEquals(35.91f, last(), 0.001f);
		draw(view.m_pFxt);
		tap(tq);
		choose(1); // 不复权
		assertEquals(34.50f, first(), 0.001f);
		assertEquals(35.91f, last(), 0.001f);
		tap(tq);
		choose(2); // 后复权：除权日起的价 (12P+3)/10
		assertEquals(34.50f, first(), 0.001f);
		// The oldest bar is unchanged, and today becomes (12 × 35.91 + 3) / 10 = 43.392.
		assertEquals(43.392f, last(), 0.01f);
		assertEquals(View.VISIBLE, view.getVisibility());
	}
}
