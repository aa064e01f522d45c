/*
 * Builds and shows the share pop-up over the activity: a picture box sized from the screen width,
 * with a yes image that logs the tap and opens the system share chooser carrying a store link and
 * the app icon, and a no image that logs the tap and closes the dialog. Every size and position is
 * a fraction of a 768 by 900 grid, so the layout scales with the screen. Each Show call creates a
 * new dialog.
 */
package com.obdavik.tech.families2.lib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.LayoutDirection;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.obdavik.tech.general.utils.AnalyticsLogger;
import com.obdavik.tech.general.utils.DisplayService;
import com.obdavik.tech.general.utils.ImageService;
import com.obdavik.tech.utils.CApplicationController;

/**
 * The share pop-up: yes opens the share chooser with the app's store link, no closes it.
 */
public class ShareAppDialog {

	private Activity m_activity;
	private DisplayService m_displayService;
	private AnalyticsLogger m_analyticsLogger;
	private CApplicationController m_applicationController;

	public ShareAppDialog(Activity activity) {
		m_activity = activity;
		m_displayService = new DisplayService(activity);
		m_analyticsLogger = new AnalyticsLogger(activity);
		m_applicationController = CApplicationController.instance(activity);
	}

	public void Show() {
    	final Dialog dialog = new Dialog(m_activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.main_menu);
		// The width is 700/768 of the screen, and the height keeps a 768:900 ratio; on a 1080 px
		// screen, 1080*700/768 = 984 and 984*900/768 = 1153.
		int dialogWidth = m_displayService.getWidth() * 700/768;
		int dialogHeight = dialogWidth * 900/768;
		RelativeLayout mp = new RelativeLayout(m_activity);
		// Forcing left-to-right keeps the left and top margins below from being mirrored under a
		// right-to-left locale.
		mp.setLayoutDirection(LayoutDirection.LTR);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(dialogWidth, dialogHeight);
		mp.setBackgroundResource(R.drawable.share_pop_up);
		// The yes image is 301/768 of the box wide, at x 40/768 and y 661/900, and its height
		// follows the image's aspect; with a box width of 984 it is 385 wide at x 51.
		int manW = dialogWidth * 301 /768;
		int manX = dialogWidth * 40/768;
		int manY = dialogHeight * 661/900;
		// The call returns the ImageView it added, so the listener is attached to the picture
		// itself.
		ImageService.addImageWithWidthToLayout(R.drawable.share_yes, manW, mp, manX, manY, 0, 0, -1, null).
			setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					m_analyticsLogger.logEvent("share-yes");
					shareAppLink();
				}
			});	
		
		// The no image uses the same scheme: 261/768 wide, at x 465/768 and y 687/900.
		int logoW = dialogWidth * 261 /768;
		int logoX = dialogWidth * 465/768;
		int logoY = dialogHeight * 687/900;
		ImageService.addImageWithWidthToLayout(R.drawable.share_no,logoW,  mp, logoX, logoY, 0, 0, -1, null).
			setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					m_analyticsLogger.logEvent("share-no");
					// Only this button dismisses the dialog; yes leaves it open behind the
					// chooser.
					dialog.dismiss();
				}
			});
			
		
		// Dimming plus a transparent window background (colour 0) lets only the share_pop_up
		// artwork show over the darkened activity.
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		ColorDrawable cd = new ColorDrawable(0);
		dialog.getWindow().setBackgroundDrawable(cd);
		// The box is added on top of the layout set above, at the fixed computed size rather than
		// as a replacement for it.
		dialog.addContentView(mp, layoutParams);
		dialog.show();
    	// The animation starts after show, once the view is attached to the window.
    	mp.startAnimation(AnimationUtils.loadAnimation(m_activity, R.anim.flyin_from_top_with_overshoot));
    }
    
    /**
     * Sends plain text holding the store link for this package, with the icon bitmap as an extra,
     * through a chooser so the user picks the target app.
     */
    private void shareAppLink() {
    	Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
    	sendIntent.setType("text/plain");
    	// The cast requires app_icon to be a bitmap resource; any other drawable type throws here.
    	BitmapDrawable drawable = (BitmapDrawable)m_activity.getResources().getDrawable(R.drawable.app_icon);
    	// The link is built from the controller's apk name.
    	sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + m_applicationController.getApkName()  + "&feature=search_result");
    	sendIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, drawable.getBitmap());
    	m_activity.startActivity(Intent.createChooser(sendIntent, "Share Preschool Adventures-2"));
    }
}
