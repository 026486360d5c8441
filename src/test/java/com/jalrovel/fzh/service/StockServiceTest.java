package com.jalrovel.fzh.service;

import static com.jalrovel.fzh.QuoteTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.jalrovel.fzh.QuoteTestSupport;
import com.jalrovel.fzh.stock.EComm;
import com.jalrovel.fzh.stock.bean.sim_codeinfo;
import com.jalrovel.fzh.stock.bean.sim_hqinfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Issue 3's jobs through StockService against the stand-in quote server. */
@RunWith(RobolectricTestRunner.class)
public class StockServiceTest {
	private QuoteTestSupport q;
	private final List<Object[]> answers = new CopyOnWriteArrayList<Object[]>();
	private final UIListener listener = obj -> answers.add(obj);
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
		assertTrue("connects to the configdata server", waitFor(() -> connected.contains(0), 20000));
	}

	@After
	public void tearDown() {
		q.close();
	}

	private static sim_codeinfo code(int setcode, String code) {
		sim_codeinfo c = new sim_codeinfo();
		c.setcode = (short) setcode;
		c.Code = code.getBytes();
		return c;
	}

	/** Asks 4202 for 600000 and 000001 (Shenzhen) and waits for the parsed answer. */
	private sim_hqinfo[] quote() {
		answers.clear();
		StockService.GetMultiCurrStockDataEx(listener,
				new sim_codeinfo[] { code(1, "600000"), code(0, "000001") }, 0, (short) 0x0104);
		assertTrue("answer reaches the listener", waitFor(() -> !answers.isEmpty(), 20000));
		Object[] a = answers.get(0);
		assertEquals(2, a[0]);
		assertEquals((short) 4202, a[1]);
		return (sim_hqinfo[]) a[2];
	}

	@Test
	public void requestReachesServerAndAnswerReachesListener() {
		sim_hqinfo[] hq = quote();
		assertEquals("600000", new String(hq[0].code));
		assertEquals(8.94f, hq[0].Close, 0.001f);
		assertEquals(0, hq[1].setcode);
		assertEquals(11.52f, hq[1].Close, 0.001f);
	}
}
