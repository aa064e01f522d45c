package com.obdavik.tech.families2.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obdavik.tech.utils.CApplicationController;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the game's views by the picture they show, touches them, and records the sounds played.
 */
public final class TestSupport {
	private static final List<ShadowMediaPlayer> s_players = new ArrayList<>();

	/**
	 * Every sound plays for half a second from now on.
	 */
	static void recordSounds() {
		s_players.clear();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> s_players.add(shadow));
	}

	/**
	 * The controller as the next start of the program finds it.
	 */
	public static CApplicationController nextStart() throws Exception {
		Field instance = CApplicationController.class.getDeclaredField("s_instance");
		instance.setAccessible(true);
		instance.set(null, null);
		return CApplicationController.instance(RuntimeEnvironment.getApplication());
	}

	static List<Integer> soundsPlayed() {
		List<Integer> ids = new ArrayList<>();
		for (ShadowMediaPlayer player : s_players)
			ids.add(player.getSourceResId());
		return ids;
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static int picture(View view) {
		Drawable drawable = view.getBackground();
		if (drawable == null && view instanceof ImageView)
			drawable = ((ImageView) view).getDrawable();
		return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
	}

	/**
	 * The views under root that show the picture, in tree order.
	 */
	static List<View> findAll(View root, int res) {
		List<View> found = new ArrayList<>();
		if (picture(root) == res)
			found.add(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				found.addAll(findAll(((ViewGroup) root).getChildAt(i), res));
		return found;
	}

	static View find(View root, int res) {
		List<View> found = findAll(root, res);
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * A finger event at the centre of the view, moved by dx, dy, sent to the activity.
	 */
	static void touch(Activity activity, int action, View view, float dx, float dy) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, location[0] + view.getWidth() / 2f + dx,
				location[1] + view.getHeight() / 2f + dy, 0);
		activity.dispatchTouchEvent(event);
		event.recycle();
	}
}
