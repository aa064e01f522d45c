package com.obdavik.tech.utils;

public interface IPageScrollListener {
	/**
	 * Called with the 1-based page the scroll view snaps to.
	 */
	public void startScrollToPage(int page);
}
