/*
 * Checks two EGetData paths on hand-built data. The first parses a minute-data answer from a
 * buffer set with setM_lpBuf. The second calls GetIndex on the static code tables after swapping a
 * one-entry table into head[5] and setting dcstocknum. Both are restored in finally because every
 * test shares them.
 */
package com.jalrovel.fzh.stock;

import static org.junit.Assert.assertEquals;

import com.jalrovel.fzh.stock.bean.emb_inmode_ans;
import com.jalrovel.fzh.stock.bean.sim_codeinfo;
import com.jalrovel.fzh.stock.bean.sim_zst;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Answers parsed by EGetData and look-ups in its code tables. */
@RunWith(RobolectricTestRunner.class)
public class EGetDataTest {

	@Test
	public void minuteLeadIsReadAsAFloat() {
		// A 2-byte count of 1, then one 26-byte record with Lead as float bits at byte 22 of the
		// record.
		byte[] b = new byte[2 + 26];
		Util.intToHByte(1, 0, 2, b);
		Util.intToHByte(Float.floatToIntBits(12.5f), 2 + 22, 4, b); // Lead
		EGetData d = new EGetData();
		d.setM_lpBuf(b);
		sim_zst[] z = { new sim_zst() };
		// Returns the number of records parsed.
		assertEquals(1, d.GetMinuteDataACK(null, z));
		assertEquals(12.5f, z[0].Lead, 0.001f);
	}

	@Test
	public void indexOfAFiveLetterCode() {
		sim_codeinfo c = new sim_codeinfo();
		c.Code = new byte[] { 'a', '2', '7', '0', '5', 0 };
		c.index = 3;
		sim_codeinfo[] head = EGetData.head[5];
		emb_inmode_ans m = EGetData.m_InModeAns;
		short n = m.dcstocknum;
		EGetData.head[5] = new sim_codeinfo[] { c };
		m.dcstocknum = 1;
		try {
			// Table 5's index follows the entries counted by the four other counts; if they sum to
			// 100, the expected result is 103.
			assertEquals(3 + m.szstocknum + m.shstocknum + m.sfstocknum + m.scstocknum,
					new EGetData().GetIndex(5, "a2705".getBytes()));
		} finally {
			EGetData.head[5] = head;
			m.dcstocknum = n;
		}
	}
}
