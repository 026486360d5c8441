package com.jalrovel.fzh.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.jalrovel.fzh.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListsProbeTest {
	@Test
	public void probe() {
		HqStockActivity a = Robolectric.buildActivity(HqStockActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("PROBE orientation=" + a.getResources().getConfiguration().orientation);
		a.findViewById(R.id.btn_more3).performClick();
		System.out.println("PROBE next=" + shadowOf(a).getNextStartedActivity());
		StockRankFragment r = Robolectric.buildActivity(StockRankFragment.class, new android.content.Intent().putExtra("sorttype", 2)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("PROBE title=" + ((android.widget.TextView) r.findViewById(R.id.title_text)).getText());
	}
}
