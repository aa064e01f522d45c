// Stand-in for a house ad of one of the developer's apps: its name, picture and package. Apps
// already installed on the device sort last.
package com.obdavik.tech.adsutils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class AppAd implements Comparable<AppAd> {
	String m_name;
	int m_image;
	String m_packageName;
	private boolean m_installed;

	public AppAd(String name, int image, String packageName, Context context) {
		m_name = name;
		m_image = image;
		m_packageName = packageName;
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			m_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			m_installed = false;
		}
	}

	@Override
	public int compareTo(AppAd other) {
		return Boolean.compare(m_installed, other.m_installed);
	}

	void openStorePage(Context context) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + m_packageName))
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
