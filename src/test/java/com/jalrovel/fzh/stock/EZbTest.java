/*
 * Checks EZb's indicator functions against values worked by hand on three- to five-point series,
 * to within 1e-4. Plain JUnit is enough because EZb works only on double arrays. Positions without
 * enough data are NaN where that is asserted.
 */
package com.jalrovel.fzh.stock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * K线技术指标：小序列上手算的期望值
 */
public class EZbTest {
	private static final double E = 1e-4;
	/**
	 * Highs, lows and closes shared by the KDJ and WR cases.
	 */
	private static final double[] H = { 10, 12, 11 }, L = { 8, 9, 10 }, C = { 9, 11, 10.5 };

	@Test
	public void movingAveragesAndMacd() {
		// With a window of 3, the first two values are NaN; the third is (1 + 2 + 3) / 3 = 2.
		double[] ma = EZb.MA(new double[] { 1, 2, 3, 4, 5 }, 3);
		assertTrue(Double.isNaN(ma[0]) && Double.isNaN(ma[1]));
		assertArrayEquals(new double[] { 2, 3, 4 }, new double[] { ma[2], ma[3], ma[4] }, E);
		// Weight 2 / (3 + 1) = 0.5, starting from the first value: 0.5·2 + 0.5·1 = 1.5, then 0.5·3
		// + 0.5·1.5 = 2.25.
		assertArrayEquals(new double[] { 1, 1.5, 2.25 }, EZb.EMA(new double[] { 1, 2, 3 }, 3), E);
		// EMA12 10, 10.153846, 10.437870; EMA26 10, 10.074074, 10.216735
		double[][] m = EZb.MACD(new double[] { 10, 11, 12 }, 12, 26, 9);
		// m[0] is EMA12 minus EMA26, so 10.153846 − 10.074074 = 0.079772. m[1] smooths it with
		// weight 0.2, giving 0.015954. m[2] is twice their difference, giving 0.127635.
		assertArrayEquals(new double[] { 0, 0.079772, 0.221135 }, m[0], E);
		assertArrayEquals(new double[] { 0, 0.015954, 0.056990 }, m[1], E);
		assertArrayEquals(new double[] { 0, 0.127635, 0.328288 }, m[2], E);
	}

	@Test
	public void kdjRsiWr() {
		// RSV 50, 75, 62.5 (9 根不足时取已有的)
		double[][] kdj = EZb.KDJ(H, L, C, 9, 3, 3);
		// K starts at 50 and takes 2/3 of the previous value plus 1/3 of RSV, so 2/3·50 + 1/3·75 =
		// 58.3333. D does the same with K, giving 52.7778, and J = 3K − 2D = 69.4444.
		assertArrayEquals(new double[] { 50, 58.3333, 59.7222 }, kdj[0], E);
		assertArrayEquals(new double[] { 50, 52.7778, 55.0926 }, kdj[1], E);
		assertArrayEquals(new double[] { 50, 69.4444, 68.9815 }, kdj[2], E);
		// 涨 1,0,2 跌 0,1,0
		double[] rsi = EZb.RSI(new double[] { 10, 11, 10, 12 }, 2);
		assertTrue(Double.isNaN(rsi[0]));
		assertArrayEquals(new double[] { 100, 50, 83.3333 }, new double[] { rsi[1], rsi[2], rsi[3] }, E);
		// Over the last 2 bars, (highest − close) / (highest − lowest) × 100; at index 1, (12 −
		// 11) / (12 − 8) gives 25.
		double[] wr = EZb.WR(H, L, C, 2);
		assertArrayEquals(new double[] { 25, 50 }, new double[] { wr[1], wr[2] }, E);
	}

	@Test
	public void bollAndBias() {
		// b[0] is the mean, b[1] the upper band and b[2] the lower band. At index 2 the mean is 2
		// and the population deviation √(2/3) doubled is 1.632993.
		double[][] b = EZb.BOLL(new double[] { 1, 2, 3, 4 }, 3, 2);
		assertTrue(Double.isNaN(b[0][1]));
		assertArrayEquals(new double[] { 2, 3.632993, 0.367007 }, new double[] { b[0][2], b[1][2], b[2][2] }, E);
		assertArrayEquals(new double[] { 3, 4.632993, 1.367007 }, new double[] { b[0][3], b[1][3], b[2][3] }, E);
		// (close − MA2) / MA2 × 100; at index 1 that is (12 − 11) / 11 × 100 = 9.0909.
		double[] bias = EZb.BIAS(new double[] { 10, 12, 9 }, 2);
		assertArrayEquals(new double[] { 9.0909, -14.2857 }, new double[] { bias[1], bias[2] }, E);
	}
}
