package com.jalrovel.fzh.stock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalrovel.fzh.stock.bean.Count;
import com.jalrovel.fzh.stock.bean.sim_tick;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/**
 * The wire is little-endian both ways (protocol.md 2.1), and sync ids must fit the 16 bits that
 * travel in AssisID (protocol.md 1.2).
 */
public class WireOrderTest {

	@Test
	public void numbersAreLittleEndianBothWays() throws Exception {
		// answer side, through the tick parser: count 1, Minute 570, Now 10.5, NowVol 300000, flag 1
		byte[] ans = new byte[14];
		Util.intToHByte(1, 0, 2, ans);
		Util.intToHByte(570, 2, 2, ans);
		Util.intToHByte(Float.floatToIntBits(10.5f), 4, 4, ans);
		Util.intToHByte(300000, 8, 4, ans);
		Util.intToHByte(1, 12, 2, ans);
		assertArrayEquals(new byte[] { 1, 0, 0x3A, 2 }, new byte[] { ans[0], ans[1], ans[2], ans[3] });
		sim_tick[] ticks = EGetData.GetPKData(ans);
		assertEquals(1, ticks.length);
		assertEquals(570, ticks[0].Minute);
		assertEquals(10.5f, ticks[0].Now, 0f);
		assertEquals(300000, ticks[0].NowVol);
		assertEquals(1, ticks[0].InOutFlag);

		// a 4-byte ItemNum read as a short keeps its low 16 bits
		byte[] item = new byte[4];
		Util.intToHByte(1234, 0, 4, item);
		assertEquals(1234, Util.byteToNShort(item, 0, 4));

		// request header: EComm writes intToHInt(x) with the big-endian writeInt
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new DataOutputStream(bytes).writeInt(Util.intToHInt(0x12345678));
		assertArrayEquals(new byte[] { 0x78, 0x56, 0x34, 0x12 }, bytes.toByteArray());
	}

	@Test
	public void syncIdStaysWithinSixteenBits() {
		for (int i = 0; i < 0x20000; i++) {
			long id = Count.getSynCount();
			assertTrue("sync id " + id, id >= 1 && id <= 0xFFFF);
		}
	}
}
