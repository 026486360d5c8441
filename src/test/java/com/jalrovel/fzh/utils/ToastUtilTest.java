package com.jalrovel.fzh.utils;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The connection message StockService shows with ToastUtil. */
@RunWith(RobolectricTestRunner.class)
public class ToastUtilTest {
	@Test
	public void messageGoesAfterTwoSeconds() {
		ToastUtil.view = null; // an earlier test's view belongs to a window manager since reset
		ToastUtil.showMessage(RuntimeEnvironment.getApplication(), "开始连接服务器");
		assertNotNull(ToastUtil.view.getParent());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertNull(ToastUtil.view.getParent());
	}
}
