// Stand-in for the ad library's banner size: only the smart banner's height, which the lessons
// reserve for the banner: 32, 50 or 90 dp by the screen's height.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public class AdSize {
	public static final AdSize SMART_BANNER = new AdSize();

	public int getHeightInPixels(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float heightDp = metrics.heightPixels / metrics.density;
		int bannerDp = heightDp <= 400 ? 32 : heightDp <= 720 ? 50 : 90;
		return Math.round(bannerDp * metrics.density);
	}
}
