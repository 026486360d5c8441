/*
 * Drives EZst through a SurfaceHolder built as a dynamic proxy that records each canvas handed out
 * by lockCanvas and each one passed to unlockCanvasAndPost, so a test can count redraws without a
 * real surface. Before each test the chart is sized to 480 by 600. The tests then check three
 * things: cursor keys draw nothing before any minute exists, a touch locks and posts exactly one
 * canvas, and the price path spans the Y positions of the two prices it was given.
 */
package com.jalrovel.fzh.stock;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.SurfaceHolder;

import com.jalrovel.fzh.stock.bean.sim_codeinfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** The minute chart on a surface whose canvases are kept: those locked and those posted. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EZstTest {
	/**
	 * Filled only by the proxy below; comparing the two lists shows whether every locked canvas
	 * was also posted, in the same order.
	 */
	private final List<Canvas> locked = new ArrayList<Canvas>(), posted = new ArrayList<Canvas>();
	/**
	 * Every SurfaceHolder method other than the two handled below returns null from the proxy.
	 */
	private final EZst zst = new EZst(null, (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
			new Class<?>[] { SurfaceHolder.class }, (o, m, a) -> {
				// Each lock gets a fresh bitmap-backed canvas of the same 480 by 600 size as the
				// rect set in setUp; add always returns true, so the ternary always yields the
				// canvas just added.
				if (m.getName().equals("lockCanvas"))
					return locked.add(new Canvas(Bitmap.createBitmap(480, 600, Bitmap.Config.ARGB_8888)))
							? locked.get(locked.size() - 1) : null;
				if (m.getName().equals("unlockCanvasAndPost"))
					posted.add((Canvas) a[0]);
				return null;
			}), 0, RuntimeEnvironment.getApplication());

	@Before
	public void setUp() {
		// Runs before each test, so every EZst starts with the same rect as the proxy's canvases.
		zst.SetRect(0, 0, 480, 600);
	}

	@Test
	public void cursorKeysBeforeTheFirstMinuteDoNothing() {
		zst.ProcessMsg(256, 37, 0); // left
		zst.ProcessMsg(256, -1, 0); // to the end
		// No canvas was locked, so neither key press led to a redraw.
		assertEquals(0, locked.size());
	}

	@Test
	public void touchBeforeTheFirstRedrawStillPostsTheCanvas() {
		// The packed argument holds 200 in its upper 16 bits and 240 in its lower 16.
		zst.ProcessMsg(512, 0, (200 << 16) | 240); // inside the chart; no bitmap kept yet
		assertEquals(1, locked.size());
		// Equal lists mean the one locked canvas is also the one posted, so the surface is not
		// left locked.
		assertEquals(locked, posted);
	}

	@Test
	public void priceLineDrawsEachMinuteAtItsOwnPrice() {
		// Sets private fields by name to build a two-minute day with base price 10 in a 9 to 11
		// range on a 400 by 200 chart, without loading any data.
		for (Object[] f : new Object[][] { { "m_nCurrMinute", 2 }, { "m_dBasePrice", 10.0 }, { "m_dMaxPrice", 11.0 },
				{ "m_dMinPrice", 9.0 }, { "m_nZstHeight", 200 }, { "m_nZstWidth", 400 }, { "m_dPointPerMinute", 2.0 } })
			ReflectionHelpers.setField(zst, (String) f[0], f[1]);
		zst.m_pStkInfo = new sim_codeinfo();
		// Minute 0 is at 10 and minute 1 at 11, so the path should rise from the base price to the
		// maximum.
		zst.m_MinuteData[0].Now = zst.m_MinuteData[0].Average = 10;
		zst.m_MinuteData[1].Now = zst.m_MinuteData[1].Average = 11;
		List<Path> price = new ArrayList<Path>();
		// The canvas subclass keeps only the paths drawn in the now-price colour, copying each one
		// at the moment it is drawn.
		zst.DrawZst(new Canvas(Bitmap.createBitmap(480, 600, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawPath(Path path, Paint paint) {
				if (paint.getColor() == CONST.NOWPRICECOLOR)
					price.add(new Path(path));
			}
		}, new Paint());
		RectF b = new RectF();
		// Canvas Y grows downward, so the top of the bounds must match the higher price 11 and the
		// bottom the base 10; the 0.5 tolerance absorbs float rounding.
		price.get(0).computeBounds(b, true);
		assertEquals(zst.GetYFromValue(11, true), b.top, 0.5f); // the second minute's 11
		assertEquals(zst.GetYFromValue(10, true), b.bottom, 0.5f);
	}
}
