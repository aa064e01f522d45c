// Stand-in for the house-ads service client of the developer's other apps; the lessons only
// create it.
package com.obdavik.tech.adsutils;

import android.content.Context;

public class ObdavikAdsServices {
	public ObdavikAdsServices(Context context) {
	}
}
