package com.jalrovel.fzh.service;

/**
 * Callback through which the services hand a task's answer to the screen that queued it.
 */
public interface UIListener {
	void refreshUI(Object... obj);
}
