/*
 * Drives the watchlist tab of the main screen and its editor under Robolectric, with quotes served
 * by QuoteTestSupport and saved stocks kept in the SelfDatabaseHelper singleton that the screens
 * also read. Each test starts the support in setUp and closes it in tearDown, then inserts rows
 * straight into the database. A fresh launch or an "UPDATE_OPTIONAL_DATA" broadcast makes the
 * watchlist load those rows. The drag helper feeds raw down, move and up touches to the editor's
 * list, so the adapter's own handle logic decides whether a row moves. The results are checked by
 * reading the saved order back through saved().
 */
package com.jalrovel.fzh.activity;

import static com.jalrovel.fzh.QuoteTestSupport.tab;
import static com.jalrovel.fzh.activity.QuoteListsTest.awaitRows;
import static com.jalrovel.fzh.activity.QuoteListsTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrovel.fzh.QuoteTestSupport;
import com.jalrovel.fzh.R;
import com.jalrovel.fzh.adapter.DragListAdapter;
import com.jalrovel.fzh.databases.SelfDatabaseHelper;
import com.jalrovel.fzh.entity.SelfSec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The watchlist and its editor, from the main screen against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WatchlistTest {
	/**
	 * Started anew for each test; it owns the server and the launched activities, so tearDown must
	 * close it.
	 */
	private QuoteTestSupport q;
	/**
	 * Same singleton instance the activities use, so rows inserted here are the ones the screens
	 * show.
	 */
	private SelfDatabaseHelper db;

	@Before
	public void setUp() throws Exception {
		q = QuoteTestSupport.start();
		db = SelfDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		q.close();
	}

	/**
	 * Collects getSzLable of each row in the order getAllSelfSecs returns it, and the order
	 * assertions compare that list with codes. A row marked deleted is absent from it, as the
	 * editor test expects.
	 */
	private List<String> saved() {
		List<String> out = new ArrayList<String>();
		for (SelfSec s : db.getAllSelfSecs())
			out.add(s.getSzLable());
		return out;
	}

	/**
	 * Dispatches one event with meta state 0, stamped with the current uptime, then idles the main
	 * looper so that work posted by the list or adapter runs before the next event.
	 */
	private static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses row `from` at the centre of its view `grip` and lets go over row `to`. */
	private static void drag(ListView list, int from, int grip, int to) {
		// The indexes are positions among the list's visible children, so both rows must be on
		// screen.
		View row = list.getChildAt(from), g = row.findViewById(grip), target = list.getChildAt(to);
		// Converts to list coordinates by adding the row's offset to the grip's offset and half
		// its size; a row top of 100 with a grip at top 10 and 40 high gives y = 130.
		float x = row.getLeft() + g.getLeft() + g.getWidth() / 2f, y = row.getTop() + g.getTop() + g.getHeight() / 2f;
		touch(list, MotionEvent.ACTION_DOWN, x, y);
		// Keeps x and moves y to the centre of the target row, then lifts there so the drop lands
		// on that row.
		touch(list, MotionEvent.ACTION_MOVE, x, target.getTop() + target.getHeight() / 2f);
		touch(list, MotionEvent.ACTION_UP, x, target.getTop() + target.getHeight() / 2f);
	}

	@Test
	public void watchlistLeadsToSearchWhenEmptyThenShowsTheSavedStocksQuotes() {
		// Tab 0 is the watchlist, and with an empty database it shows the placeholder.
		OptionalActivity op = tab(q.launchMain(), 0, OptionalActivity.class);
		assertEquals(View.VISIBLE, op.findViewById(R.id.no_optional).getVisibility());
		assertEquals(View.GONE, op.findViewById(R.id.compile_btn).getVisibility());
		// Finds the title among the siblings of the hidden edit button, to check that it stays
		// centred in the bar within 1 px.
		ViewGroup bar = (ViewGroup) op.findViewById(R.id.compile_btn).getParent();
		View title = null;
		for (int i = 0; i < bar.getChildCount(); i++)
			if (bar.getChildAt(i) instanceof TextView && ((TextView) bar.getChildAt(i)).getText().toString().equals("自选股"))
				title = bar.getChildAt(i);
		assertEquals("title centred without 编辑", bar.getWidth() / 2f, (title.getLeft() + title.getRight()) / 2f, 1);
		op.findViewById(R.id.no_optional).performClick();
		assertEquals(SearchActivity.class.getName(), shadowOf(op).getNextStartedActivity().getComponent().getClassName());

		// added as search does, which then tells the watchlist
		db.insertSelfSec((short) 1, (short) 5, "600519", "黔台酒业");
		db.insertSelfSec((short) 0, (short) 5, "300750", "宁远电池");
		// Without this broadcast the watchlist would keep showing the empty state, because it
		// reloads only when told.
		op.sendBroadcast(new Intent("UPDATE_OPTIONAL_DATA"));
		ListView list = op.findViewById(R.id.optional_list);
		// Rows are keyed "setcode:code" and come in insertion order, which is why 600519 with
		// setcode 1 comes first.
		awaitRows("saved stocks' quotes", list, "1:600519", "0:300750");
		assertEquals(View.GONE, op.findViewById(R.id.no_optional).getVisibility());
		View row = list.getChildAt(0);
		// Joins name, price and percentage change with spaces; the figures come from the server's
		// quote data.
		assertEquals("黔台酒业 1551.64 1.88%", ((TextView) row.findViewById(R.id.stock_name)).getText() + " "
				+ ((TextView) row.findViewById(R.id.stock_price)).getText() + " "
				+ ((TextView) row.findViewById(R.id.stock_amout)).getText());
		// tapRow returns the intent that the tap started, which carries the tapped row's code.
		Intent in = tapRow(op, list, 1);
		assertEquals(StockPortraitActivity.class.getName(), in.getComponent().getClassName());
		assertEquals("300750", in.getStringExtra("code"));
	}

	@Test
	public void editorSoftDeletesARowAndSavesTheOrderDraggedByTheHandle() {
		db.insertSelfSec((short) 1, (short) 5, "600000", "浦江银行");
		db.insertSelfSec((short) 0, (short) 5, "000002", "万泰地产");
		db.insertSelfSec((short) 0, (short) 5, "300750", "宁远电池");
		OptionalActivity op = tab(q.launchMain(), 0, OptionalActivity.class);
		ListView opList = op.findViewById(R.id.optional_list);
		awaitRows("watchlist", opList, "1:600000", "0:000002", "0:300750");
		// The edit button is shown now that the list has rows; the intent it starts is handed to
		// q.open to build the editor.
		op.findViewById(R.id.compile_btn).performClick();
		OptionalEditActivity edit = q.open(OptionalEditActivity.class, shadowOf(op).getNextStartedActivity());
		ListView list = edit.findViewById(R.id.mylist);
		// Lets the editor's list lay out its rows, because getChildAt returns nothing before
		// layout.
		shadowOf(Looper.getMainLooper()).idle();

		list.getChildAt(1).findViewById(R.id.click_remove).performClick();
		assertEquals(Arrays.asList("600000", "300750"), saved());
		// Status 4 means the row stays in the table but is marked deleted, so saved() no longer
		// lists it.
		assertEquals("kept, marked deleted", 4, db.isSelfSecExist((short) 0, "000002").getStatus());
		// Relays the list after the removal, so child 0 and child 1 are 600000 and 300750 when the
		// drag starts.
		shadowOf(Looper.getMainLooper()).idle();
		// Presses 600000 by its handle and drops it on 300750, which swaps them in the database at
		// once.
		drag(list, 0, R.id.drag_handle, 1);
		assertEquals(Arrays.asList("300750", "600000"), saved());

		// Going back finishes the editor, and the watchlist then reloads in the saved order.
		edit.findViewById(R.id.back_layout).performClick();
		assertTrue(edit.isFinishing());
		awaitRows("watchlist in the new order", opList, "0:300750", "1:600000");
	}

	@Test
	public void dragOffTheHandleMovesNothingAndLeavingUnchangedTellsNoOne() {
		db.insertSelfSec((short) 1, (short) 5, "600000", "浦江银行");
		db.insertSelfSec((short) 0, (short) 5, "000002", "万泰地产");
		// Opens the editor directly with no intent, and it still reads the two saved rows.
		OptionalEditActivity edit = q.open(OptionalEditActivity.class, null);
		ListView list = edit.findViewById(R.id.mylist);
		shadowOf(Looper.getMainLooper()).idle();
		// Grips the row by its text instead of its handle, so the adapter must ignore the drag.
		drag(list, 0, R.id.text, 1);
		assertEquals(Arrays.asList("600000", "000002"), saved());
		// isChange stays false when no row moved.
		assertFalse(((DragListAdapter) list.getAdapter()).isChange);
		edit.findViewById(R.id.back_layout).performClick();
		// Leaving without a change sends no broadcast, so the watchlist is not asked to reload.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
	}
}
