/*
 * Snaps a horizontal scroll view to pages of a fixed width. When a touch lifts or is cancelled,
 * the scroll position is rounded to the nearest 1-based page and clamped to the page count. The
 * view then animates there and tells the listener. scrollToPage jumps without animation and does
 * not tell the listener.
 */
package com.obdavik.tech.utils;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * A horizontal scroll view of pages: when the finger lifts it snaps to the nearest whole page and
 * tells the listener.
 */
public class CHorizontalPageScrollView extends HorizontalScrollView {
	private IPageScrollListener m_listener;
	private int m_pages;
	private int m_pageWidth;

	public CHorizontalPageScrollView(Context context, IPageScrollListener listener, int pages, int pageWidth) {
		super(context);
		m_listener = listener;
		m_pages = pages;
		m_pageWidth = pageWidth;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = super.onTouchEvent(event);
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			// Rounds to the nearest page. With 300 px pages, scrollX 460 gives round(1.53) = 2, so
			// page 3; scrollX 440 gives page 2.
			int page = Math.round((float) getScrollX() / m_pageWidth) + 1;
			page = Math.max(1, Math.min(m_pages, page));
			smoothScrollTo((page - 1) * m_pageWidth, 0);
			m_listener.startScrollToPage(page);
			return true;
		}
		return handled;
	}

	public void scrollToPage(final int page) {
		post(new Runnable() {
			public void run() {
				scrollTo((page - 1) * m_pageWidth, 0);
			}
		});
	}
}
