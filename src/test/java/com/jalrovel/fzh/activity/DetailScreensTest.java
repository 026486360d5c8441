package com.jalrovel.fzh.activity;

import static com.jalrovel.fzh.QuoteTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrovel.fzh.QuoteTestSupport;
import com.jalrovel.fzh.R;
import com.jalrovel.fzh.databases.SelfDatabaseHelper;
import com.jalrovel.fzh.entity.SelfSec;
import com.jalrovel.fzh.stock.bean.sim_hqinfo;
import com.jalrovel.fzh.utils.IntentUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Issue 8: the detail screens, opened with the Intent IntentUtil builds, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DetailScreensTest {
	private QuoteTestSupport q;
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// the app's start: StartActivity copies the databases and loads the code tables
		q = QuoteTestSupport.start();
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		q.startServices(true);
		assertTrue("main screen opens", waitFor(() -> shadowOf(start).getNextStartedActivity() != null, 30000));
	}

	@After
	public void tearDown() {
		q.close();
	}

	/** The Intent IntentUtil.toActivity builds for a list row. */
	private Intent route(int setcode, String code, String name) {
		sim_hqinfo hq = new sim_hqinfo();
		hq.setcode = (short) setcode;
		hq.code = code.getBytes();
		hq.codeName = name;
		IntentUtil.toActivity(hq, app);
		return shadowOf(app).getNextStartedActivity();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static <T extends Activity> T open(Class<T> c, Intent i) {
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	@Test
	public void stockShowsQuoteBookTicksAndTogglesWatchlist() {
		StockPortraitActivity a = open(StockPortraitActivity.class, route(1, "600036", "招远银行"));
		assertTrue("quote", waitFor(() -> text(a, R.id.tv_name).equals("招远银行"), 20000));
		assertTrue(text(a, R.id.tv_price).matches("\\d+\\.\\d\\d"));
		ListView sell = (ListView) a.findViewById(R.id.sell_list), ticks = (ListView) a.findViewById(R.id.listView1);
		assertTrue("book and ticks", waitFor(() -> ticks.getAdapter() != null && ticks.getAdapter().getCount() > 0, 20000));
		assertEquals(5, sell.getAdapter().getCount());
		assertTrue("finance", waitFor(() -> text(a, R.id.tv_zongzhi).startsWith("总值"), 20000));

		SelfDatabaseHelper self = SelfDatabaseHelper.getInstance(a);
		a.findViewById(R.id.add_position).performClick();
		assertEquals(5, self.isSelfSecExist((short) 1, "600036").getStatus());
		assertEquals(a.getString(R.string.title_delete_optional), text(a, R.id.add_text));
		a.findViewById(R.id.add_position).performClick();
		assertEquals(4, self.isSelfSecExist((short) 1, "600036").getStatus());
		assertEquals(a.getString(R.string.title_add_optional), text(a, R.id.add_text));

		// a leftward fling on the header opens the next instrument of the market
		fling(a, a.findViewById(R.id.stock_name_layout), -1);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals("600519", next.getStringExtra("code"));
		assertTrue(a.isFinishing());
	}

	private static void fling(StockPortraitActivity a, View v, int dir) {
		long t = SystemClock.uptimeMillis();
		a.onTouch(v, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 20, 0));
		a.onTouch(v, MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200 + dir * 60, 20, 0));
		a.onTouch(v, MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 200 + dir * 120, 20, 0));
	}
}
