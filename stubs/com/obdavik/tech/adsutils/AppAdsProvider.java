// Stand-in for the house-ad provider: each call picks one app by weight and gives a new view of
// its picture with the store badge; a tap opens the app's store page.
package com.obdavik.tech.adsutils;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.List;
import java.util.Random;

public class AppAdsProvider {
	private List<Pair<AppAd, Integer>> m_ads;
	private int m_width;
	private int m_height;
	private int m_badge;
	private Context m_context;
	private Random m_random = new Random();

	public AppAdsProvider(List<Pair<AppAd, Integer>> adsWithWeights, int width, int height, int badge, Context context,
			boolean fullVersion) {
		m_ads = adsWithWeights;
		m_width = width;
		m_height = height;
		m_badge = badge;
		m_context = context;
	}

	public void setPlayBadge(int badge) {
		m_badge = badge;
	}

	private AppAd pick() {
		int total = 0;
		for (Pair<AppAd, Integer> ad : m_ads)
			total += ad.second;
		int draw = m_random.nextInt(total);
		for (Pair<AppAd, Integer> ad : m_ads) {
			draw -= ad.second;
			if (draw < 0)
				return ad.first;
		}
		return m_ads.get(m_ads.size() - 1).first;
	}

	public RelativeLayout getAppAd() {
		final AppAd ad = pick();
		RelativeLayout view = new RelativeLayout(m_context);
		view.setLayoutParams(new RelativeLayout.LayoutParams(m_width, m_height));
		view.setBackgroundResource(ad.m_image);
		ImageView badge = new ImageView(m_context);
		badge.setImageResource(m_badge);
		RelativeLayout.LayoutParams badgeParams = new RelativeLayout.LayoutParams(m_width / 2, m_height / 8);
		badgeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		badgeParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		view.addView(badge, badgeParams);
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ad.openStorePage(m_context);
			}
		});
		return view;
	}
}
