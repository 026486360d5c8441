/*
 * Runs StockService over real sockets against the quote server from QuoteTestSupport. setUp
 * registers a receiver for "CONNECT_SERVER_SUCCESS", starts the services and waits until a
 * connection with mold 0 is reported. Requests go through static StockService methods with a
 * listener that appends each answer's Object[] to a thread-safe list, and answer() waits for it
 * and checks its shape. Some tests read private state by reflection, such as the task queue, the
 * EComm connection, its send index and its last send time, to see what happens between requests.
 * Waits poll through waitFor; spin waits without idling the main looper.
 */
package com.jalrovel.fzh.service;

import static com.jalrovel.fzh.QuoteTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.jalrovel.fzh.AppContext;
import com.jalrovel.fzh.QuoteTestSupport;
import com.jalrovel.fzh.entity.NewsCenterCategory;
import com.jalrovel.fzh.stock.EComm;
import com.jalrovel.fzh.stock.EGetData;
import com.jalrovel.fzh.stock.bean.sim_codeinfo;
import com.jalrovel.fzh.stock.bean.sim_hqinfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.function.BooleanSupplier;

/** The quote requests through StockService, as the screens drive it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StockServiceTest {
	private QuoteTestSupport q;
	/**
	 * The mold extra of each connect broadcast in arrival order, or -1 when it is absent; the
	 * receiver and the test thread both touch the list.
	 */
	private final List<Integer> connected = new CopyOnWriteArrayList<Integer>();

	@Before
	public void setUp() throws Exception {
		q = QuoteTestSupport.start();
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				connected.add(intent.getIntExtra("mold", -1));
			}
		}, new IntentFilter("CONNECT_SERVER_SUCCESS"));
		q.startServices(false);
		// Allows up to 20 s for the first connection reported with mold 0.
		assertTrue("connects to the configdata server", waitFor(() -> connected.contains(0), 20000));
	}

	@After
	public void tearDown() {
		if (q != null)
			q.close();
	}

	/** Queues 4202 for one code, as the list screens do; the answers go to got. */
	private static List<Object[]> ask(int setcode, String code, List<Object[]> got) {
		// Passes 0 and 1011 as the list screens do; every answer or report for this request is
		// appended to got.
		StockService.GetMultiCurrStockDataEx(obj -> got.add(obj), new sim_codeinfo[] { code(setcode, code) }, 0,
				(short) 1011);
		return got;
	}

	private static sim_codeinfo code(int setcode, String code) {
		sim_codeinfo c = new sim_codeinfo();
		c.setcode = (short) setcode;
		// Takes the code's bytes in the platform charset and adds no terminator.
		c.Code = code.getBytes();
		return c;
	}

	private static List<Object[]> ask(int setcode, String code) {
		return ask(setcode, code, new CopyOnWriteArrayList<Object[]>());
	}

	/**
	 * Waits up to 20 s, then requires status 2 and reply type 4202, and returns the first quote of
	 * the array.
	 */
	private static sim_hqinfo answer(List<Object[]> got) {
		assertTrue("answer reaches the listener", waitFor(() -> !got.isEmpty(), 20000));
		Object[] a = got.get(0);
		assertEquals(2, a[0]);
		assertEquals((short) 4202, a[1]);
		return ((sim_hqinfo[]) a[2])[0];
	}

	/**
	 * Pass null for o to read a static field; a reflection failure becomes an unchecked exception,
	 * so the tests fail without throws clauses.
	 */
	private static Object field(Object o, Class<?> c, String name) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Asks for one code every 2 s, as the screens refresh, until an answer comes. After a dropped
	 * connection EComm gives up on the request in flight only after 25 s without traffic.
	 */
	private static sim_hqinfo askUntilAnswered(int setcode, String code) {
		List<Object[]> got = new CopyOnWriteArrayList<Object[]>();
		// Held in an array so the lambda can update it. At 0 the first poll asks at once, and a
		// new ask follows every 2 s while nothing has arrived; the 60 s limit covers EComm's 25 s
		// give-up.
		long[] last = { 0 };
		assertTrue("an ask is answered", waitFor(() -> {
			if (got.isEmpty() && System.currentTimeMillis() - last[0] > 2000) {
				last[0] = System.currentTimeMillis();
				ask(setcode, code, got);
			}
			return !got.isEmpty();
		}, 60000));
		return answer(got);
	}

	/** Waits without idling the main looper. */
	private static void spin(BooleanSupplier cond) throws InterruptedException {
		// Fails the test if the condition is not met within 5 s.
		for (long end = System.currentTimeMillis() + 5000; !cond.getAsBoolean();) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	@Test
	public void requestsReachServerAndAnswersReachTheirListeners() throws Exception {
		// every instrument of the data file in one request: the long answer comes zlib-compressed
		List<sim_codeinfo> codes = new ArrayList<sim_codeinfo>();
		List<Float> closes = new ArrayList<Float>();
		// Lines starting with "I" give the setcode in field 1, the code in field 2 and the closing
		// price in field 6.
		for (String line : Files.readAllLines(QuoteTestSupport.DATA.toPath())) {
			String[] f = line.split(" ");
			if (f[0].equals("I")) {
				codes.add(code(Integer.parseInt(f[1]), f[2]));
				closes.add(Float.parseFloat(f[6]));
			}
		}
		List<Object[]> all = new CopyOnWriteArrayList<Object[]>();
		StockService.GetMultiCurrStockDataEx(obj -> all.add(obj), codes.toArray(new sim_codeinfo[0]), 0, (short) 1011);
		// queued right after it, as the list screens do: each task keeps its own packet
		List<Object[]> sz = ask(0, "000002");
		answer(all);
		sim_hqinfo[] hq = (sim_hqinfo[]) all.get(0)[2];
		// Answers come back in request order, one per code.
		for (int i = 0; i < codes.size(); i++) {
			assertEquals(new String(codes.get(i).Code), new String(hq[i].code));
			assertEquals(closes.get(i), hq[i].Close, 0.001f);
		}
		sim_hqinfo one = answer(sz);
		assertEquals("000002", new String(one.code));
		assertEquals(7.86f, one.Close, 0.001f);
	}

	@Test
	public void reconnectsAfterDropAndOnReConnect() {
		// One answer first proves that the connection works before it is dropped.
		answer(ask(1, "600000"));
		q.server.dropConnections();
		StockService.reconnect(); // as a network-change broadcast would
		assertEquals(35.21f, askUntilAnswered(1, "600036").Close, 0.001f);
		// reConnect opens a new connection with the status messages
		int n = connected.size();
		StockService.reConnect();
		assertTrue("reconnected", waitFor(() -> connected.size() > n, 30000));
		assertEquals(0, (int) connected.get(n));
		assertEquals(11.52f, askUntilAnswered(0, "000001").Close, 0.001f);
	}

	@Test
	public void clearLostRequestDropsQueuedRequestsAndHeartbeatGoesOn() throws Exception {
		// Read with a null instance because the queue is static.
		PriorityBlockingQueue<?> tasks = (PriorityBlockingQueue<?>) field(null, StockService.class, "mDataTaskQueue");
		Object conn = field(q.stockService, StockService.class, "mConn");
		List<Object[]> first, lost1, lost2;
		// a busy main thread holds up the first answer, so the next two requests stay queued
		synchronized (Looper.getMainLooper().getQueue()) {
			first = ask(1, "600000");
			lost1 = ask(1, "600036");
			lost2 = ask(0, "000002");
			// Waits until the worker has taken all three tasks off the queue. clearLostRequest
			// then runs while the first answer is still held up, and the next spin waits until
			// EComm's m_SendTop reads 0.
			spin(tasks::isEmpty);
			StockService.clearLostRequest();
			spin(() -> tasks.isEmpty() && (Short) field(conn, EComm.class, "m_SendTop") == 0);
		}
		// Once the lock is released, the first request is still answered.
		answer(first);
		// nothing asked now: the heartbeat (every 20 s) alone moves the last traffic time
		long t0 = (Long) field(conn, EComm.class, "lastSocketSendTime");
		assertTrue("heartbeat", waitFor(() -> (Long) field(conn, EComm.class, "lastSocketSendTime") > t0, 40000));
		// New requests still work after the clear.
		assertEquals(11.52f, answer(ask(0, "000001")).Close, 0.001f);
		// The cleared requests never reach their listeners.
		assertTrue(lost1.isEmpty() && lost2.isEmpty());
		// Seeds slot 1 so clearHqhead has something to clear; afterwards the slot is null.
		EGetData.hqhead[1] = new sim_hqinfo[1];
		StockService.clearHqhead();
		assertEquals(null, EGetData.hqhead[1]);
	}

	@Test
	public void unansweredRequestGetsOneTimeoutReportAfter30s() throws Exception {
		// a peer on 127.0.0.1 that takes the connection and reads but never answers; it heads the
		// server list, so EComm's reconnect after the drop lands there
		List<Socket> peers = new CopyOnWriteArrayList<Socket>();
		// Port 0 picks a free port, with a backlog of 5, bound to loopback only.
		try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			Thread t = new Thread(() -> {
				try {
					while (true) {
						// Each accepted socket is kept so that finally can close it; a reader
						// thread drains it so the client's writes do not block.
						Socket s = silent.accept();
						peers.add(s);
						new Thread(() -> {
							try (InputStream in = s.getInputStream()) {
								while (in.read(new byte[512]) >= 0)
									;
							} catch (Exception e) {
							}
						}).start();
					}
				} catch (Exception e) {
				}
			});
			t.setDaemon(true);
			t.start();
			// The port is stored as a string in the first server entry, so the reconnect after the
			// drop goes to the silent peer.
			ReflectionHelpers.setField(AppContext.getConfigData().getServers().get(0), "port", "" + silent.getLocalPort());
			q.server.dropConnections();
			// Requires both an accepted socket and EComm's connected flag before asking.
			assertTrue("reconnects to the silent peer", waitFor(() -> !peers.isEmpty() && EComm.isM_bConnect(), 20000));
			long t0 = System.currentTimeMillis();
			List<Object[]> got = ask(1, "600000");
			// the heartbeat thread reports a task unanswered for over 30 s; the handler drops it
			assertTrue("timeout reported", waitFor(() -> !got.isEmpty(), 50000));
			assertTrue(System.currentTimeMillis() - t0 > 30000);
			// A condition that is never true simply waits 3 s.
			waitFor(() -> false, 3000); // three more heartbeat passes: no second report
			assertEquals(1, got.size());
			assertEquals(1, got.get(0).length);
			// The report is a one-element array holding 10000, with no reply type or data.
			assertEquals(10000, got.get(0)[0]);
		} finally {
			for (Socket s : peers)
				s.close();
		}
	}

	@Test
	public void quoteOfACodeMissingFromTheCodeTableReachesItsListener() {
		List<Object[]> got = new CopyOnWriteArrayList<Object[]>();
		// 000999 is not in the code table, yet the answer comes back as type 4204 carrying that
		// code.
		StockService.GetCurrStockData(obj -> got.add(obj), (short) 0, "000999", 0, (short) 1002);
		assertTrue("answer reaches the listener", waitFor(() -> !got.isEmpty(), 20000));
		assertEquals((short) 4204, got.get(0)[1]);
		assertEquals("000999", new String(((sim_hqinfo) got.get(0)[2]).code));
	}

	@Test
	public void twoQuotesAskedTogetherKeepTheirOwnData() {
		List<Object[]> got = new CopyOnWriteArrayList<Object[]>();
		// Both requests are queued before either is answered, and each answer must keep its own
		// code.
		StockService.GetCurrStockData(obj -> got.add(obj), (short) 1, "600000", 0, (short) 1002);
		StockService.GetCurrStockData(obj -> got.add(obj), (short) 1, "600036", 0, (short) 1002);
		assertTrue("both answered", waitFor(() -> got.size() == 2, 20000));
		assertEquals("600000", new String(((sim_hqinfo) got.get(0)[2]).code));
		assertEquals("600036", new String(((sim_hqinfo) got.get(1)[2]).code));
	}

	@Test
	public void codeTablesFromAnEarlierYearAreUpdated() throws Exception {
		// Calendar months are zero-based, so the first modification time falls in the year before
		// the day passed to needUpdate and the second falls one day after it; only the first needs
		// an update.
		File f = q.stockService.getFileStreamPath(AppContext.getConfigData().data_file + "_7.dat");
		f.getParentFile().mkdirs();
		f.createNewFile();
		f.setLastModified(new java.util.GregorianCalendar(2025, 11, 31).getTimeInMillis());
		assertTrue(ReflectionHelpers.callInstanceMethod(q.stockService, "needUpdate",
				ReflectionHelpers.ClassParameter.from(int.class, 20260601)));
		f.setLastModified(new java.util.GregorianCalendar(2026, 5, 2).getTimeInMillis());
		assertTrue(!(Boolean) ReflectionHelpers.callInstanceMethod(q.stockService, "needUpdate",
				ReflectionHelpers.ClassParameter.from(int.class, 20260601)));
		// Removed so that later tests start without the file.
		f.delete();
	}

	@Test
	public void searchKeepsTheOtherQueuedCommonTasks() {
		File cfg = RuntimeEnvironment.getApplication().getFileStreamPath("NewsSettingData.cfg");
		// Deleted first, so the exists wait proves that this run wrote the file.
		cfg.delete();
		HashMap<String, Object> set = new HashMap<String, Object>();
		set.put("categorys", new ArrayList<NewsCenterCategory>());
		CommonService.addTaskToExecute(set, 1); // save the column settings
		HashMap<String, String> search = new HashMap<String, String>();
		search.put("code", "600");
		List<Object> found = new CopyOnWriteArrayList<Object>();
		CommonService.addTaskToExecute(obj -> found.add(obj), search, 3);
		// queued before the service runs, as callers may do
		ServiceController<CommonService> common = Robolectric.buildService(CommonService.class).create();
		try {
			assertTrue("search answered", waitFor(() -> !found.isEmpty(), 10000));
			assertTrue("settings written", waitFor(cfg::exists, 10000));
		} finally {
			// Destroyed in finally so the service does not outlive the test.
			common.destroy();
		}
	}
}
