/*
 * Checks which detail activity IntentUtil.toActivity starts, first for a list row (sim_hqinfo) and
 * then for a sim_codeinfo. It compares the started intent's short class name, with ".activity."
 * removed, against RULES plus an orientation suffix. A row follows the configured orientation, and
 * an undefined orientation counts as landscape. A sim_codeinfo opens a portrait screen and carries
 * no name extra in every case tested.
 */
package com.jalrovel.fzh.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.jalrovel.fzh.stock.bean.sim_codeinfo;
import com.jalrovel.fzh.stock.bean.sim_hqinfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** IntentUtil's routing of a row (market, code) to a detail screen by orientation. */
@RunWith(RobolectricTestRunner.class)
public class IntentUtilTest {
	/** setcode, code, screen */
	private static final String[][] RULES = { { "7", "BHAG01", "BH" }, { "10", "399001", "Stock" },
			{ "4", "cu2702", "Spot" }, { "0", "399001", "ZS" }, { "0", "990001", "ZS" },
			{ "1", "000001", "ZS" }, { "0", "000001", "Stock" }, { "1", "600036", "Stock" } };

	/**
	 * ".activity.StockPortraitActivity" compares as "StockPortraitActivity".
	 */
	private static String screen(Intent in) {
		return in.getComponent().getShortClassName().replace(".activity.", "");
	}

	private static sim_hqinfo row(String[] r) {
		sim_hqinfo hq = new sim_hqinfo();
		hq.setcode = Short.parseShort(r[0]);
		hq.code = r[1].getBytes();
		// The name is built from the code so that each row's name extra can be checked.
		hq.codeName = "名" + r[1];
		return hq;
	}

	@Test
	public void rowsOpenPortraitOrLandscapeScreenByMarketAndCode() {
		for (String orient : new String[] { "port", "land" }) {
			// The "+" qualifier changes only the orientation; the activity is built after this
			// line so that its resources use the new orientation.
			RuntimeEnvironment.setQualifiers("+" + orient);
			Activity list = Robolectric.buildActivity(Activity.class).setup().get();
			for (String[] r : RULES) {
				IntentUtil.toActivity(row(r), list);
				// Taking the intent off the shadow's queue means the next rule's check reads its
				// own intent.
				Intent in = shadowOf(list).getNextStartedActivity();
				assertEquals(r[0] + ":" + r[1], r[2] + (orient.equals("port") ? "Portrait" : "Land") + "Activity", screen(in));
				assertEquals(r[1], in.getStringExtra("code"));
				// setcode must travel as a Short extra, not an int, for equals to pass.
				assertEquals(Short.valueOf(r[0]), in.getSerializableExtra("setcode"));
				assertEquals("名" + r[1], in.getStringExtra("name"));
			}
		}
	}

	@Test
	public void undefinedOrientationCountsAsLandscape() {
		final Activity list = Robolectric.buildActivity(Activity.class).setup().get();
		Configuration c = new Configuration(list.getResources().getConfiguration());
		c.orientation = Configuration.ORIENTATION_UNDEFINED;
		// These Resources report ORIENTATION_UNDEFINED and are returned only through the wrapper,
		// so only toActivity's context sees them.
		final Resources undefined = new Resources(list.getAssets(), list.getResources().getDisplayMetrics(), c);
		IntentUtil.toActivity(row(RULES[7]), new ContextWrapper(list) {
			@Override
			public Resources getResources() {
				return undefined;
			}
		});
		// The ContextWrapper forwards startActivity to list, so the intent is recorded on list.
		assertEquals("StockLandActivity", screen(shadowOf(list).getNextStartedActivity()));
	}

	@Test
	public void neighbourFlingAlwaysOpensPortraitWithoutName() {
		// Landscape is set so the test shows that the screen chosen for a sim_codeinfo does not
		// follow the orientation.
		RuntimeEnvironment.setQualifiers("+land");
		Activity detail = Robolectric.buildActivity(Activity.class).setup().get();
		for (String[] r : RULES) {
			sim_codeinfo info = new sim_codeinfo();
			info.setcode = Short.parseShort(r[0]);
			info.Code = r[1].getBytes();
			IntentUtil.toActivity(info, detail);
			Intent in = shadowOf(detail).getNextStartedActivity();
			assertEquals(r[0] + ":" + r[1], r[2] + "PortraitActivity", screen(in));
			assertEquals(r[1], in.getStringExtra("code"));
			assertFalse(in.hasExtra("name"));
		}
	}
}
