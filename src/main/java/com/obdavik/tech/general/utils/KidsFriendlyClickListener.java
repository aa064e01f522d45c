package com.obdavik.tech.general.utils;

import android.os.SystemClock;
import android.view.View;

import java.util.concurrent.Callable;

/**
 * Runs the callable on a click, and ignores taps that come again within a short time, as small
 * children often tap twice.
 */
public class KidsFriendlyClickListener implements View.OnClickListener {
	private static final long IGNORE_REPEATS_MS = 1000;
	private Callable<Void> m_callable;
	private long m_lastClickTime = -IGNORE_REPEATS_MS;

	public KidsFriendlyClickListener(Callable<Void> callable) {
		m_callable = callable;
	}

	@Override
	public void onClick(View v) {
		long now = SystemClock.uptimeMillis();
		if (now - m_lastClickTime < IGNORE_REPEATS_MS)
			return;
		m_lastClickTime = now;
		try {
			m_callable.call();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
