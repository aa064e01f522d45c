/*
 * Robolectric tests drive the CFamilies main menu on a fixed 360x640dp xhdpi screen by finding
 * views through the drawable they show, clicking or touching them, and checking both the views and
 * the shared CApplicationController. Before each test, start() records sounds, registers one
 * launch with the controller and builds the menu activity. Tests that need a later start register
 * another launch and build a second CFamilies. Popups are read through Robolectric's latest dialog
 * and started screens through the shadow's started-intent queue. Tests of the sections page first
 * reach it through openSections, which clicks play.
 */
package com.obdavik.tech.families2.lib;

import static com.obdavik.tech.families2.lib.TestSupport.find;
import static com.obdavik.tech.families2.lib.TestSupport.findAll;
import static com.obdavik.tech.families2.lib.TestSupport.idle;
import static com.obdavik.tech.families2.lib.TestSupport.nextStart;
import static com.obdavik.tech.families2.lib.TestSupport.picture;
import static com.obdavik.tech.families2.lib.TestSupport.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import com.obdavik.tech.general.utils.CExamAudioPlayer;
import com.obdavik.tech.utils.CApplicationController;
import com.obdavik.tech.utils.CApplicationController.SectionType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainMenuTest {
	private CApplicationController m_controller;
	private ActivityController<CFamilies> m_menuController;
	private CFamilies m_menu;
	private View m_main;

	@Before
	public void start() {
		TestSupport.recordSounds();
		// The controller is fetched before the activity is built, so the test and the menu use the
		// same instance, and registerLaunch makes this count as a launch before the menu reads it.
		m_controller = CApplicationController.instance(RuntimeEnvironment.getApplication());
		m_controller.registerLaunch();
		m_menuController = Robolectric.buildActivity(CFamilies.class).setup();
		m_menu = m_menuController.get();
		m_main = m_menu.findViewById(R.id.main_layout);
	}

	/**
	 * Finds the first view showing the given picture, clicks it and then calls idle(500) before
	 * returning it, so the caller can check the picture it changed to.
	 */
	private View click(View root, int picture) {
		View view = find(root, picture);
		view.performClick();
		idle(500);
		return view;
	}

	/**
	 * Returns the root view of the most recently created dialog, so lookups with find search that
	 * popup instead of the menu layout.
	 */
	private static View dialogContent() {
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	@Test
	public void settingsToggleTakeEffectAndAreKept() throws Exception {
		// Settings swaps the menu buttons for the music, sound and timer toggles, and each click
		// flips the toggle's picture and the matching setting.
		click(m_main, R.drawable.settings);
		assertTrue(m_controller.isMusicEnabled());
		View music = click(m_main, R.drawable.music_on);
		assertEquals(R.drawable.music_off, picture(music));
		assertFalse(m_controller.isMusicEnabled());

		View sound = click(m_main, R.drawable.sound_on);
		assertEquals(R.drawable.sound_off, picture(sound));
		// With sound off the audio player returns null instead of a player for the beep; the check
		// at the end of this test expects a non-null result once sound is back on.
		assertNull(m_controller.m_examAudioPlayer.playRawAudioFile(R.raw.beep));

		View timer = click(m_main, R.drawable.timer_off);
		assertEquals(R.drawable.timer_on, picture(timer));

		// The controller from nextStart must report the same three settings, so the toggles are
		// stored and not only held in memory.
		CApplicationController next = nextStart();
		assertFalse(next.isMusicEnabled());
		assertFalse(CExamAudioPlayer.isSoundOn());
		assertTrue(next.isQuestionTimerEnabled());

		// Back from settings restores the menu, and the toggles must be gone from the layout.
		click(m_main, R.drawable.back_settings);
		assertNotNull(find(m_main, R.drawable.play));
		assertNull(find(m_main, R.drawable.music_off));

		click(m_main, R.drawable.settings);
		click(m_main, R.drawable.sound_off);
		assertNotNull(m_controller.m_examAudioPlayer.playRawAudioFile(R.raw.beep));
	}

	@Test
	public void aPickedLanguageRedrawsTheMenuAndIsKept() throws Exception {
		click(m_main, R.drawable.flag_en);
		View flags = dialogContent();
		View current = find(flags, R.drawable.flag_en);
		// The flag of the current language sits inside a parent that shows the choose_flag frame.
		assertEquals(R.drawable.choose_flag, picture((View) current.getParent()));
		// The equation holds only if the English and French flags together appear exactly twice in
		// the popup.
		assertEquals(11, findAll(flags, R.drawable.flag_en).size() + findAll(flags, R.drawable.flag_fr).size() + 9);

		// Picking a flag closes the popup at once, redraws the menu with that flag and keeps the
		// choice for the next start.
		find(flags, R.drawable.flag_fr).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(R.drawable.flag_fr, picture(m_menu.findViewById(13)));
		assertTrue(nextStart().isFrench());

		idle(1000);
		m_menu.findViewById(13).performClick();
		Dialog popUp = ShadowDialog.getLatestDialog();
		assertEquals(R.drawable.choose_flag, picture((View) find(dialogContent(), R.drawable.flag_fr).getParent()));
		View background = find(dialogContent(), R.drawable.flags_bg);
		// A down touch at (1, 1) on the popup background closes it without changing the language,
		// which stays French.
		background.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertFalse(popUp.isShowing());
		assertTrue(m_controller.isFrench());
	}

	@Test
	public void rateShowsTheHintOnATapAndTheDialogOnALongPress() {
		View rate = find(m_main, R.drawable.rate_us_btn);
		// The second view showing press_and_hold_2 is the hint that a plain tap on the rate button
		// reveals.
		View hint = findAll(m_main, R.drawable.press_and_hold_2).get(1);
		rate.performClick();
		assertEquals(View.VISIBLE, hint.getVisibility());
		// After 2.1 s the hint has hidden itself again.
		idle(2100);
		assertEquals(View.INVISIBLE, hint.getVisibility());

		// Only a long press opens the rate dialog, and its rate_it button sends a view intent to
		// the store page of this package.
		rate.performLongClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		find(dialogContent(), R.drawable.rate_it).performClick();
		Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=" + m_menu.getPackageName(), store.getDataString());
		find(dialogContent(), R.drawable.exit).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void rateUsOpensByItselfOnceOnALaterLaunch() {
		// The first launch does not ask for a rating; after a second launch the new menu opens the
		// rate dialog by itself and clears the flag, so returning from settings must not show it
		// again.
		assertFalse(m_controller.shallShowRateUs());
		m_controller.registerLaunch();
		CFamilies menu = Robolectric.buildActivity(CFamilies.class).setup().get();
		assertNotNull(find(dialogContent(), R.drawable.rate_it));
		assertFalse(m_controller.shallShowRateUs());
		ShadowDialog.getLatestDialog().dismiss();
		find(menu.findViewById(R.id.main_layout), R.drawable.settings).performClick();
		idle(500);
		find(menu.findViewById(R.id.main_layout), R.drawable.back_settings).performClick();
		assertNull(find(dialogContent(), R.drawable.rate_it));
	}

	@Test
	public void shareOffersTheStoreLinkOfThisApp() {
		click(m_main, R.drawable.share_btn);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// share_yes starts a chooser wrapping a share intent whose text holds this package's store
		// link, and the dialog stays open until share_no closes it.
		find(dialogContent(), R.drawable.share_yes).performClick();
		Intent chooser = shadowOf(m_menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=" + m_menu.getPackageName()));
		find(dialogContent(), R.drawable.share_no).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void buyingIsNotCompletedAndTheLockStays() {
		// The purchase attempt ends in exactly one toast, and the full version, the lock on
		// question 7 of level 1 of the match lessons and the purchase button all stay.
		click(m_main, R.drawable.purchase);
		assertEquals(1, ShadowToast.shownToastCount());
		assertFalse(m_controller.isFullVersion());
		assertTrue(m_controller.isQuestionForPurchase(CApplicationController.TLessonType.MATCH, 1, 7));
		assertNotNull(find(m_main, R.drawable.purchase));
	}

	@Test
	public void backShowsTheHouseAdsOnceALaunchThenLeaves() {
		// On the first launch back leaves at once; on a later one the first back shows a dialog
		// and only the second back finishes.
		m_menu.onBackPressed();
		assertTrue(m_menu.isFinishing());
		assertNull(ShadowDialog.getLatestDialog());

		m_controller.registerLaunch();
		CFamilies menu = Robolectric.buildActivity(CFamilies.class).setup().get();
		// The later launch opens the rate dialog by itself, so the recorded dialogs are cleared to
		// let getLatestDialog see only the one back opens.
		ShadowDialog.reset();
		menu.onBackPressed();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(menu.isFinishing());
		menu.onBackPressed();
		assertTrue(menu.isFinishing());
	}

	private View openSections() {
		click(m_main, R.drawable.play);
		return m_main;
	}

	@Test
	public void theSectionsPageOpensALessonOnEachSection() {
		openSections();
		// A fresh sections page shows three locked medals and the store badge.
		assertEquals(3, findAll(m_main, R.drawable.md_x).size());
		assertNotNull(find(m_main, R.drawable.google_play_badge));
		// Each level button sets the static section type before opening a lesson, and the started
		// screen is CMatchLesson.
		find(m_main, R.drawable.level_3).performClick();
		assertEquals(SectionType.LEVEL_3, CMultiLevelsLessonData.s_currentSectionType);
		find(m_main, R.drawable.level_1).performClick();
		assertEquals(SectionType.LEVEL_1, CMultiLevelsLessonData.s_currentSectionType);
		Intent lesson = shadowOf(m_menu).getNextStartedActivity();
		assertEquals(CMatchLesson.class.getName(), lesson.getComponent().getClassName());

		click(m_main, R.drawable.fd_back);
		assertNotNull(find(m_main, R.drawable.play));
	}

	@Test
	public void medalsCountFinishedSectionsAndALockedOneBlinks() {
		// The section type is set first so both finished match lessons are counted for level 3,
		// which then shows md_1 and leaves two md_x medals.
		CMatchLesson.setCurrentSectionType(SectionType.LEVEL_3);
		m_controller.finishLesson(CApplicationController.TLessonType.MATCH);
		m_controller.finishLesson(CApplicationController.TLessonType.MATCH);
		openSections();
		assertNotNull(find(m_main, R.drawable.md_1));
		ImageView locked = (ImageView) findAll(m_main, R.drawable.md_x).get(0);
		assertEquals(2, findAll(m_main, R.drawable.md_x).size());
		// Clicking a locked medal swaps its picture for a running animation.
		locked.performClick();
		assertTrue(locked.getDrawable() instanceof AnimationDrawable);
		assertTrue(((AnimationDrawable) locked.getDrawable()).isRunning());
	}

	@Test
	public void theMoreAppsIconAnimatesAndOpensTheHouseAds() {
		openSections();
		View moreApps = find(m_main, R.drawable.more_apps_icon_animation);
		assertTrue(((AnimationDrawable) moreApps.getBackground()).isRunning());
		moreApps.performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void theSectionsPageSnapsToWholePagesAndMovesTheDots() {
		openSections();
		// The level buttons sit in a row whose parent is the horizontal scroll view, and the gap
		// between level_1 and level_2 gives the page width.
		HorizontalScrollView scroll = (HorizontalScrollView) find(m_main, R.drawable.level_1).getParent().getParent();
		int pageWidth = find(m_main, R.drawable.level_2).getLeft() - find(m_main, R.drawable.level_1).getLeft();
		// The finger drags left by 0.6 page in six steps: with a 300 px page it goes down at 100,
		// moves to 70, 40, 10, -20, -50, -80 and lifts at -80, a 180 px drag past the half-page
		// mark.
		touch(m_menu, MotionEvent.ACTION_DOWN, scroll, pageWidth / 3f, 0);
		for (int step = 1; step <= 6; step++)
			touch(m_menu, MotionEvent.ACTION_MOVE, scroll, pageWidth / 3f - step * pageWidth / 10f, 0);
		touch(m_menu, MotionEvent.ACTION_UP, scroll, pageWidth / 3f - pageWidth * 6 / 10f, 0);
		// Robolectric draws no frames, so the snapping animation is stepped here.
		for (int frame = 0; frame < 60; frame++) {
			idle(16);
			scroll.computeScroll();
		}
		// The scroll must settle on exactly the second page, and the dots must switch to dots_2.
		assertEquals(pageWidth, scroll.getScrollX());
		assertNotNull(find(m_main, R.drawable.dots_2));
	}

	@Test
	public void theSectionsPageComesBackAfterRotation() {
		openSections();
		Bundle saved = new Bundle();
		// Saving state and destroying the activity, then building a new one from that bundle,
		// stands for a rotation; the new menu must reopen on the sections page.
		m_menuController.saveInstanceState(saved).pause().stop().destroy();
		CFamilies rotated = Robolectric.buildActivity(CFamilies.class).setup(saved).get();
		assertNotNull(find(rotated.findViewById(R.id.main_layout), R.drawable.sections_bg));
	}
}
