package com.jalrovel.fzh;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalrovel.fzh.entity.ServerInfo;
import com.jalrovel.fzh.service.CommonService;
import com.jalrovel.fzh.service.StockService;
import com.jalrovel.fzh.stock.EComm;
import com.jalrovel.fzh.utils.PersistentHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.function.BooleanSupplier;

import quoteserver.QuoteServer;

/**
 * Shared set-up for tests against the stand-in quote server: starts it on 127.0.0.1 at the
 * configdata port (a free one if another build holds it) with stubs/quote-server/instruments.txt,
 * puts the app in front (so StockService.isRunningForeground holds) and starts the services as
 * StartActivity does.
 * Use: try (QuoteTestSupport q = QuoteTestSupport.start()) { q.startServices(false); ... }.
 * StockService.onDestroy ends the process, so close() instead ends the threads the services
 * left behind and resets the statics they share (statics live on from test to test).
 */
public final class QuoteTestSupport implements AutoCloseable {
	public static final int PORT = 18899;
	public static final File DATA = new File("stubs/quote-server/instruments.txt");

	public final QuoteServer server;
	public StockService stockService;
	public CommonService commonService;
	private static ServiceController<CommonService> common;
	private static boolean servicesStarted;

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
			// PersistentHelper keeps the first test's Application: point it at this test's files
			setStatic(PersistentHelper.class, "sInstance", null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		PersistentHelper.init(app);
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
		if (withCommon) {
			common = Robolectric.buildService(CommonService.class).create().startCommand(0, 1);
			commonService = common.get();
		}
		return stockService;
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
