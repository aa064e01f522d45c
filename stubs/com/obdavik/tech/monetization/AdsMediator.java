// Stand-in for the ad network mediator: no ad shows. A full-page ad listener is told onOpen and
// onClose at once, since the program moves on only in onClose; banners add nothing.
package com.obdavik.tech.monetization;

import android.content.Context;
import android.widget.RelativeLayout;

import com.obdavik.tech.general.utils.FullPageAdListener;

public class AdsMediator {

	public enum AdEngineType {
		ADMOB
	}

	private static AdsMediator s_instance = new AdsMediator();

	public static AdsMediator getInstance(Context context) {
		return s_instance;
	}

	public static AdsMediator getInstance(Context context, AdEngineType type) {
		return s_instance;
	}

	public void requestNewSalamuAlikumAd(boolean request) {
	}

	public void disableAds() {
	}

	public void loadFullPageAd(FullPageAdListener listener) {
		if (listener != null) {
			listener.onOpen();
			listener.onClose();
		}
	}

	public void randomlyLoadFullPageAd(FullPageAdListener listener, int percent) {
		loadFullPageAd(listener);
	}

	public void createBanner(RelativeLayout layout, boolean atBottom) {
	}

	public void createAdaptiveBanner(RelativeLayout layout, boolean atBottom, int height) {
	}
}
