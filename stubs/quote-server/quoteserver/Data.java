/*
 * Part of the stand-in quote server (see QuoteServer): loads instruments.txt and computes every answer from it.
 */
package quoteserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The instruments of the stand-in quote server, read from instruments.txt (its comment lines tell the
 * format), and everything computed from them: quotes, order book, minute series, K-lines.
 */
class Data {
	static final Charset GBK = Charset.forName("GBK");
	static final int[] MARKETS = { 0, 1, 3, 4, 5, 6, 7 };
	/** the 30 floats of remote_baseinfo2 after J_start, in wire order */
	static final String[] FIN = { "J_zgb", "J_gjg", "J_fqrfrg", "J_frg", "J_bg", "J_hg", "J_zgg", "J_zzc",
			"J_ldzc", "J_gdzc", "J_wxzc", "J_cqtz", "J_ldfz", "J_cqfz", "J_zbgjj", "J_jzc", "J_zysy", "J_zyly",
			"J_qtly", "J_yyly", "J_tzsy", "J_btsy", "J_yywsz", "J_snsytz", "J_lyze", "J_shly", "J_jly",
			"J_wfply", "J_tzmgjz", "J_HalfYearFlag" };
	private static final DateTimeFormatter YMD = DateTimeFormatter.BASIC_ISO_DATE;

	int day, infdate;
	final List<Inst> all = new ArrayList<Inst>();
	final Map<Integer, List<Inst>> markets = new HashMap<Integer, List<Inst>>();

	/** One instrument with its lines and what is computed from them. */
	static class Inst {
		int setcode, unit, precise, index, oi, oiPrev;
		String code, name;
		float close;
		final Set<Integer> sets = new HashSet<Integer>();
		final List<double[]> bars = new ArrayList<double[]>(); // ymd, open, high, low, close, volume, amount
		final List<float[]> trades = new ArrayList<float[]>(); // minute of day, price, volume
		final Map<String, Double> fin = new HashMap<String, Double>();
		final List<double[]> xr = new ArrayList<double[]>(); // date, type, b01..b04
		// computed
		int[] minutes; // session minutes of day
		float[] mPrice, mAvg, mVol, mAmount, mIn, mOut;
		int itemNum, volume, nowVol, inside, outside, inOut;
		float open, max, min, now, amount, tickDiff;
		float[] buyp = new float[5], sellp = new float[5];
		int[] buyv = new int[5], sellv = new int[5];

		boolean is(int set) {
			return sets.contains(set);
		}

		float change() {
			return close > 0 && now > 0 ? (now - close) / close : 0;
		}
	}

	static Data load(File file) throws IOException {
		Data d = new Data();
		Inst cur = null;
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.trim().split("\\s+");
			if (f[0].isEmpty() || f[0].startsWith("#"))
				continue;
			switch (f[0]) {
			case "DAY":
				d.day = Integer.parseInt(f[1]);
				break;
			case "INFDATE":
				d.infdate = Integer.parseInt(f[1]);
				break;
			case "I":
				cur = new Inst();
				cur.setcode = Integer.parseInt(f[1]);
				cur.code = f[2];
				cur.name = f[3];
				cur.unit = Integer.parseInt(f[4]);
				cur.precise = Integer.parseInt(f[5]);
				cur.close = Float.parseFloat(f[6]);
				for (String s : f[7].split(","))
					cur.sets.add(Integer.parseInt(s));
				if (f.length > 8 && f[8].startsWith("oi=")) {
					String[] oi = f[8].substring(3).split(",");
					cur.oi = Integer.parseInt(oi[0]);
					cur.oiPrev = Integer.parseInt(oi[1]);
				}
				List<Inst> m = d.markets.computeIfAbsent(cur.setcode, k -> new ArrayList<Inst>());
				cur.index = m.size();
				m.add(cur);
				d.all.add(cur);
				break;
			case "D":
				LocalDate date = LocalDate.parse(f[1], YMD);
				for (int i = 2; i < f.length; i++) {
					while (date.getDayOfWeek().getValue() > 5)
						date = date.plusDays(1);
					String[] b = f[i].split(",");
					float o = Float.parseFloat(b[0]), h = Float.parseFloat(b[1]), l = Float.parseFloat(b[2]),
							c = Float.parseFloat(b[3]), v = Float.parseFloat(b[4]);
					// A day's amount is estimated as volume times unit times the mean of open,
					// high, low and close, not read as the traded amount a real daily bar reports.
					// For example, prices 10, 11, 9 and 10 with volume 100 and unit 100 give 100 *
					// 100 * 40 / 4 = 100000.
					cur.bars.add(new double[] { Integer.parseInt(date.format(YMD)), o, h, l, c, v,
							v * cur.unit * (o + h + l + c) / 4 });
					date = date.plusDays(1);
				}
				break;
			case "T":
				for (int i = 1; i < f.length; i++) {
					String[] t = f[i].split("/");
					int hhmm = Integer.parseInt(t[0]);
					cur.trades.add(new float[] { hhmm / 100 * 60 + hhmm % 100, Float.parseFloat(t[1]),
							Float.parseFloat(t[2]) });
				}
				break;
			case "F":
				for (int i = 1; i < f.length; i++) {
					String[] kv = f[i].split("=");
					cur.fin.put(kv[0], Double.parseDouble(kv[1]));
				}
				break;
			case "X":
				cur.xr.add(new double[] { Integer.parseInt(f[1]), Integer.parseInt(f[2]), Float.parseFloat(f[3]),
						Float.parseFloat(f[4]), Float.parseFloat(f[5]), Float.parseFloat(f[6]) });
				break;
			default:
				throw new IOException("bad line in " + file + ": " + line);
			}
		}
		for (Inst i : d.all)
			d.computeDay(i);
		for (Inst i : d.all)
			d.computeBook(i);
		return d;
	}

	/** Session (start, end) pairs in minutes of day per market, as the client's EZst tables have them. */
	static int[] session(int setcode) {
		switch (setcode) {
		case 3:
			return new int[] { 555, 690, 780, 915 };
		case 4:
		case 5:
		case 6:
			return new int[] { 540, 615, 630, 690, 810, 900 };
		case 7:
			return new int[] { 1140, 180, 540, 690, 810, 960 };
		default:
			return new int[] { 570, 690, 780, 900 };
		}
	}

	/** Per-minute series and the day's totals from the trades. */
	private void computeDay(Inst s) {
		int[] ses = session(s.setcode);
		List<Integer> mins = new ArrayList<Integer>();
		for (int p = 0; p < ses.length; p += 2)
			for (int m = ses[p]; m != ses[p + 1]; m = (m + 1) % 1440)
				mins.add(m);
		int n = mins.size();
		s.minutes = new int[n];
		for (int i = 0; i < n; i++)
			s.minutes[i] = mins.get(i);
		s.mPrice = new float[n];
		s.mAvg = new float[n];
		s.mVol = new float[n];
		s.mAmount = new float[n];
		s.mIn = new float[n];
		s.mOut = new float[n];
		int at = 0;
		float last = 0;
		for (float[] t : s.trades) {
			int j = at;
			while (j < n && s.minutes[j] != (int) t[0])
				j++;
			if (j < n)
				at = j;
			float amount = t[1] * t[2] * s.unit;
			s.mPrice[at] = t[1];
			s.mVol[at] += t[2];
			s.mAmount[at] += amount;
			boolean sell = t[1] < (last > 0 ? last : s.close);
			if (sell) {
				s.inside += (int) t[2];
				s.mIn[at] += t[2];
			} else {
				s.outside += (int) t[2];
				s.mOut[at] += t[2];
			}
			s.inOut = sell ? 1 : 0;
			s.tickDiff = last > 0 ? t[1] - last : 0;
			if (s.open == 0)
				s.open = s.max = s.min = t[1];
			s.max = Math.max(s.max, t[1]);
			s.min = Math.min(s.min, t[1]);
			s.volume += (int) t[2];
			s.amount += amount;
			s.nowVol = (int) t[2];
			s.itemNum++;
			last = s.now = t[1];
		}
		float price = s.trades.isEmpty() ? s.close : s.trades.get(0)[1], vol = 0, amount = 0;
		for (int i = 0; i < n; i++) {
			if (s.mVol[i] > 0) {
				price = s.mPrice[i];
				vol += s.mVol[i];
				amount += s.mAmount[i];
			}
			s.mPrice[i] = price;
			s.mAvg[i] = vol > 0 ? amount / vol / s.unit : price;
		}
	}

	/** Five-level book one tick apart around the last price, and the re-used slots of indexes, plates, futures. */
	private void computeBook(Inst s) {
		float tick = (float) Math.pow(10, -s.precise);
		// The five-level book here is made up, not held as resting orders like a real quote feed's
		// book. Prices step one tick (10^-precise) down from the last price for bids and up from
		// it for asks. Volumes are multiples of a lot, which is a quarter of the mean trade size.
		// For example, volume 12000 over 30 trades gives a lot of 100, so bids read 200..600 and
		// asks 600..200.
		int lot = Math.max(1, s.itemNum > 0 ? s.volume / s.itemNum / 4 : 1);
		if (s.now > 0) {
			for (int i = 0; i < 5; i++) {
				s.buyp[i] = s.now - i * tick;
				s.sellp[i] = s.now + (i + 1) * tick;
				s.buyv[i] = lot * (i + 2);
				s.sellv[i] = lot * (6 - i);
			}
		}
		if (s.setcode > 1) {
			s.sellp[4] = s.close;
			s.buyp[4] = s.volume > 0 ? s.amount / s.volume / s.unit : s.close;
			s.buyv[3] = s.oiPrev;
		} else if (s.is(11)) {
			// no book; advancing / declining A-shares of the index's market; the index's volume in
			// Inside, where the index screen reads its 量
			s.inside = s.volume;
			s.buyp = new float[5];
			s.sellp = new float[5];
			s.buyv = new int[5];
			s.sellv = new int[5];
			for (Inst m : markets.get(s.setcode))
				if (m.is(6) && m.now > 0) {
					if (m.now > m.close)
						s.buyv[0]++;
					else if (m.now < m.close)
						s.sellv[0]++;
				}
		} else if (s.is(30)) {
			s.buyp = new float[5];
			s.sellp = new float[5];
			s.buyv = new int[5];
			s.sellv = new int[5];
			Inst lead = s;
			float active = 0, vol = 0;
			for (Inst m : members(s)) {
				if (m.now > m.close)
					s.buyv[0]++;
				else if (m.now < m.close)
					s.sellv[0]++;
				if (lead == s || m.change() > lead.change())
					lead = m;
				s.sellp[3] += fin(m, "J_zgb") * 10000 * m.now;
				s.sellp[4] += fin(m, "ActiveCapital") * 10000 * m.now;
				active += fin(m, "ActiveCapital") * 10000;
				vol += m.volume * (float) m.unit;
			}
			s.sellv[4] = lead.setcode * 100000 + lead.index;
			s.buyp[4] = active > 0 ? vol * 100 / active : 0; // turnover %
		}
	}

	/** the members of plate 88NNNN: instruments in set 800+NNNN */
	List<Inst> members(Inst plate) {
		List<Inst> r = new ArrayList<Inst>();
		int set = Integer.parseInt(plate.code.substring(2)) + 800;
		for (Inst i : all)
			if (i != plate && i.is(set))
				r.add(i);
		return r;
	}

	/** finance field; a plate without an F line has its members' sums of the float fields (months: the largest) */
	double fin(Inst s, String field) {
		Double v = s.fin.get(field);
		if (v != null || !s.is(30) || !s.fin.isEmpty() || field.startsWith("J_") && !Arrays.asList(FIN).contains(field))
			return v == null ? 0 : v;
		double sum = 0;
		for (Inst m : members(s))
			sum = field.equals("J_HalfYearFlag") ? Math.max(sum, fin(m, field)) : sum + fin(m, field);
		return sum;
	}

	Inst find(int setcode, byte[] code) {
		List<Inst> m = markets.get(setcode);
		if (m != null)
			for (Inst i : m)
				if (Arrays.equals(code6(i.code), code))
					return i;
		return null;
	}

	static byte[] code6(String code) {
		return Arrays.copyOf(code.getBytes(StandardCharsets.US_ASCII), 6);
	}

	/** Today's bar from the trades. */
	double[] todayBar(Inst s) {
		float c = s.now > 0 ? s.now : s.close;
		return new double[] { day, s.open > 0 ? s.open : c, s.max > 0 ? s.max : c, s.min > 0 ? s.min : c, c,
				s.volume, s.amount };
	}

	/**
	 * K-line bars, oldest first, each { ymd, minute, open, high, low, close, volume, amount, yclose }.
	 * Periods: 4 day, 5 week, 6 and 7 month; 0 and 8 one minute, 1 five, 2 fifteen, 3 thirty minutes
	 * (times mulnum when above 1), built from today's minute series.
	 */
	List<double[]> kline(Inst s, int period, int mulnum) {
		List<double[]> out = new ArrayList<double[]>();
		if (period >= 4 && period <= 7) {
			List<double[]> days = new ArrayList<double[]>(s.bars);
			days.add(todayBar(s));
			String prevKey = null;
			for (double[] b : days) {
				LocalDate date = LocalDate.parse(String.valueOf((int) b[0]), YMD);
				String key = period == 4 ? date.toString()
						: period == 5 ? date.with(DayOfWeek.MONDAY).toString() : date.toString().substring(0, 7);
				if (key.equals(prevKey)) {
					double[] k = out.get(out.size() - 1);
					k[0] = b[0];
					k[3] = Math.max(k[3], b[2]);
					k[4] = Math.min(k[4], b[3]);
					k[5] = b[4];
					k[6] += b[5];
					k[7] += b[6];
				} else {
					double yclose = out.isEmpty() ? b[1] : out.get(out.size() - 1)[5];
					out.add(new double[] { b[0], 0, b[1], b[2], b[3], b[4], b[5], b[6], yclose });
				}
				prevKey = key;
			}
			return out;
		}
		int step = (period == 1 ? 5 : period == 2 ? 15 : period == 3 ? 30 : 1) * Math.max(1, mulnum);
		float yclose = s.close;
		for (int i = 0; i < s.minutes.length; i += step) {
			int end = Math.min(s.minutes.length, i + step);
			float o = i > 0 ? s.mPrice[i - 1] : s.open > 0 ? s.open : s.close, h = o, l = o, v = 0, a = 0;
			for (int j = i; j < end; j++) {
				h = Math.max(h, s.mPrice[j]);
				l = Math.min(l, s.mPrice[j]);
				v += s.mVol[j];
				a += s.mAmount[j];
			}
			float c = s.mPrice[end - 1];
			out.add(new double[] { day, (s.minutes[end - 1] + 1) % 1440, o, h, l, c, v, a, yclose });
			yclose = c;
		}
		return out;
	}
}
