/*
 * Drives CMatchLesson activities through Robolectric. start builds a lesson for a section; open
 * taps a levels-page icon, whose id is 100 plus the question number; tap and drag place cards as a
 * finger would. Sounds are recorded as each player's data source is looked up, so
 * playedSince(mark) lists those asked for after a mark. Pictures are named by the drawable a
 * view's background or image was made from. Lesson fields are read and set by reflection. Clock
 * tests wait in real time as well as running the looper, because the lesson's timers count real
 * time.
 */
package com.obdavik.tech.families2.lib;

import static com.obdavik.tech.utils.CApplicationController.SectionType.LEVEL_1;
import static com.obdavik.tech.utils.CApplicationController.SectionType.LEVEL_2;
import static com.obdavik.tech.utils.CApplicationController.SectionType.LEVEL_3;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.obdavik.tech.monetization.BillingService;
import com.obdavik.tech.utils.CApplicationController;
import com.obdavik.tech.utils.CApplicationController.SectionType;
import com.obdavik.tech.utils.CDragableImageView;

import org.junit.After;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimerTask;
import java.util.function.Predicate;

/** The lesson (issue 4): levels page, purchase pop-up, cards and grid, stars, clock. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LessonTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Data sources in the order players were given them; tests compare slices taken after a mark.
	 */
	private final List<DataSource> played = new ArrayList<>();
	/**
	 * Every lesson started in a test, so that After can stop their timers.
	 */
	private final List<CMatchLesson> lessons = new ArrayList<>();
	private ActivityController<CMatchLesson> controller;
	private CMatchLesson lesson;

	@Before
	public void hearSounds() {
		ctrl().turnMusicOff(); // the looping music would never let the looper rest
		// Each sound also lasts 500 ms, so a chained sound follows after about half a second of
		// clock.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			played.add(ds);
			return new ShadowMediaPlayer.MediaInfo(500, 0);
		});
	}

	@After
	public void stopTimers() throws Exception {
		for (CMatchLesson l : lessons) {
			// Cancelled so that no lesson's timers outlive the test.
			l.m_animationTaskTimer.cancel();
			data(l).endTimer();
		}
		// Reset so that a test which buys the full version leaves the next test locked.
		setField(BillingService.class, null, "s_purchased", false);
	}

	// 1. Levels page
	@Test
	public void levelsPageShowsTwelveIconsWithKeptStarsAndLocksAndBackLeaves() {
		// Seeded LEVEL_2 stars on questions 1, 2, 5 and 9; question 9 is past the free six, so it
		// still shows the lock.
		ctrl().setQuestionStars(LEVEL_2, 1, 1, 3);
		ctrl().setQuestionStars(LEVEL_2, 1, 2, 1);
		ctrl().setQuestionStars(LEVEL_2, 1, 5, 2);
		ctrl().setQuestionStars(LEVEL_2, 1, 9, 3);
		start(LEVEL_2);
		int[] stars = { 3, 1, 0, 0, 2, 0 };
		int[] starIcons = { R.drawable.locked_0_stars, R.drawable.locked_1_stars, R.drawable.locked_2_stars, R.drawable.locked_3_stars };
		for (int q = 1; q <= 12; q++) {
			View icon = lesson.findViewById(100 + q);
			// Questions 1 to 6 show their kept stars (3 and 4 none), and 7 to 12 show the lock.
			assertEquals("question " + q, q > 6 ? R.drawable.locked : starIcons[stars[q - 1]], bg(icon));
			// Three icons per row: question q shares a column with icon 101 + (q - 1) mod 3 and a
			// row with its row's first icon, so q = 8 lines up with 102 and with 107.
			assertEquals("column of " + q, screen(lesson.findViewById(101 + (q - 1) % 3))[0], screen(icon)[0]);
			assertEquals("row of " + q, screen(lesson.findViewById(101 + (q - 1) / 3 * 3))[1], screen(icon)[1]);
		}
		// Exactly twelve icons.
		assertNull(lesson.findViewById(113));
		assertTrue(screen(lesson.findViewById(101))[0] < screen(lesson.findViewById(102))[0]);
		assertTrue(screen(lesson.findViewById(102))[0] < screen(lesson.findViewById(103))[0]);
		for (int row = 0; row < 3; row++)
			assertTrue(screen(lesson.findViewById(101 + row * 3))[1] < screen(lesson.findViewById(104 + row * 3))[1]);

		// The back button has no id used here and is found by its image.
		click(find(root(), v -> pic(v) == R.drawable.fd_back));
		assertTrue(lesson.isFinishing());
	}

	// 2. Purchase pop-up
	@Test
	public void lockedQuestionOpensPurchasePopUpThatUnlocksNothing() throws Exception {
		ctrl().onAppStart();
		start(LEVEL_1);
		View locked = lesson.findViewById(107);

		click(locked); // within five days: the single "get all" picture
		Dialog popUp = ShadowDialog.getLatestDialog();
		assertTrue(popUp.isShowing());
		assertNull(find(popUp.getWindow().getDecorView(), v -> bg(v) == lang("buy_full")));
		int toasts = ShadowToast.shownToastCount();
		click(find(popUp.getWindow().getDecorView(), v -> bg(v) == R.drawable.pop_up_free_big));
		// A toast is the sign that billing was asked.
		assertEquals("billing asked", toasts + 1, ShadowToast.shownToastCount());
		assertFalse(popUp.isShowing());

		// Moves the first start six days back, past the five-day window.
		app.getSharedPreferences("application", 0).edit().putLong("first_start", System.currentTimeMillis() - 6 * 24 * 3600_000L).commit();
		popUp = openPopUp(locked); // after five days: buy / free with ads
		assertNull(find(popUp.getWindow().getDecorView(), v -> bg(v) == R.drawable.pop_up_free_big));
		click(find(popUp.getWindow().getDecorView(), v -> bg(v) == lang("buy_full")));
		assertEquals("billing asked", toasts + 2, ShadowToast.shownToastCount());
		assertFalse(popUp.isShowing());

		popUp = openPopUp(locked);
		click(find(popUp.getWindow().getDecorView(), v -> bg(v) == lang("ads_free")));
		// The ad-supported choice opens a store page with ACTION_VIEW.
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.obdavik.tech.families2.ads", store.getDataString());
		assertFalse(popUp.isShowing());

		popUp = openPopUp(locked);
		click(find(popUp.getWindow().getDecorView(), v -> bg(v) == R.drawable.close));
		assertFalse(popUp.isShowing());
		// Closing starts nothing.
		assertNull(shadowOf(app).getNextStartedActivity());

		// Nothing was unlocked: 7 to 12 keep the lock, and no question grid (id 34) opened.
		for (int q = 7; q <= 12; q++)
			assertEquals(R.drawable.locked, bg(lesson.findViewById(100 + q)));
		assertNull("no question opened", lesson.findViewById(34));
	}

	// 3. Dragging the top card
	@Test
	public void draggedTopCardFillsItsCellAndGoesBackFromAWrongCellOrOutside() {
		start(LEVEL_3);
		open(1); // the professionals: every card has its sounds
		FrameLayout stack = stack();
		assertEquals(9, stack.getChildCount());
		assertEquals(9, grid().getChildCount());
		for (int i = 0; i < 9; i++) {
			CDragableImageView card = (CDragableImageView) stack.getChildAt(i);
			// Only the last child, the top of the stack, is draggable and visible; the others have
			// alpha 0.
			assertEquals(i == 8, card.m_enableDrag);
			assertEquals(i == 8 ? 1f : 0f, card.getAlpha(), 0);
		}
		CDragableImageView top = top();
		int n = number(top);
		// Card pr_n belongs on cell pr_(n-1). The wrong cell is pr_1, or pr_3 for card pr_2, whose
		// right cell is pr_1.
		CDragableImageView right = cell("pr_" + (n - 1));
		CDragableImageView wrong = cell("pr_" + (n == 2 ? 3 : 1));

		int mark = played.size();
		// Released at x = 20 on the stack's row, where the test expects no cell: the card comes
		// back and nothing plays.
		drag(top, new float[] { 20, center(stack)[1] }); // outside
		assertSame(top, top());
		assertEquals(View.VISIBLE, top.getVisibility());
		assertEquals(R.drawable.card_white_4, bg(wrong));
		assertEquals(0, playedSince(mark).size());

		drag(top, center(wrong));
		assertSame(top, top());
		assertEquals(View.VISIBLE, top.getVisibility());
		assertTrue(wrong.m_acceptDrop);
		// A wrong cell keeps accepting, shows the incorrect background and beeps; after 1.1 s its
		// card background is back.
		assertEquals(R.drawable.incorrect_answer_bg, bg(wrong));
		assertEquals(Arrays.asList(snd(R.raw.incorrect_beep)), playedSince(mark));
		idle(1100);
		assertEquals(R.drawable.card_white_4, bg(wrong));

		mark = played.size();
		drag(top, center(right));
		// A placed card is removed from the stack, not hidden.
		assertNull(top.getParent());
		assertEquals(8, stack.getChildCount());
		assertFilled(right, top.getId(), prSounds(n), mark);
		CDragableImageView next = top();
		assertEquals(1f, next.getAlpha(), 0);
		assertTrue(next.m_enableDrag);
	}

	// 4. Tapping a cell
	@Test
	public void tappingTheCellOfTheTopCardPlacesIt() {
		start(LEVEL_3);
		open(1);
		CDragableImageView top = top();
		int n = number(top);
		CDragableImageView right = cell("pr_" + (n - 1));
		int mark = played.size();
		tap(right);
		assertNull("cancelDrag leaves it placed", top.getParent());
		assertEquals(8, stack().getChildCount());
		assertFilled(right, top.getId(), prSounds(n), mark);
		assertTrue(top().m_enableDrag);
		assertEquals(1f, top().getAlpha(), 0);
	}

	// 5. Finishing a question
	@Test
	public void ninthCardFinishesTheQuestionAndTheStarsAreKeptAndShown() {
		start(LEVEL_1);
		open(2);
		// Eight cards leave the question open, with no stars kept yet.
		for (int i = 0; i < 8; i++)
			placeTop();
		assertEquals(0, ctrl().getQuestionStars(LEVEL_1, 1, 2));
		placeTop();
		// The question was finished well under 30 s, so 3 stars.
		assertEquals(3, ctrl().getQuestionStars(LEVEL_1, 1, 2));
		assertTrue("feedback page", ShadowDialog.getLatestDialog().isShowing());

		start(LEVEL_1);
		// A new lesson shows question 2's stars on its icon; question 1 was never finished.
		assertEquals(R.drawable.locked_3_stars, bg(lesson.findViewById(102)));
		assertEquals(R.drawable.locked_0_stars, bg(lesson.findViewById(101)));
	}

	// 6. The clock
	@Test
	public void clockTicksThroughTwelveImagesAlarmsAndRestartsTheQuestion() throws Exception {
		ctrl().turnQuestionTimer(true);
		start(LEVEL_1);
		data(lesson).m_timeOut = 6; // ticks of 0.5 s
		open(1);
		// One card is placed so that the reload after time-out shows as all nine cards coming
		// back.
		placeTop();
		assertEquals(8, stack().getChildCount());
		Date started = lesson.getLastQuestionStartTime();
		ImageView clock = data(lesson).m_currentQuestionTimerImage;
		List<Integer> shown = new ArrayList<>();
		List<Integer> alarmsWhenShown = new ArrayList<>();
		int mark = played.size();
		// Bounded in real time: the loop ends when the clock image is replaced or after 10 s.
		long end = System.currentTimeMillis() + 10_000;
		while (data(lesson).m_currentQuestionTimerImage == clock && System.currentTimeMillis() < end) {
			int image = bg(clock);
			// Records each image change once, with how many alarms had sounded by then.
			if (shown.isEmpty() || shown.get(shown.size() - 1) != image) {
				shown.add(image);
				alarmsWhenShown.add(count(playedSince(mark), snd(R.raw.time_out_alarm)));
			}
			// Sleeps in real time, then runs whatever is due on the main looper.
			Thread.sleep(10);
			idle(0);
		}
		// The loop may begin on tmr_0; only the twelve tick images are compared.
		if (shown.get(0) == R.drawable.tmr_0) {
			shown.remove(0);
			alarmsWhenShown.remove(0);
		}
		List<Integer> ticks = new ArrayList<>();
		for (int i = 1; i <= 12; i++)
			ticks.add(app.getResources().getIdentifier("tmr_" + i, "drawable", app.getPackageName()));
		assertEquals(ticks, shown);
		assertEquals(0, (int) alarmsWhenShown.get(ticks.indexOf(R.drawable.tmr_5)));
		// Twelve ticks of 0.5 s put tmr_6 six ticks, 3 s, before the end.
		assertEquals("alarm 3 s before the end", 1, (int) alarmsWhenShown.get(ticks.indexOf(R.drawable.tmr_6)));
		assertEquals(1, count(playedSince(mark), snd(R.raw.time_out_alarm)));

		idle(100);
		// The time-out reloads the question: a new start time, all nine cards back and every cell
		// accepting.
		assertTrue("question started again", lesson.getLastQuestionStartTime().after(started));
		assertEquals(9, stack().getChildCount());
		for (int i = 0; i < 9; i++)
			assertTrue(((CDragableImageView) grid().getChildAt(i)).m_acceptDrop);
		assertNotNull(data(lesson).m_currentQuestionTimerImage.getParent());
	}

	// 7. Back on a question
	@Test
	public void backOnAQuestionReturnsToTheLevelsPageAndStopsTheClock() throws Exception {
		ctrl().turnQuestionTimer(true);
		start(LEVEL_1);
		data(lesson).m_timeOut = 3;
		open(4);
		ImageView clock = data(lesson).m_currentQuestionTimerImage;
		click(find(root(), v -> pic(v) == R.drawable.fd_back));
		assertNull(lesson.findViewById(34));
		assertNotNull(lesson.findViewById(104));
		waitReal(100); // a tick already under way
		int image = bg(clock);
		// Longer than the whole 3 s clock: an unchanged image and no reload mean the clock
		// stopped.
		waitReal(3500);
		assertEquals("clock stopped", image, bg(clock));
		assertNull("no time-out reload", lesson.findViewById(34));
		assertFalse(lesson.isFinishing());
	}

	// Rules: matching
	@Test
	public void aCellHandedBackForAnotherPlaceShowsThatPlacesCardAndKeepsItsOwnFill() {
		start(LEVEL_3);
		open(1);
		CDragableImageView filled = cell(top().getDropId());
		placeTop();
		// The grid adapter reuses the filled cell only for its own position.
		int place = grid().getPositionForView(filled);
		int otherPlace = place == 0 ? 1 : 0;
		View other = grid().getChildAt(otherPlace);
		assertSame(filled, grid().getAdapter().getView(place, filled, grid()));
		// Asked for another position with the filled cell as the view to reuse, it returns a view
		// with that position's id and picture.
		View handedBack = grid().getAdapter().getView(otherPlace, filled, grid());
		assertEquals(other.getId(), handedBack.getId());
		assertEquals(pic(other), pic(handedBack));
	}

	@Test
	public void eachCardFillsItsOwnCellWithItsPictureOrResultAndItsSoundsInOrder() {
		start(LEVEL_3);
		open(1);
		for (int i = 0; i < 9; i++) {
			CDragableImageView top = top();
			// The mark is taken before the tap, so playedSince lists only this card's sounds.
			int n = number(top), mark = played.size();
			CDragableImageView right = cell("pr_" + (n - 1));
			tap(right);
			assertFilled(right, top.getId(), prSounds(n), mark);
		}
		start(LEVEL_1);
		open(3); // complete the missing part: cells show a result picture
		// Pairs of a card number and the sound its cell adds; cards not listed add none.
		String[] sounds = { "2", "bird", "5", "police_car_02", "20", "horse_whinny_exterior_02", "29", "car_attempting_to_start_04" };
		for (int i = 0; i < 9; i++) {
			CDragableImageView top = top();
			int n = number(top), mark = played.size();
			List<DataSource> expected = new ArrayList<>();
			for (int s = 0; s < sounds.length; s += 2)
				if (sounds[s].equals("" + n))
					expected.add(snd(id(sounds[s + 1], "raw")));
			CDragableImageView right = cell("ap_" + (n - 1));
			tap(right);
			// Card ap_n, placed on ap_(n-1), fills that cell with picture ap_(n+1).
			assertFilled(right, id("ap_" + (n + 1), "drawable"), expected, mark);
		}
	}

	// Rules: wrong drops
	@Test
	public void wrongCellFlashesForASecondBeepsAndHoldsTapsUntilTheBeepEnds() {
		start(LEVEL_3);
		open(1);
		CDragableImageView top = top();
		int n = number(top);
		CDragableImageView right = cell("pr_" + (n - 1));
		CDragableImageView wrong = cell("pr_" + (n == 2 ? 3 : 1));
		int mark = played.size();
		tap(wrong);
		assertEquals(R.drawable.incorrect_answer_bg, bg(wrong));
		assertEquals(Arrays.asList(snd(R.raw.incorrect_beep)), playedSince(mark));
		tap(right); // while the beep plays
		assertSame(top, top());
		// The tap was held back: the right cell still accepts.
		assertTrue(right.m_acceptDrop);
		// After 600 ms the 500 ms beep has ended, and taps work again.
		idle(600);
		tap(right);
		assertFalse(right.m_acceptDrop);
		// The wrong cell's flash lasts about a second from its tap: the incorrect background is
		// still shown at 900 ms and gone at 1100 ms.
		idle(300);
		assertEquals(R.drawable.incorrect_answer_bg, bg(wrong));
		idle(200);
		assertEquals(R.drawable.card_white_4, bg(wrong));
		assertTrue(wrong.m_acceptDrop);

		CDragableImageView second = top(); // a filled cell takes nothing
		mark = played.size();
		tap(right);
		// Neither a tap nor a drag onto the filled cell places the second card or plays a sound;
		// the cell keeps the first card's picture.
		drag(second, center(right));
		assertSame(second, top());
		assertEquals(R.drawable.card_red_4, bg(right));
		assertEquals(top.getId(), pic(right));
		assertEquals(0, playedSince(mark).size());
	}

	// Rules: stars by time, kept per section
	@Test
	public void starsFollowTheTimeTakenAndAreKeptPerSection() throws Exception {
		start(LEVEL_2);
		// The edges of the star rule: 29 s gives 3, 31 and 59 give 2, and 61 and 100 give 1.
		long[] seconds = { 29, 31, 59, 61, 100 };
		int[] stars = { 3, 2, 2, 1, 1 };
		for (int q = 1; q <= 5; q++) {
			lesson.loadQuestion(1, q);
			idle(100);
			for (int i = 0; i < 8; i++)
				placeTop();
			// The start time is moved back just before the last card, since the stars are measured
			// from the last question start.
			setField(CMatchLesson.class, lesson, "m_currentQuestionStartTime", new Date(System.currentTimeMillis() - seconds[q - 1] * 1000));
			placeTop();
			assertEquals(seconds[q - 1] + " s", stars[q - 1], ctrl().getQuestionStars(LEVEL_2, 1, q));
		}
		start(LEVEL_1);
		// LEVEL_2's stars do not show in LEVEL_1; question 2 of LEVEL_2 took 31 s, so it shows 2
		// stars.
		assertEquals(R.drawable.locked_0_stars, bg(lesson.findViewById(101)));
		start(LEVEL_2);
		assertEquals(R.drawable.locked_2_stars, bg(lesson.findViewById(102)));
	}

	// Rules: the lock
	@Test
	public void onlyTheFullVersionOpensQuestionsAfterTheSixth() throws Exception {
		start(LEVEL_3);
		// loadQuestion itself refuses question 7 without the full version.
		lesson.loadQuestion(1, 7);
		assertNull("locked question refused", lesson.findViewById(34));
		assertNotNull(lesson.findViewById(107));
		click(lesson.findViewById(106));
		assertNotNull("sixth is free", lesson.findViewById(34));

		// Marks the full version as bought; stopTimers resets it.
		setField(BillingService.class, null, "s_purchased", true);
		start(LEVEL_3);
		// Once bought, 7 to 12 show stars instead of the lock.
		for (int q = 7; q <= 12; q++)
			assertEquals(R.drawable.locked_0_stars, bg(lesson.findViewById(100 + q)));
		click(lesson.findViewById(112));
		assertNotNull("bought: twelfth opens", lesson.findViewById(34));
	}

	// Rules: the clock
	@Test
	public void clockAlarmsNearTheEndWaitsWhileAwayAndStopsWhenTheQuestionIsDone() throws Exception {
		ctrl().turnQuestionTimer(true);
		start(LEVEL_1);
		data(lesson).m_timeOut = 90;
		// The private method is called by reflection.
		assertEquals(R.drawable.tmr_11, (int) (Integer) call(data(lesson), "getClockImageToStartTimeOutAlarm"));
		data(lesson).m_timeOut = 4; // ticks of 1/3 s
		open(1);
		ImageView clock = data(lesson).m_currentQuestionTimerImage;
		// The paused activity holds the clock; without that, 800 ms would bring two ticks.
		controller.pause();
		waitReal(100);
		int image = bg(clock);
		waitReal(800);
		assertEquals("no ticks while away", image, bg(clock));
		controller.resume();
		// Half a second after resume at least one tick has passed.
		waitReal(500);
		assertTrue("ticks again", image != bg(clock));

		// Placing all nine cards stops the clock. 4.5 s is longer than the 4 s clock, and the
		// start time is unchanged, so no time-out reload came.
		for (int i = 0; i < 9; i++)
			placeTop();
		Date started = lesson.getLastQuestionStartTime();
		waitReal(100);
		image = bg(clock);
		waitReal(4500);
		assertEquals("clock stopped", image, bg(clock));
		assertSame("no time-out reload", started, lesson.getLastQuestionStartTime());
		assertEquals(0, stack().getChildCount());
	}

	// Rules: the lesson's end
	@Test
	public void aLessonDestroyedOnAQuestionStopsItsTimers() {
		ctrl().turnQuestionTimer(true);
		start(LEVEL_1);
		open(1);
		// Full teardown: pause, stop, destroy.
		controller.pause().stop().destroy();
		assertNull("clock stopped", getField(CMultiLevelsLessonData.class, data(lesson), "m_currentQuestionTimer"));
		// A cancelled Timer throws IllegalStateException on schedule, which shows that the
		// animation timer was cancelled.
		assertThrows(IllegalStateException.class, () -> lesson.m_animationTaskTimer.schedule(new TimerTask() {
			@Override
			public void run() {
			}
		}, 0));
	}

	// Helpers

	private CMatchLesson start(SectionType section) {
		CMatchLesson.setCurrentSectionType(section);
		controller = Robolectric.buildActivity(CMatchLesson.class).setup();
		lesson = controller.get();
		lessons.add(lesson);
		// Half a second for the levels page to appear.
		idle(500);
		return lesson;
	}

	private void open(int question) {
		click(lesson.findViewById(100 + question));
		// The grid, id 34, appears only once a question is open.
		assertNotNull(lesson.findViewById(34));
	}

	private Dialog openPopUp(View locked) {
		idle(1100); // a child's double tap is ignored for a second
		locked.performClick();
		idle(200);
		Dialog popUp = ShadowDialog.getLatestDialog();
		assertTrue(popUp.isShowing());
		return popUp;
	}

	private void click(View v) {
		assertNotNull(v);
		v.performClick();
		// 500 ms after each click lets page changes and their animations finish.
		idle(500);
	}

	/** No idling: an animation (the feedback page's) would move the clock past the first sound. */
	private void tap(CDragableImageView cell) {
		grid().performItemClick(cell, grid().getPositionForView(cell), 0);
	}

	private void placeTop() {
		CDragableImageView top = top();
		tap(cell(top.getDropId()));
		assertNull(top.getParent());
		// 600 ms lets the card's sounds end before the next placement.
		idle(600);
	}

	private void drag(View card, float[] to) {
		// Down on the card's centre, a move halfway, a move to the target, then up, all sharing
		// one down time as one gesture.
		float[] from = center(card);
		long down = SystemClock.uptimeMillis();
		touch(down, MotionEvent.ACTION_DOWN, from[0], from[1]);
		touch(down, MotionEvent.ACTION_MOVE, (from[0] + to[0]) / 2, (from[1] + to[1]) / 2);
		touch(down, MotionEvent.ACTION_MOVE, to[0], to[1]);
		touch(down, MotionEvent.ACTION_UP, to[0], to[1]);
		idle(0);
	}

	private void touch(long down, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		lesson.dispatchTouchEvent(event);
		event.recycle();
		idle(0);
	}

	private void assertFilled(CDragableImageView cell, int picture, List<DataSource> sounds, int mark) {
		assertFalse(cell.m_acceptDrop);
		assertEquals(picture, pic(cell));
		assertEquals(R.drawable.card_red_4, bg(cell));
		// Only the first of a card's sounds starts at once; the next follows the first's 500 ms
		// and is checked at 600.
		assertEquals("first sound only", sounds.subList(0, Math.min(1, sounds.size())), playedSince(mark));
		idle(600);
		assertEquals("then the next", sounds, playedSince(mark));
	}

	/** The professionals: card pr_2k belongs on pr_2k-1 and says the profession; the singer also drums. */
	private List<DataSource> prSounds(int card) {
		// The word index is card / 2 - 1: card pr_2 says farmer, and pr_16 says singer.
		String[] words = { "farmer", "doctor", "fireman", "teacher", "postman", "engineer", "worker", "singer", "nurse" };
		List<DataSource> sounds = new ArrayList<>();
		sounds.add(snd(ctrl().m_languageService.audio(words[card / 2 - 1])));
		if (card == 16)
			sounds.add(snd(R.raw.snare_drum_rimshot_cymbal_04));
		return sounds;
	}

	private FrameLayout stack() {
		// The stack is read from the lesson's field.
		return (FrameLayout) getField(CMatchLesson.class, lesson, "m_currentQuestionDragLayout");
	}

	private GridView grid() {
		return (GridView) lesson.findViewById(34);
	}

	private CDragableImageView top() {
		return (CDragableImageView) stack().getChildAt(stack().getChildCount() - 1);
	}

	private CDragableImageView cell(String name) {
		return cell(id(name, "drawable"));
	}

	private CDragableImageView cell(int id) {
		for (int i = 0; i < grid().getChildCount(); i++)
			if (grid().getChildAt(i).getId() == id)
				return (CDragableImageView) grid().getChildAt(i);
		throw new AssertionError("no cell " + id);
	}

	private int number(View card) {
		String name = app.getResources().getResourceEntryName(card.getId());
		// The number after the first underscore: pr_12 gives 12.
		return Integer.parseInt(name.substring(name.indexOf('_') + 1));
	}

	private int id(String name, String type) {
		int id = app.getResources().getIdentifier(name, type, app.getPackageName());
		// A missing resource fails here instead of giving 0.
		assertTrue(name, id != 0);
		return id;
	}

	private int lang(String key) {
		return ctrl().m_languageService.image(key);
	}

	private DataSource snd(int raw) {
		// An android.resource URI of the package and the raw id, the form the recorded sources are
		// compared in.
		return DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + raw);
	}

	private List<DataSource> playedSince(int mark) {
		// A copy, so sounds played later do not change the slice.
		return new ArrayList<>(played.subList(mark, played.size()));
	}

	private static int count(List<DataSource> sounds, DataSource sound) {
		int n = 0;
		for (DataSource s : sounds)
			n += s.equals(sound) ? 1 : 0;
		return n;
	}

	private CApplicationController ctrl() {
		return CApplicationController.instance(app);
	}

	private static CMultiLevelsLessonData data(CMatchLesson l) {
		return (CMultiLevelsLessonData) getField(CMatchLesson.class, l, "m_data");
	}

	private View root() {
		return lesson.getWindow().getDecorView();
	}

	private static View find(View v, Predicate<View> p) {
		if (p.test(v))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), p);
				if (found != null)
					return found;
			}
		return null;
	}

	private static int res(Drawable d) {
		// 0 for no drawable; otherwise the resource it was made from.
		return d == null ? 0 : shadowOf(d).getCreatedFromResId();
	}

	private static int bg(View v) {
		return res(v.getBackground());
	}

	private static int pic(View v) {
		return v instanceof ImageView ? res(((ImageView) v).getDrawable()) : 0;
	}

	private static int[] screen(View v) {
		int[] at = new int[2];
		// Screen coordinates, which drag passes as the events' x and y.
		v.getLocationOnScreen(at);
		return at;
	}

	private static float[] center(View v) {
		int[] at = screen(v);
		return new float[] { at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f };
	}

	private static void idle(long ms) {
		// Runs the main looper's clock; 0 runs only what is due now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static void waitReal(long ms) throws InterruptedException {
		// Waits in real time in 10 ms sleeps, running the looper after each, for timers that count
		// real time.
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(10);
			idle(0);
		}
	}

	private static Object getField(Class<?> type, Object target, String name) {
		try {
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(target);
		} catch (ReflectiveOperationException e) {
			// A reflection failure fails the test.
			throw new AssertionError(e);
		}
	}

	private static void setField(Class<?> type, Object target, String name, Object value) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}

	private static Object call(Object target, String name) throws Exception {
		Method m = target.getClass().getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(target);
	}
}
