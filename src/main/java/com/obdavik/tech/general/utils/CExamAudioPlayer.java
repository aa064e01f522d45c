/*
 * Plays short sound effects from raw resources, each through its own MediaPlayer that releases
 * itself on completion. The on/off flag is static and shared by all instances, and each
 * constructor reloads it from the "audio" preferences. At least one instance must be built before
 * the static on/off methods are used, because they write through the static preferences handle.
 * Sequences are chained by starting the next sound from the completion of the previous one.
 */
package com.obdavik.tech.general.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;

import com.obdavik.tech.families2.lib.R;

/**
 * Plays the sound effects. The sound setting is kept across starts; with sound off no effect
 * plays.
 */
public class CExamAudioPlayer {
	private static final String SOUND_ON = "sound_on";
	/**
	 * Stays null until the first constructor runs.
	 */
	private static SharedPreferences s_settings;
	private static boolean s_soundOn = true;
	private Context m_context;

	public CExamAudioPlayer(Context context) {
		// The application context keeps the players from holding on to an activity.
		m_context = context.getApplicationContext();
		s_settings = m_context.getSharedPreferences("audio", Context.MODE_PRIVATE);
		s_soundOn = s_settings.getBoolean(SOUND_ON, true);
	}

	public static boolean isSoundOn() {
		return s_soundOn;
	}

	public static void turnSoundOn() {
		setSound(true);
	}

	public static void turnSoundOff() {
		setSound(false);
	}

	private static void setSound(boolean on) {
		s_soundOn = on;
		s_settings.edit().putBoolean(SOUND_ON, on).apply();
	}

	/**
	 * Returns the player, released when it completes, or null when nothing plays.
	 */
	public MediaPlayer playRawAudioFile(Integer raw) {
		// A null or 0 id means there is no sound for this item, and sound off skips every effect.
		if (!s_soundOn || raw == null || raw == 0)
			return null;
		MediaPlayer player = MediaPlayer.create(m_context, raw);
		// MediaPlayer.create returns null when the resource cannot be prepared.
		if (player == null)
			return null;
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		player.start();
		return player;
	}

	/**
	 * Plays the sounds one after another, from index on.
	 */
	public void playRawAudioFiles(final Integer[] raws, final int index) {
		if (raws == null || index >= raws.length)
			return;
		MediaPlayer player = playRawAudioFile(raws[index]);
		if (player == null)
			return;
		// This replaces the listener set by playRawAudioFile, so it has to release the player
		// itself. With three sounds, index 0 plays, its end starts 1, then 2, and index 3 returns.
		// A null, 0 or failing entry ends the chain there.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
				playRawAudioFiles(raws, index + 1);
			}
		});
	}

	public void playApplause() {
		playRawAudioFile(R.raw.applause);
	}

	public void playBeep() {
		playRawAudioFile(R.raw.beep);
	}

	public void playClickExit() {
		playRawAudioFile(R.raw.click_exit);
	}

	public void playClickQuestionIcon() {
		playRawAudioFile(R.raw.click_question_icon);
	}

	public void playClickSectionIcon() {
		playRawAudioFile(R.raw.click_section_icon);
	}

	public void playFirstQuestionStart() {
		playRawAudioFile(R.raw.first_question_start);
	}

	public void playSimpleClickSound() {
		playRawAudioFile(R.raw.simple_click);
	}

	public void playTimeOutAlarm() {
		playRawAudioFile(R.raw.time_out_alarm);
	}

	/**
	 * Returns the player so the caller can follow its playback.
	 */
	public MediaPlayer playIncorrectPeeb() {
		return playRawAudioFile(R.raw.incorrect_beep);
	}
}
