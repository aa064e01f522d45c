package com.obdavik.tech.gifts;

/**
 * The pictures of a gifts page: gift i is the drawable giftPrefix + i (1-based) and, while not
 * won, giftShadowPrefix + i.
 */
public class SurprisePageData {
	int m_background;
	int m_popUp;
	int m_example;
	int m_next;
	int m_replay;
	int m_home;
	String m_giftPrefix;
	String m_giftShadowPrefix;
	int m_gifts;
	boolean m_animate;
	boolean m_viewOnly;

	public SurprisePageData(int background, int popUp, int example, int next, int replay, int home, String giftPrefix,
			String giftShadowPrefix, int gifts, boolean animate, boolean viewOnly) {
		m_background = background;
		m_popUp = popUp;
		m_example = example;
		m_next = next;
		m_replay = replay;
		m_home = home;
		m_giftPrefix = giftPrefix;
		m_giftShadowPrefix = giftShadowPrefix;
		m_gifts = gifts;
		m_animate = animate;
		m_viewOnly = viewOnly;
	}
}
