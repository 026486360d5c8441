/*
 * Checks the tick list that PagerViewTape shows. A DecimalFormat is set first, then ticks are fed
 * through setTick or setGjsTick. Each row is read back by asking the list's adapter for its view.
 * Expected rows join the minute of the day as HH:MM, the price in the given format and the volume.
 */
package com.jalrovel.fzh.pagerviews;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrovel.fzh.R;
import com.jalrovel.fzh.stock.bean.sim_tick;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.DecimalFormat;

/** The tick list on the order-book page of the detail screens. */
@RunWith(RobolectricTestRunner.class)
public class PagerViewTapeTest {
	/**
	 * Built on a plain activity that Robolectric sets up; the view needs only a context.
	 */
	private final PagerViewTape tape = new PagerViewTape(Robolectric.buildActivity(Activity.class).setup().get());
	private final ListView list = (ListView) tape.findViewById(R.id.listView1);

	/**
	 * Fills only the three fields the rows show.
	 */
	private static sim_tick tick(int minute, float now, int vol) {
		sim_tick t = new sim_tick();
		t.Minute = (short) minute;
		t.Now = now;
		t.NowVol = vol;
		return t;
	}

	/** Row i as shown: time, price, volume. */
	private String row(int i) {
		// A null convertView makes the adapter inflate a fresh row each time.
		View v = list.getAdapter().getView(i, null, list);
		return ((TextView) v.findViewById(R.id.tv_min)).getText() + " " + ((TextView) v.findViewById(R.id.tv_now)).getText()
				+ " " + ((TextView) v.findViewById(R.id.tv_nowvol)).getText();
	}

	@Test
	public void rowsShowTheKeptTicksAfterAnEmptyOne() {
		tape.setFormat(new DecimalFormat("#0.00"));
		// The first tick is all zero and is left out, so two rows remain; minute 570 is 9 × 60 +
		// 30, which shows as "09:30".
		tape.setTick(new sim_tick[] { tick(0, 0, 0), tick(570, 35.46f, 100), tick(571, 35.5f, 200) });
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("09:30 35.46 100", row(0));
		assertEquals("09:31 35.50 200", row(1));
	}

	@Test
	public void preciousMetalTicksAreShown() {
		tape.setFormat(new DecimalFormat("#0.00"));
		// With "#0.00" the price 4003 shows as "4003.00" and minute 571 shows as "09:31".
		tape.setGjsTick(new sim_tick[] { tick(570, 4000f, 3), tick(571, 4003f, 5) }, (short) 7);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("09:31 4003.00 5", row(1));
	}
}
