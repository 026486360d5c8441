/*
 * Feeds EComView a one-bar K-line answer by hand. setSyn_buf gives it the bytes and a Bundle whose
 * MainID is the period of the request, and onReceiveData(4206) on its control makes it parse them.
 * SetPad sets Global.g_nLastPeriod, and only an answer whose MainID equals that period is stored
 * in m_pFxt.
 */
package com.jalrovel.fzh.stock;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * K线应答按应答头 MainID（请求时的周期）取舍：换周期后到达的旧应答不显示
 */
@RunWith(RobolectricTestRunner.class)
public class EComViewTest {

	private static void answer(EComView v, int period) {
		// A 2-byte bar count of 1 followed by one 36-byte bar, with Close as float bits at byte 20
		// of the bar.
		byte[] bar = new byte[2 + 36];
		Util.intToHByte(1, 0, 2, bar);
		Util.intToHByte(Float.floatToIntBits(10.5f), 2 + 20, 4, bar); // Close
		Bundle b = new Bundle();
		b.putInt("MainID", period);
		v.setSyn_buf(bar, b);
		v.m_thControl.onReceiveData((short) 4206);
	}

	@Test
	public void staleKlineAnswerIsDropped() {
		EComView v = new EComView(RuntimeEnvironment.getApplication(), null);
		// Sets the current period to 5, so an answer tagged 4 is stale.
		v.SetPad(2, 5);
		assertEquals(5, Global.g_nLastPeriod);
		answer(v, 4);
		assertEquals(0, v.m_pFxt.m_nNum);
		answer(v, 5);
		assertEquals(1, v.m_pFxt.m_nNum);
		assertEquals(10.5f, v.m_pFxt.m_Data[0].Close, 0.001f);
	}
}
