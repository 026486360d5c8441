/*
 * Drives SearchActivity on MainActivity's tab 4 by tapping keys of the app's KeyboardView with
 * touch events and reading StockCode rows from search_list's adapter. It covers searches by digits
 * and by pinyin initials, the watchlist add and remove button, opening the detail screen, an
 * emptied field, the input length limit, and a pinyin search after a restart that loads the saved
 * tables. setUp opens the tab once QuoteTestSupport has started, and openSearchTab is called again
 * after a restart.
 */
package com.jalrovel.fzh.activity;

import static com.jalrovel.fzh.QuoteTestSupport.tab;
import static com.jalrovel.fzh.QuoteTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrovel.fzh.QuoteTestSupport;
import com.jalrovel.fzh.R;
import com.jalrovel.fzh.databases.SelfDatabaseHelper;
import com.jalrovel.fzh.entity.StockCode;
import com.jalrovel.fzh.service.CommonService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/** Search from the app's keyboard over the code tables the stand-in's 1104 answers fill. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
	private QuoteTestSupport q;
	private SearchActivity act;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		q = QuoteTestSupport.start();
		openSearchTab();
	}

	/** The app's start, then the search tab (the code tables are downloaded or loaded on the way). */
	private void openSearchTab() {
		act = tab(q.launchMain(), 4, SearchActivity.class);
		list = act.findViewById(R.id.search_list);
	}

	@After
	public void tearDown() {
		q.close();
	}

	/** Taps a key of the visible keyboard_view as a finger would. */
	private void press(String label) {
		// Only keys of the shown keyboard can be pressed; the first key of its current Keyboard
		// whose label matches is used.
		KeyboardView kv = act.findViewById(R.id.keyboard_view);
		assertEquals(View.VISIBLE, kv.getVisibility());
		for (Keyboard.Key k : kv.getKeyboard().getKeys()) {
			if (label.equals(String.valueOf(k.label))) {
				// Touches the key's centre in view coordinates: the key's position plus half its
				// size plus the view's padding.
				float x = k.x + k.width / 2f + kv.getPaddingLeft(), y = k.y + k.height / 2f + kv.getPaddingTop();
				long t = SystemClock.uptimeMillis();
				kv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
				// DOWN then UP 30 ms later at the same point makes a tap; idling the main looper
				// then runs whatever the key posted.
				kv.onTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y, 0));
				shadowOf(android.os.Looper.getMainLooper()).idle();
				return;
			}
		}
		fail("no key " + label);
	}

	private boolean rows(String... codeNames) {
		// True only when the adapter holds exactly these rows in this order, each read as its
		// trimmed code, a space and its name.
		if (list.getAdapter().getCount() != codeNames.length)
			return false;
		for (int i = 0; i < codeNames.length; i++) {
			StockCode c = (StockCode) list.getAdapter().getItem(i);
			if (!codeNames[i].equals(c.getCode().trim() + " " + c.getName()))
				return false;
		}
		return true;
	}

	@Test
	public void searchesByCodeDigitsAndByPinyinInitials() {
		// "600" is a single key that enters three digits.
		press("600");
		assertTrue(waitFor(() -> rows("600000 浦江银行", "600030 中汇证券", "600036 招远银行", "600519 黔台酒业"), 20000));
		// task 4 rebuilds the search handler the next searches use (queue now empty: 4 runs before 9)
		final AtomicBoolean done = new AtomicBoolean();
		CommonService.addTaskToExecute(new HashMap<String, String>(), 4);
		CommonService.addTaskToExecute(obj -> done.set(true), new HashMap<String, String>(), 9);
		assertTrue(waitFor(done::get, 20000));
		// The 清空 key empties the field, as the "ZY" check below shows, and ABC brings up the
		// letter keys.
		press("清空");
		press("ABC");
		press("Z");
		press("Y");
		EditText et = act.findViewById(R.id.search_et);
		assertEquals("ZY", et.getText().toString());
		// Letters are matched against name initials, so ZY finds only 600036.
		assertTrue(waitFor(() -> rows("600036 招远银行"), 20000));
	}

	@Test
	public void rowAddsAndRemovesWatchlistEntryAndOpensDetail() {
		press("600");
		press("0");
		press("0");
		press("0");
		assertTrue(waitFor(() -> rows("600000 浦江银行"), 20000));
		// populateItems lays out the rows so that child 0 exists and reflects the adapter.
		shadowOf(list).populateItems();
		View row = list.getChildAt(0);
		TextView addText = row.findViewById(R.id.add_text);
		SelfDatabaseHelper self = SelfDatabaseHelper.getInstance(act);
		assertEquals("添加", addText.getText().toString());
		// The add button flips the row's label and stores one watchlist entry; the list is laid
		// out again so the new label can be read.
		row.findViewById(R.id.search_add).performClick();
		shadowOf(list).populateItems();
		addText = list.getChildAt(0).findViewById(R.id.add_text);
		assertEquals("删除", addText.getText().toString());
		assertEquals(1, self.getSelfSecs().size());
		assertEquals("已成功将该证券加入到自选！", ShadowToast.getTextOfLatestToast());
		list.getChildAt(0).findViewById(R.id.search_add).performClick();
		// After removal the helper may return null or an empty list, and both count as no entries.
		assertTrue(self.getSelfSecs() == null || self.getSelfSecs().isEmpty());
		assertEquals("已成功删除自选股！", ShadowToast.getTextOfLatestToast());

		shadowOf(list).performItemClick(0);
		Intent detail = shadowOf(act).getNextStartedActivity();
		assertEquals(StockPortraitActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("600000", detail.getStringExtra("code"));
		// setcode is read through its string form and parsed as a short; 600000 is on setcode 1.
		assertEquals(1, Short.parseShort(String.valueOf(detail.getExtras().get("setcode"))));
	}

	@Test
	public void emptyTextClearsTheListAndInputStopsAtTenCharacters() {
		press("6");
		// A single 6 matches five codes; 删除 then removes that digit, and the emptied field must
		// clear the list at once, with no wait.
		assertTrue(waitFor(() -> list.getAdapter().getCount() == 5, 20000));
		press("删除");
		assertEquals(0, list.getAdapter().getCount());

		press("600");
		press("601");
		// After 600, 601 and 000 the field holds nine characters; 002 would make twelve, past the
		// limit of ten, so it is refused whole and a toast shows.
		press("000");
		press("002");
		EditText et = act.findViewById(R.id.search_et);
		assertEquals("600601000", et.getText().toString());
		assertEquals(act.getString(R.string.search_input_length_exceed), ShadowToast.getTextOfLatestToast());
	}

	/** A later launch loads the saved tables (no download): pinyin initials must still match. */
	@Test
	public void pinyinSearchWorksAfterCachedStartUp() throws Exception {
		// The receiver must be registered before the restart because LOAD_LOCA_SUCCESS is sent
		// during start-up; type 0 marks the saved tables as loaded.
		final AtomicBoolean loaded = new AtomicBoolean();
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				loaded.set(intent.getIntExtra("type", -1) == 0);
			}
		}, new IntentFilter("LOAD_LOCA_SUCCESS"));
		// The start in setUp already downloaded and saved the tables, so starting QuoteTestSupport
		// again makes the next launch load them.
		q.close();
		q = QuoteTestSupport.start();
		openSearchTab();
		assertTrue("saved tables loaded", loaded.get());
		press("ABC");
		press("P");
		press("J");
		assertTrue(waitFor(() -> rows("600000 浦江银行"), 20000));
	}
}
