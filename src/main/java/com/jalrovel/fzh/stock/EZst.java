/*
 * Draws an intraday minute chart on an Android surface: a price panel with a price line, an
 * average line and a shaded area, a volume panel with colored bars, axis labels, a caption, and a
 * key- or touch-driven cursor with an info box. All work runs through ProcessMsg. Message 5086
 * picks a session table for the stock's setcode and requests data, 4045 loads the minute items and
 * quote into m_MinuteData and m_Hq, and 4046 folds a live quote into the last item; each ends in
 * message 15, which repaints into the cached bitmap through paint. CalcIt must run after any data
 * change, because GetYFromValue, DrawAxis and DrawZst all read the price and volume ranges it
 * stores. Layout sizes are set on the first message 15, before the first data request, since
 * m_dPointPerMinute is derived from m_nZstWidth.
 */
package com.jalrovel.fzh.stock;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.SurfaceHolder;

import com.jalrovel.fzh.stock.bean.sim_hqinfo;
import com.jalrovel.fzh.stock.bean.sim_zst;
import com.jalrovel.fzh.utils.UIHelper;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;

public class EZst extends EUBase {
	/**
	 * Share of the inner height given to the price panel (index 0) and to the volume panel (index
	 * 1) when the layout is set on the first redraw.
	 */
	private static final double ZstRatio[] = { 0.6666666666666666, 0.3333333333333333 }; // 各图区高度比例
	/**
	 * Vertical gap between the price panel and the volume panel; GetYFromValue and DrawFrame both
	 * add it when placing the volume panel.
	 */
	private static final int splitHeight = DisplayUtils.dipToPixel(20);

	/**
	 * Offscreen copy of the last full repaint, created at the size of the first locked canvas. The
	 * touch overlay pastes it back before drawing the cursor, and message 2457 recycles it.
	 */
	private Bitmap bitmap;
	sim_hqinfo m_Hq = new sim_hqinfo();
	/**
	 * Minute items indexed from 0 up to m_nCurrMinute - 1; the 1500 slots match the point arrays
	 * in DrawZst.
	 */
	sim_zst[] m_MinuteData = new sim_zst[1500];

	/**
	 * Without a SurfaceHolder, m_holder stays null, so message 15 breaks out before drawing
	 * anything.
	 */
	public EZst(Canvas pParent, int nRect) {
		super(pParent, nRect);
		m_bAtHomePos = false;
		m_bAtEndPos = false;
		m_bFocus = true;
		m_nUnit = 0;
		m_bReqing = false;
		m_nCurrMinute = 0;
		m_dBasePrice = 0;
		m_dPointPerMinute = 0;
		m_nSects = 5;
		m_nFloatCursorX = m_nOldFloatCursorX = -1;
		m_nFloatCursorY = m_nOldFloatCursorY = -1;
		m_bExistFloatCursor = false;
		m_bExistCross = false;
		m_lMaxVol = 0;
		m_nCurrOffset = 0;
		// Sum of the end-minus-start spans of the four pairs in sz:
		// (900-900)+(900-900)+(900-780)+(690-570) = 240 items. Message 5086 recomputes it for the
		// chosen table.
		int nItems = sz[7] - sz[6] + sz[5] - sz[4] + sz[3] - sz[2] + sz[1]
				- sz[0];
		m_nMaxItem = nItems;

		for (int i = 0; i < 500; i++) {
			m_MinuteData[i] = new sim_zst();
		}
	}

	/**
	 * Stores the holder used for every locked-canvas redraw and allocates all 1500 minute slots.
	 */
	public EZst(Canvas pParent, SurfaceHolder holder, int nRect,
			Context context) {
		super(pParent, holder, nRect, context);
		m_holder = holder;
		m_bAtHomePos = false;
		m_bAtEndPos = false;
		m_bFocus = true;
		m_nUnit = 0;
		m_bReqing = false;
		m_nCurrMinute = 0;
		m_dBasePrice = 0;
		m_dPointPerMinute = 0;
		m_nSects = 5;
		m_nFloatCursorX = m_nOldFloatCursorX = -1;
		m_nFloatCursorY = m_nOldFloatCursorY = -1;
		m_bExistFloatCursor = false;
		m_bExistCross = false;
		m_lMaxVol = 0;
		m_nCurrOffset = 0;
		m_yStart = 0;
		m_yBasePrice = 0;
		int nItems = sz[7] - sz[6] + sz[5] - sz[4] + sz[3] - sz[2] + sz[1]
				- sz[0];
		m_nMaxItem = nItems;
		// Default table until message 5086 picks one from the stock's setcode.
		m_fz = sz;

		for (int i = 0; i < 1500; i++) {
			m_MinuteData[i] = new sim_zst();
		}
	}

	static private final int nOffset = 3;
	/**
	 * Zero width, so the chart runs to the right edge with no right axis strip.
	 */
	static private final int nAxisRWidth = 0;
	/**
	 * Pixel height of the time ruler strip under the volume panel; the strip is cleared when the
	 * cursor moves by key.
	 */
	static private final int nTimeRulerHeight = 18;
	/**
	 * Width of the time bubble that DrawXRule draws, ending at the cursor X.
	 */
	static private final int nXFloatCursorWidth = 36;
	static private final int nYFloatCursorWidth = 36;

	private boolean m_bAtHomePos;
	private boolean m_bAtEndPos;

	private boolean m_bFocus;
	private short m_nUnit;

	private int m_nZstWidth;
	private int m_nZstHeight;
	private int m_nVolHeight;
	private int m_yStart;
	private int m_yBasePrice;

	/**
	 * Each table holds eight values read as four start/end pairs (indexes 0-1, 2-3, 4-5, 6-7).
	 * m_nMaxItem is the sum of end minus start, and GetMinuteFromFZ receives the table when
	 * mapping an item index to its minute.
	 */
	static private final short[] sh = new short[] { 570, 690, 780, 900, 900,
			900, 900, 900 };

	static private final short[] sz = new short[] { 570, 690, 780,  900, 900,
			900, 900, 900 };
	static private final short[] hk = new short[] { 570, 720, 780, 960, 960, 960,
			960, 960 };
	static private final short[] sf = new short[] { 555, 690, 780, 915, 915, 915,
			915, 915 };
	static private final short[] sc = new short[] { 540, 615, 630, 690, 810, 900,
			900, 900 };
	static private final short[] zc = new short[] { 540, 615, 630, 690, 810, 900,
			900, 900 };
	static private final short[] dc = new short[] { 540, 615, 630, 690, 810, 900,
			900, 900 };
	/**
	 * The first pair ends below its start (180 against 1140), so message 5086 adds 1440 to that
	 * pair's span: (960-960)+(960-810)+(690-540)+(180+1440-1140) = 780 items.
	 */
	static private final short[] bh = new short[] { 1140, 180, 540, 690, 810, 960,
			960, 960 };
	static private final short[] sj = new short[] { 1260, 150, 540, 690, 810, 930,
			930, 930 };

	/**
	 * Here the pair at indexes 4-5 ends below its start, so 1440 is added to that span:
	 * 0+(360+1440-1320)+(1320-840)+(840-360) = 1440 items.
	 */
	static private final short[] ld = new short[] { 360, 840, 840, 1320, 1320, 360, 360,
			360 };
	static private final short[] tj = new short[] { 360, 800, 800, 1240, 1240, 240, 240,
			240 };

	/**
	 * Number of filled minute items, taken from Public.GetTdxMinute on each data message; loops
	 * and the caption read only items below it.
	 */
	private int m_nCurrMinute;
	/**
	 * Reference price the price scale is centered on; while it is zero, DrawAxis and DrawZst
	 * return without drawing.
	 */
	private double m_dBasePrice;
	/**
	 * Horizontal pixels per minute item, m_nZstWidth / m_nMaxItem; for example, 480 pixels over
	 * 240 items gives 2.
	 */
	private double m_dPointPerMinute;
	private int m_nSects;
	/**
	 * Cursor X in pixels, or -1 when no cursor is shown. The Old copy keeps the previous position
	 * so a key move can draw over the prior line.
	 */
	private int m_nFloatCursorX;
	private int m_nOldFloatCursorX;
	private int m_nFloatCursorY;
	private int m_nOldFloatCursorY;
	/**
	 * Set while a cursor is shown; DrawXRule draws the time bubble only while it is set.
	 */
	private boolean m_bExistFloatCursor;
	/**
	 * Set only by a touch inside the plot; together with m_bExistFloatCursor, it makes DrawAxis
	 * add the info box.
	 */
	private boolean m_bExistCross;
	/**
	 * Top and bottom of the price scale as set by CalcIt; message 5086 zeroes them.
	 */
	private double m_dMaxPrice;
	private double m_dMinPrice;
	/**
	 * Largest minute volume times 1.1, computed by CalcIt; this is the top of the volume scale.
	 */
	private long m_lMaxVol;
	/**
	 * Volume per label row: m_lMaxVol divided by the two volume divisions.
	 */
	private long m_lVolStep;
	/**
	 * Selected minute item for key and touch navigation; the key handling keeps it within 0 to
	 * m_nCurrMinute - 1.
	 */
	private int m_nCurrOffset;
	/**
	 * Total item count of the chosen session table; it sets the horizontal scale.
	 */
	private int m_nMaxItem;

	/**
	 * Label sets for the time axis; DrawXRule picks one by session table.
	 */
	static private final String aTimeAxis[] = { "9:30", "10:30",
			"11:30", "14:00", "15:00", "20:00", "21:00", null };
	static private final String aBHTimeAxis[] = { "19:00", "03:30",
			"09:00", "11:30", "16:00", "16:00", "16:00", null };
	static private final String aQHTimeAxis[] = { "9:15", "10:30",
			"11:15", "14:00", "15:00", "20:00", "21:00", null };
	static private final String aGZQHTimeAxis[] = { "9:00", "10:00",
			"11:15", "14:15", "15:00", "20:00", "21:00", null };
	/**
	 * Index 0 is the number of horizontal price divisions and index 1 the number of volume
	 * divisions. aAxis[0] / 2 is integer division, giving 2 labelled steps on each side of the
	 * base price.
	 */
	static private final int aAxis[] = { 5, 2, 4, };
	static private final int nAxisLWidth = DisplayUtils.dipToPixel(36);
	static private final int nCaptionHeight = DisplayUtils.dipToPixel(20);

	/**
	 * Reused for each redraw by pointing it at bitmap with setBitmap.
	 */
	private Canvas bitmapCanvas = new Canvas();

	int frameCounter = 0;
	SurfaceHolder m_holder;

	/**
	 * Handles the view's numbered messages, then passes each one on to super.ProcessMsg; only a
	 * completed message 15 returns 1 directly. The method is synchronized and calls itself for
	 * redraws and for the data request, which Java's reentrant locking allows. A
	 * NullPointerException anywhere in the switch is logged, and the message still reaches the
	 * base class.
	 */
	@Override
	public synchronized int ProcessMsg(int nMsg, int wParam, int lParam) {
		try {
			switch (nMsg) {
			case 15: { // 重绘
				// Layout runs once, on the first redraw, because the sizes need m_rcIn. It then
				// issues the data request, which derives m_dPointPerMinute from m_nZstWidth and so
				// must come after it. With a 900-pixel-tall area and a 20-pixel caption and gap,
				// the price panel gets 600-20-20 = 560 pixels and the volume panel 300-18 = 282.
				if (m_bFirstRun) {
					m_nUnit = (short) wParam;
					m_bFirstRun = false;
					m_nZstHeight = (int) (m_rcIn.bottom * ZstRatio[0])
							- nCaptionHeight - splitHeight;
					m_nZstWidth = (int) (m_rcIn.right - m_rcIn.left
							- nAxisLWidth - nAxisRWidth);
					m_nVolHeight = (int) (m_rcIn.bottom * ZstRatio[1])
							- nTimeRulerHeight;

					ProcessMsg(5086, 0, 0);

					m_yStart = nCaptionHeight;

				}

				try {
					// A null holder or a failed lock leaves the switch through break, so neither
					// return 1 nor the cursor reset below runs.
					if (m_holder == null)
						break;

					m_pParent = m_holder.lockCanvas();
					if (m_pParent == null)
						break;

					if (bitmap == null) {
						bitmap = Bitmap.createBitmap(m_pParent.getWidth(),
								m_pParent.getHeight(), Bitmap.Config.ARGB_8888); // 建立一个空的BItMap
					}

					// Drawing goes to the offscreen bitmap first, clipped and shifted to this
					// view's rectangle; the finished bitmap is then copied to the locked surface
					// canvas in one drawBitmap call.
					bitmapCanvas.setBitmap(bitmap);
					bitmapCanvas.save();
					bitmapCanvas.clipRect(left, top, m_rcIn.width(),
							m_rcIn.height());
					bitmapCanvas.translate(left, top);

					p = new Paint();

					p.setColor(CONST.BLACK_COLOR);
					bitmapCanvas.drawRect(0, 0, m_rcIn.width(), m_rcIn.height(), p);

					p.setColor(CONST.AXISCOLOR);
					paint(bitmapCanvas, p);

					bitmapCanvas.restore();
					m_pParent.drawBitmap(bitmap, 0, 0, p);
					m_holder.unlockCanvasAndPost(m_pParent);
				} catch (Exception e) {
					// On a drawing failure, the cached bitmap is recycled and replaced by a blank
					// one of the locked canvas size, and the locked canvas is still posted.
					e.printStackTrace();
					Canvas pc = new Canvas();
					bitmap.recycle();
					bitmap = null;
					bitmap = Bitmap.createBitmap(m_pParent.getWidth(),
							m_pParent.getHeight(), Bitmap.Config.ARGB_8888); // 建立一个空的BItMap
					pc.save();
					pc.clipRect(left, top, m_rcIn.width(), m_rcIn.height());
					pc.translate(left, top);
					p = new Paint();

					p.setColor(CONST.BLACK_COLOR);
					pc.drawRect(0, 0, m_rcIn.width(), m_rcIn.height(), p);

					p.setColor(CONST.AXISCOLOR);
					pc.drawRect(m_rcIn.left, m_rcIn.top, m_rcIn.width(),
							m_rcIn.height(), p);
					paint(pc, p);
					pc.restore();
					m_pParent.drawBitmap(bitmap, 0, 0, p);
					m_holder.unlockCanvasAndPost(m_pParent);
				}

				// A full repaint leaves no cursor line on screen, so both cursor X values go back
				// to -1 and the next key move has no old line to draw over.
				if ((m_nFloatCursorX >= 0) || (m_nOldFloatCursorX >= 0)) {
					m_nOldFloatCursorX = m_nFloatCursorX = -1;
				}
				return 1;
			}

			case 256: // 按键

				// Keys move between minute items, so they wait for the first one.
				if (!m_bReqing && m_nCurrMinute > 0) {

					boolean bCtrlPressed = false;

					switch (wParam) {
					case 37: // 左移
					case 39: { // 右移
						// 37 moves left and 39 moves right; the current position is saved as the
						// old one before moving.
						boolean bLeft = (wParam == 37);

						m_bExistFloatCursor = true;
						m_nOldFloatCursorX = m_nFloatCursorX;
						m_nOldFloatCursorY = m_nFloatCursorY;

						if (bLeft) {
							if (bCtrlPressed) {
								//移动间隔
								m_nCurrOffset -= 5;
								if (m_nCurrOffset < 0)
									m_nCurrOffset = 0;


								if (m_nCurrOffset > m_nCurrMinute - 1)
									m_nCurrOffset = m_nCurrMinute - 1;
							} else {
								// Stepping wraps: left from item 0 goes to the last item, and
								// right from the last goes to 0.
								if (m_nCurrOffset > 0) {
									m_nCurrOffset--;

									if (m_nCurrOffset > m_nCurrMinute - 1)
										m_nCurrOffset = m_nCurrMinute - 1;
								} else
									m_nCurrOffset = m_nCurrMinute - 1;
							}
						} else {
							if (bCtrlPressed) {
								m_nCurrOffset += 5;
								if (m_nCurrOffset > m_nCurrMinute - 1)
									m_nCurrOffset = m_nCurrMinute - 1;
							} else {
								if (m_nCurrOffset < m_nCurrMinute - 1)
									m_nCurrOffset++;
								else
									m_nCurrOffset = 0;

							}
						}

						// The end flags follow the offset, so the -2 and -1 messages can tell
						// whether the cursor already sits at that end.
						m_bAtHomePos = m_nCurrOffset == 0;
						m_bAtEndPos = m_nCurrOffset == m_nCurrMinute - 1;


						// The cursor Y is taken from the item's position in the volume panel, not
						// from its price.
						m_nFloatCursorX = GetXFromItem(m_nCurrOffset);
						m_nFloatCursorY = GetYFromValue(
								m_MinuteData[m_nCurrOffset].NowVol, false);
						//使用指定坐标创建图像剪切区域
						m_pParent.save();
						// Clears the time ruler strip and then the left axis strip to black; the
						// cursor lines for the old and new positions are then drawn in
						// CURSORCOLOR.
						m_pParent.clipRect(left + 1,
								bottom - nTimeRulerHeight, right - nAxisRWidth
								- 1, nTimeRulerHeight - 1);
						//移动绘图坐标系的起点
						m_pParent.translate(left + 1, bottom - nTimeRulerHeight);

						p = new Paint();

						p.setColor(CONST.BLACK_COLOR);
						//绘制矩形
						m_pParent.drawRect(0, 0, m_rcIn.right - nAxisRWidth,
								nTimeRulerHeight - 1, p);

						m_pParent.restore();

						m_pParent.save();
						m_pParent.clipRect(left, top, nAxisLWidth, bottom
								- nTimeRulerHeight);
						m_pParent.translate(left + 1, bottom - nTimeRulerHeight);
						p = new Paint();
						p.setColor(CONST.BLACK_COLOR);
						m_pParent.drawRect(0, 0, nAxisLWidth, m_rcIn.bottom
								- nTimeRulerHeight, p);


						p.setColor(CURSORCOLOR);

						if (m_nOldFloatCursorX >= 0)
							m_pParent.drawLine(left + m_nOldFloatCursorX, top
									+ m_rcIn.top + nCaptionHeight, left
									+ m_nOldFloatCursorX, top + m_rcIn.bottom
									- nTimeRulerHeight, p);

						m_pParent.drawLine(left + m_nFloatCursorX, top
								+ m_rcIn.top + nCaptionHeight, left
								+ m_nFloatCursorX, top + m_rcIn.bottom
								- nTimeRulerHeight, p);

						m_pParent.restore();

					}

						break;
					case -2: // 移到开头
					case -1: { // 移到结尾
						// -2 jumps to the first item and -1 to the last; nothing is redrawn when
						// the cursor already sits at that end.
						boolean bTo = (wParam == -2);
						m_bExistFloatCursor = true;

						if (!(bTo && m_bAtHomePos) && !(!bTo && m_bAtEndPos)) {
							m_bAtHomePos = bTo;
							m_bAtEndPos = !bTo;

							if (m_bAtHomePos || m_bAtEndPos) {
								m_nOldFloatCursorX = m_nFloatCursorX;
								m_nOldFloatCursorY = m_nFloatCursorY;


								if (m_bAtHomePos)
									m_nCurrOffset = 0;
								else
									m_nCurrOffset = m_nCurrMinute - 1;


								m_nFloatCursorX = GetXFromItem(m_nCurrOffset);
								m_nFloatCursorY = GetYFromValue(
										m_MinuteData[m_nCurrOffset].NowVol,
										false);

								m_pParent.save();
								m_pParent.clipRect(left + 1, bottom
										- nTimeRulerHeight, right - nAxisRWidth - 1,
										nTimeRulerHeight - 1);
								m_pParent.translate(left + 1, bottom
										- nTimeRulerHeight);
								p = new Paint();

								p.setColor(CONST.BLACK_COLOR);
								m_pParent.drawRect(0, 0, m_rcIn.right - nAxisRWidth,
										nTimeRulerHeight - 1, p);

								// With bAbsolute false, DrawXRule uses coordinates relative to the
								// translated ruler strip.
								DrawXRule(m_pParent, p, false);

								m_pParent.restore();

								m_pParent.save();
								m_pParent.clipRect(left, top, nAxisLWidth,
										bottom - nTimeRulerHeight);
								m_pParent.translate(left, top);
								p = new Paint();

								p.setColor(CONST.BLACK_COLOR);
								m_pParent.drawRect(0, 0, nAxisLWidth,
										m_rcIn.bottom - nTimeRulerHeight,
										p);

								// Direction 1 has only the 0x01 bit, so only left-side labels are
								// drawn.
								DrawAxis(m_pParent, p, 1);


								p.setColor(CONST.BLACKTXTCOLOR);
								if (m_nOldFloatCursorX >= 0)
									m_pParent.drawLine(left
											+ m_nOldFloatCursorX, top
											+ m_rcIn.top + nCaptionHeight, left
											+ m_nOldFloatCursorX, top
											+ m_rcIn.bottom - nTimeRulerHeight,
											p);
								m_pParent.drawLine(left + m_nFloatCursorX, top
										+ m_rcIn.top + nCaptionHeight, left
										+ m_nFloatCursorX, top
										+ m_rcIn.bottom - nTimeRulerHeight,
										p);
							}
							m_pParent.restore();

						}
					}

						break;
					}
				}

				break;
			case 512: { // 触屏移动
				Point ptA = new Point();
				Point ptB = new Point();
				// The touch point arrives packed in lParam, X in the low 16 bits and Y in the high
				// 16 bits; for example, (200 << 16) | 150 gives X 150 and Y 200.
				ptA.x = lParam & 0x0000FFFF;
				ptA.y = (lParam >> 16) & 0x0000FFFF;

				if (!m_bReqing && (holder != null)) {
					if ((ptB.x != ptA.x) || (ptB.y != ptA.y)) {
						ptB.x = ptA.x;
						ptB.y = ptA.y;

						m_bAtHomePos = m_bAtEndPos = false;
						// Builds the plot rectangle: the inner rectangle minus the left axis
						// strip, the caption on top and the time ruler at the bottom.
						CRect rc = new CRect();
						rc.SetRect(m_rcIn.x, m_rcIn.y, m_rcIn.width(),
								m_rcIn.height());

						rc.left += nAxisLWidth;
						rc.right -= nAxisRWidth;
						rc.top += nCaptionHeight;
						rc.bottom -= nTimeRulerHeight;

						// A touch outside the plot drops the cross and cursor and repaints the
						// whole chart.
						if (!rc.PtInRect(ptA.x, ptA.y)) {
							m_bExistCross = false;
							if (m_bExistFloatCursor) {
								m_bExistFloatCursor = false;
								m_nFloatCursorX = m_nFloatCursorY = -1;
							}
							ProcessMsg(15, 0, 0);
						} else {
							m_bExistCross = true;
							m_bExistFloatCursor = true;
							m_nOldFloatCursorX = m_nFloatCursorX;
							m_nOldFloatCursorY = m_nFloatCursorY;
							m_nFloatCursorX = ptA.x;
							m_nFloatCursorY = ptA.y;
							// GetTimeFromX returns the item under X counted from 0, and the offset
							// is one past it. For X 137, a 36-pixel axis strip and 2 pixels per
							// item, that is 50 + 1 = 51.
							m_nCurrOffset = GetTimeFromX(m_nFloatCursorX) + 1;
							// The overlay is drawn on top of the bitmap kept by the last message
							// 15 redraw, so that redraw must already have happened. The canvas is
							// posted even when drawing fails, so later redraws can lock it.
							m_pParent = m_holder.lockCanvas();
							if (m_pParent == null)
								break;
							try {
								// 清空画布后贴上缓存的位图
								m_pParent.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
								m_pParent.drawBitmap(bitmap, 0, 0, p);
								p = new Paint();
								p.setColor(CONST.BLACK_COLOR);
								p.setAntiAlias(true); // 打开抗锯齿
								// The left axis strip is blanked so that the labels and info box
								// drawn by DrawAxis replace those from the cached bitmap.
								m_pParent.drawRect(0, 0, nAxisLWidth, bottom
										- nTimeRulerHeight, p);
								int pcWidth = m_pParent.getWidth(); // 获得画布的宽度
								if (ptA.x <= pcWidth / 2) { // 触屏点的X坐标小于等于屏幕的1/2
									DrawAxis(m_pParent, p, 0x10); // 信息框画在右侧
								} else { // 否则
									DrawAxis(m_pParent, p, 0x01); // 信息框画在左侧
								}
								p.setColor(CONST.BLACKTXTCOLOR);

								m_pParent.drawLine(left + m_nFloatCursorX, top
										+ m_rcIn.top + nCaptionHeight, left
										+ m_nFloatCursorX, top + m_rcIn.bottom
										- nTimeRulerHeight, p);
							} finally {
								m_holder.unlockCanvasAndPost(m_pParent);
							}
						}
					}
				}
			}
				break;
			case 6061: // 焦点变化
				// Focus is kept only while the unit number in wParam equals this view's m_nUnit.
				m_bFocus = wParam == m_nUnit;
				break;
			case 4045: // 分时数据到达
				m_nCurrMinute = Public.GetTdxMinute(m_fz);

				// 分时数据
				m_pGetData.GetMinuteDataACK(m_pStkInfo, m_MinuteData);
				// 当前数据
				m_pGetData.ReadCurrStockData(m_pStkInfo, m_Hq);

				// A close near zero with a positive open is replaced by the open, so later scaling
				// has a nonzero reference.
				if (m_Hq.Close < 0.0001 && m_Hq.Open > 0.0001) {
					m_Hq.Close = m_Hq.Open;
				}
				// 价格基值
				if (m_pStkInfo.setcode <= 1 || m_pStkInfo.setcode == 9) {
					m_dBasePrice = m_Hq.Close;
				} else {
					m_dBasePrice = m_Hq.Sellp[4];
				}

				// With m_bZs set, each loaded volume is divided by 100 in integer arithmetic, so
				// 12345 becomes 123.
				if (m_bZs) {
					for (int i = 0; i < m_nCurrMinute; i++) {
						m_MinuteData[i].NowVol = m_MinuteData[i].NowVol / 100;
					}
				}

				// CalcIt must run before the redraw, because DrawAxis, DrawZst and GetYFromValue
				// scale by the ranges it sets. Clearing m_bReqing here re-enables key and touch
				// handling.
				CalcIt();
				m_lVolStep = m_lMaxVol / aAxis[1];
				m_bReqing = false;
				ProcessMsg(15, 0, 0);
				break;
			case 4046: { // 实时行情
				if (Global.g_bYesterdayFlag == false) {
					// A live quote is applied only while Global.g_bYesterdayFlag is false and
					// wParam matches m_nCurGP.
					if (wParam == m_nCurGP) {
						m_pGetData.ReadCurrStockData(m_pStkInfo, m_Hq); // 当前数据

						m_nCurrMinute = Public.GetTdxMinute(m_fz);

						CalcIt();
						m_lVolStep = m_lMaxVol / aAxis[1];

						// DTWH_currMinute overwrites the last item from the quote and runs CalcIt
						// again, so the ranges also cover that updated item.
						DTWH_currMinute();
						ProcessMsg(15, 0, 0);
					}
				}
			}

				break;
			case 5086: // 请求数据
				// m_bReqing blocks key and touch handling until message 4045 clears it.
				m_bReqing = true;
				m_dMaxPrice = m_dMinPrice = 0;
				Global.NextMainID();
				// g_nAssisID encodes the unit as (unit + 1) * 259, and m_nUnitID decodes it back:
				// unit 2 gives 777, and 777 / 259 - 1 = 2.
				Global.g_nAssisID = (short) ((m_nUnit + 1) * 259);

				m_nUnitID = Global.g_nAssisID / 259 - 1;
				m_pGetData.GetMinuteData(m_pStkInfo, false);
				if(m_pStkInfo != null){
					if (m_pStkInfo.setcode == 7) {
						m_fz = bh;
					} else if (m_pStkInfo.setcode == 8){
						m_fz = sj;
					} else if (m_pStkInfo.setcode == 9) {
						m_fz = ld;
					} else if (m_pStkInfo.setcode == 10){
						m_fz = tj;
					}else if (m_pStkInfo.setcode == 4 || m_pStkInfo.setcode == 5 || m_pStkInfo.setcode == 6) {
						m_fz = sc;
					} else if (m_pStkInfo.setcode == 3){
						m_fz = sf;
					}else {
						m_fz = sz;
					}

					// Tables where one pair ends below its start get 1440 added to that pair's
					// span; the others sum the four spans as the constructors do.
					if (m_fz == bh){
						m_nMaxItem = m_fz[7] - m_fz[6] + m_fz[5] - m_fz[4] + m_fz[3] - m_fz[2] + m_fz[1] +1440
								- m_fz[0];
					}else if (m_fz == sj){
						m_nMaxItem = m_fz[7] - m_fz[6] + m_fz[5] - m_fz[4] + m_fz[3] - m_fz[2] + m_fz[1] +1440
								- m_fz[0];
					}else if (m_fz == tj){
						m_nMaxItem = m_fz[7] - m_fz[6] + m_fz[5] +1440 - m_fz[4] + m_fz[3] - m_fz[2] + m_fz[1]
								- m_fz[0];
					}else if (m_fz == ld){
						m_nMaxItem = m_fz[7] - m_fz[6] + m_fz[5] +1440 - m_fz[4] + m_fz[3] - m_fz[2] + m_fz[1]
								- m_fz[0];
					}else{
						m_nMaxItem = m_fz[7] - m_fz[6] + m_fz[5] - m_fz[4] + m_fz[3] - m_fz[2] + m_fz[1]
								- m_fz[0];
					}

					// Needs m_nZstWidth, which the first redraw sets before sending this message.
					m_dPointPerMinute = (double) m_nZstWidth / m_nMaxItem;

					if (m_bZs) {
						// For m_bZs, the ID is replaced only after m_nUnitID has been derived from
						// the encoded value.
						Global.g_nAssisID = 263;
					}
				}
				break;
			case 2457: // 销毁
				// Frees the cached bitmap; the next redraw creates a new one.
				if (bitmap != null) {
					bitmap.recycle();
					bitmap = null;
				}
				break;
			case 2000000:
				ProcessMsg(15, 0, 0);
				break;

			}
		}  catch (NullPointerException e) {
			Log.i("tag", e.toString());
		}

		return super.ProcessMsg(nMsg, wParam, lParam);

	}

	/**
	 * Full repaint in a fixed order: the grid first, then the time ruler, the caption, labels on
	 * both sides, and finally the lines and bars on top. Clearing m_bExistFloatCursor means this
	 * pass draws no time bubble and no info box; the touch handler draws those on top afterwards.
	 */
	public void paint(Canvas canvas, Paint pen) {

		pen.setAntiAlias(true); 


		DrawFrame(canvas, pen);
		m_bExistFloatCursor = false;
		DrawXRule(canvas, pen, true);
		DrawCaption(canvas, pen);

		DrawAxis(canvas, pen, 0x11);
		DrawZst(canvas, pen);
	}

	/**
	 * Draws the info box for the item under the cursor X. nDirection -1 puts it just right of the
	 * left axis strip and 1 against the right edge; its width comes from measuring a ten-character
	 * sample. Each row takes two text lines, a label and then a right-aligned value, so the box is
	 * 5 * 2 * nSpace + 2 high.
	 */
	public void DrawInfo(Canvas pParent, Paint pen, int nDirection) {
		String labels[] = new String[] { "时间", "价位", "均价", "涨跌", "成交量" };
		String strRet[] = new String[5];
		int clrRet[] = new int[5];
		int nCurrPos = (int) (m_rcIn.top + 2);
		CRect rc = new CRect();

		Paint.FontMetrics fontMetrics = pen.getFontMetrics();
		int nSpace = (int) Math.ceil(fontMetrics.descent - fontMetrics.top);
		if (nDirection == -1) {
			rc.left = m_rcIn.left + nAxisLWidth + 1.0f;
			rc.right = rc.left + pen.measureText("0000000.00");
		} else if (nDirection == 1) {
			rc.right = m_rcIn.right - 1.0f;
			rc.left = rc.right - pen.measureText("0000000.00");
		}
		rc.top = m_rcIn.top + 2.0f + nCaptionHeight;
		rc.bottom = rc.top + 5 * 2 * nSpace + 2;

		nCurrPos = (int) (rc.top + 2);
		pen.setColor(CONST.BLACK_COLOR);
		pParent.drawRect(rc.left, rc.top, rc.right, rc.bottom, pen);

		// The item comes from the cursor X, not from m_nCurrOffset.
		int nItem = GetTimeFromX(m_nFloatCursorX);
		strRet[0] = Public.getTdxTimeStr(m_MinuteData[nItem].Minute);
		clrRet[0] = CONST.BLACKTXTCOLOR;

		if (m_bBGp) {
			strRet[1] = df.format(m_MinuteData[nItem].Now);
			strRet[2] = df.format(m_MinuteData[nItem].Average);
			strRet[3] = df.format(m_MinuteData[nItem].Now - m_Hq.Close);
		} else {
			strRet[1] = df.format(m_MinuteData[nItem].Now);
			strRet[2] = df.format(m_MinuteData[nItem].Average);
			// When m_bBGp is not set, an item with no price shows a change of 0 rather than minus
			// the close.
			if (m_MinuteData[nItem].Now > 0) {
				strRet[3] = df.format(m_MinuteData[nItem].Now - m_Hq.Close);
			} else {
				strRet[3] = "0";
			}

		}
		// Price and change are colored KPCOLOR above the close, VOLGREENCOLOR otherwise, and
		// BLACKTXTCOLOR when within 0.0001 of it; the average gets the same test.
		clrRet[1] = clrRet[3] = (m_MinuteData[nItem].Now > m_Hq.Close) ? CONST.KPCOLOR
				: CONST.VOLGREENCOLOR;

		if (Math.abs(m_MinuteData[nItem].Now - m_Hq.Close) < 0.0001) {
			clrRet[1] = clrRet[3] = CONST.BLACKTXTCOLOR;
		}
		clrRet[2] = (m_MinuteData[nItem].Average > m_Hq.Close) ? CONST.KPCOLOR
				: CONST.VOLGREENCOLOR;

		if (Math.abs(m_MinuteData[nItem].Average - m_Hq.Close) < 0.0001) {
			clrRet[2] = CONST.BLACKTXTCOLOR;
		}

		// A whole-number format for the volume row, so 1234.0 prints as 1234.
		DecimalFormat df = new DecimalFormat("#0");
		strRet[4] = df.format(m_MinuteData[nItem].NowVol);
		clrRet[4] = CONST.VOLCLOSECOLOR;

		int nCount = 5;

		String code = new String(m_pStkInfo.Code);
		// Without m_bZs, setcodes 9 and 10 show four rows and drop the volume row.
		if (!m_bZs)
			if (m_pStkInfo.setcode == 10 || m_pStkInfo.setcode == 9) {
				nCount = 4;
			}
		for (int i = 0; i < nCount; i++) {
			// Codes starting with 88 skip the average row without advancing nCurrPos, so no blank
			// gap is left.
			if ((code.startsWith("88")) && (i == 2))
				continue;
			pen.setColor(CONST.BLACKTXTCOLOR);
			// For m_bZs, the fifth row is labelled 成交额 but still shows the NowVol value.
			if ((i == 4) && (m_bZs))
				pParent.drawText("成交额", rc.left + 1.0f, nCurrPos + 15, pen);
			else
				pParent.drawText(labels[i], rc.left + 1.0f, nCurrPos + 15, pen);

			nCurrPos = nCurrPos + nSpace;
			pen.setColor(clrRet[i]);
			Public.drawRightString(pParent, pen, (int) rc.right, nCurrPos + 12,
					strRet[i]);
			nCurrPos = nCurrPos + nSpace;
		}
		pen.setColor(CONST.AXISCOLOR);
		pParent.drawLine(rc.left + 1, rc.top, rc.right, rc.top, pen);
		pParent.drawLine(rc.left + 1, rc.bottom, rc.right, rc.bottom, pen);
		pParent.drawLine(rc.right, rc.top, rc.right, rc.bottom, pen);
		pParent.drawLine(rc.left + 1, rc.top, rc.left + 1, rc.bottom, pen);
	}

	/**
	 * Draws the time bubble at the cursor while m_bExistFloatCursor is set; otherwise it only
	 * refreshes m_dPointPerMinute when that is still near zero and picks a label set. bAbsolute
	 * true places the ruler from m_rcIn; false uses 0,0 for a canvas already translated to the
	 * ruler strip.
	 */
	public void DrawXRule(Canvas pParent, Paint pen, boolean bAbsolute) {
		CRect rcAxis = new CRect();

		rcAxis.left = m_rcIn.left;
		if (bAbsolute) {
			rcAxis.top = m_rcIn.bottom - nTimeRulerHeight;
			rcAxis.left += 1.0f;
		} else {
			rcAxis.top = 0;
			rcAxis.left = 0;
		}
		rcAxis.right = rcAxis.left + nAxisLWidth;
		rcAxis.bottom = rcAxis.top + nTimeRulerHeight;

		String[] pAxis;
		if (Math.abs(m_dPointPerMinute) < 0.001) {
			m_dPointPerMinute = (double) m_nZstWidth / m_nMaxItem;
		}

		if (m_fz == bh) {
			pAxis = aBHTimeAxis;
		} else if ((m_fz == sc) || (m_fz == zc) || (m_fz == dc)) {
			pAxis = aQHTimeAxis;
		} else
			pAxis = aTimeAxis;

		if (m_bExistFloatCursor) {
			rcAxis.right = m_nFloatCursorX;
			rcAxis.left = rcAxis.right - nXFloatCursorWidth;

			// Maps cursor X back to an item count: with X 137, a 36-pixel axis strip and 2 pixels
			// per item, 101 / 2 + 1 truncates to 51. GetMinuteFromFZ turns that into a minute for
			// the label.
			int nAdded = (int) ((m_nFloatCursorX - nAxisLWidth) / m_dPointPerMinute + 1);
			String strTxt = Public.getTdxTimeStr(m_pGetData
					.GetMinuteFromFZ(nAdded, 1, m_fz));

			DrawSwim(pParent, pen, rcAxis, strTxt);

		}
	}

	/**
	 * Draws price labels for the base line and two steps above and below it, then the volume
	 * labels, on the sides chosen by the nDirection bits (0x01 left, 0x10 right). The price step
	 * is the distance from the base to m_dMaxPrice split into aAxis[0] / 2 = 2 parts: base 10.00
	 * and max 10.40 give labels 10.40, 10.20, 10.00, 9.80 and 9.60.
	 */
	public void DrawAxis(Canvas pParent, Paint pen, int nDirection) {
		boolean bLeft = true, bRight = true;
		pen.setColor(CONST.AXISCOLOR);
		bLeft = (nDirection & 0x01) != 0;
		bRight = (nDirection & 0x10) != 0;

		CRect rcL = new CRect(), rcR = new CRect();
		String strTxtTmp = null;
		// No labels are drawn before a base price is known, which also leaves m_yBasePrice
		// unchanged.
		if (m_dBasePrice < 0.0001)
			return;

		rcL.left = 0;
		rcL.top = nCaptionHeight / 2 + 2;
		rcL.right = nAxisLWidth;
		rcL.bottom = m_rcIn.bottom;
		rcR.SetRect(rcL.x, rcL.y, rcL.width(), rcL.height());
		rcR.right = nAxisRWidth;
		if (nDirection == 0x11) {
			rcR.left = m_rcIn.right - nAxisRWidth;
			rcR.right = rcR.left + nAxisRWidth;
		}

		double dZstStepPrice = (m_dMaxPrice - m_dBasePrice)
				/ (aAxis[0] / 2);

		float close = getClose(m_Hq);

		// For m_bZs, when the day high is less than 1% above the close, the step is sized so the
		// top label lands at 1.01 times the close.
		if (m_bZs && (m_Hq.Max - close) / close < 0.01) {
			dZstStepPrice = (close * 1.01 - m_dBasePrice) / (aAxis[0] / 2);
		} else {
			// Otherwise the step has a floor of 0.01, or 0.001 when m_bBGp is set.
			if (dZstStepPrice < 0.01 && m_bBGp == false) {
				dZstStepPrice = 0.01;
			} else if (dZstStepPrice < 0.001 && m_bBGp == true) {
				dZstStepPrice = 0.001; 
			}
		}
		// Rows are m_nZstHeight / 5, rounded. The base label sits two rows below the caption, and
		// m_yBasePrice records that row without the rcL.top offset.
		int nStepAxis = (int) ((double) m_nZstHeight / aAxis[0] + 0.5d);
		int y = (int) (rcL.top + (aAxis[0] / 2) * nStepAxis + nCaptionHeight);
		double dCurrAxis = m_dBasePrice;
		m_yBasePrice = (int) (nCaptionHeight + (aAxis[0] / 2) * nStepAxis);

		pen.setColor(CONST.BLACKTXTCOLOR);

		pen.setTypeface(CONST.NORMAL_FONT.getFont());
		pen.setTextSize(CONST.NORMAL_FONT.getSize());
		if (bLeft) {
			if (m_bBGp) {
				// Values above 1000 drop their decimals; the m_bBGp, m_bZs and plain branches all
				// format the same way.
				if (dCurrAxis > 1000.00)
					strTxtTmp = new DecimalFormat("#0").format(dCurrAxis);
				else
					strTxtTmp = df.format(dCurrAxis);

				Public.drawText(pParent, pen, strTxtTmp, (int) rcL.left, y,
						nAxisLWidth);
			} else if (m_bZs) {

				if (dCurrAxis > 1000.00)
					strTxtTmp = new DecimalFormat("#0").format(dCurrAxis);
				else
					strTxtTmp = df.format(dCurrAxis);
				Public.drawText(pParent, pen, strTxtTmp, (int) rcL.left, y,
						nAxisLWidth);
			} else {
				if (dCurrAxis > 1000.00)
					strTxtTmp = new DecimalFormat("#0").format(dCurrAxis);
				else
					strTxtTmp = df.format(dCurrAxis);
				Public.drawText(pParent, pen, strTxtTmp, (int) rcL.left, y,
						nAxisLWidth);
			}
		}
		if (bRight) {
			if (m_bBGp) {
				if (dCurrAxis > 1000.00)
					strTxtTmp = new DecimalFormat("#0").format(dCurrAxis);
				else
					strTxtTmp = df.format(dCurrAxis);
				Public.drawText(pParent, pen, strTxtTmp, (int) rcL.left, y,
						nAxisLWidth);
			} else if (m_bZs) {
				if (dCurrAxis > 1000.00)
					strTxtTmp = new DecimalFormat("#0").format(dCurrAxis);
				else
					strTxtTmp = df.format(dCurrAxis);
				Public.drawText(pParent, pen, strTxtTmp, (int) rcL.left, y,
						nAxisLWidth);
			} else {
				if (dCurrAxis > 1000.00)
					strTxtTmp = new DecimalFormat("#0").format(dCurrAxis);
				else
					strTxtTmp = df.format(dCurrAxis);
				Public.drawText(pParent, pen, strTxtTmp, (int) rcL.left, y,
						nAxisLWidth);
			}
		}

		// Labels above the base use KPCOLOR and those below use VOLGREENCOLOR; the base label uses
		// BLACKTXTCOLOR.
		pen.setColor(CONST.KPCOLOR);
		for (int i = 0; i < aAxis[0] / 2; i++) {
			y = y - nStepAxis;
			dCurrAxis += dZstStepPrice;
			if (bLeft) {
				if (m_bBGp) {

					if (dCurrAxis > 1000.00)
						strTxtTmp = new DecimalFormat("#0").format(dCurrAxis);
					else
						strTxtTmp = df.format(dCurrAxis);
					Public.drawText(pParent, pen, strTxtTmp, (int) rcL.left, y,
							nAxisLWidth);
				} else if (m_bZs) {
					if (dCurrAxis > 1000.00)
						strTxtTmp = new DecimalFormat("#0").format(dCurrAxis);
					else
						strTxtTmp = df.format(dCurrAxis);
					Public.drawText(pParent, pen, strTxtTmp, (int) rcL.left, y,
							nAxisLWidth);
				} else {
					if (dCurrAxis > 1000.00)
						strTxtTmp = new DecimalFormat("#0").format(dCurrAxis);
					else
						strTxtTmp = df.format(dCurrAxis);
					Public.drawText(pParent, pen, strTxtTmp, (int) rcL.left, y,
							nAxisLWidth);
				}
			}

			if (bRight) {
				if (m_bBGp) {
					if (dCurrAxis > 1000.00)
						strTxtTmp = new DecimalFormat("#0").format(dCurrAxis);
					else
						strTxtTmp = df.format(dCurrAxis);
					Public.drawText(pParent, pen, strTxtTmp, (int) rcL.left, y,
							nAxisLWidth);
				} else if (m_bZs) {
					if (dCurrAxis > 1000.00)
						strTxtTmp = new DecimalFormat("#0").format(dCurrAxis);
					else
						strTxtTmp = df.format(dCurrAxis);
					Public.drawText(pParent, pen, strTxtTmp, (int) rcL.left, y,
							nAxisLWidth);
				} else {
					if (dCurrAxis > 1000.00)
						strTxtTmp = new DecimalFormat("#0").format(dCurrAxis);
					else
						strTxtTmp = df.format(dCurrAxis);
					Public.drawText(pParent, pen, strTxtTmp, (int) rcL.left, y,
							nAxisLWidth);
				}
			}
		}

		y = (int) (rcL.top + (aAxis[0] / 2) * nStepAxis + nCaptionHeight);
		dCurrAxis = m_dBasePrice;
		pen.setColor(CONST.VOLGREENCOLOR);
		for (int i = 0; i < aAxis[0] / 2; i++) {
			y = y + nStepAxis;
			dCurrAxis -= dZstStepPrice;
			if (bLeft) {
				if (m_bBGp) {
					if (dCurrAxis > 1000.00)
						strTxtTmp = new DecimalFormat("#0").format(dCurrAxis);
					else
						strTxtTmp = df.format(dCurrAxis);
					Public.drawText(pParent, pen, strTxtTmp, (int) rcL.left, y,
							nAxisLWidth);

				} else if (m_bZs) {
					if (dCurrAxis > 1000.00)
						strTxtTmp = new DecimalFormat("#0").format(dCurrAxis);
					else
						strTxtTmp = df.format(dCurrAxis);
					Public.drawText(pParent, pen, strTxtTmp, (int) rcL.left, y,
							nAxisLWidth);
				} else {
					if (dCurrAxis > 1000.00)
						strTxtTmp = new DecimalFormat("#0").format(dCurrAxis);
					else
						strTxtTmp = df.format(dCurrAxis);
					Public.drawText(pParent, pen, strTxtTmp, (int) rcL.left, y,
							nAxisLWidth);
				}
			}
			if (bRight) {
				if (m_bBGp) {
					if (dCurrAxis > 1000.00)
						strTxtTmp = new DecimalFormat("#0").format(dCurrAxis);
					else
						strTxtTmp = df.format(dCurrAxis);
					Public.drawText(pParent, pen, strTxtTmp, (int) rcL.left, y,
							nAxisLWidth);
				} else if (m_bZs) {
					if (dCurrAxis > 1000.00)
						strTxtTmp = new DecimalFormat("#0").format(dCurrAxis);
					else
						strTxtTmp = df.format(dCurrAxis);
					Public.drawText(pParent, pen, strTxtTmp, (int) rcL.left, y,
							nAxisLWidth);
				} else {
					if (dCurrAxis > 1000.00)
						strTxtTmp = new DecimalFormat("#0").format(dCurrAxis);
					else
						strTxtTmp = df.format(dCurrAxis);
					Public.drawText(pParent, pen, strTxtTmp, (int) rcL.left, y,
							nAxisLWidth);
				}
			}

		}

		// Volume labels start at m_lMaxVol and drop by m_lVolStep per row, over the two rows of
		// aAxis[1]. A top of 1100 with a step of 550 gives 1100 and 550, as formatted by
		// UIHelper.formatVolume.
		y = (int) (m_nZstHeight + nCaptionHeight + 12 + splitHeight);
		long lCurrAxis = m_lMaxVol;
		nStepAxis = (int) ((double) m_nVolHeight / aAxis[1] + 0.5d);
		pen.setColor(CONST.AVGPRICECOLOR);
		for (int i = 0; i < aAxis[1]; i++) {
			if (bLeft) {
				Public.drawText(pParent, pen,
						UIHelper.formatVolume(lCurrAxis), (int) rcL.left, y,
						nAxisLWidth);
			}
			if (bRight) {
				Public.drawText(pParent, pen,
						UIHelper.formatVolume(lCurrAxis), (int) rcL.left, y,
						nAxisLWidth);
			}
			lCurrAxis -= m_lVolStep;
			y += nStepAxis;
		}

		// The info box appears only for a touch cross, on the side whose bit is set.
		if (bLeft && m_bExistCross && m_bExistFloatCursor) {
			DrawInfo(pParent, pen, -1);
		}
		if (bRight && m_bExistCross && m_bExistFloatCursor) {
			DrawInfo(pParent, pen, 1);
		}
	}

	/**
	 * Paints the rectangle in BLUECOLOR and then in AXISCOLOR using the pen's current style, then
	 * writes the text one pixel in from the left, with its baseline 13 pixels below the top.
	 */
	public void DrawSwim(Canvas pParent, Paint pen, CRect rc, String strTxt) {
		pen.setColor(CONST.BLUECOLOR);
		pParent.drawRect(rc.left, rc.top, rc.left + rc.width(),
				rc.top + rc.height(), pen);
		pen.setColor(CONST.AXISCOLOR);
		pParent.drawRect(rc.left, rc.top, rc.left + rc.width(),
				rc.top + rc.height(), pen);
		pen.setColor(CONST.BLACKTXTCOLOR);
		pParent.drawText(strTxt, rc.left + 1.0f, rc.top + 1.0f + 12, pen);
	}

	/**
	 * Inverse of GetXFromItem: X minus the left axis strip, clamped at 0, divided by pixels per
	 * item and truncated. X 137 with a 36-pixel strip and 2 pixels per item gives item 50, and any
	 * X left of the strip gives 0.
	 */
	public int GetTimeFromX(double x) {
		double dRet;
		dRet = Math.max(0.0, x - nAxisLWidth);

		return (int) (dRet / m_dPointPerMinute);
	}

	/**
	 * Converts a Y position to a value label. In the price panel it interpolates linearly: the
	 * upper half between m_dMaxPrice and the base, the lower half between the base and
	 * m_dMinPrice. In the volume panel it scales the height above the panel bottom against
	 * m_lMaxVol. Returns null for a Y outside both panels.
	 */
	public String GetYValueByPos(int yPos) {
		String strRet = null;

		double dVal;
		int yUpLevel = (int) (0 + m_rcIn.top + nCaptionHeight);
		int yDownLevel = yUpLevel + m_nZstHeight;

		if ((yPos >= yUpLevel) && (yPos <= yDownLevel)) {
			if (yPos < nCaptionHeight + m_nZstHeight / 2) {
				int yTmp = yPos - yUpLevel;
				dVal = m_dMaxPrice - (m_dMaxPrice - m_dBasePrice) * yTmp
						/ (m_nZstHeight / 2);
			} else {
				int yTmp = yPos - yUpLevel - m_nZstHeight / 2;
				dVal = m_dBasePrice - (m_dBasePrice - m_dMinPrice) * yTmp
						/ (m_nZstHeight / 2);
			}
			// Three decimals for m_bBGp, none for m_bZs and two otherwise, each padded to eight
			// characters.
			if (m_bBGp) {
				strRet = new PrintfFormat("%8.3f").sprintf(dVal);
			} else if (m_bZs) {
				strRet = new PrintfFormat("%8.0f").sprintf(dVal);
			} else {
				strRet = new PrintfFormat("%8.2f").sprintf(dVal);
			}
		} else if ((yPos > yDownLevel)
				&& (yPos < m_nVolHeight + yDownLevel)) {
			dVal = (m_rcIn.bottom - nTimeRulerHeight - splitHeight - yPos)
					* m_lMaxVol / m_nVolHeight;

			if (m_bZs)
				dVal = dVal / 100.00;

			strRet = new PrintfFormat("%8.0f").sprintf(dVal);
		}

		return strRet;
	}

	/**
	 * Maps an item index to X: index times pixels per item plus 1, capped at the panel width, plus
	 * the left axis strip. Item 50 at 2 pixels per item with a 36-pixel strip gives 101 + 36 =
	 * 137.
	 */
	public int GetXFromItem(int nItem) {
		double dRet = ((double) nItem * m_dPointPerMinute) + 1;

		if (dRet > m_nZstWidth) {
			dRet = m_nZstWidth;
		}

		return nAxisLWidth + (int) dRet;
	}

	/**
	 * With bInZst, maps a price linearly so m_dMaxPrice sits at the panel top and m_dMinPrice at
	 * its bottom: max 10.40, min 9.60, a 560-pixel panel and a 20-pixel caption put 10.00 at 20 +
	 * 0.40 * 560 / 0.80 = 300. Otherwise it maps a volume in the lower panel, with m_lMaxVol at
	 * its top, shifted up by 3 pixels.
	 */
	public int GetYFromValue(double dValue, boolean bInZst) {
		if (bInZst) {
			return (int) (0 + nCaptionHeight + (m_dMaxPrice - dValue)
					* m_nZstHeight / (m_dMaxPrice - m_dMinPrice));
		} else {
			return (int) ((m_lMaxVol - dValue) * m_nVolHeight / m_lMaxVol - 3)
					+ m_nZstHeight + nCaptionHeight + splitHeight;
		}
	}

	/**
	 * Draws the grid: 20 vertical divisions (m_nSects * 4) in each panel, with every fourth line
	 * solid and doubled and the rest dotted, then the horizontal lines and panel borders. A width
	 * of 480 gives a 24-pixel step and solid lines at i = 0, 4, 8, 12, 16 and 20.
	 */
	public void DrawFrame(Canvas pParent, Paint pen) {

		int nCurrPos, nStep;
		int sects = m_nSects * 4;
		nCurrPos = nAxisLWidth + 1;
		int y = nCaptionHeight;
		int endy = nCaptionHeight + m_nZstHeight;
		nStep = (int) (((double) m_nZstWidth / sects) + 0.5d);
		pen.setColor(CONST.AXISCOLOR);

		for (int i = 0; i <= sects; i++) {
			int nEndPos = nCurrPos;
			if ((i % 4) == 0) {
				pParent.drawLine(nCurrPos, y, nEndPos, endy, pen);
				pParent.drawLine(nCurrPos + 1, y, nEndPos + 1, endy, pen);
			} else {

				Public.drawDotLine(pParent, pen, nCurrPos, y, nEndPos, endy,
						false);
			}
			nCurrPos += nStep;
		}

		nCurrPos = nAxisLWidth + 1;
		y = (int) (0 + m_rcIn.bottom - nTimeRulerHeight - m_nVolHeight);
		endy = (int) (0 + m_rcIn.bottom - nTimeRulerHeight);
		nStep = (int) (((double) m_nZstWidth / sects) + 0.5d);
		pen.setColor(CONST.AXISCOLOR);
		for (int i = 0; i <= sects; i++) {
			int nEndPos = nCurrPos;
			if ((i % 4) == 0) {
				pParent.drawLine(nCurrPos, y, nEndPos, endy, pen);
				pParent.drawLine(nCurrPos + 1, y, nEndPos + 1, endy, pen);
			} else {
				Public.drawDotLine(pParent, pen, nCurrPos, y, nEndPos, endy,
						false);
			}
			nCurrPos += nStep;
		}

		nCurrPos = nAxisLWidth + 1;
		y = nCaptionHeight;
		endy = nCaptionHeight + m_nZstHeight;

		// Pass j = 0 draws the five price rows from the caption down; pass j = 1 restarts below
		// the gap and draws the two volume rows.
		for (int j = 0; j < 2; j++) {
			if (j == 0) {
				nStep = (int) (((double) m_nZstHeight / aAxis[j]) + 0.5d);
			} else {
				nStep = (int) (((double) m_nVolHeight / aAxis[j]) + 0.5d);
			}
			nCurrPos = nAxisLWidth;
			int nEndPos = nAxisLWidth + m_nZstWidth;

			if (j == 1) {
				y = nCaptionHeight + m_nZstHeight + splitHeight;
			}
			for (int i = 0; i < aAxis[j]; i++) {
				endy = y;
				if ((i == 0 && j == 1) || ((i == aAxis[j]) && (j == 0))
						|| (i == 0)) {
					pParent.drawLine(nCurrPos, y, nEndPos, endy, pen);
				} else {
					pParent.drawLine(nCurrPos, y, nEndPos, endy, pen);
				}
				y += nStep;
			}
		}

		int nStartPos = nAxisLWidth;
		int nEndPos = nAxisLWidth + m_nZstWidth;
		// A doubled line closes the bottom of the price panel; the right edges of both panels and
		// the ruler's top line follow.
		y = nCaptionHeight + m_nZstHeight;
		pParent.drawLine(nStartPos, y, nEndPos, y, pen);
		pParent.drawLine(nStartPos, y + 1, nEndPos, y + 1, pen);

		pParent.drawLine(m_rcIn.right - 1.0f, nCaptionHeight,
				m_rcIn.right - 1.0f, nCaptionHeight + m_nZstHeight,
				pen);

		pParent.drawLine(m_rcIn.right - 1.0f, (int) (m_rcIn.bottom
				- nTimeRulerHeight - m_nVolHeight),
				m_rcIn.right - 1.0f,
				m_rcIn.bottom - nTimeRulerHeight, pen);

		pParent.drawLine(nAxisLWidth, m_rcIn.bottom - nTimeRulerHeight,
				m_rcIn.right,
				m_rcIn.bottom - nTimeRulerHeight, pen);

	}

	/**
	 * Writes the name, the latest price and, where shown, the latest average in one row; each
	 * piece is placed after the measured width of the previous one plus 4 pixels.
	 */
	public void DrawCaption(Canvas pParent, Paint pen) {
		int nXPos = nAxisLWidth + 2;

		pen.setColor(CONST.BLACKTXTCOLOR);
		pen.setTypeface(CONST.NORMAL_FONT.getFont());
		pen.setTextSize(CONST.NORMAL_FONT.getSize());
		String Name = "";

		try {
			// Name bytes are decoded as GBK; if the charset is unsupported, the name stays empty.
			Name = new String(m_pStkInfo.Name, "GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// The latest item is m_nCurrMinute - 1, or item 0 before any item is loaded.
		String now = df
				.format(m_MinuteData[m_nCurrMinute > 0 ? m_nCurrMinute - 1 : 0].Now);
		String avg = df
				.format(m_MinuteData[m_nCurrMinute > 0 ? m_nCurrMinute - 1 : 0].Average);
		int nowVol = m_MinuteData[m_nCurrMinute > 0 ? m_nCurrMinute - 1 : 0].NowVol;

		pParent.drawText(Name, nXPos, nCaptionHeight - 10, pen);
		nXPos += pen.measureText(Name) + 4;

		pen.setColor(CONST.BLACKTXTCOLOR);
		pParent.drawText("现价:", nXPos, nCaptionHeight - 10, pen);
		nXPos += pen.measureText("现价:") + 4;
		pen.setColor(CONST.NOWPRICECOLOR);
		pParent.drawText(now.trim(), nXPos, nCaptionHeight - 10, pen);
		nXPos += pen.measureText(now) + 4;

		// Setcodes 9 and 10 and codes starting with 88 show no average; DrawZst also skips the
		// average line for them.
		if (!((m_pStkInfo.setcode == 10) || (m_pStkInfo.setcode == 9) || new String(
				m_pStkInfo.Code).startsWith("88"))) {
			pen.setColor(CONST.BLACKTXTCOLOR);
			pParent.drawText("均价:", nXPos, nCaptionHeight - 10, pen);
			nXPos += pen.measureText("均价:") + 4;
			pen.setColor(CONST.AVGPRICECOLOR);
			pParent.drawText(avg.trim(), nXPos, nCaptionHeight - 10, pen);
		}
	}

	/**
	 * Draws the average line, the price line with the shaded area under it, and the volume bars.
	 * Both lines share the x and y arrays: the average pass fills points 1 to m_nCurrMinute - 1
	 * and is drawn, then the price pass overwrites those points.
	 */
	public void DrawZst(Canvas pParent, Paint pen) {
		pen.setStyle(Paint.Style.STROKE);// 设置填充式样为描边
		int[] x = new int[1500];
		int[] y = new int[1500];

		double zstStep = m_nZstHeight / aAxis[0];

		// Nothing is drawn until a base price and a first average exist; CalcIt fills a missing
		// first average from the close.
		if (m_dBasePrice < 0.001 || (m_MinuteData[0].Average < 0.0001)) {

			return;
		}
		// Point 0 is the first item's price, and both lines start there.
		x[0] = GetXFromItem(0);
		y[0] = GetYFromValue(m_MinuteData[0].Now, true);

		String code = new String(m_pStkInfo.Code);

		if (!((m_pStkInfo.setcode == 10) || (m_pStkInfo.setcode == 9) || code
				.startsWith("88"))) {
			// 均线
			for (int i = 0; (i < m_nCurrMinute) && (i <= m_nCurrMinute - 2); i++) {
				if (m_MinuteData[i].Average < 0.1) {
					continue;
				}
				x[i + 1] = GetXFromItem(i + 1);
				y[i + 1] = GetYFromValue(m_MinuteData[i + 1].Average, true);
			}

			pen.setColor(CONST.AVGPRICECOLOR);
			pen.setStrokeWidth(2f);
			Path path1 = new Path();
			for (int i = 0; i < m_nCurrMinute; i++) {
				if (i == 0) {
					path1.moveTo(x[i], y[i]);
				} else {
					path1.lineTo(x[i], y[i]);
				}
			}
			pParent.drawPath(path1, pen);
		}

		for (int i = 0; (i < m_nCurrMinute) && (i <= m_nCurrMinute - 2); i++) {
			if (m_MinuteData[i].Now < 0.1) {
				continue;
			}
			x[i + 1] = GetXFromItem(i + 1);
			y[i + 1] = GetYFromValue(m_MinuteData[i + 1].Now, true);
		}

		pen.setColor(CONST.NOWPRICECOLOR);
		pen.setStrokeWidth(2f);
		Path path = new Path();
		for (int i = 0; i < m_nCurrMinute; i++) {
			if (i == 0) {
				path.moveTo(x[i], y[i]);
			} else {
				path.lineTo(x[i], y[i]);
			}
		}

		pParent.drawPath(path, pen);

		// The price path is closed down to the bottom of the price panel and back to point 0, then
		// filled with a translucent color to shade the area under the line.
		pen.setARGB(150, 225, 235, 242);

		pen.setStyle(Paint.Style.FILL);// 设置填充式样为填充

		path.lineTo(x[m_nCurrMinute - 1], m_rcIn.bottom - nTimeRulerHeight
				- m_nVolHeight - splitHeight);
		path.lineTo(x[0], m_rcIn.bottom - nTimeRulerHeight - m_nVolHeight
				- splitHeight);
		path.lineTo(x[0], y[0]);

		pParent.drawPath(path, pen);
		// Bars rise from the bottom of the volume panel. Only items with volume of at least 0.1
		// whose top lies above that bottom are drawn.
		int y1 = (int) (m_rcIn.bottom - nTimeRulerHeight);
		for (int i = 0; i < m_nCurrMinute; i++) {
			if (m_MinuteData[i].NowVol < 0.1) {
				continue;
			}
			int y2 = GetYFromValue(m_MinuteData[i].NowVol, false);

			if (y2 < y1) {
				// The first bar is colored against m_pStkInfo.Close and later bars against the
				// previous item's price: red for up, green for down, VOLCLOSECOLOR when unchanged.
				if (i == 0) {
					if (m_MinuteData[i].Now > m_pStkInfo.Close) {
						pen.setColor(CONST.VOLREDCOLOR);
					} else if (m_MinuteData[i].Now < m_pStkInfo.Close) {
						pen.setColor(CONST.VOLGREENCOLOR);
					} else {
						pen.setColor(CONST.VOLCLOSECOLOR);
					}
				} else {
					if (m_MinuteData[i].Now > m_MinuteData[i - 1].Now) {
						pen.setColor(CONST.VOLREDCOLOR);
					} else if (m_MinuteData[i].Now < m_MinuteData[i - 1].Now) {
						pen.setColor(CONST.VOLGREENCOLOR);
					} else {
						pen.setColor(CONST.VOLCLOSECOLOR);
					}
				}

				pParent.drawLine(x[i], y1, x[i], y2, pen);
			}
		}

		pen.setColor(CONST.AXISCOLOR);
		pParent.drawLine(nAxisLWidth, m_rcIn.bottom - nTimeRulerHeight,
				m_rcIn.right,
				m_rcIn.bottom - nTimeRulerHeight, pen);

		pen.setStyle(Paint.Style.FILL);// 设置填充式样为填充
	}

	/**
	 * Cleans the minute items and sets the scales. It fills each item's Minute, replaces zero or
	 * stray averages and zero prices, builds a price range centered on m_dBasePrice with a minimum
	 * step per division, and then sets m_lMaxVol and m_lVolStep.
	 */
	public void CalcIt() {
		double dMax, dMin, tmp;

		float close = getClose(m_Hq);


	    // The starting range is the day's high and low from the quote, or the reference close when
	    // they are unset, widened by each item's price.
	    dMax = (m_Hq.Max > 0.001 ? m_Hq.Max : close) ;
	    dMin = (m_Hq.Min > 0.001 ? m_Hq.Min : close);

		int i = 0;
		boolean bUpdateMinMax = true;

		for (i = 0; i < m_nCurrMinute; i++) {
			dMax = Math.max(dMax, m_MinuteData[i].Now);
			dMin = Math.min(dMin, m_MinuteData[i].Now);

			m_MinuteData[i].Minute = (short) m_pGetData.GetMinuteFromFZ(i, 1,
					m_fz);
		}

		// dTmp here only sets the tolerance for stray averages: at least 1% of the base for m_bZs,
		// 0.2% otherwise.
		double dTmp = Math.max(Math.abs(dMax - m_dBasePrice),
				Math.abs(dMin - m_dBasePrice));

		if (m_bZs)
			dTmp = Math.max(dTmp, 0.01 * m_dBasePrice);
		else
			dTmp = Math.max(dTmp, 0.002 * m_dBasePrice);

		// A missing first price is seeded with the close, so the forward fill below has a value to
		// copy.
		if (m_MinuteData[0].Now < 0.001) {
			m_MinuteData[0].Minute = (short) m_pGetData.GetMinuteFromFZ(0, 1,
					m_fz);
			m_MinuteData[0].Now = close;
			m_MinuteData[0].Average = close;
		}

		// An average farther from the base than 15% of the base plus dTmp is replaced. With base
		// 10.00 and dTmp 0.50 the limit is 2.00, so an average of 12.60 becomes the close for item
		// 0, or the previous item's average for later items.
		if (m_MinuteData[0].Average < 0.001
				|| (Math.abs(m_MinuteData[0].Average - m_dBasePrice) > 0.15
						* m_dBasePrice + dTmp)) {
			m_MinuteData[0].Average = close;
		}

		for (i = 1; i < m_nCurrMinute; i++) {
			if (m_MinuteData[i].Average < 0.001
					|| (Math.abs(m_MinuteData[i].Average - m_dBasePrice) > 0.15
							* m_dBasePrice + dTmp)) {
				m_MinuteData[i].Average = m_MinuteData[i - 1].Average;
			}
		}
		
        //仅仅计算均价和现价最大和最小，用来确定 最大最小
		dMax = Math.max(m_MinuteData[0].Average, m_MinuteData[0].Now);
		dMin = Math.min(m_MinuteData[0].Average, m_MinuteData[0].Now);
		
        // 现价为0时沿用上一分钟的现价
		for (i = 1; i < m_nCurrMinute; i++) {
			if (m_MinuteData[i].Now < 0.0001) {
				m_MinuteData[i].Now = m_MinuteData[i - 1].Now;
			}
			tmp = Math.max(m_MinuteData[i].Average, m_MinuteData[i].Now);
			if (dMax < tmp)
				dMax = tmp;
			tmp = Math.min(m_MinuteData[i].Average, m_MinuteData[i].Now);
			if (dMin > tmp)
				dMin = tmp;
		}

		// The range is made symmetric around the base using the larger deviation, then widened to
		// include the close; a low at or below zero, or above the close, is replaced by the close.
		dTmp = Math.max(Math.abs(dMax - m_dBasePrice),
				Math.abs(dMin - m_dBasePrice));
		
		if (m_bZs){
		    dTmp = Math.max(dTmp, 0.01 * m_dBasePrice);
		}else{
		    dTmp = Math.max(dTmp, 0.002 * m_dBasePrice);
		}
		dMax = m_dBasePrice + dTmp;
		dMin = m_dBasePrice - dTmp;


		if (dMax < close)
			dMax = close;
		if (dMin > close || dMin <= 0.0)
			dMin = close;

		// tmp is the price per division over aAxis[0] = 5 divisions. If it falls below 1.00 for
		// m_bZs, 0.01 normally or 0.001 with m_bBGp, the range is rebuilt as the base plus or
		// minus 2.5 steps: base 10.00 with a 9.98 to 10.02 range gives 0.008, raised to 0.01, so
		// the range becomes 9.975 to 10.025.
		tmp = (dMax - dMin) / aAxis[0];
		
		if (m_bZs && tmp < 1.00){
		    tmp = 1.00;
		}else if (tmp < 0.01 && !m_bBGp){
		    tmp = 0.01;
		}else if (tmp < 0.001 && m_bBGp){
		    tmp = 0.001; 
		}else{
		    bUpdateMinMax = false;
		}
		

        if (bUpdateMinMax){
            dMax = (m_dBasePrice + aAxis[0]*tmp/2.00);
            dMin = (m_dBasePrice - aAxis[0]*tmp/2.00);

            dTmp = (dMax + dMin) / 2.00;
            if (dTmp - m_dBasePrice > 0.01){
                dMin = m_dBasePrice * 2.0 - dMax;
            }else if (dTmp - m_dBasePrice < -0.01){
                dMax = m_dBasePrice * 2.0 - dMin;
            }
        }

		tmp = (dMax - dMin) / aAxis[0];

		// The second pass repeats the step floors. For m_bZs, a day high less than 1% above the
		// close fixes the range at the base plus or minus 1% of the close, and a range narrower
		// than 2% of dMax uses a step of 1% of the close. Neither m_bZs branch sets bUpdateMinMax,
		// so their step is applied only if the first pass raised the step.
		if (m_bZs && ((m_Hq.Max - close) / close) < 0.01) {
			// 昨收指数
			// 则认定最大值与最小值为2 * 1%
			tmp = (1.0 * close) * 0.01 * 2.00 / aAxis[0];
		} else if (m_bZs && ((dMax - dMin) / (2 * dMax)) < 0.01) {
			tmp = close * 1.00 / 100;
		} else {
			if (tmp < 0.01 && !m_bBGp)
				tmp = 0.01;
			else if (tmp < 0.001 && m_bBGp)
				tmp = 0.001;
			else
				bUpdateMinMax = false;
		}
		
		if (bUpdateMinMax){
			dMax = m_dBasePrice + aAxis[0]*tmp/2.00;
			dMin = m_dBasePrice - aAxis[0]*tmp/2.00;

			dTmp = (dMax + dMin) / 2.00;
			if (dTmp - m_dBasePrice > 0.01){
				dMin = m_dBasePrice * 2.0 - dMax;
				}
			else if (dTmp - m_dBasePrice < -0.01){
				dMax = m_dBasePrice * 2.0 - dMin;
				}
			}
		m_dMaxPrice = dMax;
		m_dMinPrice = dMin;

		// The volume scale gets 10% headroom over the largest bar, so a peak of 1000 gives a top
		// of 1100 and a step of 550.
		m_lMaxVol = 0;
		for (i = 0; i < m_nCurrMinute; i++) {
			if (m_lMaxVol < m_MinuteData[i].NowVol)
				m_lMaxVol = m_MinuteData[i].NowVol;
		}
		m_lMaxVol = (long) (m_lMaxVol * 1.1);
		m_lVolStep = m_lMaxVol / aAxis[1];
	}

	/**
	 * Rewrites the last minute item, at index m_nCurrMinute - 1, from the live quote in m_Hq, then
	 * reruns CalcIt; nothing happens before any item exists.
	 */
	void DTWH_currMinute() {
		long earlierVol;

		if (m_nCurrMinute == 0)
			return;
		m_MinuteData[m_nCurrMinute - 1].Minute = (short) m_pGetData
				.GetMinuteFromFZ(m_nCurrMinute - 1, 1, m_fz);

		// A quote without a price falls back to the close for the first item, or otherwise to the
		// item before.
		if (m_Hq.Now < 0.0001) {
			if (m_nCurrMinute < 2) {
				m_Hq.Now = m_Hq.Close;
			} else {
				m_Hq.Now = m_MinuteData[m_nCurrMinute - 2].Now;
			}
		}

		m_MinuteData[m_nCurrMinute - 1].Now = m_Hq.Now;
		m_MinuteData[m_nCurrMinute - 1].Lead = m_Hq.Sell;

		// For m_bZs only the first level of bid and ask volume is kept; otherwise the first three
		// levels are summed.
		if (m_bZs) {
			m_MinuteData[m_nCurrMinute - 1].Buyv = m_Hq.Buyv[0];
			m_MinuteData[m_nCurrMinute - 1].Sellv = m_Hq.Sellv[0];
		} else {
			m_MinuteData[m_nCurrMinute - 1].Buyv = m_Hq.Buyv[0] + m_Hq.Buyv[1]
					+ m_Hq.Buyv[2];
			m_MinuteData[m_nCurrMinute - 1].Sellv = m_Hq.Sellv[0]
					+ m_Hq.Sellv[1] + m_Hq.Sellv[2];

		}

		m_MinuteData[m_nCurrMinute - 1].Average = Public.cal_averagetmp(
				m_pStkInfo, m_Hq);
		// For m_bZs, when Sellp[2] is positive, the average is scaled by Close / Sellp[2].
		if (m_bZs) {
			if (m_Hq.Sellp[2] > 0.0001) {
				m_MinuteData[m_nCurrMinute - 1].Average = m_MinuteData[m_nCurrMinute - 1].Average
						* (m_Hq.Close / m_Hq.Sellp[2]);
			}
		}

		// The quote's volume is treated as a running total, so the last item gets it minus the sum
		// of all earlier items, floored at 0: 50000 against 48000 earlier gives 2000. For m_bZs,
		// Amount divided by 10000 is used instead.
		earlierVol = 0;
		for (int i = 0; i < m_nCurrMinute - 1; i++)
			earlierVol += m_MinuteData[i].NowVol;

		if (m_bZs) {
			m_MinuteData[m_nCurrMinute - 1].NowVol = (int) Math.max(0L, (long) (m_Hq.Amount / 10000.0f
					- earlierVol));
		} else {
			m_MinuteData[m_nCurrMinute - 1].NowVol = (int) Math.max(0, m_Hq.Volume - earlierVol);
		}

		CalcIt();

	}

	 /**
	  * Reference close for scaling: Sellp[4] for setcodes 7, 8, 9 and 10, and the quote's Close
	  * for all others.
	  */
	 private float getClose(sim_hqinfo hq) {
	        float close;
	        if(hq.setcode == 7 || hq.setcode == 8|| hq.setcode == 9|| hq.setcode == 10){
	            close = hq.Sellp[4];
	        }else{
	            close = hq.Close;
	        }
	        return close;
	    }
}
