/*
 * Plays a celebration over an Activity: StartActivity opens a transparent full-page dialog holding
 * a RelativeLayout, and ShowRockets schedules applause and six animated rockets that rise from
 * below the screen. Tapping a rocket plays a random rocket sound and restarts its climb from where
 * it is at a quarter of its remaining time. A final post dismisses the dialog and calls the
 * listener's finishActivity, so StartActivity must run first because it sets m_dialog.
 */
package com.obdavik.tech.families2.lib;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obdavik.tech.general.utils.CExamAudioPlayer;
import com.obdavik.tech.general.utils.DisplayService;
import com.obdavik.tech.general.utils.ImageService;
import com.obdavik.tech.general.utils.MemoryManagement;
import com.obdavik.tech.general.utils.OnActivityFinishListener;
import com.obdavik.tech.general.utils.RandomService;
import com.obdavik.tech.general.utils.ViewService;
import com.obdavik.tech.utils.CApplicationController;

import java.util.Date;

public class RocketActivity {
	
	/**
	 * Eight ids, each colour twice; static and shuffled in place on every run, with the first six
	 * used, so colours can repeat within one show.
	 */
	static private Integer[] m_rockets = {
					R.drawable.rocket_green_animation,
					R.drawable.rocket_green_animation,
					R.drawable.rocket_red_animation,
					R.drawable.rocket_red_animation,
					R.drawable.rocket_yellow_animation,
					R.drawable.rocket_yellow_animation,
					R.drawable.rocket_purple_animation,
					R.drawable.rocket_purple_animation
				};

	Integer[] m_rocketSounds = {
			R.raw.rocket_2,
			R.raw.rocket_3
			};

	
	
	private Activity m_context;
	private OnActivityFinishListener m_activityFinishListener;
	private CApplicationController m_applicationController;
	private int m_displayHeight;
	private int m_displayWidth;
	private CExamAudioPlayer m_examAudioPlayer;
	private Dialog m_dialog;
	
	
	public RocketActivity(Activity context, OnActivityFinishListener activityFinishListener) {
		m_activityFinishListener = activityFinishListener;
		m_context = context;
		m_applicationController = CApplicationController.instance(context);
		DisplayService ds = new DisplayService(m_context);
		m_displayWidth = ds.getWidth();
		m_displayHeight = ds.getHeight();
		m_examAudioPlayer = m_applicationController.m_examAudioPlayer;
	}


	private Integer image(String name)
	{
		return ImageService.getImageThumbId(m_context, name);
	}
	
	public void StartActivity()
	{
		m_dialog = new Dialog(m_context, R.style.NoTitleDialog);
		ViewService.SetFullPage(m_dialog);
		final RelativeLayout layout = new RelativeLayout(m_context);
		// Forced left-to-right so rocket left margins count from the left edge in right-to-left
		// locales too.
		layout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(m_displayWidth,m_displayHeight);
		m_dialog.setCanceledOnTouchOutside(false);
		// ColorDrawable(0) is fully transparent, so the Activity stays visible behind the rockets.
		Drawable transparentDrawable = new ColorDrawable(0);
		m_dialog.getWindow().setBackgroundDrawable(transparentDrawable);
		m_dialog.addContentView(layout, layoutParams);
		m_dialog.show();
		
	    ShowRockets(layout);
	}

	
	private Integer getRocketSound() {
		return m_rocketSounds[RandomService.rand(0,1000)%m_rocketSounds.length];
	}

	private void ShowRockets(final RelativeLayout layout) {
		
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				m_examAudioPlayer.playApplause();
			}},300);
		
		RandomService.shuffle(m_rockets);
		long delay = 300;
		for (int i = 0; i<6; i++)
		{
			// Example: on a 1080 px wide screen the rocket is 170*1080/786 = 233 px wide and the
			// gap is (1080-233)/6 = 141 px, so left margins fall on whole multiples of 141.
			int displayedSize = 170*m_displayWidth/786;
			final int rocketHeight = ImageService.getScalledHeight(m_context,R.drawable.red_1, displayedSize); 
			int gap = (m_displayWidth-displayedSize)/6;
			final int leftMargin = (RandomService.rand(1,7)-1)*gap;
			final int rocketWidth = displayedSize;

			final Integer rocketThumbId = m_rockets[i];
			// The first rocket starts at 300 ms; each later one adds 150 ms times rand(1,4) to the
			// running delay.
			if (i!= 0) delay+= (RandomService.rand(1,4)*150);
			
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					
					// Top margin of the full display height with a bottom margin of minus one
					// rocket height places the rocket just below the visible screen.
					final ImageView view = ImageService.addImageWithWidthToLayout(R.drawable.red_1, 
							rocketWidth, 
							layout, 
							leftMargin,
							m_displayHeight,
							0,-rocketHeight,
							-1,
							null);
					// The animation background replaces the placeholder image; the cast below
					// needs every m_rockets entry to be a frame animation drawable.
					view.setBackgroundResource(rocketThumbId);
					view.setTag(rocketThumbId);
					
					final AnimationDrawable frameAnimation = (AnimationDrawable)view.getBackground();
					frameAnimation.start();

					// Target is the display height plus three rocket heights above the start,
					// clearing the top edge.
					final int toY = -(m_displayHeight+rocketHeight*3);
					// Duration is rand(80,100) percent of 6000 ms, e.g. 90 gives 5400 ms.
					final long time = RandomService.rand(80, 100)*6000L/100L;
					final ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", 0,toY);
					animator.setDuration(time);
					final Date playTime = new Date();
					final AnimatorSet animationSet = new AnimatorSet();
					animationSet.play(animator);
					animationSet.start();
					view.setOnClickListener(new View.OnClickListener() {
						// The flight that runs now, so a second tap cancels the first speed-up.
						private AnimatorSet m_runningSet = animationSet;

						@Override
						public void onClick(final View v) {
							m_runningSet.cancel();
							m_examAudioPlayer.playRawAudioFile(getRocketSound());
							Date stopTime = new Date();
							long elapsed = stopTime.getTime()-playTime.getTime();
							// Example: a 5400 ms flight tapped after 1400 ms runs its remaining
							// part in 1000 ms.
							long newTime = (time-elapsed)/4;
							int[]location = {0,0};
							v.getLocationOnScreen(location);
							// Distance from the display bottom to the view's current screen top,
							// less a sixth of its height; used as the start translation so the
							// faster flight begins close to where the rocket is.
							int bottom = m_displayHeight-location[1]-
									v.getHeight()/6;
							final ObjectAnimator animator = ObjectAnimator.ofFloat(v, "translationY", -bottom,toY);
							animator.setDuration(newTime);
							m_runningSet = new AnimatorSet();
							m_runningSet.play(animator);
							m_runningSet.start();
						}
					});
					
					// Removal is timed to the original flight, so a tapped rocket that finished
					// early stays off-screen until this runs.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							MemoryManagement.removeView(view);
						}}, time+100);
					
				}
			}, delay);

			
		}
		
		// Timed 4 s after the last rocket's launch, so rockets whose flight exceeds that are still
		// moving when the dialog closes.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				m_dialog.dismiss();
				m_activityFinishListener.finishActivity();
			}}, delay+4000);
		
	}

	
}
