package com.obdavik.tech.general.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

public class AnimationService {

	/**
	 * Grows the view by a fifth around its centre and back, in ms milliseconds.
	 */
	public static void pump(View view, long ms) {
		ScaleAnimation pump = new ScaleAnimation(1, 1.2f, 1, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		pump.setDuration(ms / 2);
		pump.setRepeatMode(Animation.REVERSE);
		pump.setRepeatCount(1);
		view.startAnimation(pump);
	}
}
