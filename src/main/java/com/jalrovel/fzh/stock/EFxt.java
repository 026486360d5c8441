/*
 * Draws one candlestick chart unit on a SurfaceHolder: a price pane with 5/10/20 moving averages,
 * a volume pane and an optional indicator pane. It is driven by messages. 5086 requests up to
 * WANTNUM bars into m_AnalyData, and 4047 takes the answer, rebuilds m_Data through DoTQ and
 * repaints through 15. Period, indicator, adjustment and touch messages change state and then
 * repaint. Each paint stores the visible window (m_nFirst, m_fItemWidth), and touch handling uses
 * it to map an x coordinate to a bar, so cursor hit-testing follows the last drawn layout.
 * Indicators are computed by EZb over all loaded bars, but only the visible slice sets the scale
 * and is drawn.
 */
package com.jalrovel.fzh.stock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.SurfaceHolder;

import com.jalrovel.fzh.stock.bean.sim_fxt;

/**
 * K线单元：蜡烛图、均线、成交量和所选技术指标。
 * 数据由 4206 请求得到；复权按 15 号请求得到的股本变迁数据（EGetData.TQData）。
 * 周期：0 1分钟，1 5分钟，2 15分钟，3 30分钟，4 日，5 周，6、7 月。
 * 指标：19 趋势（均线，无副图指标），0 MACD，14 KDJ，11 RSI，15 BOLL，18 乖离率，16 WR。
 */
public class EFxt extends EUBase {
	/** 每次请求的K线根数 */
	static final int WANTNUM = 150;

	/** 服务器返回的原始K线 */
	sim_fxt[] m_AnalyData = new sim_fxt[WANTNUM];
	/** 复权后用于显示的K线 */
	sim_fxt[] m_Data = new sim_fxt[WANTNUM];
	/**
	 * Count of valid bars in both arrays; it is 0 until an answer arrives and after a change of
	 * stock or period, and paint then draws only the frame and caption.
	 */
	int m_nNum;
	/**
	 * Index into PERIOD_NAME as listed in the class comment; 4 (daily) until message 6025 changes
	 * it.
	 */
	int m_nPeriod = 4;
	/**
	 * Indicator code from message 6046; 19 removes the indicator pane and lets volume take its
	 * space, and any code not listed in drawZb falls back to MACD.
	 */
	int m_nZb = 0;
	/**
	 * 0 means no adjustment; otherwise it is the wParam of message 1149 and is passed on to
	 * TQData.
	 */
	int m_nTQFlag = 0;
	/** 光标所在K线，-1 为无 */
	int m_nCursor = -1;

	private static final String[] PERIOD_NAME = { "1分钟", "5分钟", "15分钟",
			"30分钟", "日线", "周线", "月线", "月线" };
	private static final int[] LINECOLOR = { 0xFFE8A020, 0xFF3C8CF0,
			0xFFD048D0, 0xFF30B040 };
	private static final int nAxisLWidth = DisplayUtils.dipToPixel(40);
	private static final int nCaptionHeight = DisplayUtils.dipToPixel(16);
	/**
	 * Base bar width; paint may widen bars up to twice this when there are too few bars to fill
	 * the plot.
	 */
	private static final int nBarWidth = DisplayUtils.dipToPixel(6);

	/** 最近一次绘制时第一根可见K线的序号和每根宽度 */
	private int m_nFirst;
	/**
	 * Starts at the base width so touch mapping has a nonzero divisor before the first paint.
	 */
	private float m_fItemWidth = nBarWidth;

	public EFxt(Canvas pParent, SurfaceHolder holder, int nRect,
			Context context) {
		super(pParent, holder, nRect, context);
		// DoTQ copies field by field into existing objects, so every slot of both arrays must be
		// allocated here.
		for (int i = 0; i < WANTNUM; i++) {
			m_AnalyData[i] = new sim_fxt();
			m_Data[i] = new sim_fxt();
		}
	}

	@Override
	public synchronized int ProcessMsg(int nMsg, int wParam, int lParam) {
		try {
			switch (nMsg) {
			case 15: // 重绘
				// The first repaint also issues the first data request, so a unit fetches nothing
				// until it is first drawn.
				if (m_bFirstRun) {
					m_bFirstRun = false;
					ProcessMsg(5086, 0, 0);
				}
				if (holder == null)
					break;
				// A null canvas (surface not ready) skips drawing; the message then falls through
				// to the base handler, which returns 0.
				m_pParent = holder.lockCanvas();
				if (m_pParent == null)
					break;
				paint(m_pParent);
				holder.unlockCanvasAndPost(m_pParent);
				// A completed paint returns 1 directly and does not reach the base handler.
				return 1;
			case 5084: // 换证券
				// Clears the bars before the base handler stores the new stock, so no paint shows
				// old bars under the new stock.
				m_nNum = 0;
				m_nCursor = -1;
				break;
			case 5086: // 请求数据
				m_bReqing = true;
				Global.NextMainID();
				// The assistant ID is derived from the unit's rectangle index, for example 259 for
				// rect 0 and 518 for rect 1.
				Global.g_nAssisID = (short) ((m_nRect + 1) * 259);
				m_nUnitID = m_nRect;
				m_pGetData.GetAnalyData(m_pStkInfo, 0, WANTNUM, m_nPeriod, 1,
						m_AnalyData);
				break;
			case 4047: // K线数据到达
				// The answer sets the bar count; a cursor past the new count is dropped so paint
				// never indexes beyond m_nNum.
				m_nNum = m_pGetData.GetAnalyDataACK(m_pStkInfo, m_AnalyData);
				if (m_nCursor >= m_nNum)
					m_nCursor = -1;
				// Adjustment is rebuilt from the fresh raw bars before m_bReqing is cleared and
				// the chart is repainted.
				DoTQ();
				m_bReqing = false;
				ProcessMsg(15, 0, 0);
				break;
			case 6025: // 周期
				// Clears the bars and cursor, requests the new period and repaints at once, so an
				// empty frame shows until 4047 delivers data.
				m_nPeriod = wParam;
				m_nNum = 0;
				m_nCursor = -1;
				ProcessMsg(5086, 0, 0);
				ProcessMsg(15, 0, 0);
				break;
			case 6046: // 技术指标
				m_nZb = wParam;
				ProcessMsg(15, 0, 0);
				break;
			case 1149: // 复权：1 前复权，2 后复权
			case 1150: // 不复权
				// 1150 always clears the flag; 1149 takes wParam. DoTQ recopies from the raw bars,
				// so switching modes never stacks one adjustment on another.
				m_nTQFlag = nMsg == 1150 ? 0 : wParam;
				DoTQ();
				ProcessMsg(15, 0, 0);
				break;
			case 512: { // 触屏移动
				// lParam packs x in the low 16 bits and y in the next 16; for example (300 << 16)
				// | 120 gives x = 120 and y = 300.
				int x = lParam & 0x0000FFFF;
				int y = (lParam >> 16) & 0x0000FFFF;
				CRect rc = new CRect();
				// The hit area excludes the left axis strip, matching the plot's x0 in paint.
				rc.SetRect(m_rcIn.x + nAxisLWidth, m_rcIn.y, m_rcIn.width()
						- nAxisLWidth, m_rcIn.height());
				if (m_nNum > 0 && !m_bReqing && rc.PtInRect(x, y)) {
					// Bar index is the first visible bar plus whole item widths from the plot's
					// left edge, capped at the last bar; for example m_nFirst 125, width 12 and
					// offset 50 give bar 129.
					m_nCursor = Math.min(m_nNum - 1, m_nFirst
							+ (int) ((x - rc.left) / m_fItemWidth));
				} else {
					// A touch outside the plot, while a request is pending or with no data,
					// removes the cursor.
					m_nCursor = -1;
				}
				ProcessMsg(15, 0, 0);
				break;
			}
			}
		} catch (NullPointerException e) {
			// A null reference anywhere above is only logged, and the message still reaches the
			// base handler.
			Log.i("tag", e.toString());
		}
		return super.ProcessMsg(nMsg, wParam, lParam);
	}

	/**
	 * 由原始K线得到显示用K线，并按复权标志复权
	 */
	void DoTQ() {
		// Copies from the raw bars every time so that m_AnalyData always stays unadjusted and can
		// be adjusted again under another flag.
		for (int i = 0; i < m_nNum; i++) {
			sim_fxt s = m_AnalyData[i], d = m_Data[i];
			d.ymd = s.ymd;
			d.minute = s.minute;
			d.Open = s.Open;
			d.High = s.High;
			d.Low = s.Low;
			d.Close = s.Close;
			d.YClose = s.YClose;
			d.Volume = s.Volume;
			d.Amount = s.Amount;
		}
		// Adjusts m_Data in place over indexes 0 to m_nNum-1 only when a flag is set and bars
		// exist.
		if (m_nTQFlag != 0 && m_nNum > 0)
			m_pGetData.TQData(m_pStkInfo, m_Data, 0, m_nNum - 1, m_nNum,
					m_nTQFlag, m_nPeriod);
	}

	/**
	 * 绘制整个K线区域
	 */
	public void paint(Canvas c) {
		float w = m_rcIn.width(), h = m_rcIn.height();
		Paint pen = new Paint();
		pen.setAntiAlias(true);
		pen.setTypeface(CONST.NORMAL_FONT.getFont());
		pen.setTextSize(CONST.NORMAL_FONT.getSize());
		pen.setColor(CONST.BLACK_COLOR);
		// Fills the unit's background with the still-untranslated canvas; drawing after translate
		// uses coordinates relative to the unit's top-left.
		c.drawRect(left, top, left + w, top + h, pen);
		c.save();
		c.translate(left, top);

		// 区域：主图 60%，其下为成交量；选了指标时成交量和指标各占一半
		float yPrice = nCaptionHeight, yPriceEnd = h * 0.6f;
		float yVol = yPriceEnd + nCaptionHeight, yVolEnd = m_nZb == 19 ? h - 1
				: h * 0.8f;
		float yZb = yVolEnd + nCaptionHeight, yZbEnd = h - 1;
		float x0 = nAxisLWidth, x1 = w - 1;

		// As many bars as fit at base width, and at least 1, capped by the bar count; for example
		// a 300 px plot with 12 px bars shows 25 of 150 bars, so m_nFirst is 125.
		int nShow = Math.min(m_nNum, Math.max(1, (int) ((x1 - x0) / nBarWidth)));
		m_nFirst = m_nNum - nShow;
		// With few bars the width spreads to fill the plot but stays at most double; for example
		// 10 bars in 300 px gives min(24, 30) = 24 px.
		m_fItemWidth = nShow > 0 ? Math.min(nBarWidth * 2, (x1 - x0) / nShow)
				: nBarWidth;

		pen.setStyle(Paint.Style.STROKE);
		pen.setColor(CONST.AXISCOLOR);
		c.drawRect(x0, yPrice, x1, yPriceEnd, pen);
		c.drawRect(x0, yVol, x1, yVolEnd, pen);
		if (m_nZb != 19)
			c.drawRect(x0, yZb, x1, yZbEnd, pen);
		pen.setStyle(Paint.Style.FILL);

		// The captions show values at the cursor bar, or at the last bar when there is no cursor.
		int nCur = m_nCursor >= 0 ? m_nCursor : m_nNum - 1;
		if (m_pStkInfo != null) {
			pen.setColor(CONST.BLACKTXTCOLOR);
			String tq = m_nTQFlag == 1 ? " 前复权" : m_nTQFlag == 2 ? " 后复权" : "";
			// Masking with 7 keeps the index inside the eight-entry name table.
			c.drawText(PERIOD_NAME[m_nPeriod & 7] + tq, 2, nCaptionHeight - 4,
					pen);
		}
		// With no bars only the frame and caption are drawn; restore balances the earlier save.
		if (m_nNum <= 0) {
			c.restore();
			return;
		}

		double[] o = new double[m_nNum], hi = new double[m_nNum], lo = new double[m_nNum], cl = new double[m_nNum], vol = new double[m_nNum];
		for (int i = 0; i < m_nNum; i++) {
			o[i] = m_Data[i].Open;
			hi[i] = m_Data[i].High;
			lo[i] = m_Data[i].Low;
			cl[i] = m_Data[i].Close;
			vol[i] = m_Data[i].Volume;
		}

		// 主图：K线与均线
		double[][] ma = { EZb.MA(cl, 5), EZb.MA(cl, 10), EZb.MA(cl, 20) };
		// The price range covers highs, lows and defined MA values of the visible bars only, so
		// the average lines stay inside the pane.
		double max = hi[m_nFirst], min = lo[m_nFirst];
		for (int i = m_nFirst; i < m_nNum; i++) {
			max = Math.max(max, hi[i]);
			min = Math.min(min, lo[i]);
			for (double[] s : ma) {
				if (!Double.isNaN(s[i])) {
					max = Math.max(max, s[i]);
					min = Math.min(min, s[i]);
				}
			}
		}
		String[] maName = { "MA5:", "MA10:", "MA20:" };
		// MA captions start after the period name plus the longest adjustment label, so they do
		// not shift when the adjustment mode changes.
		float tx = x0 + pen.measureText(PERIOD_NAME[m_nPeriod & 7] + " 前复权 ");
		for (int k = 0; k < 3; k++) {
			pen.setColor(LINECOLOR[k]);
			String s = maName[k] + (Double.isNaN(ma[k][nCur]) ? "--" : df.format(ma[k][nCur]));
			c.drawText(s, tx, nCaptionHeight - 4, pen);
			tx += pen.measureText(s + " ");
		}
		pen.setColor(CONST.BLACKTXTCOLOR);
		drawAxisLabel(c, pen, df.format(max), yPrice + pen.getTextSize());
		drawAxisLabel(c, pen, df.format(min), yPriceEnd - 2);
		for (int i = m_nFirst; i < m_nNum; i++) {
			float xl = x0 + (i - m_nFirst) * m_fItemWidth + 1;
			float xr = xl + m_fItemWidth - 2;
			float xm = (xl + xr) / 2;
			// Red when close is above open, green when below, and a third colour when they are
			// equal.
			int color = cl[i] > o[i] ? CONST.VOLREDCOLOR
					: cl[i] < o[i] ? CONST.VOLGREENCOLOR : CONST.VOLCLOSECOLOR;
			pen.setColor(color);
			c.drawLine(xm, y(hi[i], max, min, yPrice, yPriceEnd), xm,
					y(lo[i], max, min, yPrice, yPriceEnd), pen);
			float yo = y(o[i], max, min, yPrice, yPriceEnd), yc = y(cl[i], max, min, yPrice, yPriceEnd);
			// The body is kept at least 1 pixel tall, so a bar with open equal to close still
			// shows a line.
			c.drawRect(xl, Math.min(yo, yc), xr, Math.max(Math.max(yo, yc),
					Math.min(yo, yc) + 1), pen);
		}
		for (int k = 0; k < 3; k++)
			drawLine(c, pen, ma[k], max, min, yPrice, yPriceEnd, LINECOLOR[k]);

		// 日期
		pen.setColor(CONST.BLACKTXTCOLOR);
		c.drawText(getDateStr(m_Data[m_nFirst]), x0 + 2, yVol - 4, pen);
		String last = getDateStr(m_Data[nCur]);
		c.drawText(last, x1 - pen.measureText(last) - 2, yVol - 4, pen);

		// 成交量
		double vmax = 1;
		for (int i = m_nFirst; i < m_nNum; i++)
			vmax = Math.max(vmax, vol[i]);
		drawAxisLabel(c, pen, formatVol(vmax), yVol + pen.getTextSize());
		for (int i = m_nFirst; i < m_nNum; i++) {
			float xl = x0 + (i - m_nFirst) * m_fItemWidth + 1;
			// Unlike the candles, an unchanged bar is coloured as rising here.
			pen.setColor(cl[i] >= o[i] ? CONST.VOLREDCOLOR : CONST.VOLGREENCOLOR);
			c.drawRect(xl, y(vol[i], vmax, 0, yVol, yVolEnd), xl
					+ m_fItemWidth - 2, yVolEnd, pen);
		}

		// 指标
		if (m_nZb != 19)
			drawZb(c, pen, hi, lo, cl, nCur, x0, yZb, yZbEnd);

		// 光标
		if (m_nCursor >= 0) {
			pen.setColor(CURSORCOLOR);
			// The cursor line passes through the centre of its bar and runs from the price pane to
			// the bottom.
			float xm = x0 + (m_nCursor - m_nFirst + 0.5f) * m_fItemWidth;
			c.drawLine(xm, yPrice, xm, h - 1, pen);
			sim_fxt d = m_Data[m_nCursor];
			String s = "开" + df.format(d.Open) + " 高" + df.format(d.High)
					+ " 低" + df.format(d.Low) + " 收" + df.format(d.Close);
			pen.setColor(CONST.BLACKTXTCOLOR);
			c.drawText(s, x1 - pen.measureText(s) - 2, yPrice
					+ pen.getTextSize(), pen);
		}
		c.restore();
	}

	/**
	 * 副图指标
	 */
	private void drawZb(Canvas c, Paint pen, double[] hi, double[] lo,
			double[] cl, int nCur, float x0, float yTop, float yEnd) {
		String title;
		String[] names;
		double[][] lines;
		double[] bars = null;
		switch (m_nZb) {
		case 14:
			title = "KDJ(9,3,3)";
			names = new String[] { "K:", "D:", "J:" };
			lines = EZb.KDJ(hi, lo, cl, 9, 3, 3);
			break;
		case 11:
			title = "RSI";
			names = new String[] { "RSI6:", "RSI12:", "RSI24:" };
			lines = new double[][] { EZb.RSI(cl, 6), EZb.RSI(cl, 12), EZb.RSI(cl, 24) };
			break;
		case 15: {
			title = "BOLL(20,2)";
			names = new String[] { "MID:", "UP:", "DN:", "C:" };
			double[][] b = EZb.BOLL(cl, 20, 2);
			lines = new double[][] { b[0], b[1], b[2], cl };
			break;
		}
		case 18:
			title = "BIAS";
			names = new String[] { "BIAS6:", "BIAS12:", "BIAS24:" };
			lines = new double[][] { EZb.BIAS(cl, 6), EZb.BIAS(cl, 12), EZb.BIAS(cl, 24) };
			break;
		case 16:
			title = "WR";
			names = new String[] { "WR10:", "WR6:" };
			lines = new double[][] { EZb.WR(hi, lo, cl, 10), EZb.WR(hi, lo, cl, 6) };
			break;
		default: {
			title = "MACD(12,26,9)";
			names = new String[] { "DIF:", "DEA:", "MACD:" };
			double[][] m = EZb.MACD(cl, 12, 26, 9);
			lines = new double[][] { m[0], m[1] };
			bars = m[2];
			break;
		}
		}
		// The extremes start inverted, so if every visible value is NaN and there is no histogram,
		// max stays below min and only the captions are drawn.
		double max = -Double.MAX_VALUE, min = Double.MAX_VALUE;
		for (int i = m_nFirst; i < m_nNum; i++) {
			for (double[] s : lines) {
				if (!Double.isNaN(s[i])) {
					max = Math.max(max, s[i]);
					min = Math.min(min, s[i]);
				}
			}
			if (bars != null) {
				// Histogram values are clamped against 0, so the range always contains the zero
				// baseline that the bars grow from.
				max = Math.max(max, Math.max(bars[i], 0));
				min = Math.min(min, Math.min(bars[i], 0));
			}
		}
		pen.setColor(CONST.BLACKTXTCOLOR);
		float tx = x0 + 2;
		c.drawText(title, tx, yTop - 4, pen);
		tx += pen.measureText(title + " ");
		for (int k = 0; k < names.length; k++) {
			// Names beyond the line arrays take the histogram value, which gives MACD its third
			// caption.
			double v = k < lines.length ? lines[k][nCur] : bars[nCur];
			// Only four line colours exist; any further caption would be drawn in text colour.
			pen.setColor(k < LINECOLOR.length ? LINECOLOR[k] : CONST.BLACKTXTCOLOR);
			String s = names[k] + (Double.isNaN(v) ? "--" : String.format("%.2f", v));
			c.drawText(s, tx, yTop - 4, pen);
			tx += pen.measureText(s + " ");
		}
		if (max < min)
			return;
		pen.setColor(CONST.BLACKTXTCOLOR);
		drawAxisLabel(c, pen, String.format("%.2f", max), yTop + pen.getTextSize());
		drawAxisLabel(c, pen, String.format("%.2f", min), yEnd - 2);
		if (bars != null) {
			// The histogram is drawn first, so the DIF and DEA lines are painted over it.
			float y0 = y(0, max, min, yTop, yEnd);
			for (int i = m_nFirst; i < m_nNum; i++) {
				float xm = x0 + (i - m_nFirst + 0.5f) * m_fItemWidth;
				pen.setColor(bars[i] >= 0 ? CONST.VOLREDCOLOR : CONST.VOLGREENCOLOR);
				c.drawLine(xm, y0, xm, y(bars[i], max, min, yTop, yEnd), pen);
			}
		}
		for (int k = 0; k < lines.length; k++)
			drawLine(c, pen, lines[k], max, min, yTop, yEnd,
					k < LINECOLOR.length ? LINECOLOR[k] : CONST.BLACKTXTCOLOR);
	}

	private void drawLine(Canvas c, Paint pen, double[] v, double max,
			double min, float yTop, float yEnd, int color) {
		pen.setColor(color);
		// px < 0 marks that there is no previous point, so a NaN gap breaks the line instead of
		// bridging it.
		float px = -1, py = 0;
		for (int i = m_nFirst; i < m_nNum; i++) {
			if (Double.isNaN(v[i])) {
				px = -1;
				continue;
			}
			// Points sit at bar centres; nAxisLWidth equals paint's x0, so they align with the
			// candles.
			float x = nAxisLWidth + (i - m_nFirst + 0.5f) * m_fItemWidth;
			float yy = y(v[i], max, min, yTop, yEnd);
			if (px >= 0)
				c.drawLine(px, py, x, yy, pen);
			px = x;
			py = yy;
		}
	}

	private void drawAxisLabel(Canvas c, Paint pen, String s, float y) {
		// Right-aligns the label against the left axis and clamps it at 0 when it is wider than
		// the strip.
		c.drawText(s, Math.max(0, nAxisLWidth - 2 - pen.measureText(s)), y, pen);
	}

	private static float y(double v, double max, double min, float yTop,
			float yEnd) {
		// A flat range would divide by zero, so every value is placed in the middle of the pane.
		if (max - min < 1e-6)
			return (yTop + yEnd) / 2;
		// Maps min to yEnd-1 and max to yTop+1; for example with max 12, min 10, yTop 16 and yEnd
		// 216, the value 11 gives 216 - 0.5·198 - 1 = 116.
		return (float) (yEnd - (v - min) / (max - min) * (yEnd - yTop - 2)) - 1;
	}

	private String getDateStr(sim_fxt d) {
		// ymd is read as a yyyymmdd integer.
		String s = String.format("%04d-%02d-%02d", d.ymd / 10000,
				d.ymd / 100 % 100, d.ymd % 100);
		// Intraday periods drop the year and append the time when minute is a valid minute of the
		// day; for example minute 570 adds "09:30".
		if (m_nPeriod < 4 && d.minute > 0 && d.minute < 1440)
			s = s.substring(5) + " " + Public.getTdxTimeStr(d.minute);
		return s;
	}

	private static String formatVol(double v) {
		// For example 123456789 gives "1.2亿", 56789 gives "6万" (rounded) and 9999 stays "9999".
		if (v >= 100000000)
			return String.format("%.1f亿", v / 100000000);
		if (v >= 10000)
			return String.format("%.0f万", v / 10000);
		return String.format("%.0f", v);
	}
}
