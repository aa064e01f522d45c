// Stand-in for the house-ads pages of the developer's other apps: a plain page that leads to the
// developer's apps in the store, and a pop-up of one app's picture that opens its store page.
package com.obdavik.tech.adsutils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ObdavikAppAddsPage {
	private Activity m_activity;

	public ObdavikAppAddsPage(Activity activity, boolean portrait) {
		m_activity = activity;
	}

	public String GetKdgAd() {
		return "obdavik.tech.shadow";
	}

	private Dialog dialog(View content) {
		Dialog dialog = new Dialog(m_activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(content);
		return dialog;
	}

	private TextView addText(LinearLayout page, String text, View.OnClickListener listener) {
		TextView view = new TextView(page.getContext());
		view.setText(text);
		view.setTextSize(24);
		view.setGravity(Gravity.CENTER);
		view.setPadding(40, 40, 40, 40);
		view.setOnClickListener(listener);
		page.addView(view);
		return view;
	}

	public void Load(int layout, Activity activity) {
		LinearLayout page = new LinearLayout(activity);
		page.setOrientation(LinearLayout.VERTICAL);
		page.setBackgroundColor(Color.WHITE);
		final Dialog dialog = dialog(page);
		addText(page, "More apps", new View.OnClickListener() {
			public void onClick(View v) {
				m_activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Obdavik")));
			}
		});
		addText(page, "Close", new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	public void ShowPopUpAd(int layout, final AppAd ad) {
		ImageView picture = new ImageView(m_activity);
		picture.setImageResource(ad.m_image);
		picture.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ad.openStorePage(m_activity);
			}
		});
		dialog(picture).show();
	}
}
