/*
 * Hosts two chart units on one SurfaceView, EZst for page 1 and EFxt for page 2, sharing one
 * EGetData and the full view rectangle. PadMsg and SetPad turn screen commands into unit messages
 * and keep Global's pad, period and indicator current. Requests wait for a size, with
 * onSizeChanged sending the first one once a security is set. Replies arrive through setSyn_buf
 * followed by EControl.onReceiveData, and OnTimer refreshes the current page.
 */
package com.jalrovel.fzh.stock;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ScrollView;

import com.jalrovel.fzh.service.UIListener;

/**
 * 行情图形视图：页 1 为分时图（EZst），页 2 为K线图（EFxt）。
 * 单元的请求经 StockService 发出，应答由界面的 refreshUI(0, …) 交回 setSyn_buf 和
 * m_thControl.onReceiveData。消息：5084 设置证券，6025 周期，6046 技术指标，
 * 1149 复权（1 前复权，2 后复权），1150 不复权，其它消息交给当前单元。
 */
public class EComView extends SurfaceView implements SurfaceHolder.Callback {
	/** 数据到达与定时器的入口 */
	public EControl m_thControl;
	/** 各单元共用的取数对象，应答数据放在其中 */
	private EGetData m_pGetData;
	EZst m_pZst;
	EFxt m_pFxt;
	private int m_nPad = 1;
	/**
	 * Security index from the last 5084 message, passed with 4046; -1 before any is set.
	 */
	private int m_nCurGP = -1;
	/** 已得到视图尺寸 */
	private boolean m_bSized = false;
	/**
	 * Optional scroll parent, told not to intercept while a finger is on the chart.
	 */
	private ScrollView mParentView;
	private Bundle m_bundle;

	public EComView(Context context, UIListener listener) {
		super(context);
		getHolder().addCallback(this);
		// Both units get this one object, so stored replies are visible to either.
		m_pGetData = new EGetData(listener);
		m_pZst = new EZst(null, getHolder(), 0, context);
		m_pFxt = new EFxt(null, getHolder(), 1, context);
		m_pZst.m_pGetData = m_pGetData;
		m_pFxt.m_pGetData = m_pGetData;
		m_thControl = new EControl();
	}

	private EUBase getUnit() {
		return m_nPad == 2 ? m_pFxt : m_pZst;
	}

	/**
	 * 当前页请求数据（分时图须先有尺寸）
	 */
	private void Request() {
		if (m_nPad == 2) {
			m_pFxt.m_bFirstRun = false;
			m_pFxt.ProcessMsg(5086, 0, 0);
			m_pFxt.ProcessMsg(15, 0, 0);
		} else if (m_bSized) {
			if (m_pZst.m_bFirstRun)
				m_pZst.ProcessMsg(15, 0, 0);
			else
				m_pZst.ProcessMsg(5086, 0, 0);
		}
	}

	public void PadMsg(int nMsg, int wParam, int lParam) {
		switch (nMsg) {
		case 5084: // 设置证券
			m_nCurGP = wParam;
			m_pZst.ProcessMsg(5084, wParam, lParam);
			m_pFxt.ProcessMsg(5084, wParam, lParam);
			// Both units take the security, so a page switch needs no new 5084.
			if (m_pZst.m_pStkInfo != null)
				Request();
			break;
		case 6025: // 周期
			Global.g_nLastPeriod = wParam;
			m_pFxt.ProcessMsg(6025, wParam, lParam);
			break;
		case 6046: // 技术指标
			Global.g_nLastZb = wParam;
			m_pFxt.ProcessMsg(6046, wParam, lParam);
			break;
		case 1149: // 复权
		case 1150: // 不复权
			m_pFxt.ProcessMsg(nMsg, wParam, lParam);
			break;
		default:
			getUnit().ProcessMsg(nMsg, wParam, lParam);
			break;
		}
	}

	public int getPad() {
		return m_nPad;
	}

	/**
	 * 切换页：SetPad(1,0) 分时；SetPad(2,周期) K线，周期 8 代表 0，0 为沿用当前周期
	 */
	public void SetPad(int pad, int param) {
		// Any pad other than 2 means the minute page.
		m_nPad = pad == 2 ? 2 : 1;
		Global.g_nCurrentPad = m_nPad;
		if (m_nPad == 1) {
			if (m_bSized)
				m_pZst.ProcessMsg(15, 0, 0);
			return;
		}
		// With bars already loaded, param 0 only redraws EFxt in its current period.
		if (param == 0 && m_pFxt.m_nNum > 0) {
			Global.g_nLastPeriod = m_pFxt.m_nPeriod;
			m_pFxt.ProcessMsg(15, 0, 0);
			return;
		}
		// 8 becomes 0, 0 keeps EFxt's period, and any other value is used as is, so SetPad(2, 8)
		// sends 6025 with 0.
		int period = param == 8 ? 0 : param == 0 ? m_pFxt.m_nPeriod : param;
		Global.g_nLastPeriod = period;
		m_pFxt.m_bFirstRun = false;
		m_pFxt.ProcessMsg(6025, period, 0);
	}

	/**
	 * 切换到所选页，K线用上次的周期（Global.g_nLastPeriod）
	 */
	public void setCurPad(int pad) {
		// A last period of 0 is passed as 8 because SetPad reads 0 as "keep the current period".
		SetPad(pad, Global.g_nLastPeriod == 0 ? 8 : Global.g_nLastPeriod);
	}

	public void setSyn_buf(byte[] data, Bundle b) {
		// Must come before onReceiveData, which has the unit read this buffer.
		m_pGetData.setM_lpBuf(data);
		m_bundle = b;
	}

	public void setmParentView(ScrollView parent) {
		mParentView = parent;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		m_pZst.SetRect(0, 0, w, h);
		m_pFxt.SetRect(0, 0, w, h);
		// bFirst holds only until the first non-zero size; after that, size changes just update
		// the rectangles.
		boolean bFirst = !m_bSized;
		m_bSized = w > 0 && h > 0;
		if (bFirst && m_bSized && m_pZst.m_pStkInfo != null) {
			if (m_nPad == 1)
				Request();
			else
				m_pFxt.ProcessMsg(15, 0, 0);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getX(), y = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			if (mParentView != null)
				mParentView.requestDisallowInterceptTouchEvent(true);
			// y goes in the high 16 bits and x in the low 16, so x 30 and y 200 give 13107230.
			getUnit().ProcessMsg(512, 0, (y << 16) | (x & 0xFFFF));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mParentView != null)
				mParentView.requestDisallowInterceptTouchEvent(false);
			break;
		}
		// Always consumes the event, so the whole gesture stays on this view.
		return true;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		if (m_bSized && !getUnit().m_bFirstRun)
			getUnit().ProcessMsg(15, 0, 0);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		m_pZst.ProcessMsg(2457, 0, 0);
	}

	/**
	 * 应答数据与定时器的分发
	 */
	public class EControl {

		/**
		 * 单元请求的应答已由 setSyn_buf 放入：4205 分时，4206 K线
		 */
		public void onReceiveData(short req) {
			// Replies with any other request code are ignored.
			if (req == 4205)
				m_pZst.ProcessMsg(4045, 0, 0);
			else if (req == 4206) {
				// 应答头的 MainID 是请求时的周期，已换周期的旧应答不用
				if (m_bundle != null && m_bundle.containsKey("MainID")
						&& m_bundle.getInt("MainID") != m_pFxt.m_nPeriod)
					return;
				m_pFxt.ProcessMsg(4047, 0, 0);
			}
		}

		/**
		 * 定时器：4099 行情刷新后更新当前页
		 */
		public void OnTimer(int wParam, int lParam) {
			// The refresh is skipped while a request is pending, before EZst's first run, or
			// before EFxt has a security.
			if (wParam != 4099)
				return;
			if (m_nPad == 1) {
				if (!m_pZst.m_bFirstRun && !m_pZst.m_bReqing)
					m_pZst.ProcessMsg(4046, m_nCurGP, 0);
			} else if (!m_pFxt.m_bReqing && m_pFxt.m_pStkInfo != null) {
				m_pFxt.ProcessMsg(5086, 0, 0);
			}
		}
	}
}
