/*
 * Robolectric tests that drive the app's storage and background tasks directly: WarnDatabaseHelper
 * alerts, the BackUpDao code table, and CommonService tasks for cache size, cache clearing and
 * news categories. The service tests build CommonService, queue work through the static
 * addTaskToExecute, and block on the UIListener's answer through runTask. The @After hook tears
 * the service down and queues one more task so its worker ends before the next test.
 */
package com.jalrovel.fzh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalrovel.fzh.databases.BackUpDao;
import com.jalrovel.fzh.databases.WarnDatabaseHelper;
import com.jalrovel.fzh.entity.NewsCenterCategory;
import com.jalrovel.fzh.entity.WarnData;
import com.jalrovel.fzh.service.CommonService;
import com.jalrovel.fzh.service.UIListener;
import com.jalrovel.fzh.stock.bean.sim_codeinfo;
import com.jalrovel.fzh.stock.bean.sim_codeinfo_local;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The calls no screen makes, each through the app's own classes. */
@RunWith(RobolectricTestRunner.class)
public class NoScreenCallsTest {
	/**
	 * Set only by the tests that build CommonService; it stays null elsewhere, so stopService
	 * skips them.
	 */
	private ServiceController<CommonService> service;

	@After
	public void stopService() {
		if (service != null) {
			service.destroy();
			// the worker waits in take(): one more task lets it see isRun == false and end
			runTask(new HashMap<Object, Object>(), 9);
		}
	}

	/** Queues a task on the running CommonService and waits (bounded) for the listener's call. */
	private Object[] runTask(HashMap<Object, Object> params, int taskId) {
		// The answer may come from the service's worker or through the main looper that waitFor
		// idles, so it goes through an AtomicReference that the polling loop reads.
		final AtomicReference<Object[]> got = new AtomicReference<Object[]>();
		CommonService.addTaskToExecute(new UIListener() {
			public void refreshUI(Object... obj) {
				got.set(obj);
			}
		}, params, taskId);
		// A missing answer fails after 20 s with the task id in the message, rather than hanging
		// the build.
		assertTrue("no answer to task " + taskId, QuoteTestSupport.waitFor(() -> got.get() != null, 20000));
		return got.get();
	}

	@Test
	public void alertsAreAddedChangedReadAndDeleted() {
		WarnDatabaseHelper warn = new WarnDatabaseHelper(AppContext.context);
		// On an empty table getSelfSecs returns null, not an empty list.
		assertNull(warn.getSelfSecs());
		WarnData data = new WarnData();
		data.setiMarketID((short) 1);
		// The label is stored with a trailing space, yet the lookup by "600000" finds it and reads
		// it back as "600000".
		data.setSzLable("600000 ");
		data.setName("浦江银行");
		data.setStatus((short) 0);
		data.setMax(9.5);
		data.setMin(8.1);
		warn.insertSelfSec(data);
		WarnData read = warn.isSelfSecExist((short) 1, "600000");
		assertEquals("600000", read.getSzLable());
		assertEquals(9.5, read.getMax(), 0);

		read.setMax(10.2);
		read.setZf(5);
		// Status 2 rewrites max and zf on the row, while min keeps its first value of 8.1.
		warn.updateSelfSec((short) 2, read);
		List<WarnData> list = warn.getSelfSecs();
		assertEquals(1, list.size());
		assertEquals(10.2, list.get(0).getMax(), 0);
		assertEquals(5, list.get(0).getZf(), 0);
		assertEquals(8.1, list.get(0).getMin(), 0);
		// With the only row at status 2, getStockSelfSecs has nothing to return and gives null.
		assertNull(warn.getStockSelfSecs()); // status 2 is left out there

		warn.updateSelfSec((short) 4, read); // status 4 = deleted
		assertNull(warn.getSelfSecs());
	}

	@Test
	public void codeTableIsBackedUpAndReadBack() throws Exception {
		sim_codeinfo_local local = new sim_codeinfo_local();
		local.codes = new sim_codeinfo[] { code(1, "600000", "浦江银行", 2, 8.94f), code(1, "510050", "上证50E", 3, 2.712f) };
		BackUpDao dao = new BackUpDao();
		assertTrue(dao.insertBackUpData(local));
		// The second backup holds a market-0 code; reading market 1 below still yields just the
		// two rows from the first backup, so reads are filtered by setcode.
		assertTrue(dao.insertBackUpData(new sim_codeinfo_local() { { codes = new sim_codeinfo[] { code(0, "000001", "鹏海银行", 2, 11.52f) }; } }));
		sim_codeinfo[] back = dao.getLocalBackUpData((short) 1).codes;
		assertEquals(2, back.length);
		assertEquals("600000", new String(back[0].Code));
		// Names are stored as GBK bytes, so they are decoded the same way.
		assertEquals("浦江银行", new String(back[0].Name, "GBK"));
		assertEquals(1, back[0].setcode);
		assertEquals(3, back[1].precise);
		assertEquals(2.712f, back[1].Close, 0);
		assertEquals(1, back[1].index);
		// The backup goes to its own database file, code.db.
		assertTrue(new File(AppContext.context.getDatabasePath("code.db").getPath()).exists());
	}

	private static sim_codeinfo code(int setcode, String code, String name, int precise, float close) throws Exception {
		sim_codeinfo c = new sim_codeinfo();
		c.setcode = (short) setcode;
		c.Code = code.getBytes();
		// The GBK bytes are copied into c.Name, which must already exist and be long enough; its
		// unused tail stays zero.
		System.arraycopy(name.getBytes("GBK"), 0, c.Name, 0, name.getBytes("GBK").length);
		c.precise = (byte) precise;
		c.Close = close;
		c.Unit = 100;
		// Only market-1 codes that start with "5" get index 1, e.g. 510050 gives 1 and 600000
		// gives 0.
		c.index = setcode == 1 && code.startsWith("5") ? 1 : 0;
		return c;
	}

	@Test
	public void cacheSizeIsReportedAndCacheCleared() throws Exception {
		// Only onCreate runs; the tasks are queued through the static addTaskToExecute.
		service = Robolectric.buildService(CommonService.class).create();
		File cache = AppContext.context.getCacheDir();
		// 1536 * 1024 = 1,572,864 zero bytes, which task 9 reports as "1536KB" at position 1 of
		// its answer.
		write(new File(cache, "a.bin"), 1536 * 1024);
		assertEquals("1536KB", runTask(new HashMap<Object, Object>(), 9)[1]);
		File sub = new File(cache, "img");
		sub.mkdirs();
		write(new File(sub, "b.bin"), 1536 * 1024);
		// A second file of the same size in a subfolder brings the total to 3072 KB, reported as
		// "3M", so the size counts nested folders and switches unit at this total.
		assertEquals("3M", runTask(new HashMap<Object, Object>(), 9)[1]);

		// Task 10 answers with its own id and "0", and removes files in the subfolder as well as
		// at the top level.
		Object[] cleared = runTask(new HashMap<Object, Object>(), 10);
		assertEquals(10, cleared[0]);
		assertEquals("0", cleared[1]);
		assertFalse(new File(sub, "b.bin").exists());
		assertFalse(new File(cache, "a.bin").exists());
	}

	private static void write(File f, int size) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[size]);
		out.close();
	}

	@Test
	public void newsCategorySettingsAreWrittenAndReadBack() {
		service = Robolectric.buildService(CommonService.class).create();
		// Task 2 reads the saved categories; before any save its first value is null.
		assertNull(runTask(new HashMap<Object, Object>(), 2)[0]); // nothing saved yet
		ArrayList<NewsCenterCategory> categorys = new ArrayList<NewsCenterCategory>();
		categorys.add(new NewsCenterCategory());
		categorys.add(new NewsCenterCategory());
		HashMap<Object, Object> params = new HashMap<Object, Object>();
		params.put("categorys", categorys);
		// Task 1 is queued with no listener, so the read below only sees two categories if task 1
		// has run by then.
		CommonService.addTaskToExecute(params, 1);
		List<?> read = (List<?>) runTask(new HashMap<Object, Object>(), 2)[0];
		assertEquals(2, read.size());
		assertTrue(read.get(0) instanceof NewsCenterCategory);
		assertTrue(new File(AppContext.context.getFilesDir(), "NewsSettingData.cfg").exists());
	}
}
