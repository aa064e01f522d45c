package com.obdavik.tech.general.utils;

/**
 * Told when a full-page ad opens and when it closes; the program moves on in onClose.
 */
public interface FullPageAdListener {
	public void onOpen();

	public void onClose();
}
