/*
 * Checks StartActivity's start-up paths under Robolectric. A first launch downloads every market's
 * code table into files and databases while showing progress, and a later launch only loads the
 * saved tables. It also covers the dialogs for an unreachable server and for no network. Receivers
 * registered in listen record every HQ_CODE_SUCCESS and LOAD_LOCA_SUCCESS as action:type and note
 * CONNECT_SERVER_SUCCESS; launch opens the activity, checks which services it asked for and has
 * QuoteTestSupport start them, while exitStatus turns a System.exit into a returned status.
 */
package com.jalrovel.fzh.activity;

import static com.jalrovel.fzh.QuoteTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrovel.fzh.AppContext;
import com.jalrovel.fzh.QuoteTestSupport;
import com.jalrovel.fzh.R;
import com.jalrovel.fzh.service.CommonService;
import com.jalrovel.fzh.service.StockService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** StartActivity's first launch, later launch and error dialogs. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
	private QuoteTestSupport q;
	/**
	 * A CopyOnWriteArrayList, so the test can read it while receivers add to it.
	 */
	private final List<String> seen = new CopyOnWriteArrayList<String>();
	/**
	 * Volatile because a receiver sets it and waitFor polls it.
	 */
	private volatile boolean connectAnswered;

	@Before
	public void listen() {
		BroadcastReceiver r = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				// HQ_CODE_SUCCESS carries type as a short and LOAD_LOCA_SUCCESS as an int; -1
				// marks a missing extra.
				seen.add(i.getAction() + ":" + (i.getAction().equals("HQ_CODE_SUCCESS")
						? i.getShortExtra("type", (short) -1) : i.getIntExtra("type", -1)));
			}
		};
		RuntimeEnvironment.getApplication().registerReceiver(r, new IntentFilter("HQ_CODE_SUCCESS"));
		RuntimeEnvironment.getApplication().registerReceiver(r, new IntentFilter("LOAD_LOCA_SUCCESS"));
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				connectAnswered = true;
			}
		}, new IntentFilter("CONNECT_SERVER_SUCCESS"));
	}

	@After
	public void tearDown() {
		if (q != null)
			q.close();
	}

	/** Opens StartActivity against the stand-in and starts the services its startService asks for. */
	private StartActivity launch() throws Exception {
		// Reuses a QuoteTestSupport the test already set up, such as one whose server was closed.
		if (q == null)
			q = QuoteTestSupport.start();
		Application app = RuntimeEnvironment.getApplication();
		StartActivity a = q.open(StartActivity.class, null);
		// StartActivity must request StockService first and CommonService second.
		assertEquals(StockService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(CommonService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		connectAnswered = false;
		q.startServices(true);
		// the garbage collector runs while this start is connected and the earlier tests' services
		// are garbage: the start must go on all the same
		assertTrue(waitFor(() -> connectAnswered, 20000));
		System.gc();
		System.runFinalization();
		return a;
	}

	private static void assertOpensMain(StartActivity a) {
		// Finishing marks the hand-over, and the next started activity must be MainActivity; 60 s
		// leaves room for a full download.
		assertTrue("MainActivity opens", waitFor(a::isFinishing, 60000));
		assertEquals(MainActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	private static String file(int n) {
		// One file per market: with data_file d, market 3 is d_3.dat.
		return AppContext.getConfigData().data_file + "_" + n + ".dat";
	}

	/** Runs r with System.exit refused; returns the exit status r asked for (null: none). */
	static Integer exitStatus(Runnable r) {
		final Integer[] status = { null };
		SecurityManager old = System.getSecurityManager();
		// Permits every check except exit, which records the status and throws so the JVM keeps
		// running.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission p) {
			}

			@Override
			public void checkExit(int s) {
				status[0] = s;
				throw new SecurityException("exit " + s);
			}
		});
		try {
			r.run();
		} catch (Throwable t) {
			// Once an exit was asked for, whatever Throwable follows is swallowed; otherwise it
			// propagates.
			if (status[0] == null)
				throw t;
		} finally {
			// Restores the previous manager even when r throws.
			System.setSecurityManager(old);
		}
		return status[0];
	}

	@Test
	public void firstLaunchDownloadsEveryMarketSavesItAndOpensMain() throws Exception {
		StartActivity a = launch();
		// The downloaded codes must be in djrjstk.db, with one row for 600519 on setcode 1.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(a.getDatabasePath("djrjstk.db").getPath(), null, 0);
		Cursor row = db.rawQuery("select * from djrjstk where setcode = 1 and code = ?", new String[] { "600519" });
		assertEquals(1, row.getCount());
		row.close();
		db.close();
		assertTrue(a.getDatabasePath("hqinfo.db").length() > 0);
		// what the screen shows at each progress broadcast (read after StartActivity's receiver ran)
		List<String> shown = new CopyOnWriteArrayList<String>();
		a.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				shown.add(((TextView) a.findViewById(R.id.load_type)).getText() + "|"
						+ ((TextView) a.findViewById(R.id.load_text)).getText());
			}
		}, new IntentFilter("HQ_CODE_SUCCESS"));
		assertOpensMain(a);
		// Robolectric hands receivers the sent Intent itself, which StockService fills again with
		// type 100 right after market 7's progress, so market 7 arrives here as a second 100
		assertEquals(List.of(0, 1, 3, 4, 5, 6), seen.stream().filter(t -> t.startsWith("HQ_CODE_SUCCESS:"))
				.map(t -> Integer.valueOf(t.substring(16))).filter(t -> t < 7).distinct().toList());
		// The last broadcast must be type 100, after every market's progress.
		assertTrue(seen.toString(), seen.get(seen.size() - 1).equals("HQ_CODE_SUCCESS:100"));
		// Market 7 must also leave a non-empty file, though its own progress type is not seen.
		for (int n : new int[] { 0, 1, 3, 4, 5, 6, 7 })
			assertTrue(file(n), a.getFileStreamPath(file(n)).length() > 0);
		// The first six screen readings pair with markets 0, 1, 3, 4, 5 and 6 in that order; each
		// percentage must rise and stay at most 100.
		String[] labels = { "加载深圳股票代码 ", "加载上海股票代码 ", "加载上海期货代码 ", "加载上海商品代码 ", "加载大连商品代码 ", "加载郑州商品代码 " };
		int last = -1;
		for (int k = 0; k < labels.length; k++) {
			String[] p = shown.get(k).split("\\|");
			assertEquals(labels[k], p[0]);
			// load_text reads as a percentage such as "42%", so the sign is stripped before
			// parsing.
			int pct = Integer.parseInt(p[1].replace("%", ""));
			assertTrue(shown.toString(), pct > last && pct <= 100);
			last = pct;
		}
		assertTrue(((ProgressBar) a.findViewById(R.id.loading_bar)).getMax() > 0);
	}

	@Test
	public void laterLaunchLoadsTheSavedTablesAndOpensMain() throws Exception {
		// The first launch downloads and saves the tables; after a fresh QuoteTestSupport, the
		// only broadcast seen must be LOAD_LOCA_SUCCESS with type 0, with no download progress.
		assertOpensMain(launch());
		q.close();
		q = QuoteTestSupport.start();
		seen.clear();
		StartActivity a = launch();
		assertOpensMain(a);
		assertEquals(List.of("LOAD_LOCA_SUCCESS:0"), seen);
	}

	@Test
	public void unreachableServerShowsDialogWhoseButtonExits() throws Exception {
		q = QuoteTestSupport.start();
		// The server is closed before launch, so StartActivity cannot reach it.
		q.server.close();
		StartActivity a = launch();
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null, 20000));
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("服务器连接错误，请检查网络！", shadowOf(d).getMessage().toString());
		// exitStatus must return 0, the status the neutral button's action asks System.exit for.
		Integer status = exitStatus(() -> {
			d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
			shadowOf(android.os.Looper.getMainLooper()).idle();
		});
		assertEquals(Integer.valueOf(0), status);
		assertTrue(a.isFinishing());
		// StockService is the first service stopped.
		assertEquals(StockService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void noNetworkShowsDialogAndStartsNoService() {
		Application app = RuntimeEnvironment.getApplication();
		// No active network is set before setup, so StartActivity shows its dialog during creation
		// and requests no service.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Robolectric.buildActivity(StartActivity.class).setup();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("网络连接错误，请检查网络！", shadowOf(d).getMessage().toString());
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(d.getButton(DialogInterface.BUTTON_NEUTRAL) == null);
	}
}
