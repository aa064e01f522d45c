package com.obdavik.tech.gifts;

/**
 * The pictures of a stickers board: sticker i is the drawable prefix + i (1-based).
 */
public class StickersPageData {
	int m_background;
	int m_back;
	String m_prefix;
	int m_stickers;
	boolean m_animate;
	boolean m_isViewing;

	public StickersPageData(int background, int back, String prefix, int stickers, boolean animate, boolean isViewing) {
		m_background = background;
		m_back = back;
		m_prefix = prefix;
		m_stickers = stickers;
		m_animate = animate;
		m_isViewing = isViewing;
	}
}
