/*
 * Drives MainActivity under Robolectric, launched through QuoteTestSupport before each test and
 * closed after it. One test clicks the five bottom tab layouts in a mixed order. After each click
 * it checks the TabHost's current tab, the class of the activity its LocalActivityManager shows,
 * and every tab's text colour and icon. The other test sends BACK twice: the first press only
 * shows a toast, while the second asks System.exit for status 0 and stops both services.
 */
package com.jalrovel.fzh.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.KeyEvent;
import android.widget.TabHost;
import android.widget.TextView;

import com.jalrovel.fzh.QuoteTestSupport;
import com.jalrovel.fzh.R;
import com.jalrovel.fzh.service.CommonService;
import com.jalrovel.fzh.service.StockService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** MainActivity's five bottom tabs and the double BACK that exits. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private QuoteTestSupport q;
	private MainActivity a;

	@Before
	public void setUp() throws Exception {
		q = QuoteTestSupport.start();
		a = q.launchMain();
	}

	@After
	public void tearDown() {
		q.close(); // also ends MainActivity and with it the tabs' refresh timers
	}

	@Test
	public void tabsSwitchContentColoursAndIcons() {
		int[] layouts = { R.id.tab_layout1, R.id.tab_layout2, R.id.tab_layout3, R.id.tab_layout4, R.id.tab_layout5 };
		int[] texts = { R.id.tab_text1, R.id.tab_text2, R.id.tab_text3, R.id.tab_text4, R.id.tab_text5 };
		int[] images = { R.id.tab_image1, R.id.tab_image2, R.id.tab_image3, R.id.tab_image4, R.id.tab_image5 };
		int[] on = { R.drawable.op_check, R.drawable.stock_check, R.drawable.bh_check, R.drawable.jj_check, R.drawable.search_check };
		int[] off = { R.drawable.op_uncheck, R.drawable.stock_uncheck, R.drawable.bh_uncheck, R.drawable.jj_uncheck, R.drawable.search_uncheck };
		Class<?>[] content = { OptionalActivity.class, HqStockActivity.class, HqSpotActivity.class, HqFundActivity.class,
				SearchActivity.class };
		int select = a.getResources().getColor(R.color.main_tab_select_color);
		int unselect = a.getResources().getColor(R.color.main_tab_unselect_color);
		TabHost host = a.findViewById(R.id.tabhost);
		assertEquals(OptionalActivity.class, a.getLocalActivityManager().getCurrentActivity().getClass());
		// Order 2, 4, 1, 3, 0 starts away from the initially shown tab 0 and ends back on it, so
		// every tab is checked once selected and several times unselected.
		for (int i : new int[] { 2, 4, 1, 3, 0 }) {
			a.findViewById(layouts[i]).performClick();
			assertEquals(i, host.getCurrentTab());
			assertEquals(content[i], a.getLocalActivityManager().getCurrentActivity().getClass());
			for (int j = 0; j < 5; j++) {
				assertEquals(j == i ? select : unselect, ((TextView) a.findViewById(texts[j])).getCurrentTextColor());
				// Icons are compared by the drawable resource their background was created from:
				// the _check one for the chosen tab, the _uncheck one for the other four.
				assertEquals(j == i ? on[j] : off[j],
						shadowOf(a.findViewById(images[j]).getBackground()).getCreatedFromResId());
			}
		}
	}

	@Test
	public void backTwiceWithinTwoSecondsExits() {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first BACK must be consumed and leave only a toast, with the activity still running.
		assertTrue(a.dispatchKeyEvent(back));
		assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		// exitStatus catches the System.exit call that a second press within the two-second window
		// makes, so the JVM keeps running; 0 is the status asked for.
		assertEquals(Integer.valueOf(0), StartActivityTest.exitStatus(() -> a.dispatchKeyEvent(back)));
		assertTrue(a.isFinishing());
		Application app = RuntimeEnvironment.getApplication();
		// Stopped services are read back in the order they were stopped: StockService first, then
		// CommonService.
		assertEquals(StockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(CommonService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}
}
