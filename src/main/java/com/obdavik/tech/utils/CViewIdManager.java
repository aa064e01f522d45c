package com.obdavik.tech.utils;

/**
 * Hands out view ids for a page; reset starts over when the page is cleared.
 */
public class CViewIdManager {
	private static final int FIRST_ID = 1000;
	private int m_nextId = FIRST_ID;

	public void reset() {
		m_nextId = FIRST_ID;
	}
}
