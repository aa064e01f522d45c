package com.obdavik.tech.general.utils;

import android.content.Context;
import android.util.Log;

/**
 * Records the program's analytics events in the Android log.
 */
public class AnalyticsLogger {
	private static final String TAG = "Analytics";

	public AnalyticsLogger(Context context) {
	}

	public void logEvent(String event) {
		Log.i(TAG, event);
	}

	public void logEvent(String event, String key, String value) {
		Log.i(TAG, event + " " + key + "=" + value);
	}
}
