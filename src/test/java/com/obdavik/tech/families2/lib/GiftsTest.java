/*
 * Tests build CMatchLesson activities with Robolectric and either call finishQuestion directly, as
 * the drag layer does on the last card, or solve a question by tapping the cell of each top card.
 * They then inspect the dialog shown last, naming its pictures by the drawable each child's
 * background was made from. Every media player created is collected, so played can tell which
 * sounds started. The choreographer is paused, so idle advances the main looper in 16 ms steps.
 * Stars, gifts and finished sections live in the controller singleton, so they carry over between
 * lessons started in one test.
 */
package com.obdavik.tech.families2.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.obdavik.tech.utils.CApplicationController;
import com.obdavik.tech.utils.CApplicationController.SectionType;
import com.obdavik.tech.utils.CDragableImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * What follows a finished question: the feedback page and its gift, the prizes page, the finished
 * section, and the rewards of the old in-between page (rockets, stars, balloons).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GiftsTest {
	/**
	 * Every player the app creates during a test, gathered by the create listener so played can
	 * search them.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();
	private CApplicationController app;

	@Before
	public void setUp() {
		// Every sound reports 500 ms, so as the clock is run sounds end and chained sounds follow.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
		// The same controller holds the stars and the finished-section count that the tests seed
		// and read.
		app = CApplicationController.instance(RuntimeEnvironment.getApplication());
		// Frames come as the clock is run (by default a frame request moves the clock on), and
		// the music stays off: Robolectric's looping player spins once the clock passes ~12 s.
		ShadowChoreographer.setPaused(true);
		app.turnMusicOff();
	}

	// The feedback page

	@Test
	public void aSolvedQuestionAwardsTheFirstGiftAndNextLoadsTheNextQuestion() throws Exception {
		CMatchLesson lesson = start(SectionType.LEVEL_1);
		solve(lesson, 1);

		// Above zero is enough here: the exact count depends on the time taken.
		assertTrue(app.getQuestionStars(SectionType.LEVEL_1, 1, 1) > 0);
		Dialog page = ShadowDialog.getLatestDialog();
		assertTrue(page.isShowing());
		// The first award in section 1 is gift1_1, found among the page's background names.
		assertTrue(shown(page).contains("gift1_1"));
		assertAllWhole(page);

		// fwd closes the page and opens the next question of the same level with a new grid.
		click(page, "fwd");
		assertFalse(page.isShowing());
		assertEquals(2, data(lesson).m_currentQuestionNumber);
		assertNotNull(lesson.findViewById(GRID));
	}

	@Test
	public void replayLoadsTheSameQuestionAndHomeOrNextAfterTheLastTheLevelsPage() throws Exception {
		CMatchLesson lesson = start(SectionType.LEVEL_1);
		lesson.loadQuestion(1, 3);
		View grid = lesson.findViewById(GRID);
		// Finishes question 3 without placing cards, as the drag layer would after the last card.
		lesson.finishQuestion(1, 3, 3);
		click(ShadowDialog.getLatestDialog(), "reply");
		assertEquals(3, data(lesson).m_currentQuestionNumber);
		assertNotNull(lesson.findViewById(GRID));
		// reply must build a new grid, not keep the old view.
		assertNotSame(grid, lesson.findViewById(GRID));

		lesson.finishQuestion(1, 3, 3);
		click(ShadowDialog.getLatestDialog(), "home");
		assertLevelsPage(lesson);

		lesson.loadQuestion(1, 1);
		// Question 12 is the last, so fwd after it leads back to the levels page.
		data(lesson).m_currentQuestionNumber = 12;
		lesson.finishQuestion(1, 12, 3);
		click(ShadowDialog.getLatestDialog(), "fwd");
		assertLevelsPage(lesson);
	}

	@Test
	public void giftsComeInOrderPerSectionAcrossStartsThenTheExample() {
		// Gifts count per section: LEVEL_2's first is gift2_1 even after LEVEL_1 has awarded one.
		assertEquals("gift1_1", awardedAfterQuestion(start(SectionType.LEVEL_1)));
		assertEquals("gift2_1", awardedAfterQuestion(start(SectionType.LEVEL_2)));
		CMatchLesson lesson = start(SectionType.LEVEL_1);
		// A new LEVEL_1 lesson continues from gift 2; sixteen gifts per section.
		for (int gift = 2; gift <= 16; gift++)
			assertEquals("gift1_" + gift, awardedAfterQuestion(lesson));
		// After the sixteenth, the feedback page shows the example picture instead of a gift.
		assertEquals("feedback_example", awardedAfterQuestion(lesson));
		// The example stays in a new lesson too, once all sixteen are given.
		assertEquals("feedback_example", awardedAfterQuestion(start(SectionType.LEVEL_1)));
		// LEVEL_2's count is untouched by LEVEL_1's awards, so its second gift comes next.
		assertEquals("gift2_2", awardedAfterQuestion(start(SectionType.LEVEL_2)));
	}

	@Test
	public void aLessonRestoredInANewProcessAwardsItsOwnSectionsGifts() throws Exception {
		// A new process: the statics are back at their first values.
		Field index = CMatchLesson.class.getDeclaredField("s_lessonIndex");
		// The statics are reset by reflection, so the section can come only from the saved bundle.
		index.setAccessible(true);
		index.setInt(null, 0);
		CMultiLevelsLessonData.s_currentSectionType = null;
		Bundle saved = new Bundle();
		saved.putSerializable("sectionType", SectionType.LEVEL_2);
		// setup(saved) hands the bundle to the activity as a restore after process death would.
		CMatchLesson lesson = Robolectric.buildActivity(CMatchLesson.class).setup(saved).get();
		idle(500);
		assertEquals("gift2_1", awardedAfterQuestion(lesson));
	}

	// The prizes page

	@Test
	public void prizesPageShowsTheWonGiftsAndTheShadowsOfTheOthersAndCloses() {
		CMatchLesson lesson = start(SectionType.LEVEL_3);
		// Two finished questions in LEVEL_3 award gift3_1 and gift3_2; finishing the same question
		// again after reply still awards the next gift.
		lesson.loadQuestion(1, 1);
		lesson.finishQuestion(1, 1, 3);
		click(ShadowDialog.getLatestDialog(), "reply");
		lesson.finishQuestion(1, 1, 3);
		click(ShadowDialog.getLatestDialog(), "home");

		// The prizes button on the levels page is found by its picture name.
		find(lesson.findViewById(R.id.match_layout), "awards_button").performClick();
		Dialog prizes = ShadowDialog.getLatestDialog();
		assertTrue(prizes.isShowing());
		List<String> expected = new ArrayList<>();
		// Won gifts show their picture and the others their shadow: with two won, 1 and 2 are
		// gifts and 3 to 16 are shadows.
		for (int i = 1; i <= 16; i++)
			expected.add((i <= 2 ? "gift3_" : "gift3_shadow_") + i);
		// Only the first sixteen children are compared; the page's later children, such as its
		// home button, are left out.
		assertEquals(expected, shown(prizes).subList(0, 16));
		assertAllWhole(prizes);

		click(prizes, "home");
		assertFalse(prizes.isShowing());
	}

	// The finished section

	@Test
	public void solvingTheLastUnsolvedQuestionFinishesTheSection() {
		// Questions 2 to 12 are seeded as solved, leaving question 1 the only one open.
		for (int question = 2; question <= 12; question++)
			app.setQuestionStars(SectionType.LEVEL_1, 1, question, 1);
		CMatchLesson lesson = start(SectionType.LEVEL_1);
		// Seeded stars alone finish no section.
		assertEquals(0, app.getFinishedLessonsNumber());

		solve(lesson, 1);
		// The lesson closes itself once the section is complete.
		assertTrue(lesson.isFinishing());
		// 600 ms lets the applause and the congratulation sound start.
		idle(600);
		assertTrue(played(R.raw.applause));
		assertTrue(played(app.m_languageService.audio("congrats")));
		assertEquals(1, app.getFinishedLessonsNumber());
	}

	@Test
	public void eachSectionCountsOnceAndOnlyWhenAllItsQuestionsAreSolved() {
		// Eleven questions are solved, so finishing question 5 again leaves the section open and
		// counts nothing.
		for (int question = 1; question <= 11; question++)
			app.setQuestionStars(SectionType.LEVEL_1, 1, question, 2);
		CMatchLesson lesson = start(SectionType.LEVEL_1);
		lesson.finishQuestion(1, 5, 3);
		assertFalse(lesson.isFinishing());
		assertEquals(0, app.getFinishedLessonsNumber());

		// Even one star on the last open question completes the section.
		lesson.finishQuestion(1, 12, 1);
		assertTrue(lesson.isFinishing());
		assertEquals(1, app.getFinishedLessonsNumber());
		// Finishing the same section again in a new lesson does not count it twice.
		start(SectionType.LEVEL_1).finishQuestion(1, 12, 3);
		assertEquals(1, app.getFinishedLessonsNumber());

		for (int question = 1; question <= 11; question++)
			app.setQuestionStars(SectionType.LEVEL_2, 1, question, 3);
		// A second section is counted on its own.
		start(SectionType.LEVEL_2).finishQuestion(1, 12, 3);
		assertEquals(2, app.getFinishedLessonsNumber());
	}

	// The rewards of the old in-between page

	@Test
	public void rocketsFlyATappedOneSpeedsOffAndThePageEndsByItself() {
		CMatchLesson lesson = start(SectionType.LEVEL_1);
		// An array so that the lambda can set it.
		boolean[] told = { false };
		new RocketActivity(lesson, () -> told[0] = true).StartActivity();
		Dialog page = ShadowDialog.getLatestDialog();
		ViewGroup sky = sky(page);
		// By 400 ms the applause has started and the first rocket's animation runs.
		idle(400);
		assertTrue(played(R.raw.applause));
		View rocket = sky.getChildAt(0);
		assertTrue(((AnimationDrawable) rocket.getBackground()).isRunning());
		rocket.performClick();
		// Either of the two rocket sounds is accepted.
		assertTrue(played(R.raw.rocket_2) || played(R.raw.rocket_3));
		// An untapped rocket takes at least 4.8 s to leave the screen.
		idle(1600);
		// The tapped rocket's end point is the screen height plus three rocket heights above its
		// start, reached after 1.6 s, within one pixel.
		float top = -(lesson.getResources().getDisplayMetrics().heightPixels + rocket.getHeight() * 3);
		assertEquals(top, rocket.getTranslationY(), 1);
		// The page is still up while the untapped rockets fly.
		assertFalse(told[0]);

		// Eight seconds more end the page, and the callback is told.
		idle(8000);
		assertFalse(page.isShowing());
		assertTrue(told[0]);
	}

	@Test
	public void oldInBetweenPageShowsFallingStarsATappedOneBurstsAndStops() throws Exception {
		CMatchLesson lesson = start(SectionType.LEVEL_1);
		lesson.loadQuestion(1, 1);
		// Turns off the balloon and rocket rewards so that the old page shows the falling stars
		// this test expects; the rocket flag is private, hence reflection.
		lesson.m_addBalloonGift = false;
		Field rocket = CMatchLesson.class.getDeclaredField("m_addRocketGift");
		rocket.setAccessible(true);
		rocket.setBoolean(lesson, false);
		lesson.LoadQuestionsInBetweenPageOld();
		Dialog page = ShadowDialog.getLatestDialog();
		ViewGroup sky = sky(page);

		// After a second the first star has fallen below its start and its burst has not begun.
		idle(1000);
		View star = sky.getChildAt(0);
		AnimationDrawable burst = (AnimationDrawable) star.getBackground();
		assertFalse(burst.isRunning());
		assertTrue(star.getTranslationY() > 0);
		star.performClick();
		assertTrue(burst.isRunning());
		assertTrue(played(R.raw.cartoon_sounds_gliss_01));
		// A tapped star stops falling: its position stays the same for the next half second.
		float y = star.getTranslationY();
		idle(500);
		assertEquals(y, star.getTranslationY(), 0);
		assertTrue(played(R.raw.applause));

		// The page closes by itself within 11 s more.
		idle(11000);
		assertFalse(page.isShowing());
	}

	@Test
	public void balloonsRiseATappedOnePopsAndThePageEndsByItself() throws Exception {
		CMatchLesson lesson = start(SectionType.LEVEL_1);
		// Opens the balloons page straight from the lesson data.
		data(lesson).showBalloonsGift();
		Dialog page = ShadowDialog.getLatestDialog();
		ViewGroup sky = sky(page);

		idle(400);
		View balloon = sky.getChildAt(0);
		balloon.performClick();
		assertTrue(played(R.raw.balloon_pop));
		// A popped balloon is hidden.
		assertEquals(View.INVISIBLE, balloon.getVisibility());
		idle(400);
		assertTrue(played(R.raw.applause));

		idle(11000);
		assertFalse(page.isShowing());
	}

	// Helpers

	private static final int GRID = 34;

	/** Runs the clock a frame at a time, since frames are drawn only when the clock moves. */
	private static void idle(long ms) {
		// The last step is shorter when ms is not a multiple of 16: 100 ms runs six 16 ms steps
		// and one of 4. idle(0) runs none.
		for (long frame = 0; frame < ms; frame += 16)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, ms - frame)));
	}

	/** A lesson started the way the sections page starts it. */
	private static CMatchLesson start(SectionType section) {
		CMatchLesson.setCurrentSectionType(section);
		// setup creates, starts and resumes the activity and makes it visible.
		CMatchLesson lesson = Robolectric.buildActivity(CMatchLesson.class).setup().get();
		idle(500);
		return lesson;
	}

	private static CMultiLevelsLessonData data(CMatchLesson lesson) throws Exception {
		// m_data is private and is read by reflection.
		Field field = CMatchLesson.class.getDeclaredField("m_data");
		field.setAccessible(true);
		return (CMultiLevelsLessonData) field.get(lesson);
	}

	/** Opens the question and taps, for each card on top of the stack, the cell it belongs on. */
	private static void solve(CMatchLesson lesson, int question) {
		lesson.loadQuestion(1, question);
		idle(500);
		GridView grid = lesson.findViewById(GRID);
		FrameLayout stack = (FrameLayout) ((ViewGroup) lesson.findViewById(32)).getChildAt(0);
		// Nine cards per question. Each round takes the top card, the only one that can be placed,
		// and taps the accepting cell whose id is that card's drop id.
		for (int card = 0; card < 9; card++) {
			CDragableImageView top = (CDragableImageView) stack.getChildAt(stack.getChildCount() - 1);
			for (int i = 0; i < grid.getChildCount(); i++) {
				CDragableImageView cell = (CDragableImageView) grid.getChildAt(i);
				// Filled cells stop accepting, so they are passed over.
				if (cell.getId() == top.getDropId() && cell.m_acceptDrop) {
					grid.performItemClick(cell, i, 0);
					break;
				}
			}
		}
		// All nine are placed when the stack is empty.
		assertEquals(0, stack.getChildCount());
		idle(100);
	}

	/** Finishes a question as the drag layer does and names the gift the feedback page shows. */
	private static String awardedAfterQuestion(CMatchLesson lesson) {
		// Finishes question 1 of level 1 with 3 stars, whichever question is open.
		lesson.finishQuestion(1, 1, 3);
		Dialog page = ShadowDialog.getLatestDialog();
		assertTrue(page.isShowing());
		List<String> shown = shown(page);
		page.dismiss();
		// The gift is the page's second picture.
		return shown.get(1);
	}

	private static void assertLevelsPage(CMatchLesson lesson) {
		assertNotNull(lesson.findViewById(26));
		assertNull(lesson.findViewById(GRID));
	}

	/** The layer a reward dialog draws on: the last view of its content. */
	private static ViewGroup sky(Dialog page) {
		assertTrue(page.isShowing());
		ViewGroup content = page.findViewById(android.R.id.content);
		// The last child of the content view is the layer added last, on top of the page.
		return (ViewGroup) content.getChildAt(content.getChildCount() - 1);
	}

	private static String name(View view) {
		if (view.getBackground() == null)
			return "";
		// Only a positive resource id has a name; otherwise the view is unnamed.
		int id = shadowOf(view.getBackground()).getCreatedFromResId();
		return id > 0 ? view.getResources().getResourceEntryName(id) : "";
	}

	/** The pictures of a page, in the order they were added. */
	private static List<String> shown(Dialog page) {
		ViewGroup root = page.findViewById(R.id.match_layout);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < root.getChildCount(); i++)
			names.add(name(root.getChildAt(i)));
		return names;
	}

	/** Every picture of the page is shown whole, at the size it was given. */
	private static void assertAllWhole(Dialog page) {
		idle(100);
		ViewGroup root = page.findViewById(R.id.match_layout);
		for (int i = 0; i < root.getChildCount(); i++) {
			View view = root.getChildAt(i);
			Rect shown = new Rect();
			assertTrue(view.getGlobalVisibleRect(shown));
			// The visible rect must match the layout size, so a picture cut off by the screen or
			// its parent fails, with the picture's name in the message.
			assertEquals(name(view), view.getLayoutParams().width, shown.width());
			assertEquals(name(view), view.getLayoutParams().height, shown.height());
		}
	}

	private static View find(ViewGroup root, String picture) {
		for (int i = 0; i < root.getChildCount(); i++)
			if (name(root.getChildAt(i)).equals(picture))
				return root.getChildAt(i);
		// Fails the test rather than returning null.
		throw new AssertionError("no " + picture);
	}

	private static void click(Dialog page, String button) {
		assertTrue(page.isShowing());
		find(page.findViewById(R.id.match_layout), button).performClick();
		idle(100);
	}

	private boolean played(int raw) {
		for (ShadowMediaPlayer player : players)
			if (player.getSourceResId() == raw && player.getState() != ShadowMediaPlayer.State.PREPARED)
				return true;
		return false;
	}
}
