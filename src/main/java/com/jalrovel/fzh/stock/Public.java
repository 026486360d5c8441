package com.jalrovel.fzh.stock;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.jalrovel.fzh.stock.bean.sim_codeinfo;
import com.jalrovel.fzh.stock.bean.sim_hqinfo;

import java.util.Calendar;

/**
 * Market rules and small drawing helpers.
 */
public class Public {

	/**
	 * 是否指数: Shenzhen codes 39xxxx; Shanghai codes 000xxx and 99xxxx.
	 */
	public static boolean testzs(sim_codeinfo scode) {
		if (scode == null || scode.Code == null) {
			return false;
		}
		String code = new String(scode.Code);
		if (scode.setcode == 0) {
			return code.startsWith("39");
		}
		if (scode.setcode == 1) {
			return code.startsWith("000") || code.startsWith("99");
		}
		return false;
	}

	/**
	 * 证券类别. Shenzhen (setcode 0): 0 A股, 1 权证, 2 国债, 3 企业债, 6 基金, 7 B股, 8 创业板,
	 * 9 其它. Shanghai (setcode 1): the same class + 10 (10 A股, 11 权证, 12 国债, 13 企业债,
	 * 16 基金, 17 B股, 19 其它). Other markets: 9.
	 */
	public static int GetStockType(short setcode, byte[] code) {
		String c = new String(code);
		if (setcode == 0) {
			if (c.startsWith("30")) {
				return 8;
			} else if (c.startsWith("00")) {
				return 0;
			} else if (c.startsWith("20")) {
				return 7;
			} else if (c.startsWith("15") || c.startsWith("16") || c.startsWith("18")) {
				return 6;
			} else if (c.startsWith("03")) {
				return 1;
			} else if (c.startsWith("10")) {
				return 2;
			} else if (c.startsWith("11") || c.startsWith("12")) {
				return 3;
			}
			return 9;
		} else if (setcode == 1) {
			if (c.startsWith("60") || c.startsWith("68")) {
				return 10;
			} else if (c.startsWith("90")) {
				return 17;
			} else if (c.startsWith("58")) {
				return 11;
			} else if (c.startsWith("50") || c.startsWith("51") || c.startsWith("52")
					|| c.startsWith("56")) {
				return 16;
			} else if (c.startsWith("00") || c.startsWith("01") || c.startsWith("02")) {
				return 12;
			} else if (c.startsWith("1")) {
				return 13;
			}
			return 19;
		}
		return 9;
	}

	private static int TimeSpan(int t2, int t1) {
		return t2 >= t1 ? t2 - t1 : 1440 - t1 + t2;
	}

	/**
	 * Number of minute items of today's session up to now (the minute in progress included), for a
	 * session table of four (start, end) pairs in minutes since midnight; pairs may pass midnight.
	 * Outside the session (after the close, or before the open) it is the whole session.
	 */
	public static int GetTdxMinute(short[] fz) {
		Calendar c = Calendar.getInstance();
		int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
		int elapsed = TimeSpan(now, fz[0]) + 1; // minutes since the open, this one included
		int count = 0;
		int startOff = 0; // offset of the pair's start from the open
		for (int i = 0; i < 8; i += 2) {
			if (i > 0) {
				startOff += TimeSpan(fz[i], fz[i - 1]);
			}
			int len = TimeSpan(fz[i + 1], fz[i]);
			count += Math.max(0, Math.min(elapsed - startOff, len));
			startOff += len;
		}
		return count;
	}

	/** minutes since midnight -> "HH:mm" */
	public static String getTdxTimeStr(int minute) {
		minute = ((minute % 1440) + 1440) % 1440;
		return String.format("%02d:%02d", minute / 60, minute % 60);
	}

	/** draws s so that it ends at x */
	public static void drawRightString(Canvas canvas, Paint p, int x, int y, String s) {
		canvas.drawText(s, x - p.measureText(s), y, p);
	}

	/** draws s right-aligned inside the box starting at x of the given width */
	public static void drawText(Canvas canvas, Paint p, String s, int x, int y, int width) {
		canvas.drawText(s, x + width - p.measureText(s) - 2, y, p);
	}

	/**
	 * Dotted line from (x1,y1) to (x2,y2); bold draws it twice, one pixel apart, like the solid
	 * grid lines.
	 */
	public static void drawDotLine(Canvas canvas, Paint p, int x1, int y1, int x2, int y2,
			boolean bold) {
		float len = (float) Math.hypot(x2 - x1, y2 - y1);
		if (len == 0) {
			return;
		}
		float dx = (x2 - x1) / len;
		float dy = (y2 - y1) / len;
		for (float d = 0; d <= len; d += 4) {
			float e = Math.min(d + 1, len);
			canvas.drawLine(x1 + dx * d, y1 + dy * d, x1 + dx * e, y1 + dy * e, p);
			if (bold) {
				canvas.drawLine(x1 + dx * d + 1, y1 + dy * d, x1 + dx * e + 1, y1 + dy * e, p);
			}
		}
	}

	/**
	 * 不含税价: Bohai spot prices (setcode 7) include 17% VAT; the price without it, rounded to
	 * xsflag decimals. Other markets: the price unchanged.
	 */
	public static float CalcNoTaxPrice(sim_codeinfo scode, float price, short xsflag) {
		if (scode == null || scode.setcode != 7) {
			return price;
		}
		double scale = Math.pow(10, xsflag);
		return (float) (Math.round(price / 1.17 * scale) / scale);
	}

	/**
	 * 当前均价: amount / (volume * unit); the current price while nothing has traded.
	 */
	public static float cal_averagetmp(sim_codeinfo scode, sim_hqinfo hq) {
		double vol = (double) hq.Volume * scode.Unit;
		if (vol <= 0) {
			return hq.Now;
		}
		return (float) (hq.Amount / vol);
	}
}
