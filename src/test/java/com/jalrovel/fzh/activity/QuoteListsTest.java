/*
 * Exercises the quote screens reached from MainActivity against the QuoteServer that
 * QuoteTestSupport starts before each test. It covers the A-share home's four parts, header
 * sorting on the spot and fund lists, the index, gainer, loser and sector rankings, paging on
 * scroll, and timed refresh. Static helpers read a ListView's non-null adapter items as sim_hqinfo
 * rows, poll them with waitFor, and tap rows or headers, reading the started Intent back from the
 * activity's shadow. Tests needing more rows than the data file holds call serveMore, which
 * replaces the server on the same port; tests that lower the static AppContext.hqRefreshRate to 1
 * set it back to 10 in finally.
 */
package com.jalrovel.fzh.activity;

import static com.jalrovel.fzh.QuoteTestSupport.tab;
import static com.jalrovel.fzh.QuoteTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrovel.fzh.AppContext;
import com.jalrovel.fzh.QuoteTestSupport;
import com.jalrovel.fzh.R;
import com.jalrovel.fzh.entity.StockHotItem;
import com.jalrovel.fzh.entity.StockItem;
import com.jalrovel.fzh.stock.bean.sim_hqinfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntFunction;

import quoteserver.QuoteServer;

/** The quote lists and rankings, from the main screen against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class QuoteListsTest {
	/**
	 * Started fresh in setUp and closed in tearDown; launchMain, open and control all go through
	 * it.
	 */
	private QuoteTestSupport q;

	@Before
	public void setUp() throws Exception {
		q = QuoteTestSupport.start();
	}

	@After
	public void tearDown() {
		q.close();
	}

	/** The quote rows a list shows, header and footer rows left out. */
	static List<sim_hqinfo> rows(ListView list) {
		List<sim_hqinfo> out = new ArrayList<sim_hqinfo>();
		// Null items are skipped, which is how header and footer positions drop out; every other
		// item is cast, so index 0 of the result is the first quote row.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) != null)
				out.add((sim_hqinfo) list.getAdapter().getItem(i));
		return out;
	}

	/** "setcode:code" of the quote rows a list shows. */
	static List<String> codes(ListView list) {
		// code is a byte array and is turned into a String, so a row with setcode 1 and code
		// 600036 reads "1:600036".
		return rows(list).stream().map(o -> o.setcode + ":" + new String(o.code)).toList();
	}

	/** Waits until the list shows just these rows, in this order. */
	static void awaitRows(String what, ListView list, String... codes) {
		// Polls for up to 20 s; assertEquals runs only on timeout, failing with what, the expected
		// codes and the last codes seen.
		if (!waitFor(() -> codes(list).equals(Arrays.asList(codes)), 20000))
			assertEquals(what, Arrays.asList(codes), codes(list));
	}

	/** Taps the list row showing data row i (after the header rows) and returns the started Intent. */
	static Intent tapRow(Activity a, ListView list, int i) {
		// List positions count header rows first: with one header, data row 1 is position 2, and
		// its child view index is that position minus the first visible position.
		int pos = i + list.getHeaderViewsCount();
		// The position doubles as the id argument; the click reaches the list's item listener,
		// whose startActivity is then read from the shadow.
		list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, pos);
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void aShareHomeShowsIndexesHotSectorsAndTopTenAndOpensTheMoreScreens() {
		// Tab 1 of MainActivity hosts HqStockActivity.
		HqStockActivity home = tab(q.launchMain(), 1, HqStockActivity.class);
		GridView grid = home.findViewById(R.id.gridview), hot = home.findViewById(R.id.gv_hot);
		ListView zfb = home.findViewById(R.id.zfb_list), dfb = home.findViewById(R.id.dfb_list);
		// Each part fills asynchronously, so values are read only once all of these are present:
		// the grid's third index item, the sixth hot sector with its change set, and ten rows in
		// each list.
		assertTrue("all four parts filled", waitFor(() -> grid.getAdapter().getItem(2) != null
				&& hot.getAdapter().getItem(5) != null
				&& ((StockHotItem) hot.getAdapter().getItem(5)).getGpzdf() != null
				&& codes(zfb).size() == 10 && codes(dfb).size() == 10, 20000));
		StockItem sh = (StockItem) grid.getAdapter().getItem(0);
		assertEquals("上证指数 3386.96 2.06%", sh.getStockNameTv() + " " + sh.getStockPriceTv() + " " + sh.getStockZfTv());
		StockHotItem top = (StockHotItem) hot.getAdapter().getItem(0);
		assertEquals("酿酒行业 1.45%", top.getBkname() + " " + top.getBkzdf());
		assertEquals(Arrays.asList("1:600036", "1:600519", "0:000858"), codes(zfb).subList(0, 3));
		assertEquals(Arrays.asList("0:300750", "0:300059"), codes(dfb).subList(0, 2));
		// Checks that the rendered row view, not only the adapter item, carries the name.
		assertEquals("招远银行", ((TextView) zfb.getChildAt(0).findViewById(R.id.stock_name)).getText().toString());

		int[] more = { R.id.btn_more1, R.id.btn_more2, R.id.btn_more3, R.id.btn_more4 };
		Class<?>[] opens = { ZSRankActivity.class, HotPlateFragment.class, StockRankFragment.class, StockRankFragment.class };
		// In order, the four more buttons open the index ranking, the sector screen and the stock
		// ranking twice; the last two differ only in sort type.
		for (int i = 0; i < 4; i++) {
			home.findViewById(more[i]).performClick();
			Intent in = shadowOf(home).getNextStartedActivity();
			assertEquals(opens[i].getName(), in.getComponent().getClassName());
			// For i = 2 the ranking gets sorttype 1 and for i = 3 sorttype 2, both as the Intent
			// extra and in the static AppContext.stype.
			if (i >= 2) {
				assertEquals(i - 1, in.getIntExtra("sorttype", 0));
				assertEquals(i - 1, AppContext.stype);
			}
		}
	}

	/** The resource id of the sort marker drawn after a header's text. */
	static int marker(TextView header) {
		// The sort marker is an ImageSpan inside the header's text; exactly one must be there, and
		// its drawable's source resource tells which marker it is.
		ImageSpan[] spans = ((Spanned) header.getText()).getSpans(0, header.length(), ImageSpan.class);
		assertEquals(1, spans.length);
		return shadowOf(spans[0].getDrawable()).getCreatedFromResId();
	}

	@Test
	public void spotAndFundListsSortByTheTappedHeaderEachTapTurningTheOrder() {
		MainActivity main = q.launchMain();
		HqSpotActivity spot = tab(main, 2, HqSpotActivity.class);
		ListView list = spot.findViewById(R.id.listView1_flan);
		// Before any tap, the spot list is sorted by the change column, highest first, with the
		// down marker on that header.
		awaitRows("domain 19 by change, highest first", list, "4:cu2702", "7:BHAG01", "5:jm2705",
				"6:CF2705", "3:IF2612", "4:ag2702");
		assertEquals(R.drawable.down, marker(spot.findViewById(R.id.stock_amout)));
		TextView price = spot.findViewById(R.id.stock_price);
		// Price taps cycle through three states: highest first, then lowest first, then back to
		// code order with a blank marker.
		price.performClick();
		awaitRows("first tap: highest price first", list, "4:cu2702", "6:CF2705", "7:BHAG01",
				"4:ag2702", "3:IF2612", "5:jm2705");
		assertEquals(R.drawable.down, marker(price));
		// Once the sort moves to another header, the change header holds only its label, with no
		// marker character left in the text.
		assertEquals("涨幅", ((TextView) spot.findViewById(R.id.stock_amout)).getText().toString());
		price.performClick();
		awaitRows("second tap: lowest first", list, "5:jm2705", "3:IF2612", "4:ag2702",
				"7:BHAG01", "6:CF2705", "4:cu2702");
		assertEquals(R.drawable.up, marker(price));
		price.performClick();
		awaitRows("third tap: code order", list, "7:BHAG01", "6:CF2705", "3:IF2612", "4:ag2702",
				"4:cu2702", "5:jm2705");
		assertEquals(R.drawable.white, marker(price));

		// Switching to tab 3 on the same MainActivity; the fund list starts in its default order.
		HqFundActivity fund = tab(main, 3, HqFundActivity.class);
		ListView funds = fund.findViewById(R.id.listView1_flan);
		awaitRows("domain 9", funds, "0:159915", "1:510050");
		// The change header is already the sorted column here, so one tap reverses the order
		// instead of starting a new sort.
		fund.findViewById(R.id.stock_amout).performClick();
		awaitRows("tap on the sorted column turns it", funds, "1:510050", "0:159915");
		// Reads the name from the view at child index 2 as laid out, with surrounding spaces
		// trimmed.
		assertEquals("创业ETF", ((TextView) funds.getChildAt(2).findViewById(R.id.stock_name)).getText().toString().trim());
	}

	@Test
	public void indexAndGainersLosersRankingsOpenTheirRows() {
		HqStockActivity home = tab(q.launchMain(), 1, HqStockActivity.class);
		home.findViewById(R.id.btn_more1).performClick();
		// Builds the ranking from the Intent the more button started.
		ZSRankActivity zs = q.open(ZSRankActivity.class, shadowOf(home).getNextStartedActivity());
		ListView list = zs.findViewById(R.id.listView1_flan);
		awaitRows("domain 11 by change", list, "0:399006", "1:000001", "0:399300", "0:399001");
		// In change order, data row 1 is 1:000001; tapping it must open ZSPortraitActivity with
		// code and setcode as extras.
		Intent in = tapRow(zs, list, 1);
		assertEquals(ZSPortraitActivity.class.getName(), in.getComponent().getClassName());
		assertEquals("000001", in.getStringExtra("code"));
		// The extra's stored type is not pinned down, so setcode is compared through its string
		// form.
		assertEquals("1", String.valueOf(in.getExtras().get("setcode")));

		home.findViewById(R.id.btn_more4).performClick();
		StockRankFragment rank = q.open(StockRankFragment.class, shadowOf(home).getNextStartedActivity());
		assertEquals("跌幅榜", ((TextView) rank.findViewById(R.id.title_text)).getText().toString());
		ListView losers = rank.findViewById(R.id.listView1_flan);
		// Eleven rows are all the domain 6 shares in the data file, fewer than one page.
		assertTrue("domain 6", waitFor(() -> codes(losers).size() == 11, 20000));
		assertEquals("lowest change first", Arrays.asList("0:300750", "0:300059"), codes(losers).subList(0, 2));
		in = tapRow(rank, losers, 0);
		assertEquals(StockPortraitActivity.class.getName(), in.getComponent().getClassName());
		assertEquals("300750", in.getStringExtra("code"));
	}

	/** The list of the sector tab now shown (each tab's fragment adds its own view). */
	static ListView shownPlateList(HotPlateFragment hot) {
		// Each sector tab adds its own child to fragment_container, and only the visible child is
		// current; null means no tab view is shown yet.
		ViewGroup c = hot.findViewById(R.id.fragment_container);
		for (int i = 0; i < c.getChildCount(); i++)
			if (c.getChildAt(i).getVisibility() == View.VISIBLE)
				return c.getChildAt(i).findViewById(R.id.listView1_flan);
		return null;
	}

	@Test
	public void sectorTabsListTheirPlatesAndASectorOpensItsMembers() {
		HqStockActivity home = tab(q.launchMain(), 1, HqStockActivity.class);
		home.findViewById(R.id.btn_more2).performClick();
		HotPlateFragment hot = q.open(HotPlateFragment.class, shadowOf(home).getNextStartedActivity());
		// The last click returns to the first tab, which lists all five plates; its data row 2,
		// 1:880201, is tapped afterwards.
		int[] tabs = { R.id.hq_tab2_layou, R.id.hq_tab3_layou, R.id.hq_tab4_layou, R.id.hq_tab1_layou };
		String[][] plates = { { "1:880302", "1:880301" }, { "1:880201" }, { "1:880502", "1:880501" },
				{ "1:880302", "1:880502", "1:880201", "1:880501", "1:880301" } };
		for (int i = 0; i < 4; i++) {
			hot.findViewById(tabs[i]).performClick();
			// A tab's view can appear a moment after the click, so the list is looked up afresh on
			// each poll.
			assertTrue(waitFor(() -> shownPlateList(hot) != null, 5000));
			awaitRows("sector tab " + i, shownPlateList(hot), plates[i]);
		}
		Intent in = tapRow(hot, shownPlateList(hot), 2);
		assertEquals(StockPlateRankActivity.class.getName(), in.getComponent().getClassName());
		// The plate screen's title and members follow the tapped plate; data row 1 of its members
		// is 0:002415.
		StockPlateRankActivity plate = q.open(StockPlateRankActivity.class, in);
		assertEquals("广东板块", ((TextView) plate.findViewById(R.id.plate_title)).getText().toString());
		ListView members = plate.findViewById(R.id.listView1_flan);
		awaitRows("members of plate 880201 (domain 1001)", members, "0:000001", "0:002415", "0:000002");
		in = tapRow(plate, members, 1);
		assertEquals(StockPortraitActivity.class.getName(), in.getComponent().getClassName());
		assertEquals("002415", in.getStringExtra("code"));
	}

	/** The change % of the quote rows a list shows, in their order. */
	static List<Float> changes(ListView list) {
		// Change is a fraction of close: Close 4 and Now 4.2 give 0.05.
		return rows(list).stream().map(o -> (o.Now - o.Close) / o.Close).toList();
	}

	/** Waits until the list shows n rows in order of change %, highest first (or lowest first: asc). */
	static void awaitChangeOrder(String what, ListView list, int n, boolean asc) {
		// Any adjacent pair out of order fails a poll; a short or partly loaded list can pass the
		// order check but fails the size check, so polling goes on.
		assertTrue(what, waitFor(() -> {
			List<Float> c = changes(list);
			for (int i = 1; i < c.size(); i++)
				if (asc ? c.get(i) < c.get(i - 1) : c.get(i) > c.get(i - 1))
					return false;
			return c.size() == n;
		}, 20000));
	}

	/**
	 * Serves instruments.txt and n more instruments made by line(i): a list longer than
	 * instruments.txt has. Their change % and their change in yuan sort them apart (the closes differ).
	 */
	private QuoteServer serveMore(int n, IntFunction<String> line) throws Exception {
		// The combined data goes to a temp file that is deleted when the JVM exits.
		File data = File.createTempFile("instruments", ".txt");
		data.deleteOnExit();
		// Starts from the whole data file QuoteTestSupport serves, read as UTF-8, so the existing
		// instruments keep their rows.
		StringBuilder sb = new StringBuilder(new String(Files.readAllBytes(QuoteTestSupport.DATA.toPath()), "UTF-8"));
		for (int i = 0; i < n; i++)
			sb.append(line.apply(i));
		Files.write(data.toPath(), sb.toString().getBytes("UTF-8"));
		// Closes the running server and binds a new one to the same port, so the app's target does
		// not change; the caller owns the returned server and must close it.
		q.server.close();
		return QuoteServer.start(q.server.getPort(), data);
	}

	/** Scrolls the list to its last row as a user would, and lets it go. */
	private static void scrollToEnd(ListView list) {
		// Selecting the last position scrolls there, and idling the main looper lets the list lay
		// out before the listener is called.
		list.setSelection(list.getCount() - 1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The list's own OnScrollListener is called directly with SCROLL_STATE_IDLE, the state a
		// released scroll ends in.
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void fundListPagesToItsLastFundAndItsChangeHeaderSortsByChangePercent() throws Exception {
		// 95 funds: pages of 50 from rows 0, 30 and 60 (35 rows)
		QuoteServer server = serveMore(93, i -> String.format("I 1 5%05d 基金%02d 100 3 %d 9\nT 0930/%.3f/100\n", i, i,
				1 + i % 7, (1 + i % 7) * (1 + i / 1000f)));
		try {
			HqFundActivity fund = tab(q.launchMain(), 3, HqFundActivity.class);
			ListView list = fund.findViewById(R.id.listView1_flan);
			awaitChangeOrder("first page", list, 50, false);
			// Row 30 is remembered because the next page starts there; 1:500000 is i = 0, priced
			// at its close, so its change is 0%.
			String row30 = codes(list).get(30), lowest = "1:500000"; // 0%: the others rose
			scrollToEnd(list);
			assertTrue("next page starts 30 rows on", waitFor(() -> codes(list).get(0).equals(row30), 20000));
			awaitChangeOrder("next page", list, 50, false);
			// Pages start at rows 0, 30 and 60, so the last page holds rows 60 to 94, which is 35
			// rows, with 1:500000 lowest at its end.
			scrollToEnd(list);
			awaitChangeOrder("the last page", list, 35, false);
			assertEquals(lowest, codes(list).get(34));

			// Tapping the change header flips the order to ascending and shows a page of 50 that
			// starts with the lowest.
			fund.findViewById(R.id.stock_amout).performClick();
			awaitChangeOrder("涨幅 tapped: lowest change % first", list, 50, true);
			assertEquals(lowest, codes(list).get(0));
		} finally {
			server.close();
		}
	}

	@Test
	public void gainersRankingOfTwentySharesListsThemAndItsChangeHeaderTurnsTheOrder() throws Exception {
		// 20 A-shares: fewer than a page of 50, more than the first, empty list shows
		QuoteServer server = serveMore(9, i -> String.format("I 0 %06d 股票%02d 100 2 %d 6\nT 0930/%.2f/100\n", 1000 + i, i,
				5 + i % 7 * 3, (5 + i % 7 * 3) * (1 + (i - 5) / 100f)));
		try {
			HqStockActivity home = tab(q.launchMain(), 1, HqStockActivity.class);
			home.findViewById(R.id.btn_more3).performClick();
			StockRankFragment rank = q.open(StockRankFragment.class, shadowOf(home).getNextStartedActivity());
			ListView list = rank.findViewById(R.id.listView1_flan);
			// All 20 rows fit in one page of 50, so the count stays 20 in both orders.
			awaitChangeOrder("highest change % first", list, 20, false);
			rank.findViewById(R.id.stock_amout).performClick();
			awaitChangeOrder("涨幅 tapped: lowest change % first", list, 20, true);
		} finally {
			server.close();
		}
	}

	/** Scrolls to the last row and lets go with a fling: three scroll state changes at the end. */
	private static void flingToEnd(ListView list) {
		// Sends IDLE, then TOUCH_SCROLL, then FLING, all while the last row is selected.
		scrollToEnd(list);
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
	}

	/** A fling at the end of a ranking shifts its window once, by its step, and skips no rank. */
	private static void awaitOneShift(String what, ListView list, int step, int rows) {
		List<String> page = codes(list);
		flingToEnd(list);
		// The shift is seen when the new first row is the old row at step: with pages of 30 and
		// step 20, old row 20 becomes row 0.
		assertTrue(what, waitFor(() -> codes(list).get(0).equals(page.get(step)), 20000));
		waitFor(() -> false, 1000); // replies to further requests would come within this
		// After the wait, the overlap must match exactly (old rows step to the end become new rows
		// 0 to size - step - 1) and the row count must be unchanged; a second shift or a skipped
		// rank breaks one of these.
		assertEquals(what, page.subList(step, page.size()), codes(list).subList(0, page.size() - step));
		assertEquals(what, rows, codes(list).size());
	}

	@Test
	public void rankingsShiftOneWindowPerFlingAtTheirEndAndASectorRefreshKeepsItsPages() throws Exception {
		// 60 more indexes (domain 11) and 120 more A-shares in plate 880201 (domains 6 and 1001)
		QuoteServer server = serveMore(180, i -> i < 60
				? String.format("I 0 39%04d 指数%02d 1 2 1000 11\nT 0930/%d/100\n", i, i, 1000 + i)
				: String.format("I 0 %06d 成员%03d 100 2 10 6,1001\nT 0930/%.2f/100\n", 1000 + i, i, 10 + i / 100f));
		// A one-second refresh lets the timed reloads checked below fall within the waits; it is
		// restored in finally.
		AppContext.hqRefreshRate = 1;
		try {
			HqStockActivity home = tab(q.launchMain(), 1, HqStockActivity.class);
			home.findViewById(R.id.btn_more1).performClick();
			ListView zs = q.open(ZSRankActivity.class, shadowOf(home).getNextStartedActivity()).findViewById(R.id.listView1_flan);
			assertTrue(waitFor(() -> codes(zs).size() == 30, 20000));
			awaitOneShift("indexes: pages of 30, 20 rows on", zs, 20, 30);

			home.findViewById(R.id.btn_more3).performClick();
			ListView zd = q.open(StockRankFragment.class, shadowOf(home).getNextStartedActivity()).findViewById(R.id.listView1_flan);
			assertTrue(waitFor(() -> codes(zd).size() == 50, 20000));
			awaitOneShift("gainers: pages of 50, 40 rows on", zd, 40, 50);

			// The plate screen takes its plate from a sim_hqinfo passed in the plateHq extra,
			// built here directly.
			sim_hqinfo plate = new sim_hqinfo();
			plate.setcode = 1;
			plate.code = "880201".getBytes();
			plate.codeName = "广东板块";
			ListView members = q.open(StockPlateRankActivity.class, new Intent().putExtra("plateHq", plate)).findViewById(R.id.listView1_flan);
			assertTrue(waitFor(() -> codes(members).size() == 50, 20000));
			List<String> first = codes(members);
			// Unlike the rankings, the member list grows by a page on a fling: 50 rows become 100
			// and the first 50 stay unchanged.
			flingToEnd(members);
			assertTrue("one more page of 50", waitFor(() -> codes(members).size() >= 100, 20000));
			waitFor(() -> false, 1000);
			assertEquals(first, codes(members).subList(0, 50));
			assertEquals(100, codes(members).size());
			sim_hqinfo last = rows(members).get(99);
			// Object identity shows a reload: row 99 being replaced means the timed refresh
			// renewed the second page too, while the count stays 100.
			assertTrue("a timed refresh renews both pages", waitFor(() -> rows(members).get(99) != last, 5000));
			assertEquals(100, codes(members).size());
			flingToEnd(members);
			// The next fling brings in the remaining 23 of the 123 members.
			assertTrue("the last 23 members", waitFor(() -> codes(members).size() == 123, 20000));
			sim_hqinfo top = rows(members).get(0);
			assertTrue("timed refresh", waitFor(() -> rows(members).get(0) != top, 5000));
			// A refresh at this point must keep all 123 rows even though one reply holds at most
			// 100.
			assertEquals("members past the 100 a reply holds stay", 123, codes(members).size());
		} finally {
			AppContext.hqRefreshRate = 10;
			server.close();
		}
	}

	/** The longest time the main looper takes to run what is due, over ms milliseconds. */
	private static long longestIdle(long ms) throws InterruptedException {
		// Polls every 20 ms until ms milliseconds pass, timing each idle() of the main looper and
		// keeping the longest.
		long worst = 0, end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			long t = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idle();
			worst = Math.max(worst, System.currentTimeMillis() - t);
			Thread.sleep(20);
		}
		return worst;
	}

	@Test
	public void aShareHomeReloadsOffTheMainThreadOnItsTimerAndOnAReconnect() throws Exception {
		AppContext.hqRefreshRate = 1;
		try {
			HqStockActivity home = tab(q.launchMain(), 1, HqStockActivity.class);
			ListView dfb = home.findViewById(R.id.dfb_list);
			assertTrue(waitFor(() -> codes(dfb).size() == 10, 20000));
			// 2.5 s covers at least two one-second timer reloads; the CONNECT_SERVER_SUCCESS
			// broadcast after it starts a reload of its own.
			long timer = longestIdle(2500);
			home.sendBroadcast(new Intent("CONNECT_SERVER_SUCCESS"));
			long reconnect = longestIdle(100);
			// The test fails if either kind of reload holds the main thread for 700 ms or more.
			assertTrue("main thread held " + timer + " and " + reconnect + " ms", timer < 700 && reconnect < 700);
		} finally {
			AppContext.hqRefreshRate = 10;
		}
	}

	@Test
	public void sectorScreenRecreatedTakesBackItsFourTabsWhoseOldViewsRefreshNoMore() {
		AppContext.hqRefreshRate = 1;
		try {
			q.launchMain();
			// control returns the ActivityController so the screen can be recreated; the sector
			// screen needs no extras.
			ActivityController<HotPlateFragment> c = q.control(HotPlateFragment.class, new Intent());
			List<ListView> lists = new ArrayList<ListView>();
			// Visiting all four tabs makes each one add its view to the container before the
			// screen is recreated.
			for (int t : new int[] { R.id.hq_tab2_layou, R.id.hq_tab3_layou, R.id.hq_tab4_layou, R.id.hq_tab1_layou }) {
				c.get().findViewById(t).performClick();
				assertTrue(waitFor(() -> shownPlateList(c.get()) != null && codes(shownPlateList(c.get())).size() > 0, 20000));
				lists.add(shownPlateList(c.get()));
			}
			// Recreation must give back the four tabs with none added twice and exactly one shown.
			c.recreate();
			ViewGroup box = c.get().findViewById(R.id.fragment_container);
			assertEquals("no tab added twice", 4, box.getChildCount());
			int shown = 0;
			for (int i = 0; i < box.getChildCount(); i++)
				shown += box.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
			assertEquals(1, shown);
			waitFor(() -> false, 500); // answers to what the old tabs asked before
			// Each old list's first row object is captured after the earlier answers land; with
			// refresh every second, the 2.5 s wait would replace it if the old views were still
			// being refreshed.
			List<sim_hqinfo> before = lists.stream().map(l -> rows(l).get(0)).toList();
			waitFor(() -> false, 2500);
			for (int i = 0; i < 4; i++)
				assertSame("old view of tab " + i, before.get(i), rows(lists.get(i)).get(0));
		} finally {
			AppContext.hqRefreshRate = 10;
		}
	}

	@Test
	public void indexAndSectorRankingsRefreshAgainAfterAPauseWithoutStop() {
		AppContext.hqRefreshRate = 1;
		try {
			HqStockActivity home = tab(q.launchMain(), 1, HqStockActivity.class);
			home.findViewById(R.id.btn_more1).performClick();
			// Both screens run through controllers so that pause and resume can be called without
			// stop.
			ActivityController<ZSRankActivity> zs = q.control(ZSRankActivity.class, shadowOf(home).getNextStartedActivity());
			sim_hqinfo plate = new sim_hqinfo();
			plate.setcode = 1;
			plate.code = "880201".getBytes();
			ActivityController<StockPlateRankActivity> pl = q.control(StockPlateRankActivity.class, new Intent().putExtra("plateHq", plate));
			for (ActivityController<? extends Activity> c : Arrays.asList(zs, pl)) {
				ListView list = c.get().findViewById(R.id.listView1_flan);
				assertTrue(waitFor(() -> codes(list).size() > 0, 20000));
				c.pause();
				waitFor(() -> false, 1500); // what the timer sent before the pause comes back
				// The first row, captured after the replies to requests sent before the pause,
				// must be replaced within 5 s of resume, showing that the timer runs again.
				sim_hqinfo row = rows(list).get(0);
				c.resume();
				assertTrue(c.get().getClass().getSimpleName(), waitFor(() -> rows(list).get(0) != row, 5000));
			}
		} finally {
			AppContext.hqRefreshRate = 10;
		}
	}
}
