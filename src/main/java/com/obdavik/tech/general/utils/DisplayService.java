package com.obdavik.tech.general.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen size in pixels, from which every page scales its pictures.
 */
public class DisplayService {
	private DisplayMetrics m_metrics;

	public DisplayService(Context context) {
		m_metrics = context.getResources().getDisplayMetrics();
	}

	public int getWidth() {
		return m_metrics.widthPixels;
	}

	public int getHeight() {
		return m_metrics.heightPixels;
	}

	/**
	 * 40 px on a 1080 px wide screen.
	 */
	public int getRegularSideMargin() {
		return getWidth() * 40 / 1080;
	}
}
