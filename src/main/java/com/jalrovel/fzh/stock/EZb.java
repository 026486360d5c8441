/*
 * Pure static indicator math over arrays that run oldest to newest, each output as long as its
 * input. MA, EMA and SMA are the building blocks; MACD, KDJ, RSI, BOLL, BIAS and WR combine them
 * with the window extremes from HHV and LLV. Positions without a value are NaN in results built
 * through nan(); MACD and KDJ define every position.
 */
package com.jalrovel.fzh.stock;

/**
 * K线技术指标计算。各数组与K线一一对应（最早的在前），无值处为 NaN。
 */
public class EZb {

	/** 简单移动平均 MA(X,N)，前 N-1 根无值 */
	public static double[] MA(double[] x, int n) {
		// A running sum adds the new value and drops the one n places back; for example n = 3 over
		// [1,2,3,4] gives [NaN, NaN, 2, 3].
		double[] r = nan(x.length);
		double sum = 0;
		for (int i = 0; i < x.length; i++) {
			sum += x[i];
			if (i >= n)
				sum -= x[i - n];
			if (i >= n - 1)
				r[i] = sum / n;
		}
		return r;
	}

	/** 指数移动平均 EMA(X,N) = (2*X + (N-1)*EMA')/(N+1)，首值为 X[0] */
	public static double[] EMA(double[] x, int n) {
		double[] r = new double[x.length];
		for (int i = 0; i < x.length; i++)
			r[i] = i == 0 ? x[0] : (2 * x[i] + (n - 1) * r[i - 1]) / (n + 1);
		return r;
	}

	/** 加权平均 SMA(X,N,M) = (M*X + (N-M)*SMA')/N，从第 from 根开始，首值为 X[from] */
	static double[] SMA(double[] x, int n, int m, int from) {
		double[] r = nan(x.length);
		// Positions before from stay NaN; RSI uses from = 1 because index 0 has no change.
		for (int i = from; i < x.length; i++)
			r[i] = i == from ? x[i] : (m * x[i] + (n - m) * r[i - 1]) / n;
		return r;
	}

	/** MACD：DIF = EMA(C,s)-EMA(C,l)，DEA = EMA(DIF,m)，MACD = 2*(DIF-DEA) */
	public static double[][] MACD(double[] c, int s, int l, int m) {
		// All three outputs are defined from the first bar, because EMA seeds with the first
		// close.
		double[] es = EMA(c, s), el = EMA(c, l);
		double[] dif = new double[c.length];
		for (int i = 0; i < c.length; i++)
			dif[i] = es[i] - el[i];
		double[] dea = EMA(dif, m);
		double[] macd = new double[c.length];
		for (int i = 0; i < c.length; i++)
			macd[i] = 2 * (dif[i] - dea[i]);
		return new double[][] { dif, dea, macd };
	}

	/**
	 * KDJ：RSV = (C-LLV(L,n))/(HHV(H,n)-LLV(L,n))*100（不足 n 根时取已有的，无波动时取 50），
	 * K = SMA(RSV,m1,1)，D = SMA(K,m2,1)，K、D 由 50 起算，J = 3K-2D
	 */
	public static double[][] KDJ(double[] h, double[] l, double[] c, int n,
			int m1, int m2) {
		int len = c.length;
		double[] k = new double[len], d = new double[len], j = new double[len];
		double pk = 50, pd = 50;
		for (int i = 0; i < len; i++) {
			// For early bars the window is shorter than n, which HHV and LLV handle by starting at
			// index 0.
			double hh = HHV(h, i, n), ll = LLV(l, i, n);
			// Both K and D start from 50; for example m1 = 3 with RSV 80 gives K = (2·50 + 80)/3 =
			// 60.
			double rsv = hh - ll > 0 ? (c[i] - ll) / (hh - ll) * 100 : 50;
			pk = k[i] = ((m1 - 1) * pk + rsv) / m1;
			pd = d[i] = ((m2 - 1) * pd + k[i]) / m2;
			j[i] = 3 * k[i] - 2 * d[i];
		}
		return new double[][] { k, d, j };
	}

	/**
	 * RSI = SMA(MAX(C-LC,0),n,1)/SMA(ABS(C-LC),n,1)*100，从第二根起算，
	 * 未有涨跌时取 50
	 */
	public static double[] RSI(double[] c, int n) {
		int len = c.length;
		double[] up = new double[len], all = new double[len];
		for (int i = 1; i < len; i++) {
			// Index 0 stays 0 in up and all, and the SMA seeds at index 1 from the first real
			// change.
			up[i] = Math.max(c[i] - c[i - 1], 0);
			all[i] = Math.abs(c[i] - c[i - 1]);
		}
		double[] su = SMA(up, n, 1, 1), sa = SMA(all, n, 1, 1);
		double[] r = nan(len);
		for (int i = 1; i < len; i++)
			r[i] = sa[i] > 0 ? su[i] / sa[i] * 100 : 50;
		return r;
	}

	/** BOLL：MID = MA(C,n)，UP/DN = MID ± w*标准差（总体标准差） */
	public static double[][] BOLL(double[] c, int n, double w) {
		double[] mid = MA(c, n);
		double[] up = nan(c.length), dn = nan(c.length);
		for (int i = n - 1; i < c.length; i++) {
			double s = 0;
			for (int t = i - n + 1; t <= i; t++)
				s += (c[t] - mid[i]) * (c[t] - mid[i]);
			// Divides by n, not n-1, giving the population deviation over the same window as MID.
			double std = Math.sqrt(s / n);
			up[i] = mid[i] + w * std;
			dn[i] = mid[i] - w * std;
		}
		return new double[][] { mid, up, dn };
	}

	/** 乖离率 BIAS = (C-MA(C,n))/MA(C,n)*100 */
	public static double[] BIAS(double[] c, int n) {
		double[] ma = MA(c, n);
		double[] r = nan(c.length);
		// Starts where MA first has a value, so earlier positions stay NaN.
		for (int i = n - 1; i < c.length; i++)
			r[i] = (c[i] - ma[i]) / ma[i] * 100;
		return r;
	}

	/** 威廉指标 WR = (HHV(H,n)-C)/(HHV(H,n)-LLV(L,n))*100，前 n-1 根无值 */
	public static double[] WR(double[] h, double[] l, double[] c, int n) {
		double[] r = nan(c.length);
		for (int i = n - 1; i < c.length; i++) {
			double hh = HHV(h, i, n), ll = LLV(l, i, n);
			// A window with no range gives 0 instead of dividing by zero.
			r[i] = hh - ll > 0 ? (hh - c[i]) / (hh - ll) * 100 : 0;
		}
		return r;
	}

	private static double HHV(double[] x, int i, int n) {
		double v = x[i];
		// The window is the n values ending at i, shortened at the start; for example i = 1, n = 9
		// looks at indexes 0 and 1.
		for (int t = Math.max(0, i - n + 1); t < i; t++)
			v = Math.max(v, x[t]);
		return v;
	}

	private static double LLV(double[] x, int i, int n) {
		double v = x[i];
		for (int t = Math.max(0, i - n + 1); t < i; t++)
			v = Math.min(v, x[t]);
		return v;
	}

	private static double[] nan(int n) {
		double[] r = new double[n];
		// NaN is the shared "no value" marker that the chart uses to skip points and show "--".
		java.util.Arrays.fill(r, Double.NaN);
		return r;
	}
}
