/*
 * Robolectric tests that open each detail screen with the Intent IntentUtil.toActivity builds for
 * a list row, against the local quote server QuoteTestSupport starts. Each test polls the main
 * looper until fields fill from live answers, then drives the watchlist button, header flings, the
 * screens' 10 s refresh handler, the landscape indicator bar and turning back to portrait. setUp
 * runs the full StartActivity start so the code tables exist before any screen opens. tearDown
 * relies on QuoteTestSupport ending every screen opened through its open or control.
 */
package com.jalrovel.fzh.activity;

import static com.jalrovel.fzh.QuoteTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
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
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.time.Duration;


/** The detail screens, opened with the Intent IntentUtil builds, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn
public class DetailScreensTest {
	private QuoteTestSupport q;
	/**
	 * Used to build Intents aimed straight at a screen class, bypassing IntentUtil.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// the app's start: StartActivity copies the databases and loads the code tables
		q = QuoteTestSupport.start();
		// Fails the set-up if StartActivity has not finished within 60 s.
		q.launchStart();
	}

	@After
	public void tearDown() {
		q.close(); // ends the screens and their 10 s refresh timers
	}

	/** The Intent IntentUtil.toActivity builds for a list row (a row's sim_hqinfo) on a screen. */
	static Intent route(int setcode, String code, String name) {
		// A blank Activity stands in as the caller, so the Intent that toActivity starts can be
		// read from its shadow.
		Activity list = Robolectric.buildActivity(Activity.class).setup().get();
		sim_hqinfo hq = new sim_hqinfo();
		hq.setcode = (short) setcode;
		hq.code = code.getBytes();
		hq.codeName = name;
		IntentUtil.toActivity(hq, list);
		return shadowOf(list).getNextStartedActivity();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Checking the target class first makes a routing change fail here with both names, not later
	 * with a cast error.
	 */
	private <T extends Activity> T open(Class<T> c, Intent i) {
		assertEquals(c.getName(), i.getComponent().getClassName());
		return q.open(c, i);
	}

	@Test
	public void stockShowsQuoteBookTicksAndTogglesWatchlist() {
		StockPortraitActivity a = open(StockPortraitActivity.class, route(1, "600036", "招远银行"));
		assertTrue("quote", waitFor(() -> text(a, R.id.tv_name).equals("招远银行"), 20000));
		// The price shows exactly two decimals, e.g. "35.12".
		assertTrue(text(a, R.id.tv_price).matches("\\d+\\.\\d\\d"));
		ListView sell = (ListView) a.findViewById(R.id.sell_list), ticks = (ListView) a.findViewById(R.id.listView1);
		assertTrue("book and ticks", waitFor(() -> ticks.getAdapter() != null && ticks.getAdapter().getCount() > 0, 20000));
		// The sell book always has five rows once any tick has arrived.
		assertEquals(5, sell.getAdapter().getCount());
		assertTrue("finance", waitFor(() -> text(a, R.id.tv_zongzhi).startsWith("总值"), 20000));
		// the word under the watchlist icon gets the height it asks for: it shows whole
		View word = a.findViewById(R.id.add_text);
		// Compares the laid-out height with the height the text asks for when unconstrained; a
		// smaller laid-out height would clip the word.
		int shown = word.getHeight();
		word.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		assertTrue(word.getMeasuredHeight() <= shown);

		SelfDatabaseHelper self = SelfDatabaseHelper.getInstance(a);
		// The first click writes status 5 and the label turns to "delete"; the second writes
		// status 4 (the deleted status) and turns it back.
		a.findViewById(R.id.add_position).performClick();
		assertEquals(5, self.isSelfSecExist((short) 1, "600036").getStatus());
		assertEquals(a.getString(R.string.title_delete_optional), text(a, R.id.add_text));
		a.findViewById(R.id.add_position).performClick();
		assertEquals(4, self.isSelfSecExist((short) 1, "600036").getStatus());
		assertEquals(a.getString(R.string.title_add_optional), text(a, R.id.add_text));

		// a leftward fling on the header opens the next instrument of the market
		fling(a, a.findViewById(R.id.stock_name_layout), -1, 0);
		Intent next = shadowOf(a).getNextStartedActivity();
		// The market's next code after 600036 is 600519, and the screen finishes as it hands over.
		assertEquals("600519", next.getStringExtra("code"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void indexSpotBohaiAndSectorScreensShowTheirQuotes() {
		// No name is given, so "上证指数" at 717 can only come from the server's answer.
		Activity zs = open(ZSPortraitActivity.class, route(1, "000001", null));
		Activity spot = open(SpotPortraitActivity.class, route(4, "cu2702", "沪铜2702"));
		Activity bh = open(BHPortraitActivity.class, route(7, "BHAG01", "现货白银"));
		assertTrue("index", waitFor(() -> text(zs, R.id.tv_name).equals("上证指数") && text(zs, R.id.tv_zjs).startsWith("涨"), 20000));
		for (Activity a : new Activity[] { spot, bh }) {
			ListView ticks = (ListView) a.findViewById(R.id.listView1);
			assertTrue("quote and ticks", waitFor(() -> !text(a, R.id.tv_price).equals("--")
					&& ticks.getAdapter() != null && ticks.getAdapter().getCount() > 0, 20000));
		}
		// 3116335 lots / 10000 = 311.63, shown truncated as 311万.
		assertEquals("量 311万", text(zs, R.id.tv_volumn)); // its trades: 3116335 lots
		assertEquals("沪铜2702", text(spot, R.id.tv_name));
		assertEquals("现货白银", text(bh, R.id.tv_name));

		// the sector index, opened from its constituents screen: its name is known at once
		sim_hqinfo plate = new sim_hqinfo();
		plate.setcode = 1;
		plate.code = "880301".getBytes();
		plate.codeName = "银行板块";
		Activity rank = open(StockPlateRankActivity.class,
				new Intent(app, StockPlateRankActivity.class).putExtra("plateHq", plate));
		rank.findViewById(R.id.lay_plate).performClick();
		Activity sector = open(StockPlatePortraitActivity.class, shadowOf(rank).getNextStartedActivity());
		// The click comes before any quote arrives, so the name saved to the watchlist must come
		// from the Intent.
		sector.findViewById(R.id.add_position).performClick();
		SelfSec added = SelfDatabaseHelper.getInstance(sector).isSelfSecExist((short) 1, "880301");
		assertEquals("银行板块", added.getName());
		assertTrue("sector quote", waitFor(() -> text(sector, R.id.tv_name).equals("银行板块")
				&& text(sector, R.id.tv_high).startsWith("高"), 20000));
	}

	@Test
	public void verticalFlingOnTheHeaderKeepsTheScreenAndTicksDoNotHoldTheMainThread() throws Exception {
		Activity[] screens = { open(ZSPortraitActivity.class, route(1, "000001", null)),
				open(StockPortraitActivity.class, route(1, "600036", "招远银行")),
				open(SpotPortraitActivity.class, route(4, "cu2702", "沪铜2702")),
				open(BHPortraitActivity.class, route(7, "BHAG01", "现货白银")) };
		for (Activity a : screens) {
			assertTrue("quote", waitFor(() -> !text(a, R.id.tv_price).isEmpty() && !text(a, R.id.tv_price).equals("--"), 20000));
			// Drains the Intents started so far, so the check at 756 sees only what the flings
			// start.
			while (shadowOf(a).getNextStartedActivity() != null)
				; // the screens started so far
			// a page scroll over the name row, slightly to the left or right, opens no other screen
			for (int dx : new int[] { 0, -1, 1 })
				fling((View.OnTouchListener) a, a.findViewById(R.id.stock_name_layout), dx, 2);
			assertNull(a.getClass().getSimpleName(), shadowOf(a).getNextStartedActivity());
			assertFalse(a.isFinishing());
			// the 10 s refresh tick leaves the main thread at once
			long t = System.nanoTime();
			tick(a);
			assertTrue(a.getClass().getSimpleName(), System.nanoTime() - t < 150_000_000L);
		}
	}

	@Test
	public void leavingAScreenRightAfterItsRefreshTickEndsCleanly() throws Exception {
		// Each case is orientation qualifier, setcode and code; the qualifier is set before route,
		// so the orientation can pick the screen class.
		String[][] cases = { { "port", "1", "600036" }, { "port", "1", "000001" }, { "port", "4", "cu2702" },
				{ "port", "7", "BHAG01" }, { "land", "1", "600036" }, { "land", "4", "cu2702" }, { "land", "7", "BHAG01" } };
		for (String[] c : cases) {
			RuntimeEnvironment.setQualifiers("+" + c[0]);
			leaveRightAfterTick(route(Integer.parseInt(c[1]), c[2], null));
		}
		RuntimeEnvironment.setQualifiers("+port");
		// The sector screen is opened with explicit extras, as StockPlateRankActivity passes them.
		leaveRightAfterTick(new Intent(app, StockPlatePortraitActivity.class).putExtra("code", "880301")
				.putExtra("codeName", "银行板块").putExtra("setcode", (short) 1));
	}

	/** Opens the screen, runs its 10 s tick, ends the screen and lets the tick's posted requests come due. */
	private void leaveRightAfterTick(Intent in) throws Exception {
		// control keeps the controller, so the screen can be ended here; close later skips it
		// because it is already destroyed.
		ActivityController<Activity> c = q.control((Class<Activity>) Class.forName(in.getComponent().getClassName()), in);
		tick(c.get());
		c.pause().stop().destroy();
		// Lets requests the tick posted with a delay come due after destroy, so anything they
		// throw fails this case.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** Handles the message 0 that a screen's StockTask sends its handler every period. */
	private static void tick(Activity a) throws Exception {
		// getDeclaredField only sees the screen's own class, so each screen class must declare its
		// own field named handler.
		Field f = a.getClass().getDeclaredField("handler");
		f.setAccessible(true);
		((Handler) f.get(a)).handleMessage(Message.obtain());
	}

	@Test
	public void landscapeScreensOpenSwitchBarsAndRotateBack() throws Exception {
		// Each case is setcode, code, expected landscape class and expected portrait class.
		String[][] cases = { { "1", "600036", "StockLandActivity", "StockPortraitActivity" },
				{ "1", "000001", "ZSLandActivity", "ZSPortraitActivity" },
				{ "4", "cu2702", "SpotLandActivity", "SpotPortraitActivity" },
				{ "7", "BHAG01", "BHLandActivity", "BHPortraitActivity" } };
		for (String[] c : cases) {
			RuntimeEnvironment.setQualifiers("+land");
			Intent in = route(Integer.parseInt(c[0]), c[1], null);
			// getShortClassName gives ".activity.StockLandActivity" and the like, and replace
			// strips the prefix.
			assertEquals(c[2], in.getComponent().getShortClassName().replace(".activity.", ""));
			rotateBack(in, c[1], c[3]);
		}
		// the sector index in landscape goes back to the sector screen
		RuntimeEnvironment.setQualifiers("+land");
		Intent plate = new Intent(app, StockPlatePortraitActivity.class).putExtra("code", "880301")
				.putExtra("codeName", "银行板块").putExtra("setcode", (short) 1);
		// Only create runs, outside q, and in landscape it at once starts the landscape screen
		// with from = 1.
		Activity p = Robolectric.buildActivity(StockPlatePortraitActivity.class, plate).create().get();
		Intent land = shadowOf(p).getNextStartedActivity();
		assertEquals(1, land.getIntExtra("from", 0));
		// Turning back carries codeName through, so the sector screen still knows its name.
		assertEquals("银行板块", rotateBack(land, "880301", "StockPlatePortraitActivity").getStringExtra("codeName"));
	}

	/** Opens a landscape screen, waits for its quote, switches to the indicator bar, turns to portrait. */
	private Intent rotateBack(Intent in, String code, String portrait) throws Exception {
		// Set again on every call, since the previous call ends in portrait.
		RuntimeEnvironment.setQualifiers("+land");
		ActivityController<Activity> c = q.control((Class<Activity>) Class.forName(in.getComponent().getClassName()), in);
		Activity a = c.get();
		assertTrue("quote " + code, waitFor(() -> text(a, R.id.code).equals(code) && !text(a, R.id.nowprice).isEmpty(), 20000));
		// btn_right swaps the period bar for the indicator bar.
		a.findViewById(R.id.btn_right).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.slide_bar_kpi).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.slide_bar_period).getVisibility());
		RuntimeEnvironment.setQualifiers("+port");
		// With portrait qualifiers the screen starts its portrait counterpart for the same code
		// and finishes, instead of being recreated.
		c.configurationChange();
		Intent back = shadowOf(a).getNextStartedActivity();
		assertEquals(portrait, back.getComponent().getShortClassName().replace(".activity.", ""));
		assertEquals(code, back.getStringExtra("code"));
		assertTrue(a.isFinishing());
		return back;
	}

	/**
	 * Sends a down at (200, 20), a move at 10 ms that is 60 px per unit of dx and dy, and an up at
	 * 20 ms that is 120 px per unit; for example dx -1, dy 0 ends at (80, 20).
	 */
	private static void fling(View.OnTouchListener a, View v, int dx, int dy) {
		long t = SystemClock.uptimeMillis();
		a.onTouch(v, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 20, 0));
		a.onTouch(v, MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200 + dx * 60, 20 + dy * 60, 0));
		a.onTouch(v, MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 200 + dx * 120, 20 + dy * 120, 0));
	}
}
