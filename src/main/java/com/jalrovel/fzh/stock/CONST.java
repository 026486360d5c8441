package com.jalrovel.fzh.stock;

import android.content.res.Resources;
import android.graphics.Typeface;

/**
 * Chart colours (ARGB for Paint.setColor) and the caption font. The chart is drawn light:
 * BLACK_COLOR is the chart background and BLACKTXTCOLOR its text.
 */
public class CONST {
	public static final int BLACK_COLOR = 0xFFFFFFFF;		// 背景
	public static final int BLACKTXTCOLOR = 0xFF222222;		// 文字
	public static final int AXISCOLOR = 0xFFC8C8C8;			// 坐标/网格
	public static final int BLUECOLOR = 0xFFD6E6FA;			// 时间提示框
	public static final int KPCOLOR = 0xFFE53935;			// 上涨
	public static final int VOLREDCOLOR = 0xFFE53935;		// 上涨量柱
	public static final int VOLGREENCOLOR = 0xFF2E9E46;		// 下跌/下跌量柱
	public static final int VOLCLOSECOLOR = 0xFF808080;		// 平盘量柱
	public static final int NOWPRICECOLOR = 0xFF1565C0;		// 现价线
	public static final int AVGPRICECOLOR = 0xFFE07B00;		// 均价线
	public static final int REDCOLOR = 0xFFE53935;
	public static final int GREENCOLOR = 0xFF2E9E46;

	public static final EFont NORMAL_FONT = new EFont(Typeface.DEFAULT,
			12 * Resources.getSystem().getDisplayMetrics().density);

	public static class EFont {
		private final Typeface font;
		private final float size;

		public EFont(Typeface font, float size) {
			this.font = font;
			this.size = size;
		}

		public Typeface getFont() {
			return font;
		}

		/** text size in pixels */
		public float getSize() {
			return size;
		}
	}
}
