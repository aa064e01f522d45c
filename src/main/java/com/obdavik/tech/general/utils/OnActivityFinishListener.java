/*
 * Callback through which a page asks its host to finish.
 */
package com.obdavik.tech.general.utils;

public interface OnActivityFinishListener {
	public void finishActivity();
}
