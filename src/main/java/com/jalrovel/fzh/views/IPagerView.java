/*
 * Contract for a page: a name string and the View to display for it.
 */
package com.jalrovel.fzh.views;

import android.view.View;

/**
 * 可放入分页容器的页面
 */
public interface IPagerView {
	String getPagerName();

	View getPagerView();
}
