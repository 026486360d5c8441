package com.jalrovel.fzh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TabHost;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalrovel.fzh.activity.MainActivity;
import com.jalrovel.fzh.activity.StartActivity;
import com.jalrovel.fzh.databases.DjrjstkDatabaseHelper;
import com.jalrovel.fzh.databases.HqinfoDatabaseHelper;
import com.jalrovel.fzh.databases.HqinfoSQLiteHelper;
import com.jalrovel.fzh.databases.SelfDatabaseHelper;
import com.jalrovel.fzh.entity.ServerInfo;
import com.jalrovel.fzh.service.CommonService;
import com.jalrovel.fzh.service.StockService;
import com.jalrovel.fzh.stock.EComm;
import com.jalrovel.fzh.utils.PersistentHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.function.BooleanSupplier;

import quoteserver.QuoteServer;

/**
 * Shared set-up for tests against the stand-in quote server: starts it on 127.0.0.1 at the
 * configdata port (a free one if another build holds it) with stubs/quote-server/instruments.txt,
 * puts the app in front (so StockService.isRunningForeground holds) and starts the services as
 * StartActivity does, or the whole start (launchStart, launchMain).
 * Use: try (QuoteTestSupport q = QuoteTestSupport.start()) { q.startServices(false); ... }.
 * Statics live on from test to test: start() drops the singletons that keep an earlier test's
 * context. StockService.onDestroy ends the process, so close() instead ends the threads the
 * services left behind and resets the statics they share; it also pauses and destroys the
 * screens opened through open() (their refresh timers stop).
 */
public final class QuoteTestSupport implements AutoCloseable {
	public static final int PORT = 18899;
	public static final File DATA = new File("stubs/quote-server/instruments.txt");
	/** MainActivity's bottom tabs: watchlist, A-share home, spot, funds, search. */
	private static final int[] TABS = { R.id.tab_layout1, R.id.tab_layout2, R.id.tab_layout3, R.id.tab_layout4,
			R.id.tab_layout5 };

	/**
	 * Robolectric's own TabHost shadow keeps tabs in a list and starts no content: these (named in
	 * robolectric.properties) run the real TabHost, so MainActivity's tabs start their screens.
	 */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	public final QuoteServer server;
	public StockService stockService;
	public CommonService commonService;
	private static ServiceController<CommonService> common;
	private static boolean servicesStarted;
	/**
	 * Every StockService started, kept reachable until the JVM ends: as in the app, where one
	 * service holds its one EComm for the life of the process. An EComm that the garbage collector
	 * finalizes closes the shared connection flag of the one that is connected.
	 */
	private static final List<StockService> STARTED = new ArrayList<StockService>();
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	private QuoteTestSupport(QuoteServer server) {
		this.server = server;
	}

	/** Starts the stand-in and sets the host task list so the app counts as in front. */
	public static QuoteTestSupport start() throws IOException {
		stopServices();
		QuoteServer server;
		try {
			server = QuoteServer.start(PORT, DATA);
		} catch (BindException e) {
			// another build on this machine holds the port: take a free one and name it in the
			// server list read from configdata (the next test's AppContext reads configdata again)
			server = QuoteServer.start(0, DATA);
			AppContext.getConfigData().setServers(new Gson().fromJson(
					"[{\"name\":\"local\",\"host\":\"127.0.0.1\",\"port\":\"" + server.getPort() + "\"}]",
					new TypeToken<List<ServerInfo>>() {
					}.getType()));
		}
		QuoteTestSupport q = new QuoteTestSupport(server);
		Application app = RuntimeEnvironment.getApplication();
		try {
			// these keep the first test's Application: point them at this test's files
			for (Class<?> c : new Class<?>[] { PersistentHelper.class, SelfDatabaseHelper.class,
					DjrjstkDatabaseHelper.class, HqinfoDatabaseHelper.class, HqinfoSQLiteHelper.class })
				for (Field f : c.getDeclaredFields())
					if (f.getType() == c) {
						f.setAccessible(true);
						f.set(null, null);
					}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		PersistentHelper.init(app);
		// the tabs' screens start through LocalActivityManager (ActivityThread.startActivityNow),
		// whose SDK-sandbox check needs a system context Robolectric lacks: turn that check off
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(ReflectionHelpers.getStaticField(Flags.class, "FEATURE_FLAGS"));
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, app.getPackageName() + ".activity.StartActivity");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
		return q;
	}

	/** Starts StockService (and CommonService if asked) as StartActivity's startService does. */
	public StockService startServices(boolean withCommon) {
		servicesStarted = true;
		stockService = Robolectric.buildService(StockService.class).create().startCommand(0, 1).get();
		STARTED.add(stockService);
		if (withCommon) {
			common = Robolectric.buildService(CommonService.class).create().startCommand(0, 1);
			commonService = common.get();
		}
		return stockService;
	}

	/** Builds and shows a screen with the Intent the app starts it with; close() ends it. */
	public <T extends Activity> T open(Class<T> c, Intent intent) {
		return control(c, intent).get();
	}

	/** open() that hands back the screen's controller (for a configuration change). */
	public <T extends Activity> ActivityController<T> control(Class<T> c, Intent intent) {
		ActivityController<T> ctl = Robolectric.buildActivity(c, intent).setup();
		opened.add(ctl);
		return ctl;
	}

	/** The app's start: StartActivity with its services, until the code tables are in and it hands over. */
	public StartActivity launchStart() {
		StartActivity start = open(StartActivity.class, null);
		startServices(true);
		assertTrue("code tables loaded, main screen opens", waitFor(start::isFinishing, 60000));
		return start;
	}

	/** The app's start up to MainActivity, its first tab showing. */
	public MainActivity launchMain() {
		Intent main = shadowOf(launchStart()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		return open(MainActivity.class, main);
	}

	/** Taps MainActivity's bottom tab i (0-4) and returns the screen the tab shows. */
	public static <T extends Activity> T tab(MainActivity main, int i, Class<T> c) {
		main.findViewById(TABS[i]).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return c.cast(main.getLocalActivityManager().getCurrentActivity());
	}

	/** Idles the main looper until cond holds or ms pass; returns whether it held. */
	public static boolean waitFor(BooleanSupplier cond, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return cond.getAsBoolean();
			}
		}
	}

	@Override
	public void close() {
		for (int i = opened.size() - 1; i >= 0; i--)
			if (!opened.get(i).get().isDestroyed())
				opened.get(i).pause().stop().destroy();
		opened.clear();
		server.close();
		stopServices();
	}

	private static void stopServices() {
		if (!servicesStarted)
			return;
		servicesStarted = false;
		try {
			EComm.isRun = false;
			setStatic(StockService.class, "isRun", false);
			if (common != null)
				common.destroy();
			common = null;
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				String n = t.getName();
				boolean ours = n.equals("AccessNetDataTask") || n.equals("EcommDataThreadTask")
						|| n.equals("ProcessDataThread");
				for (StackTraceElement e : t.getStackTrace())
					ours |= e.getClassName().startsWith(EComm.class.getName() + "$");
				if (ours) {
					t.interrupt();
					t.join(5000);
				}
			}
			((PriorityBlockingQueue<?>) getStatic(StockService.class, "mDataTaskQueue")).clear();
			setStatic(EComm.class, "m_bConnect", false);
			EComm.mReConnect = false;
			EComm.mOutConnectFlag = false;
			StockService.mInitData = false;
			StockService.setInitActivity(null);
			EComm.isRun = true;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Object getStatic(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	private static void setStatic(Class<?> c, String name, Object v) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, v);
	}
}
