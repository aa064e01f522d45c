/*
 * Holds the game's shared state in one instance per application context. The "application"
 * preferences store settings, stars, finished sections, the launch count and the first start time,
 * and the instance also owns the shared music player, sound-effect player and language service.
 * Per-launch flags, cleared by registerLaunch, limit the rate-us, house-ad, app-icons, back-ad and
 * share pop-ups to once per launch, and these also wait for a launch count above 1. Version checks
 * use the package name suffix and the billing service. Store links try the store app and fall back
 * to the web page.
 */
package com.obdavik.tech.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;

import com.obdavik.tech.families2.lib.CMultiLevelsLessonData;
import com.obdavik.tech.families2.lib.R;
import com.obdavik.tech.general.utils.CExamAudioPlayer;
import com.obdavik.tech.general.utils.LanguageService;
import com.obdavik.tech.monetization.BillingService;

/**
 * The game's state across activities and starts: settings, stars, finished sections, the counters
 * of the pop-ups and the version.
 */
public class CApplicationController {

	public enum SectionType {
		LEVEL_1, LEVEL_2, LEVEL_3, ADS_ICON
	}

	public enum TLessonType {
		MATCH
	}

	private static CApplicationController s_instance;
	/**
	 * Public fields, read directly by callers.
	 */
	public CExamAudioPlayer m_examAudioPlayer;
	public LanguageService m_languageService;
	private Context m_context;
	private SharedPreferences m_settings;
	private MediaPlayer m_music;
	/**
	 * Loaded from preferences and raised only by registerLaunch, so the first launch that
	 * registers reads 1.
	 */
	private int m_launch;
	// What was shown during this launch; each shows at most once a launch.
	private boolean m_rateUsShown;
	private boolean m_popUpAdShown;
	private boolean m_appIconsShown;
	private boolean m_adOnBackShown;
	private boolean m_sharePopUpShown;

	/**
	 * instance() always passes the application context.
	 */
	private CApplicationController(Context context) {
		m_context = context;
		m_settings = context.getSharedPreferences("application", Context.MODE_PRIVATE);
		m_examAudioPlayer = new CExamAudioPlayer(context);
		m_languageService = new LanguageService(context);
		m_launch = m_settings.getInt("launches", 0);
	}

	/**
	 * One controller for the application.
	 */
	public static CApplicationController instance(Context context) {
		Context application = context.getApplicationContext();
		// The contexts are compared by identity; a different application context builds a fresh
		// controller that reloads its state from preferences.
		if (s_instance == null || s_instance.m_context != application)
			s_instance = new CApplicationController(application);
		return s_instance;
	}

	public int registerLaunch() {
		m_launch++;
		m_settings.edit().putInt("launches", m_launch).apply();
		// Clears all five per-launch pop-up flags.
		m_rateUsShown = m_popUpAdShown = m_appIconsShown = m_adOnBackShown = m_sharePopUpShown = false;
		return m_launch;
	}

	public void onAppStart() {
		// Only the first call ever stores the time, and later calls keep it.
		if (!m_settings.contains("first_start"))
			m_settings.edit().putLong("first_start", System.currentTimeMillis()).apply();
	}

	public int GetMinutesSinceInstallation() {
		// With no stored start the default is now, giving 0; a start 5,400,000 ms ago gives 90
		// minutes.
		long firstStart = m_settings.getLong("first_start", System.currentTimeMillis());
		return (int) ((System.currentTimeMillis() - firstStart) / 60000);
	}

	// Settings

	public boolean isMusicEnabled() {
		return m_settings.getBoolean("music", true);
	}

	/**
	 * Plays the looping music that all pages share; remember also keeps the setting on.
	 */
	public void turnMusicOn(boolean remember) {
		// Passing false plays the music without changing the saved setting.
		if (remember)
			m_settings.edit().putBoolean("music", true).apply();
		// The player is created lazily and only once; if create returns null, the method returns
		// without music.
		if (m_music == null) {
			m_music = MediaPlayer.create(m_context, R.raw.music);
			if (m_music == null)
				return;
			m_music.setLooping(true);
		}
		// The isPlaying check avoids restarting the loop, and start after pauseMusic resumes it
		// where it stopped.
		if (!m_music.isPlaying())
			m_music.start();
	}

	public void turnMusicOff() {
		m_settings.edit().putBoolean("music", false).apply();
		stopMusic();
	}

	public void pauseMusic() {
		if (m_music != null && m_music.isPlaying())
			m_music.pause();
	}

	public void stopMusic() {
		if (m_music != null) {
			// Nulling after release lets turnMusicOn create a new player.
			m_music.release();
			m_music = null;
		}
	}

	public boolean isQuestionTimerEnabled() {
		return m_settings.getBoolean("question_timer", false);
	}

	public void turnQuestionTimer(boolean on) {
		m_settings.edit().putBoolean("question_timer", on).apply();
	}

	// Progress

	private static String questionKey(SectionType section, int level, int question) {
		// LEVEL_2, level 1, question 5 gives "stars_LEVEL_2_1_5", and unsaved keys read as 0
		// stars.
		return "stars_" + section + "_" + level + "_" + question;
	}

	public int getQuestionStars(SectionType section, int level, int question) {
		return m_settings.getInt(questionKey(section, level, question), 0);
	}

	public void setQuestionStars(SectionType section, int level, int question, int stars) {
		m_settings.edit().putInt(questionKey(section, level, question), stars).apply();
	}

	private static String lessonKey(TLessonType type, SectionType section) {
		return "finished_" + type + "_" + section;
	}

	/**
	 * Marks the section in play as finished.
	 */
	public void finishLesson(TLessonType type) {
		// The key depends on the static current section, which must be set before this call.
		m_settings.edit().putBoolean(lessonKey(type, CMultiLevelsLessonData.s_currentSectionType), true).apply();
	}

	public boolean isLessonFinished(TLessonType type) {
		return m_settings.getBoolean(lessonKey(type, CMultiLevelsLessonData.s_currentSectionType), false);
	}

	/**
	 * How many of the three sections are finished.
	 */
	public int getFinishedLessonsNumber() {
		int finished = 0;
		// Only the three level sections with the MATCH type are counted, and ADS_ICON is left out.
		for (SectionType section : new SectionType[] { SectionType.LEVEL_1, SectionType.LEVEL_2, SectionType.LEVEL_3 })
			if (m_settings.getBoolean(lessonKey(TLessonType.MATCH, section), false))
				finished++;
		return finished;
	}

	// Pop-ups: none on the first launch, each at most once a launch, no house ads in the full version

	private boolean houseAdsAllowed() {
		return m_launch > 1 && !isFullVersion();
	}

	public boolean shallShowRateUs() {
		return m_launch > 1 && !m_rateUsShown;
	}

	public void registerRateUsShow() {
		m_rateUsShown = true;
	}

	public boolean shallShowPopUpAds() {
		// The query itself marks the pop-up as shown, so only the first call in a launch can
		// return true, unlike rate-us, which waits for registerRateUsShow.
		boolean show = houseAdsAllowed() && !m_popUpAdShown;
		m_popUpAdShown = true;
		return show;
	}

	public boolean shallShowAppIconsPopUp() {
		boolean show = houseAdsAllowed() && !m_appIconsShown;
		m_appIconsShown = true;
		return show;
	}

	/**
	 * Stays true until obdavikAdWasShownOnBack is called.
	 */
	public boolean shallShowObdavikAdOnBack() {
		return houseAdsAllowed() && !m_adOnBackShown;
	}

	public void obdavikAdWasShownOnBack() {
		m_adOnBackShown = true;
	}

	public boolean shallShowObdavikAdSectionIcon() {
		return !isFullVersion();
	}

	public boolean shallShowObdavikAdButton() {
		return !isFullVersion();
	}

	public boolean showSharePopUp() {
		return m_launch > 1 && !m_sharePopUpShown;
	}

	public void registerSharePopUp() {
		m_sharePopUpShown = true;
	}

	// Versions and the store

	public String getApkName() {
		return m_context.getPackageName();
	}

	public boolean isPaidVersion() {
		return getApkName().endsWith(".full");
	}

	public boolean isAdsVersion() {
		return getApkName().endsWith(".ads");
	}

	public boolean isFullVersion() {
		// The full version is either a ".full" package or a purchase recorded by the billing
		// service.
		return isPaidVersion() || BillingService.isPurchased(m_context);
	}

	public boolean isAmazonStroe() {
		return false;
	}

	/**
	 * Questions after the first six of a level are for the full version.
	 */
	public boolean isQuestionForPurchase(TLessonType type, int level, int question) {
		// Any question number above 6 is locked until the full version: question 6 is free and
		// question 7 is locked.
		return !isFullVersion() && question > 6;
	}

	public void purchaseFullVersion(Activity activity) {
		BillingService.purchase(activity);
	}

	public void showAppAtMarket(String packageName) {
		openStore("market://details?id=" + packageName, "https://play.google.com/store/apps/details?id=" + packageName);
	}

	public void loadDeveloperGames(Context context) {
		openStore("market://search?q=pub:Obdavik", "https://play.google.com/store/search?q=pub:Obdavik");
	}

	/**
	 * The market URI comes first, and if no app handles it the web URI is opened; NEW_TASK is
	 * needed because the start comes from the application context.
	 */
	private void openStore(String storeUri, String webUri) {
		try {
			m_context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (ActivityNotFoundException e) {
			m_context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}

	// Language

	public boolean isEnglish() {
		return m_languageService.isEnglish();
	}

	public boolean isFrench() {
		return m_languageService.isFrench();
	}

	public boolean isGerman() {
		return m_languageService.isGerman();
	}

	public boolean isDutch() {
		return m_languageService.isDutch();
	}

	public boolean isRussian() {
		return m_languageService.isRussian();
	}

	public boolean isArabic() {
		return m_languageService.isArabic();
	}

	public boolean isTurkish() {
		return m_languageService.isTurkish();
	}

	public boolean isSpanish() {
		return m_languageService.isSpanish();
	}

	public boolean isPortoguese() {
		return m_languageService.isPortuguese();
	}
}
