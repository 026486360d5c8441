/*
 * Float rectangle whose x and y only follow left and top through SetRect.
 */
package com.jalrovel.fzh.stock;

/**
 * 矩形区域（浮点坐标），x/y 与 left/top 相同。
 */
public class CRect {
	public float left;
	public float top;
	public float right;
	public float bottom;
	public float x;
	public float y;

	public CRect() {
	}

	/**
	 * 按起点和宽高设置区域
	 */
	public void SetRect(float x, float y, float width, float height) {
		this.x = left = x;
		this.y = top = y;
		right = x + width;
		bottom = y + height;
	}

	public float width() {
		return right - left;
	}

	public float height() {
		return bottom - top;
	}

	public boolean PtInRect(int x, int y) {
		// Half-open test: a rect from 0 to 100 contains 99 but not 100.
		return x >= left && x < right && y >= top && y < bottom;
	}
}
