package com.obdavik.tech.utils;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class CViewAnimationService {

	/**
	 * Fades the view from one alpha to another; each repeat runs the fade backwards.
	 */
	public static void fade(View view, float from, float to, long ms, int repeatCount, long startOffset) {
		AlphaAnimation fade = new AlphaAnimation(from, to);
		fade.setDuration(ms);
		fade.setRepeatCount(repeatCount);
		fade.setRepeatMode(Animation.REVERSE);
		fade.setStartOffset(startOffset);
		view.startAnimation(fade);
	}
}
