/*
 * Base class for chart units, keeping the target canvas, the unit rectangle and its edges, a data
 * fetcher and the current stock with its price format. Subclasses handle their own messages and
 * then pass them here; message 5084 loads the stock by global index, sets the index flag and picks
 * a DecimalFormat from the stock's decimal flag.
 */
package com.jalrovel.fzh.stock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.SurfaceHolder;

import com.jalrovel.fzh.stock.bean.sim_codeinfo;

import java.text.DecimalFormat;

/**
 * 图形单元基类：EComView 中的分时、K线单元由此派生。
 * 保存画布、绘图区域、取数对象和当前证券，处理各单元共有的消息。
 */
public abstract class EUBase {
	/** 请求数据中，按键和触屏不处理 */
	protected boolean m_bReqing = false;
	/** 首次重绘时计算布局并请求数据 */
	protected boolean m_bFirstRun = true;
	/** 当前证券是指数 */
	protected boolean m_bZs = false;
	/** 三位小数的价格 */
	protected boolean m_bBGp = false;
	/** 单元的绘图区域（像素） */
	protected CRect m_rcIn = new CRect();
	protected Canvas m_pParent;
	protected float left;
	protected float top;
	protected float right;
	protected float bottom;
	protected Paint p = new Paint();
	/** 十字光标颜色 */
	protected int CURSORCOLOR = Color.rgb(0x60, 0x60, 0x60);
	protected SurfaceHolder holder;
	/** 当前交易时段表 */
	protected short[] m_fz;
	protected EGetData m_pGetData = new EGetData();
	protected sim_codeinfo m_pStkInfo;
	/** 当前证券的全局序号（5084 的 wParam） */
	protected int m_nCurGP = -1;
	protected int m_nUnitID;
	/** 价格格式 */
	protected DecimalFormat df = new DecimalFormat("#0.00");
	protected int m_nRect;
	protected Context m_context;

	/**
	 * The unit ID starts equal to the rectangle index.
	 */
	public EUBase(Canvas pParent, int nRect) {
		m_pParent = pParent;
		m_nRect = nRect;
		m_nUnitID = nRect;
	}

	public EUBase(Canvas pParent, SurfaceHolder holder, int nRect,
			Context context) {
		this(pParent, nRect);
		this.holder = holder;
		m_context = context;
	}

	/**
	 * 设置单元区域
	 */
	public void SetRect(float x, float y, float width, float height) {
		// Edges are kept as floats next to m_rcIn; right and bottom are the origin plus the size.
		m_rcIn.SetRect(x, y, width, height);
		left = x;
		top = y;
		right = x + width;
		bottom = y + height;
	}

	/**
	 * Returns 1 only for 5084; subclasses ignore this for messages they handle themselves.
	 */
	public int ProcessMsg(int nMsg, int wParam, int lParam) {
		switch (nMsg) {
		case 5084: // 设置证券（全局序号）
			m_nCurGP = wParam;
			m_pStkInfo = m_pGetData.GetMemStkInfo(wParam);
			m_bZs = Public.testzs(m_pStkInfo);
			short xsflag = m_pGetData.GetXSFlag(m_pStkInfo);
			// Decimal flag 0 prints no decimals, 1 one, 3 three and any other value two; for
			// example with flag 2, 12.5 prints as "12.50".
			m_bBGp = xsflag == 3;
			if (xsflag == 0)
				df = new DecimalFormat("#0");
			else if (xsflag == 1)
				df = new DecimalFormat("#0.0");
			else if (xsflag == 3)
				df = new DecimalFormat("#0.000");
			else
				df = new DecimalFormat("#0.00");
			return 1;
		default:
			break;
		}
		return 0;
	}
}
