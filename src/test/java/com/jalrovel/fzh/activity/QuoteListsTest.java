package com.jalrovel.fzh.activity;

import static com.jalrovel.fzh.QuoteTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrovel.fzh.AppContext;
import com.jalrovel.fzh.QuoteTestSupport;
import com.jalrovel.fzh.R;
import com.jalrovel.fzh.adapter.StockAdapter;
import com.jalrovel.fzh.entity.StockHotItem;
import com.jalrovel.fzh.entity.StockItem;
import com.jalrovel.fzh.stock.bean.sim_hqinfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import quoteserver.QuoteServer;

/** Issue 5 jobs 3-6: the quote lists and rankings, from the main screen against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class QuoteListsTest {
	private QuoteTestSupport q;

	@Before
	public void setUp() throws Exception {
		q = QuoteTestSupport.start();
	}

	@After
	public void tearDown() {
		q.close();
	}

	/** The app's start: StartActivity loads the code tables, then MainActivity opens. */
	static MainActivity launchMain(QuoteTestSupport q) {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		q.startServices(true);
		assertTrue("main screen opens", waitFor(() -> shadowOf(start).peekNextStartedActivity() != null, 30000));
		return Robolectric.buildActivity(MainActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
	}

	/**
	 * A tab's screen, started with the Intent MainActivity gives its TabHost (Robolectric does not
	 * run LocalActivityManager's embedded activities).
	 */
	static <T extends Activity> T tab(MainActivity main, Class<T> c) {
		return Robolectric.buildActivity(c, new Intent(main, c)).setup().get();
	}

	/** "setcode:code" of the quote rows a list shows, header and footer rows left out. */
	static List<String> codes(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			if (o != null)
				out.add(((sim_hqinfo) o).setcode + ":" + new String(((sim_hqinfo) o).code));
		}
		return out;
	}

	static boolean shows(ListView list, String... codes) {
		return codes(list).equals(Arrays.asList(codes));
	}

	/** Taps the list row showing data row i (after the header rows) and returns the started Intent. */
	static Intent tapRow(Activity a, ListView list, int i) {
		int pos = i + list.getHeaderViewsCount();
		list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, pos);
		return shadowOf(a).getNextStartedActivity();
	}

	static <T> T start(Class<T> c, Intent in) {
		return (T) Robolectric.buildActivity((Class) c, in).setup().get();
	}

	@Test
	public void aShareHomeShowsIndexesHotSectorsAndTopTenAndOpensTheMoreScreens() {
		MainActivity main = launchMain(q);
		HqStockActivity home = tab(main, HqStockActivity.class);
		GridView grid = home.findViewById(R.id.gridview), hot = home.findViewById(R.id.gv_hot);
		ListView zfb = home.findViewById(R.id.zfb_list), dfb = home.findViewById(R.id.dfb_list);
		assertTrue("all four parts filled", waitFor(() -> grid.getAdapter().getItem(2) != null
				&& ((StockHotItem) hot.getAdapter().getItem(5)).getGpzdf() != null
				&& codes(zfb).size() == 10 && codes(dfb).size() == 10, 20000));
		StockItem sh = (StockItem) grid.getAdapter().getItem(0);
		assertEquals("上证指数 3386.96 2.06%", sh.getStockNameTv() + " " + sh.getStockPriceTv() + " " + sh.getStockZfTv());
		StockHotItem top = (StockHotItem) hot.getAdapter().getItem(0);
		assertEquals("酿酒行业 1.45%", top.getBkname() + " " + top.getBkzdf());
		assertEquals(Arrays.asList("1:600036", "1:600519", "0:000858"), codes(zfb).subList(0, 3));
		assertEquals(Arrays.asList("0:300750", "0:300059"), codes(dfb).subList(0, 2));
		assertEquals("招远银行", ((TextView) zfb.getChildAt(0).findViewById(R.id.stock_name)).getText().toString());

		int[] more = { R.id.btn_more1, R.id.btn_more2, R.id.btn_more3, R.id.btn_more4 };
		Class<?>[] opens = { ZSRankActivity.class, HotPlateFragment.class, StockRankFragment.class, StockRankFragment.class };
		for (int i = 0; i < 4; i++) {
			home.findViewById(more[i]).performClick();
			Intent in = shadowOf(home).getNextStartedActivity();
			assertEquals(opens[i].getName(), in.getComponent().getClassName());
			if (i >= 2) {
				assertEquals(i - 1, in.getIntExtra("sorttype", 0));
				assertEquals(i - 1, AppContext.stype);
			}
		}
	}
}
