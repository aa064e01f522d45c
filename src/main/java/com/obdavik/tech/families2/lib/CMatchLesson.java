/*
 * Runs a picture-matching lesson as an Android activity. Each question shows a stack of picture
 * cards above a three-by-three grid, and the child drags the top card onto the grid cell holding
 * its partner picture, or taps that cell. onCreate wires the drag controller to the drag layer,
 * builds the question table for the current section with fillQuestions and the drag-to-drop
 * picture map with matchDragDropIds, then opens the levels page. loadQuestion lays out one
 * question, and finishQuestion records the result and moves on to the in-between feedback page or
 * ends the section. The current level and question number live in m_data, where every step reads
 * and writes them.
 */
package com.obdavik.tech.families2.lib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.obdavik.tech.general.utils.AnalyticsLogger;
import com.obdavik.tech.general.utils.FullPageAdListener;
import com.obdavik.tech.general.utils.ImageService;
import com.obdavik.tech.general.utils.KidsFriendlyClickListener;
import com.obdavik.tech.general.utils.OnActivityFinishListener;
import com.obdavik.tech.general.utils.RandomService;
import com.obdavik.tech.general.utils.ViewService;
import com.obdavik.tech.gifts.StickersPage;
import com.obdavik.tech.gifts.StickersPageData;
import com.obdavik.tech.gifts.SurprisePage;
import com.obdavik.tech.gifts.SurprisePageData;
import com.obdavik.tech.utils.CApplicationController;
import com.obdavik.tech.utils.CApplicationController.SectionType;
import com.obdavik.tech.utils.CDragController;
import com.obdavik.tech.utils.CDragLayer;
import com.obdavik.tech.utils.CDragableImageView;
import com.obdavik.tech.utils.CRandomService;
import com.obdavik.tech.utils.IDragSource;
import com.google.android.gms.ads.AdSize;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

/**
 * The activity is itself the touch, click, long-click and grid item-click listener for the cards
 * and cells it creates. It hands itself to the drag layer and to m_data as the lesson they call
 * back into, for example loadLevelsPage, loadQuestion and finishQuestion.
 */
public class CMatchLesson extends Activity implements ILesson, OnTouchListener, View.OnLongClickListener, OnClickListener,
		OnItemClickListener, OnActivityFinishListener {

	/**
	 * Package name that purchaseFullVersion opens in the market, on the branch taken only when
	 * shallShowAdsApp returns true.
	 */
	private static final String Peschool2Ads = "com.obdavik.tech.families2.ads";

	/**
	 * Shared lesson state and services: display sizes, audio player, shuffler, ads mediator,
	 * question timer, and the current level and question numbers. It is created in onCreate before
	 * fillQuestions and matchDragDropIds, which both read its level and question counts and its
	 * language service.
	 */
	private CMultiLevelsLessonData m_data;
	/**
	 * Cards per question, equal to the nine cells of the 3x3 grid. loadQuestion cuts every
	 * shuffled shape list down to this many, so each question list needs at least nine entries or
	 * the array copy there throws.
	 */
	private static int s_numberOfShapesInQuestion = 9;
	/**
	 * Gift image name prefixes passed as the on and off prefixes of SurprisePageData.
	 * s_lessonIndex picks the entry, so with indexes 0 to 2 each array needs three entries.
	 */
	private static String[] s_prisesOnPrefix = { "gift1_", "gift2_", "gift3_" };
	private static String[] s_prisesOffPrefix = { "gift1_shadow_", "gift2_shadow_", "gift3_shadow_" };
	/**
	 * The per-question tables that follow are sized [m_levelsNum][m_levelQuestionsNum] in
	 * fillQuestions and indexed with the 1-based level and question numbers minus one. This one
	 * holds the feedback picture that the older in-between page shows.
	 */
	private Integer m_questionFeedback[][];
	/**
	 * Question icon drawable per question, returned to callers through getQuestionIcon.
	 */
	private Integer m_questionIcon[][];
	/**
	 * Image views registered for each question through setIconView.
	 */
	private ImageView m_questionIconView[][];
	private CMatchShapes m_matchShapes[][]; // shape [i][j] is the shapes information for level i exercise j
	/**
	 * Opening sound that loadQuestion plays before building the screen. Only entries set through
	 * createQuestionWithOpeningSound are non-null; the others are skipped.
	 */
	private Integer m_questionSound[][];
	/**
	 * Set when loadQuestion builds a question, cleared by handleExitQuestion, and reported by
	 * getLastQuestionStartTime.
	 */
	private Date m_currentQuestionStartTime;
	/**
	 * Gift choice drawn anew in loadQuestion: balloons for draws up to 40, the rocket for 41 to
	 * 80, otherwise stars. LoadQuestionsInBetweenPageOld reads these flags.
	 */
	boolean m_addBalloonGift = false;
	private boolean m_addRocketGift;
	int m_polarityOfBalloonShows = 0;

	private CDragController m_dragController; // Object that sends out drag-drop events
	/**
	 * Drag picture id to drop picture id. matchDragDropIds fills it, and onCreate then hands it to
	 * the drag controller as its drop map.
	 */
	private HashMap<Integer, Integer> m_imageIdToDropId;
	/**
	 * Reverse map from drop picture id to drag picture id. Several drag pictures can share one
	 * drop picture, and then only the last one registered remains here.
	 */
	private HashMap<Integer, Integer> m_imageIdToDragId;

	private CDragLayer m_dragLayer; // The ViewGroup that supports drag-drop
	/**
	 * The FrameLayout holding the current question's card stack. Its last child is the top card,
	 * the one that can be dragged or placed by tapping.
	 */
	private FrameLayout m_currentQuestionDragLayout;
	private static int s_maxAnimatioPlays = 9;
	/**
	 * True from a grid ACTION_DOWN until ACTION_UP or ACTION_CANCEL. While it is set, onTouch
	 * starts no drag from a card, so a finger held on the grid does not also pick up a card.
	 */
	private boolean m_touchDownIsActive;
	/**
	 * Re-entry guard for onItemClick. startSelection sets it and endSelection clears it, so a
	 * second tap is ignored until the first has been judged or its error sound has finished.
	 */
	private boolean m_clickIsStillHandled;
	private AnalyticsLogger m_analyticsLogger;

	/**
	 * Index 0, 1 or 2 of the current section, set by setCurrentSectionType and used to pick the
	 * gift prefixes.
	 */
	private static int s_lessonIndex;

	/**
	 * Replaced with a new timer in startAnimationTask and cancelled in onDestroy.
	 */
	Timer m_animationTaskTimer = new Timer();
	/**
	 * Minimum milliseconds between two picks in the animation task. At 0, the elapsed-time test
	 * passes on every tick.
	 */
	private int m_delayToNextAnimation = 0;

	/**
	 * Created during construction with the no-argument Handler constructor, so it is bound to the
	 * looper of the thread building the activity. The animation task's Timer thread posts message
	 * 1 to it.
	 */
	public Handler m_handler = new Handler() {
		public void handleMessage(Message msg) {
		}
	};

	boolean m_playStartLevelSound = true;

	private static int s_minDelayBetweenAnimations = 10000; // the minimum
															// delay between
															// two animations
	private int m_playAnimationIconLevel;
	/**
	 * Level and question chosen by the animation task, written just before it posts its message.
	 */
	private int m_playAnimationIconQuestion;
	private Date m_lastAnimationPlayTime = null;
	/**
	 * Level and question last played. The initial -1 can never match a draw, which starts at 1, so
	 * the first pick is never skipped as a repeat.
	 */
	private int m_lastPlayedAnimationLevel = -1;
	private int m_lastPlayedAnimationQuestion = -1;
	/**
	 * Once this count exceeds s_maxAnimatioPlays, each tick of the animation task returns at once.
	 */
	private int m_playedAnimationCounter = 0;

	/**
	 * Builds the card stack for one question inside a white card frame centered in
	 * a_questionLayout, and returns the frame. Every card is the same view type with the drawable
	 * id as its view id, so the drag controller can look up the card's drop partner. All cards are
	 * stacked in one FrameLayout, but only the top card is opaque and draggable. a_shapes must not
	 * be empty, because the method reads child i - 1 after the loop.
	 */
	private FrameLayout addDragImages(RelativeLayout a_questionLayout, Integer[] a_shapes, int a_imageWidth, int a_imageHeight) {

		Log.i("addDragImages", " imageWidth = " + a_imageWidth + ", imageHeight = " + a_imageHeight + ", imagesToAdd = " + a_shapes.length);
		// Shuffles a copy, so the array passed in keeps its order.
		Integer[] shapes = a_shapes.clone();
		m_data.m_randomService.shuffle(shapes);

		FrameLayout dragImagesLayout = new FrameLayout(this);
		dragImagesLayout.setBackgroundResource(R.drawable.card_white_4);
		RelativeLayout.LayoutParams rl_lp = new RelativeLayout.LayoutParams(a_imageWidth, a_imageHeight);
		// Centers the frame horizontally. Example: with display width 1080 and image width 340,
		// each side margin is (1080 - 340) / 2 = 370.
		int sideMargin = (m_data.m_displayService.getWidth() - a_imageWidth) / 2;
		rl_lp.setMargins(sideMargin, 0, sideMargin, 0); // leftMarging +
														// rightMargin < displayWidth

		int i = 0;
		// j walks the shuffled array backwards while i counts the child index upward. Child i
		// therefore shows shapes[length - 1 - i], and the last child added, shapes[0], is drawn on
		// top in the FrameLayout.
		for (int j = shapes.length - 1; j >= 0; j--, i++) {
			final Integer shapeId = shapes[j];
			CDragableImageView v = new CDragableImageView(this);
			// Padding is 5 percent of the card width. For a 340 px card it is 17 px on each side,
			// leaving 306 px for the picture.
			int padding = a_imageWidth * 5 / 100;
			v.setPadding(padding, padding, padding, padding);
			v.setBackgroundResource(shapeId);
			v.m_enableDrag = false;
			// The card's id is its drawable id. onItemClick compares the card's drop id with the
			// tapped cell's id, and the drop map is keyed by these drawable ids.
			v.setId(shapeId);
			// Lower cards stay in the layout but fully transparent and not draggable. Only the
			// card added last, at i == length - 1, is made opaque and enabled.
			v.setAlpha(0f); // make this layer invisible
			if (i == shapes.length - 1) {
				v.setAlpha(1f);
				v.m_enableDrag = true;
			}
			v.setDragController(m_dragController);
			v.setOnTouchListener(this);
			v.setOnClickListener(this);
			v.setOnLongClickListener(this);

			// Fits the picture inside the padded square while keeping the drawable's aspect ratio.
			// The longer side gets the full inner size and the shorter side is scaled down.
			// Example: a 200x100 drawable in a 306 px square gets width 306 and height 306 * 100 /
			// 200 = 153.
			float width = (float) a_imageWidth - padding * 2;
			float height = (float) a_imageHeight - padding * 2;

			Drawable d = getResources().getDrawable(shapeId);
			if (d.getIntrinsicWidth() > d.getIntrinsicHeight()) {
				height = height * d.getIntrinsicHeight() / d.getIntrinsicWidth();
			} else {
				width = width * d.getIntrinsicWidth() / d.getIntrinsicHeight();
			}
			Log.i("MatchLesson: ", "add drag image with width=" + width + ", height = " + height + "; IntrinsicWidth() = "
					+ d.getIntrinsicWidth() + ", IntrinsicHeight() = " + d.getIntrinsicHeight());
			FrameLayout.LayoutParams fl_lp = new FrameLayout.LayoutParams((int) width, (int) height);
			v.setScaleType(ScaleType.FIT_CENTER);
			fl_lp.gravity = Gravity.CENTER;

			// Adding at index i keeps the children in loop order, so the top card ends up at the
			// highest index.
			dragImagesLayout.addView(v, i, fl_lp);
		}

		a_questionLayout.addView(dragImagesLayout, rl_lp);
		// After the loop i equals the number of shapes, so i - 1 is the top card. Its alpha is set
		// to 1 again here.
		View lastadded = dragImagesLayout.getChildAt(i - 1);
		lastadded.setAlpha(1);

		// The card frame is started with a shrink-to-middle animation and then a grow-from-middle
		// animation.
		Animation animHorizontal = AnimationUtils.loadAnimation(this, R.anim.shrink_horizontally_to_middle);
		Animation animHorizontal1 = AnimationUtils.loadAnimation(this, R.anim.grow_horizontally_from_middle);
		dragImagesLayout.startAnimation(animHorizontal);
		dragImagesLayout.startAnimation(animHorizontal1);

		return dragImagesLayout;
	}

	/**
	 * Half the display's regular side margin. loadQuestion halves it again to get the gap between
	 * grid columns and rows.
	 */
	int getInbetweenImagesOverallSpacing() {
		int spacing = m_data.m_displayService.getRegularSideMargin();
		return spacing / 2;
	}

	/**
	 * Margin on each side of the grid, also half the regular side margin.
	 */
	int getGridMargin() {
		int margin = m_data.m_displayService.getRegularSideMargin();
		return margin / 2;
	}

	/**
	 * Picks the largest square card that fits three across the width and four down the height left
	 * after header and footer, then takes the smaller of the two. Example: 1080x1920 display, side
	 * margin 40 (spacing 20, margins 40), nonGridBackgroundMargin 192: w = (1080 - 20 - 40) / 3 =
	 * 340, h = (1920 - 192 - 20 - 40) / 4 = 417, result 340.
	 */
	int getImageWidth(int nonGridBackgroundMargin) {
		int width = m_data.m_displayService.getWidth();
		int height = m_data.m_displayService.getHeight();
		int hSpacing = getInbetweenImagesOverallSpacing();
		int margins = getGridMargin() * 2;
		int w = (width - hSpacing - margins) / 3;
		int h = (height - nonGridBackgroundMargin - hSpacing - margins) / 4;
		return Math.min(w, h);
	}

	/**
	 * Logs the question id, stores the stars and stops the question timer in m_data, then routes
	 * to the stickers page or the in-between page. Because ShowStickersGift returns false, the
	 * in-between page branch runs.
	 */
	@Override
	public void finishQuestion(int levelNumber, int questionNumber, int stars) {

		Log.i("", "finish question #" + questionNumber + " @ level #" + levelNumber);
		// Both numbers are 1-based and must point at an entry fillQuestions created, or the lookup
		// of the question id fails.
		String qId = m_matchShapes[levelNumber - 1][questionNumber - 1].m_questionId;
		m_analyticsLogger.logEvent("question_finish", "id", qId);

		m_data.finishQuestion(levelNumber, questionNumber, stars);
		m_data.endTimer();

		if (ShowStickersGift()) {
			// should show one of the stickers in random generated coordinates
			LoadStickersPage(false);
		} else {
			LoadQuestionsInBetweenPage();
		}
	}

	/**
	 * Returns false, so finishQuestion does not open the stickers page.
	 */
	private boolean ShowStickersGift() {
		return false;
	}

	/**
	 * Places the stickers button in the top-right corner as a square the size of the back button.
	 * Its left edge is width - margin - height. Example: width 1080, margin 20, height 120 gives
	 * left 940, which the method returns to the caller for placing other views. Tapping it opens
	 * the stickers page in viewing mode.
	 */
	private int AddStickersIcon(RelativeLayout layout) {

		int margin = m_data.getBackSideMargin();
		int height = m_data.getBackHeight();
		int left = m_data.m_displayService.getWidth() - margin - height;
		int top = margin;
		ImageView iconView = ImageService.addImageWithWidthToLayout(R.drawable.str_btn, height, layout, left, top, 0, 0, -1, null);

		iconView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				LoadStickersPage(true);
			}
		});
		return left;
	}

	/**
	 * isViewing picks the analytics value ("view" or "received") and the finish listener. In
	 * viewing mode the page closes by restoring the banner; in the other mode it continues to the
	 * in-between page.
	 */
	private void LoadStickersPage(boolean isViewing) {

		if (isViewing) {
			m_analyticsLogger.logEvent("gifts_icon", "view", "T");
		} else {
			m_analyticsLogger.logEvent("gifts_icon", "received", "T");
		}

		m_data.m_examAudioPlayer.playClickExit();

		// Fixed gift settings: sticker image name prefix from getGiftPrefix and a count of 28 from
		// getGiftsNumber.
		StickersPageData config = new StickersPageData(R.drawable.board_bg, R.drawable.fd_back, getGiftPrefix(), getGiftsNumber(), true,
				isViewing);
		OnActivityFinishListener finishListener = getActivityFinishListener(isViewing);
		StickersPage stickersPage = new StickersPage(getContext(), config, finishListener, m_data.m_applicationController.m_languageService);
		stickersPage.Show();
	}

	/**
	 * Viewing mode returns a listener that only restores the ads banner. Selection mode returns
	 * one that continues to LoadQuestionsInBetweenPage.
	 */
	protected OnActivityFinishListener getActivityFinishListener(boolean isViewing) {
		OnActivityFinishListener finishListener;

		if (isViewing) {
			finishListener = new StickerViewFinishListener();
		} else {
			finishListener = new StickerSelectionFinishListener();
		}

		return finishListener;
	}

	/**
	 * Adds a square awards button centered horizontally near the top. Example: width 1080 and
	 * height 120 give left (1080 - 120) / 2 = 480. Tapping it opens a SurprisePage showing this
	 * section's gift prefixes; it gets no click listeners, and its last two boolean flags are both
	 * true.
	 */
	@Override
	public void addPrisesButton(RelativeLayout layout) {

		int height = m_data.getBackHeight();

		int margin = m_data.m_displayService.getRegularSideMargin();

		int width = m_data.m_displayService.getWidth();
		int left = (width - height) / 2;

		int top = margin;
		ImageView prisesButton = ImageService.addImageWithWidthToLayout(R.drawable.awards_button, height, layout, left, top, 0, 0, -1, null);

		prisesButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				m_data.m_examAudioPlayer.playClickExit();

				SurprisePageData sp = new SurprisePageData(R.drawable.bg_questions, R.drawable.feedback_pop_up, R.drawable.feedback_example,
						R.drawable.fwd, R.drawable.reply, R.drawable.home, s_prisesOnPrefix[s_lessonIndex], s_prisesOffPrefix[s_lessonIndex], 16,
						true, true);
				SurprisePage surprisePage = new SurprisePage(CMultiLevelsLessonData.s_currentSectionType.toString(), CMatchLesson.this,
						m_data.m_applicationController.m_languageService, R.id.match_layout, R.layout.match, sp, null, null, null);
				surprisePage.Show();
			}
		});
	}

	/**
	 * Shows the feedback page while questions remain in the section. Otherwise it asks m_data to
	 * finish the section.
	 */
	public void LoadQuestionsInBetweenPage() {

		if (!m_data.areAllQuestionsFinished()) {
			LoadFeedbackPage();
		} else {
			m_data.finishSection();
		}
	}

	/**
	 * Builds the feedback page with next, reply and home buttons. Each button plays a click sound
	 * and then may show a full-page ad first. The chances are 50 for next, 40 for reply and 65 for
	 * home. In both cases the listener's onClose carries out the navigation.
	 */
	private void LoadFeedbackPage() {
		SurprisePageData dataItem = new SurprisePageData(R.drawable.bg_questions, R.drawable.feedback_pop_up, R.drawable.feedback_example,
				R.drawable.fwd, R.drawable.reply, R.drawable.home, s_prisesOnPrefix[s_lessonIndex], s_prisesOffPrefix[s_lessonIndex], 16, true, false);
		final KidsFriendlyClickListener nextClickListener = new KidsFriendlyClickListener(new Callable<Void>() {
			@Override
			public Void call() {
				m_data.m_examAudioPlayer.playClickQuestionIcon();

				showFullPageAdIfNeeded(new QuestionNextAdListener(), 50);

				return null;
			}
		});

		final KidsFriendlyClickListener replyListener = new KidsFriendlyClickListener(new Callable<Void>() {
			@Override
			public Void call() {
				m_data.m_examAudioPlayer.playClickQuestionIcon();
				showFullPageAdIfNeeded(new QuestionCurrentAdListener(), 40);

				return null;
			}
		});

		final KidsFriendlyClickListener homeListener = new KidsFriendlyClickListener(new Callable<Void>() {

			@Override
			public Void call() {
				m_data.m_examAudioPlayer.playClickQuestionIcon();
				showFullPageAdIfNeeded(new QuestionHomeAdListener(), 65);

				return null;
			}
		});

		// Unlike the awards page, this page gets the three click listeners and false as its last
		// flag.
		SurprisePage feedbackPage = new SurprisePage(CMultiLevelsLessonData.s_currentSectionType.toString(), this, m_data.m_applicationController.m_languageService, R.id.match_layout,
				R.layout.match, dataItem, nextClickListener, replyListener, homeListener);
		feedbackPage.Show();
	}

	/**
	 * Draws from rand(1, 100) and loads an ad when the draw is at or below probPrecentage.
	 * Otherwise it calls onOpen and onClose directly, so the listener's navigation in onClose runs
	 * whether or not an ad is shown. A value of 0 or less skips every ad, and 100 shows one on
	 * every call.
	 */
	private void showFullPageAdIfNeeded(FullPageAdListener listener, int probPrecentage) {
		boolean useAdProbably = RandomService.rand(1, 100) <= probPrecentage;
		if (useAdProbably) {
			m_data.m_adsMediator.loadFullPageAd(listener);
		} else {
			listener.onOpen();
			listener.onClose();
		}
	}

	/**
	 * Moves on to the next question after the ad closes. Past the last question, or on a locked
	 * one, loadQuestion falls back to the levels page.
	 */
	class QuestionNextAdListener implements FullPageAdListener {

		@Override
		public void onOpen() {
		}

		@Override
		public void onClose() {
			loadQuestion(m_data.m_currentLevel, m_data.m_currentQuestionNumber + 1);
		}
	};

	/**
	 * Reloads the same question after the ad closes.
	 */
	class QuestionCurrentAdListener implements FullPageAdListener {

		@Override
		public void onOpen() {
		}

		@Override
		public void onClose() {
			loadQuestion(m_data.m_currentLevel, m_data.m_currentQuestionNumber);
		}
	};

	/**
	 * Returns to the levels page of the current level after the ad closes.
	 */
	class QuestionHomeAdListener implements FullPageAdListener {

		@Override
		public void onOpen() {
		}

		@Override
		public void onClose() {
			loadLevelsPage(m_data.m_currentLevel, false);
		}
	};

	/**
	 * Older in-between page built by hand. A full-screen background holds a feedback picture in
	 * the top 84 percent and a row of reply, home and forward buttons in the rest. It then adds a
	 * balloon, rocket or stars gift according to the flags drawn in loadQuestion. When every
	 * question is finished it finishes the section instead.
	 */
	public void LoadQuestionsInBetweenPageOld() {

		if (m_data.areAllQuestionsFinished()) {

			m_data.finishSection();

			return;
		}

		RelativeLayout matchLayout = (RelativeLayout) findViewById(R.id.match_layout);
		m_data.clearWindow(matchLayout);

		int screenWidth = m_data.m_displayService.getWidth();
		int screenHeight = m_data.m_displayService.getHeight();

		RelativeLayout pageLayout = new RelativeLayout(this);
		LayoutParams fl_lp0 = new LayoutParams(screenWidth, screenHeight);
		pageLayout.setBackgroundResource(R.drawable.feed_bg);
		matchLayout.addView(pageLayout, fl_lp0);

		RelativeLayout feedbackContainer = new RelativeLayout(this);
		// Example with a 1920 px screen: the container is 1920 * 84 / 100 = 1612 px and the button
		// strip below it is 308 px.
		int feedbackContainerHeight = screenHeight * 84 / 100;
		LayoutParams fl_lp1 = new LayoutParams(screenWidth, feedbackContainerHeight);
		pageLayout.addView(feedbackContainer, fl_lp1);

		/**
		 * add feedback icon
		 */
		Integer feedbackIconRes = m_questionFeedback[m_data.m_currentLevel - 1][m_data.m_currentQuestionNumber - 1];
		int width = screenWidth * 9 / 10;
		int x = (screenWidth - width) / 2;
		ImageService.addImageWithWidthToLayout(feedbackIconRes, width, feedbackContainer, x, 0, 0, 0, RelativeLayout.ALIGN_PARENT_BOTTOM, null);
		int mg = screenHeight - feedbackContainerHeight;
		LinearLayout bottonLayout = new LinearLayout(this);
		LayoutParams fl_lp2 = new LayoutParams(screenWidth, mg);
		fl_lp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		pageLayout.addView(bottonLayout, fl_lp2);

		// Button side is the smaller of a quarter of the width and 80 percent of the strip height.
		// Example for 1080x1920: min(270, 246) = 246. Three buttons take 738 px, and each gets
		// (1080 - 738) / 6 = 57 px on both sides, so the six margins fill the remaining 342 px.
		// buttonTop centers them vertically: (308 - 246) / 2 = 31.
		int mlp = Math.min(screenWidth / 4, mg * 8 / 10);

		int symbolHeight = mlp;
		int symbolWidth = mlp;
		int tmp = symbolWidth * 3; // new width
		int leftMarging = (screenWidth - tmp) / 6;
		int rightMargin = leftMarging;

		int buttonTop = (mg - symbolHeight) / 2;
		int buttonBottom = 0;

		/**
		 * add reply button
		 */

		int topMargin = buttonTop;
		int bottomMargin = buttonBottom;

		// Each button is added with the same size and margins, so the row is laid out evenly.
		ImageView replyButton = ImageService.addImageToLayout(R.drawable.fd_reply, symbolWidth, symbolHeight, leftMarging, topMargin, rightMargin,
				bottomMargin, bottonLayout);
		replyButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				m_data.m_examAudioPlayer.playClickQuestionIcon();
				loadQuestion(m_data.m_currentLevel, m_data.m_currentQuestionNumber);
				// The ad request comes after loadQuestion. The boolean passed is true only for the
				// home button.
				m_data.loadFullPageAddIfNeeded(false);
			}
		});

		/**
		 * add home button
		 */
		ImageView characterButton = ImageService.addImageToLayout(R.drawable.fd_home, symbolWidth, symbolHeight, leftMarging, topMargin, rightMargin,
				bottomMargin, bottonLayout);
		characterButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				m_data.m_examAudioPlayer.playClickQuestionIcon();
				loadLevelsPage(m_data.m_currentLevel, false);
				m_data.loadFullPageAddIfNeeded(true);
			}
		});

		/**
		 * add forward button
		 */
		ImageView forwardButton = ImageService.addImageToLayout(R.drawable.fd_forward, symbolWidth, symbolHeight, leftMarging, topMargin, rightMargin,
				bottomMargin, bottonLayout);
		forwardButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				m_data.m_examAudioPlayer.playClickQuestionIcon();
				loadQuestion(m_data.m_currentLevel, m_data.m_currentQuestionNumber + 1);
				// The full-page ad is skipped when the share popup was shown instead, so only one
				// of the two interrupts the child.
				if (!showShareIfNeeded()) {
					m_data.loadFullPageAddIfNeeded(false);
				}
			}
		});

		if (m_addBalloonGift) {
			m_data.showBalloonsGift();
		} else {
			if (m_addRocketGift) {
				new RocketActivity(this, this).StartActivity();
			} else {
				m_data.showStarsGift();
			}
		}

	}

	/**
	 * Shows the share dialog when the application controller says it is due, and registers that it
	 * was shown. The result tells the caller whether the dialog appeared.
	 */
	private boolean showShareIfNeeded() {
		boolean shouldShowSharePopUp = m_data.m_applicationController.showSharePopUp();
		if (shouldShowSharePopUp) {
			(new ShareAppDialog(this)).Show();
			m_data.m_applicationController.registerSharePopUp();
		}
		return shouldShowSharePopUp;
	}

	/**
	 * The footer exists only in the ads build, where it reserves 15 percent of the screen for the
	 * banner. Example: 1920 * 0.15 = 288 px. Otherwise it is 0.
	 */
	private int getFooterHeight() {
		int footerHeight = 0;
		if (isAdsVersion()) {
			// the footer is needed only in ads version, for the banner
			int screenHeight = m_data.m_displayService.getHeight();
			footerHeight = (int) (screenHeight * 0.15);
		}
		return footerHeight;
	}

	private boolean isAdsVersion() {
		return m_data.m_applicationController.isAdsVersion();
	}

	/**
	 * The timer setting takes priority: 110 percent of the back-button row height. Otherwise the
	 * ads build uses the Google Mobile Ads smart-banner height for this screen, and any other case
	 * uses 10 percent of the screen height, for example 192 px on a 1920 px screen.
	 */
	private int getHeaderHeight() {
		int headerHeight = 0;

		if (m_data.m_applicationController.isQuestionTimerEnabled()) {
			headerHeight = m_data.getBackLayoutHeight() * 11 / 10;
		} else if (isAdsVersion()) {
			headerHeight = AdSize.SMART_BANNER.getHeightInPixels(this);
		} else {
			headerHeight = m_data.m_displayService.getHeight() * 10 / 100;
		}
		return headerHeight;
	}

	/**
	 * Builds one question screen from the header, the card stack and the 3x3 drop grid, then
	 * starts the question timer. The level and question numbers are 1-based, and m_data's current
	 * position is updated to them, so replay, next and time-out handling all refer to this
	 * question.
	 */
	@Override
	public void loadQuestion(int levelNumber, int questionNumber) {
		// A locked question or a number past the level's question count sends the child back to
		// the levels page. This is how next after the last question ends up on the levels page,
		// for example asking for question 13 in a level of 12.
		if (m_data.m_applicationController.isQuestionForPurchase(getType(), levelNumber, questionNumber) || m_data.isQuestionNumberExceedingLevelQuestionsNumber(levelNumber, questionNumber)) {
			m_data.endTimer();
			loadLevelsPage(levelNumber, false);
			return;
		}

		// One draw picks the gift: 1 to 40 sets balloons, 41 to 80 sets the rocket, and 81 to 100
		// sets neither.
		int rand = RandomService.rand(1, 100);
		m_addBalloonGift = rand <= 40;
		m_addRocketGift = !m_addBalloonGift && rand<= 80;

		if (m_questionSound[levelNumber - 1][questionNumber - 1] != null) {
			m_data.m_examAudioPlayer.playRawAudioFile(m_questionSound[levelNumber - 1][questionNumber - 1]);
		}

		m_currentQuestionStartTime = new Date();
		m_data.m_currentLevel = levelNumber;
		m_data.m_currentQuestionNumber = questionNumber;
		// Clears any grid touch left over from the previous screen, so the new cards can be
		// dragged at once.
		m_touchDownIsActive = false;
		RelativeLayout matchLayout = (RelativeLayout) findViewById(R.id.match_layout);
		m_data.clearWindow(matchLayout);
		matchLayout.setBackgroundResource(R.drawable.bg_questions);

		int height = m_data.m_displayService.getHeight();
		int width = m_data.m_displayService.getWidth();
		// Heights: the question strip is a fifth of the space between header and footer, but never
		// less than a card, so the stack fits. The grid gets the rest. Example: height 1920,
		// header 192, footer 0, card 340: available 1728, strip max(345, 340) = 345, answer area
		// 1728 - 345 = 1383.
		int headerHeight = getHeaderHeight();
		int footerHeight = getFooterHeight(); // footer only in ads version
		int nonGridBackgroundHeight = headerHeight + footerHeight;
		int imageWidth = getImageWidth(nonGridBackgroundHeight); // Height and
																	// Width of
																	// grid
																	// images
		int availableQuestuinHeight = height - headerHeight;
		int questionHeight = availableQuestuinHeight - footerHeight;
		questionHeight = questionHeight * 1 / 5;
		questionHeight = Math.max(imageWidth, questionHeight); // make sure that
																// the drag images
																// fit

		RelativeLayout headerLayout = new RelativeLayout(this);
		// Fixed ids let the question layout be placed BELOW the header and the answer layout BELOW
		// the question layout.
		headerLayout.setId(31);
		LayoutParams headerParams = new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight);
		headerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		RelativeLayout questionLayout = new RelativeLayout(this);
		questionLayout.setId(32);
		LayoutParams questionParams = new LayoutParams(LayoutParams.MATCH_PARENT, questionHeight);
		questionParams.addRule(RelativeLayout.BELOW, headerLayout.getId());

		RelativeLayout answerLayout = new RelativeLayout(this);
		answerLayout.setId(33);
		LayoutParams answerParams = new LayoutParams(LayoutParams.MATCH_PARENT, availableQuestuinHeight - questionHeight - footerHeight);
		answerParams.addRule(RelativeLayout.BELOW, questionLayout.getId());

		matchLayout.addView(headerLayout, headerParams);
		matchLayout.addView(questionLayout, questionParams);
		matchLayout.addView(answerLayout, answerParams);

		m_data.addExitQuestionButton(matchLayout);
		// With the timer enabled, the timer image sits in the top-right corner at back-button
		// height. Its width is scaled from the tmr_0 drawable, and m_data keeps a reference to it.
		if (m_data.m_applicationController.isQuestionTimerEnabled()) {
			m_data.m_currentQuestionTimerImage = new ImageView(this);
			int timerHeight = m_data.getBackHeight();
			int timerWidth = ImageService.getScalledWidth(this, R.drawable.tmr_0, timerHeight);
			m_data.m_currentQuestionTimerImage.setBackgroundResource(R.drawable.tmr_0);
			LayoutParams fl_lp1 = new LayoutParams(timerWidth, timerHeight);
			int margin = m_data.getBackSideMargin();
			fl_lp1.setMargins(width - timerWidth - margin, margin, 0, 0);
			matchLayout.addView(m_data.m_currentQuestionTimerImage, fl_lp1);
		}

		// The stored list is cloned before shuffling, so it stays intact for replays. The first
		// nine shuffled entries become this question's cards, which gives a different subset and
		// order each time a list longer than nine is loaded.
		Integer[] shapes = m_matchShapes[levelNumber - 1][questionNumber - 1].m_shapes.clone();

		m_data.m_randomService.shuffle(shapes);
		Integer[] tmpShapes = new Integer[s_numberOfShapesInQuestion]; // take the first elements of the shuffled shapes array
		System.arraycopy(shapes, 0, tmpShapes, 0, tmpShapes.length);
		shapes = tmpShapes;
		Integer[] dropImages = new Integer[shapes.length];

		/**
		 * find the drop image matching each drag image
		 */
		for (int i = 0; i < shapes.length; i++) {
			// getDropImage falls back to the drag id itself when no pair is registered, so an
			// unpaired picture matches a cell showing the same picture.
			dropImages[i] = getDropImage(shapes[i]);
		}

		m_currentQuestionDragLayout = addDragImages(questionLayout, shapes, imageWidth, imageWidth);

		// The grid adapter shows the drop pictures in the order of the cards before addDragImages
		// shuffles its own copy, so the stack order does not reveal the matching cell.
		CMatchQuestion match = new CMatchQuestion(this, dropImages, imageWidth, imageWidth);

		String qId = m_matchShapes[levelNumber - 1][questionNumber - 1].m_questionId;
		m_analyticsLogger.logEvent("question_start", "id", qId);

		int margin = getGridMargin();
		int hSpacing = getInbetweenImagesOverallSpacing();
		GridView g = new GridView(this);
		g.setNumColumns(3);
		g.setGravity(Gravity.CENTER);
		g.setAdapter(match);
		// Column and row gaps are half of hSpacing. Example: spacing 20 gives 10 px gaps.
		g.setHorizontalSpacing(hSpacing / 2);
		g.setVerticalSpacing(hSpacing / 2);
		// Tracks whether a finger is down on the grid. Returning false leaves the event to the
		// GridView, so item clicks still work.
		g.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				int action = event.getActionMasked();
				if (action == MotionEvent.ACTION_DOWN) {
					m_touchDownIsActive = true;
				}
				if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					m_touchDownIsActive = false;
				}

				return false;
			}
		});

		RelativeLayout.LayoutParams rl_lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Grid size is three cards plus two gaps. Example: card 340 and gap 10 give 340 * 3 + 20 =
		// 1040 px, using the size the adapter reports.
		rl_lp.width = match.getImageWidth() * 3 + (hSpacing / 2 * 2); // grid length = 3 times image's length + 2 spaces between symbols
		rl_lp.height = match.getImageHeight() * 3 + (hSpacing / 2 * 2); // grid height = 3 times image's height + 2 spaces between symbols
		rl_lp.setMargins(margin, 0, margin, 0);
		rl_lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		// A transparent selector, so tapping a cell does not draw the list highlight.
		g.setSelector(new ColorDrawable(0)); /*
												 * visualization is done by background highlight of image hover
												 */
		g.setId(34);
		g.setOnItemClickListener(this);
		// Points the drag layer at this question's stack and grid, and tells it the level,
		// question and nine cards. These calls must come after both views exist.
		m_dragLayer.setDragLayout(m_currentQuestionDragLayout);
		m_dragLayer.setDropGridView(g);
		m_dragLayer.setCurrentQuestion(levelNumber, questionNumber, s_numberOfShapesInQuestion);

		answerLayout.addView(g, rl_lp);

		m_data.startTimer();

		// In the ads build the adaptive banner goes into the footer height reserved above.
		if (isAdsVersion()) {
			m_data.m_adsMediator.createAdaptiveBanner(matchLayout, true, footerHeight);
		}
	}

	@Override
	public void finishLevel(int levelNumber) {
		m_data.finishLevel(levelNumber);
	}

	public int getCurrentLevel() {
		return m_data.m_currentLevel;
	}

	public Date getCurrentLevelStartTime() {
		return m_data.m_levelStartTime;
	}

	/**
	 * The view must implement IDragSource, as the cards created in addDragImages do. The same view
	 * is passed as the drag source and as its info, and true is returned so the touch counts as
	 * handled.
	 */
	private boolean startDrag(View v) {
		IDragSource source = (IDragSource) v;
		m_dragController.startDrag(v, source, source, CDragController.DRAG_ACTION_MOVE);
		return true;
	}

	/**
	 * Starts a drag only on ACTION_DOWN and only while no grid touch is active. All other events
	 * return false.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return (event.getAction() == MotionEvent.ACTION_DOWN && !m_touchDownIsActive) ? startDrag(v) : false;
	}

	@Override
	public CApplicationController.TLessonType getType() {
		return m_data.m_lessonType;
	}

	/**
	 * Setup order matters here. The content view must be set before the drag layer is found.
	 * m_data and m_dragController must exist before matchDragDropIds registers result pictures and
	 * sounds with the controller. The section type must be restored before fillQuestions picks the
	 * section's questions.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.match);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		m_analyticsLogger = new AnalyticsLogger(this);
		m_data = new CMultiLevelsLessonData(this, CApplicationController.TLessonType.MATCH);
		// Time-out value read by m_data's question timer.
		m_data.m_timeOut = 90;
		m_dragController = new CDragController(this);

		// After a restart the saved section type is applied through setCurrentSectionType, which
		// also resets s_lessonIndex. Without saved state, the section type already held in
		// CMultiLevelsLessonData is used.
		if (savedInstanceState != null) {
			setCurrentSectionType((SectionType) savedInstanceState.getSerializable("sectionType"));
		}

		m_dragLayer = (CDragLayer) findViewById(R.id.match_drag_layer);
		m_dragLayer.setLesson(this);
		m_dragLayer.setMediaPlayer(m_data.m_examAudioPlayer);
		m_dragLayer.setDragController(this.m_dragController);
		// The drag layer and the controller reference each other: the layer receives the
		// controller's drag events and the controller is the layer's drag source.
		m_dragController.setDragListener(m_dragLayer);

		// Background that cells take once they are filled. onItemClick also uses it when restoring
		// a cell after the incorrect-answer flash.
		m_dragController.setDropBackgroundImageId(R.drawable.card_red_4);

		fillQuestions();
		matchDragDropIds();
		// The forward map must be complete before it is given to the controller, so this call
		// follows matchDragDropIds.
		m_dragController.setDropMap(m_imageIdToDropId);

		loadLevelsPage(1, true);
		// Starts the periodic icon animation task, replacing any earlier timer.
		startAnimationTask();
		m_data.turnOnLessonMusic();

		m_polarityOfBalloonShows = 0;

	}

	/**
	 * Saves only the static section type, since everything else is rebuilt from it in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("sectionType", CMultiLevelsLessonData.s_currentSectionType);
	}

	/**
	 * Runs after onCreate and writes the static section type directly. s_lessonIndex was already
	 * set from the same bundle in onCreate.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		CMultiLevelsLessonData.s_currentSectionType = (SectionType) savedInstanceState.getSerializable("sectionType");
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * m_data resumes its lesson state before the framework's onResume. The system bars are hidden
	 * again because they can come back while the activity is away.
	 */
	@Override
	public void onResume() {
		m_data.resumeLesson();
		super.onResume();
		ViewService.hideSystemUI(this);
	}

	/**
	 * Hides the system bars again each time the window regains focus, for example after a dialog
	 * closes.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);

		if (hasFocus) {
			ViewService.hideSystemUI(this);
		}
	}

	/**
	 * m_data pauses its lesson state before the framework's onPause.
	 */
	@Override
	public void onPause() {
		m_data.pauseLesson();
		super.onPause();
	}

	/**
	 * Cancels the animation timer so its thread stops posting to the handler, stops the question
	 * timer, and clears the lesson's views.
	 */
	public void onDestroy() {
		super.onDestroy();
		m_animationTaskTimer.cancel();
		m_data.endTimer();
		m_data.clearWindow(findViewById(R.id.match_layout));
	}

	/**
	 * Records a pair in both directions. A repeated drag id overwrites its drop id. A repeated
	 * drop id keeps only the last drag id in the reverse map: after pg1 to pg4 are registered
	 * against pg, getDragImage(pg) returns pg4.
	 */
	private void addDragDropPair(Integer dragImage, Integer dropImage) {
		m_imageIdToDropId.put(dragImage, dropImage);
		m_imageIdToDragId.put(dropImage, dragImage);
	}

	/**
	 * Same as addDragDropPair with the arguments given drop first.
	 */
	private void addDropDragPair(Integer dropImage, Integer dragImage) {
		addDragDropPair(dragImage, dropImage);
	}

	/**
	 * The language checks delegate to m_data's language service. matchDragDropIds uses them to
	 * decide which picture groups get spoken sounds.
	 */
	boolean isEnglish() {
		return m_data.m_languageService.isEnglish();
	}

	boolean isFrench() {
		return m_data.m_languageService.isFrench();
	}

	boolean isItalian() {
		return m_data.m_languageService.isItalian();
	}

	boolean isArabic() {
		return m_data.m_languageService.isArabic();
	}

	boolean isDutch() {
		return m_data.m_languageService.isDutch();
	}

	boolean isGerman() {
		return m_data.m_languageService.isGerman();
	}

	boolean isPolish() {
		return m_data.m_languageService.isPolish();
	}

	boolean isTurkish() {
		return m_data.m_languageService.isTurkish();
	}

	boolean isSpanish() {
		return m_data.m_languageService.isSpanish();
	}

	boolean isPortoguese() {
		return m_data.m_languageService.isPortuguese();
	}

	boolean isRussian() {
		return m_data.m_languageService.isRussian();
	}

	boolean isRussianOrPorto() {
		return m_data.m_languageService.isRussian() || m_data.m_languageService.isPortuguese();
	}

	/**
	 * Japanese and Korean checks return false regardless of the language service.
	 */
	boolean isJapanese() {
		return false;
	}

	boolean isKorean() {
		return false;
	}

	/**
	 * Rebuilds both maps and registers every drag and drop picture pair used by the questions,
	 * with an optional result picture and optional sound keyed by the drag picture in the
	 * controller. The helper names say which argument comes first. "DropDrag" helpers take the
	 * drop picture first, so the second argument is the one the child drags.
	 */
	public void matchDragDropIds() {

		m_imageIdToDropId = new HashMap<Integer, Integer>();
		m_imageIdToDragId = new HashMap<Integer, Integer>();

		addDropDragPairWithResultAndSound(R.drawable.ap_1, R.drawable.ap_2, R.drawable.ap_3, R.raw.bird);
		addDropDragPairWithResultAndSound(R.drawable.ap_4, R.drawable.ap_5, R.drawable.ap_6, R.raw.police_car_02);
		addDropDragPairWithResult(R.drawable.ap_7, R.drawable.ap_8, R.drawable.ap_9);
		addDropDragPairWithResult(R.drawable.ap_10, R.drawable.ap_11, R.drawable.ap_12);
		addDropDragPairWithResult(R.drawable.ap_13, R.drawable.ap_14, R.drawable.ap_15);
		addDropDragPairWithResult(R.drawable.ap_16, R.drawable.ap_17, R.drawable.ap_18);
		addDropDragPairWithResultAndSound(R.drawable.ap_19, R.drawable.ap_20, R.drawable.ap_21, R.raw.horse_whinny_exterior_02);
		addDropDragPairWithResult(R.drawable.ap_22, R.drawable.ap_23, R.drawable.ap_24);
		addDropDragPairWithResult(R.drawable.ap_25, R.drawable.ap_26, R.drawable.ap_27);
		addDropDragPairWithResultAndSound(R.drawable.ap_28, R.drawable.ap_29, R.drawable.ap_30, R.raw.car_attempting_to_start_04);
		addDropDragPairWithResult(R.drawable.ap_31, R.drawable.ap_32, R.drawable.ap_33);
		addDropDragPairWithResult(R.drawable.ap_34, R.drawable.ap_35, R.drawable.ap_36);

		addDragDropPair(R.drawable.in_1, R.drawable.in_2);
		addDragDropPair(R.drawable.in_3, R.drawable.in_4);
		addDragDropPair(R.drawable.in_5, R.drawable.in_6);
		addDragDropPair(R.drawable.in_7, R.drawable.in_8);
		addDragDropPair(R.drawable.in_9, R.drawable.in_10);
		addDragDropPair(R.drawable.in_11, R.drawable.in_12);
		addDragDropPair(R.drawable.in_13, R.drawable.in_14);
		addDragDropPair(R.drawable.in_15, R.drawable.in_16);
		addDragDropPair(R.drawable.in_17, R.drawable.in_18);
		
		addDragDropPairWithSound(R.drawable.ns_1, R.drawable.ns_2, audio("one"));
		addDragDropPairWithSound(R.drawable.ns_3, R.drawable.ns_4, audio("two"));
		addDragDropPairWithSound(R.drawable.ns_5, R.drawable.ns_6, audio("three"));
		addDragDropPairWithSound(R.drawable.ns_7, R.drawable.ns_8, audio("four"));
		addDragDropPairWithSound(R.drawable.ns_9, R.drawable.ns_10, audio("five"));
		addDragDropPairWithSound(R.drawable.ns_11, R.drawable.ns_12, audio("six"));
		addDragDropPairWithSound(R.drawable.ns_13, R.drawable.ns_14, audio("seven"));
		addDragDropPairWithSound(R.drawable.ns_15, R.drawable.ns_16, audio("eight"));
		addDragDropPairWithSound(R.drawable.ns_17, R.drawable.ns_18, audio("nine"));
		
		addDropDragPairWithSound(R.drawable.pr_1, R.drawable.pr_2, audio("farmer"));
		addDropDragPairWithSound(R.drawable.pr_3, R.drawable.pr_4, audio("doctor"));
		addDropDragPairWithSound(R.drawable.pr_5, R.drawable.pr_6, audio("fireman"));
		addDropDragPairWithSound(R.drawable.pr_7, R.drawable.pr_8, audio("teacher"));
		addDropDragPairWithSound(R.drawable.pr_9, R.drawable.pr_10, audio("postman"));
		addDropDragPairWithSound(R.drawable.pr_11, R.drawable.pr_12, audio("engineer"));
		addDropDragPairWithSound(R.drawable.pr_13, R.drawable.pr_14, audio("worker"));
		// Two sounds for one pair: the spoken word followed by a sound effect, passed as an array.
		Integer singerAudio[] = { audio("singer"), R.raw.snare_drum_rimshot_cymbal_04 };
		addDropDragPairWithSound(R.drawable.pr_15, R.drawable.pr_16, singerAudio);
		addDropDragPairWithSound(R.drawable.pr_17, R.drawable.pr_18, audio("nurse"));

		addDropDragPairWithSound(R.drawable.rl_1, R.drawable.rl_2,R.raw.car_honk_01); 
		addDropDragPairWithSound(R.drawable.rl_3, R.drawable.rl_4,R.raw.hammering_02);
		addDropDragPair(R.drawable.rl_5, R.drawable.rl_6);
		addDropDragPairWithSound(R.drawable.rl_7, R.drawable.rl_8,R.raw.tennis_ball_hit_02);
		addDropDragPair(R.drawable.rl_9, R.drawable.rl_10);
		addDropDragPair(R.drawable.rl_11, R.drawable.rl_12);
		addDropDragPair(R.drawable.rl_13, R.drawable.rl_14);
		addDropDragPair(R.drawable.rl_15, R.drawable.rl_16);
		addDropDragPair(R.drawable.rl_17, R.drawable.rl_18);
		addDropDragPair(R.drawable.rl_19, R.drawable.rl_20);
		addDropDragPair(R.drawable.rl_21, R.drawable.rl_22);
		addDropDragPair(R.drawable.rl_23, R.drawable.rl_24);
		addDropDragPair(R.drawable.rl_25, R.drawable.rl_26);
		addDropDragPair(R.drawable.rl_27, R.drawable.rl_28);
		addDropDragPair(R.drawable.rl_29, R.drawable.rl_30);
		
		// Letter pairs get spoken letter sounds only in the listed languages. In other languages
		// the same pairs are registered without sound.
		if (isEnglish() || isGerman() || isPortoguese() || isFrench() || isSpanish() || isItalian() || isDutch() || isPolish() || isTurkish()) {
			addDragDropPairWithSound(R.drawable.lt2_abc1, R.drawable.lt2_abc2,audio("a"));
			addDragDropPairWithSound(R.drawable.lt2_abc3, R.drawable.lt2_abc4,audio("b"));
			addDragDropPairWithSound(R.drawable.lt2_abc5, R.drawable.lt2_abc6,audio("c"));
			addDragDropPairWithSound(R.drawable.lt2_abc7, R.drawable.lt2_abc8,audio("d"));
			addDragDropPairWithSound(R.drawable.lt2_abc9, R.drawable.lt2_abc10,audio("e"));
			addDragDropPairWithSound(R.drawable.lt2_abc11, R.drawable.lt2_abc12,audio("f"));
			addDragDropPairWithSound(R.drawable.lt2_abc13, R.drawable.lt2_abc14,audio("g"));
			addDragDropPairWithSound(R.drawable.lt2_abc15, R.drawable.lt2_abc16,audio("h"));
			addDragDropPairWithSound(R.drawable.lt2_abc17, R.drawable.lt2_abc18,audio("i"));
		} else {
			addDragDropPair(R.drawable.lt2_abc1, R.drawable.lt2_abc2); 
			addDragDropPair(R.drawable.lt2_abc3, R.drawable.lt2_abc4);
			addDragDropPair(R.drawable.lt2_abc5, R.drawable.lt2_abc6);
			addDragDropPair(R.drawable.lt2_abc7, R.drawable.lt2_abc8);
			addDragDropPair(R.drawable.lt2_abc9, R.drawable.lt2_abc10);
			addDragDropPair(R.drawable.lt2_abc11, R.drawable.lt2_abc12);
			addDragDropPair(R.drawable.lt2_abc13, R.drawable.lt2_abc14);
			addDragDropPair(R.drawable.lt2_abc15, R.drawable.lt2_abc16);
			addDragDropPair(R.drawable.lt2_abc17, R.drawable.lt2_abc18);
		}

		addDragDropPair(R.drawable.anm1, R.drawable.anm2);
		addDragDropPair(R.drawable.anm3, R.drawable.anm4);
		addDragDropPairWithSound(R.drawable.anm5, R.drawable.anm6, R.raw.snake_sound);
		addDragDropPairWithSound(R.drawable.anm7, R.drawable.anm8, R.raw.rooster_crow_04);
		addDragDropPairWithSound(R.drawable.anm9, R.drawable.anm10, R.raw.frog_sound);
		addDragDropPairWithSound(R.drawable.anm11, R.drawable.anm12, R.raw.tropical_bird11);
		addDragDropPairWithSound(R.drawable.anm13, R.drawable.anm14, R.raw.penguin_sound);
		addDragDropPairWithSound(R.drawable.anm15, R.drawable.anm16, R.raw.cow_sound);
		addDragDropPairWithSound(R.drawable.anm17, R.drawable.anm18, R.raw.cat_meow_little_angry_03);
		addDragDropPair(R.drawable.anm21, R.drawable.anm22);
		addDragDropPair(R.drawable.anm23, R.drawable.anm24);
		addDragDropPairWithSound(R.drawable.anm25, R.drawable.anm26, R.raw.horse_whinny_exterior_02);
		addDragDropPairWithSound(R.drawable.anm27, R.drawable.anm28, R.raw.mouse_sound);
		addDragDropPairWithSound(R.drawable.anm29, R.drawable.anm30, R.raw.bee_sound);

		addDragDropPair(R.drawable.prt_1, R.drawable.prt_2);
		addDragDropPair(R.drawable.prt_3, R.drawable.prt_4);
		addDragDropPair(R.drawable.prt_7, R.drawable.prt_8);
		addDragDropPair(R.drawable.prt_9, R.drawable.prt_10);
		addDragDropPair(R.drawable.prt_11, R.drawable.prt_12);
		addDragDropPairWithSound(R.drawable.prt_13, R.drawable.prt_14,R.raw.gunshot_03); 
		addDragDropPair(R.drawable.prt_15, R.drawable.prt_16);
		addDragDropPair(R.drawable.prt_17, R.drawable.prt_18);
		addDragDropPair(R.drawable.prt_19, R.drawable.prt_20);
		addDragDropPair(R.drawable.prt_21, R.drawable.prt_22);
		addDragDropPair(R.drawable.prt_23, R.drawable.prt_24);
		addDragDropPair(R.drawable.prt_25, R.drawable.prt_26);
		addDragDropPair(R.drawable.prt_27, R.drawable.prt_28);
		addDragDropPair(R.drawable.prt_29, R.drawable.prt_30);

		addDropDragPair(R.drawable.car_1, R.drawable.car_2);
		addDropDragPair(R.drawable.car_3, R.drawable.car_4);
		addDropDragPair(R.drawable.car_5, R.drawable.car_6);
		addDropDragPair(R.drawable.car_7, R.drawable.car_8);
		addDropDragPair(R.drawable.car_9, R.drawable.car_10);
		addDropDragPair(R.drawable.car_11, R.drawable.car_12);
		addDropDragPair(R.drawable.car_13, R.drawable.car_14);
		addDropDragPair(R.drawable.car_15, R.drawable.car_16);
		addDropDragPair(R.drawable.car_17, R.drawable.car_18);
		addDropDragPair(R.drawable.car_19, R.drawable.car_20);
		addDropDragPair(R.drawable.car_21, R.drawable.car_22);
		addDropDragPair(R.drawable.car_23, R.drawable.car_24);
		addDropDragPair(R.drawable.car_25, R.drawable.car_26);

		addDragDropPair(R.drawable.bc_1, R.drawable.bc_2);
		addDragDropPair(R.drawable.bc_3, R.drawable.bc_4);
		addDragDropPair(R.drawable.bc_5, R.drawable.bc_6);
		addDragDropPair(R.drawable.bc_7, R.drawable.bc_8);
		addDragDropPair(R.drawable.bc_9, R.drawable.bc_10);
		addDragDropPair(R.drawable.bc_11, R.drawable.bc_12);
		addDragDropPair(R.drawable.bc_13, R.drawable.bc_14);
		addDragDropPair(R.drawable.bc_15, R.drawable.bc_16);
		addDragDropPair(R.drawable.bc_17, R.drawable.bc_18);
		addDragDropPair(R.drawable.bc_19, R.drawable.bc_20);
		addDragDropPair(R.drawable.bc_21, R.drawable.bc_22);

		addDragDropPair(R.drawable.emn_1, R.drawable.emn_2);
		addDragDropPair(R.drawable.emn_3, R.drawable.emn_4);
		addDragDropPair(R.drawable.emn_5, R.drawable.emn_6);
		addDragDropPair(R.drawable.emn_7, R.drawable.emn_8);
		addDragDropPair(R.drawable.emn_9, R.drawable.emn_10);
		addDragDropPair(R.drawable.emn_11, R.drawable.emn_12);
		addDragDropPair(R.drawable.emn_13, R.drawable.emn_14);
		addDragDropPair(R.drawable.emn_15, R.drawable.emn_16);
		addDragDropPair(R.drawable.emn_17, R.drawable.emn_18);
		addDragDropPair(R.drawable.emn_19, R.drawable.emn_20);
		addDragDropPair(R.drawable.emn_21, R.drawable.emn_22);
		addDragDropPair(R.drawable.emn_23, R.drawable.emn_24);

		addDragDropPair(R.drawable.bl_1, R.drawable.bl_2);
		addDragDropPair(R.drawable.bl_3, R.drawable.bl_4);
		addDragDropPair(R.drawable.bl_5, R.drawable.bl_6);
		addDragDropPair(R.drawable.bl_7, R.drawable.bl_8);
		addDragDropPair(R.drawable.bl_9, R.drawable.bl_10);
		addDragDropPair(R.drawable.bl_11, R.drawable.bl_12);
		addDragDropPair(R.drawable.bl_13, R.drawable.bl_14);
		addDragDropPair(R.drawable.bl_15, R.drawable.bl_16);
		addDragDropPair(R.drawable.bl_17, R.drawable.bl_18);
		addDragDropPair(R.drawable.bl_19, R.drawable.bl_20);
		addDragDropPair(R.drawable.bl_21, R.drawable.bl_22);
		addDragDropPair(R.drawable.bl_23, R.drawable.bl_24);
		addDragDropPair(R.drawable.bl_25, R.drawable.bl_26);

		addDragDropPair(R.drawable.opp_1, R.drawable.opp_2);
		addDragDropPair(R.drawable.opp_3, R.drawable.opp_4);
		addDragDropPair(R.drawable.opp_5, R.drawable.opp_6);
		addDragDropPair(R.drawable.opp_7, R.drawable.opp_8);
		addDragDropPair(R.drawable.opp_9, R.drawable.opp_10);
		addDragDropPair(R.drawable.opp_11, R.drawable.opp_12);
		addDragDropPair(R.drawable.opp_13, R.drawable.opp_14);
		addDragDropPair(R.drawable.opp_15, R.drawable.opp_16);
		addDragDropPair(R.drawable.opp_17, R.drawable.opp_18);

		addDropDragPair(R.drawable.sp_1, R.drawable.sp_2);
		addDropDragPair(R.drawable.sp_3, R.drawable.sp_4);
		addDropDragPair(R.drawable.sp_5, R.drawable.sp_6);
		addDropDragPair(R.drawable.sp_7, R.drawable.sp_8);
		addDropDragPair(R.drawable.sp_9, R.drawable.sp_10);
		addDropDragPair(R.drawable.sp_11, R.drawable.sp_12);
		addDropDragPair(R.drawable.sp_13, R.drawable.sp_14);
		addDropDragPair(R.drawable.sp_15, R.drawable.sp_16);
		addDropDragPair(R.drawable.sp_17, R.drawable.sp_18);

		addDragDropPair(R.drawable.lt3_fc1, R.drawable.lt3_fc2);
		addDragDropPair(R.drawable.lt3_fc3, R.drawable.lt3_fc4);
		addDragDropPair(R.drawable.lt3_fc5, R.drawable.lt3_fc6);
		addDragDropPair(R.drawable.lt3_fc7, R.drawable.lt3_fc8);
		addDragDropPair(R.drawable.lt3_fc9, R.drawable.lt3_fc10);
		addDragDropPair(R.drawable.lt3_fc11, R.drawable.lt3_fc12);
		addDragDropPair(R.drawable.lt3_fc13, R.drawable.lt3_fc14);
		addDragDropPair(R.drawable.lt3_fc15, R.drawable.lt3_fc16);
		addDragDropPair(R.drawable.lt3_fc17, R.drawable.lt3_fc18);

		// Body-part pairs all share the same result picture. Spanish and German also register
		// spoken words for them.
		if (isSpanish() || isGerman()) {
			addDragDropPairWithResultAndSound(R.drawable.gr_1, R.drawable.gr_2, R.drawable.girle, audio("eyes"));
			addDragDropPairWithResultAndSound(R.drawable.gr_3, R.drawable.gr_4, R.drawable.girle, audio("ears"));
			addDragDropPairWithResultAndSound(R.drawable.gr_5, R.drawable.gr_6, R.drawable.girle, audio("mouth"));
			addDragDropPairWithResultAndSound(R.drawable.gr_7, R.drawable.gr_8, R.drawable.girle, audio("hair"));
			addDragDropPairWithResultAndSound(R.drawable.gr_9, R.drawable.gr_10, R.drawable.girle, audio("cheeks"));
			addDragDropPairWithResultAndSound(R.drawable.gr_11, R.drawable.gr_12, R.drawable.girle, audio("legs"));
			addDragDropPairWithResultAndSound(R.drawable.gr_13, R.drawable.gr_14, R.drawable.girle, audio("hands"));
			addDragDropPairWithResultAndSound(R.drawable.gr_15, R.drawable.gr_16, R.drawable.girle, audio("hair"));
			addDragDropPairWithResultAndSound(R.drawable.gr_17, R.drawable.gr_18, R.drawable.girle, audio("eyebrows"));
		} else {
			addDragDropPairWithResult(R.drawable.gr_1, R.drawable.gr_2, R.drawable.girle);
			addDragDropPairWithResult(R.drawable.gr_3, R.drawable.gr_4, R.drawable.girle);
			addDragDropPairWithResult(R.drawable.gr_5, R.drawable.gr_6, R.drawable.girle);
			addDragDropPairWithResult(R.drawable.gr_7, R.drawable.gr_8, R.drawable.girle);
			addDragDropPairWithResult(R.drawable.gr_9, R.drawable.gr_10, R.drawable.girle);
			addDragDropPairWithResult(R.drawable.gr_11, R.drawable.gr_12, R.drawable.girle);
			addDragDropPairWithResult(R.drawable.gr_13, R.drawable.gr_14, R.drawable.girle);
			addDragDropPairWithResult(R.drawable.gr_15, R.drawable.gr_16, R.drawable.girle);
			addDragDropPairWithResult(R.drawable.gr_17, R.drawable.gr_18, R.drawable.girle);
		}

		addDragDropPair(R.drawable.fnk_1, R.drawable.fnk_2);
		addDragDropPair(R.drawable.fnk_3, R.drawable.fnk_4);
		addDragDropPair(R.drawable.fnk_5, R.drawable.fnk_6);
		addDragDropPair(R.drawable.fnk_7, R.drawable.fnk_8);
		addDragDropPair(R.drawable.fnk_9, R.drawable.fnk_10);
		addDragDropPair(R.drawable.fnk_11, R.drawable.fnk_12);
		addDragDropPair(R.drawable.fnk_13, R.drawable.fnk_14);
		addDragDropPair(R.drawable.fnk_15, R.drawable.fnk_16);
		addDragDropPair(R.drawable.fnk_17, R.drawable.fnk_18);
		addDragDropPair(R.drawable.fnk_19, R.drawable.fnk_20);
		addDragDropPair(R.drawable.fnk_21, R.drawable.fnk_22);
		addDragDropPair(R.drawable.fnk_23, R.drawable.fnk_24);

		addDragDropPairWithSound(R.drawable.br_1, R.drawable.br_2,R.raw.chicken_cackle03);
		addDragDropPairWithSound(R.drawable.br_3, R.drawable.br_4, R.raw.crow_sound);
		addDragDropPairWithSound(R.drawable.br_5, R.drawable.br_6, R.raw.owl_screech_06);
		addDragDropPairWithSound(R.drawable.br_7, R.drawable.br_8,R.raw.chick_sound);
		addDragDropPair(R.drawable.br_9, R.drawable.br_10); 
		addDragDropPairWithSound(R.drawable.br_11, R.drawable.br_12,R.raw.penguin_sound);
		addDragDropPairWithSound(R.drawable.br_13, R.drawable.br_14, R.raw.ostrich_sound);
		addDragDropPairWithSound(R.drawable.br_15, R.drawable.br_16, R.raw.tropical_bird11);
		addDragDropPair(R.drawable.br_17, R.drawable.br_18); 
		addDragDropPairWithSound(R.drawable.br_19, R.drawable.br_20, R.raw.tropical_bird11);
		addDragDropPair(R.drawable.br_21, R.drawable.br_22);
		addDragDropPairWithSound(R.drawable.br_23, R.drawable.br_24, R.raw.rooster_crow_04);
		addDragDropPair(R.drawable.br_25, R.drawable.br_26);
		addDragDropPairWithSound(R.drawable.br_27, R.drawable.br_28, R.raw.simple_bird_sound);

		addDropDragPair(R.drawable.anf_1, R.drawable.anf_2);
		addDropDragPair(R.drawable.anf_3, R.drawable.anf_4);
		addDropDragPair(R.drawable.anf_5, R.drawable.anf_6);
		addDropDragPair(R.drawable.anf_7, R.drawable.anf_8);
		addDropDragPair(R.drawable.anf_9, R.drawable.anf_10);
		addDropDragPair(R.drawable.anf_11, R.drawable.anf_12);
		addDropDragPair(R.drawable.anf_13, R.drawable.anf_14);
		addDropDragPair(R.drawable.anf_15, R.drawable.anf_16);
		addDropDragPair(R.drawable.anf_17, R.drawable.anf_18);
		addDropDragPair(R.drawable.anf_19, R.drawable.anf_20);
		addDropDragPair(R.drawable.anf_21, R.drawable.anf_22);
		addDropDragPair(R.drawable.anf_23, R.drawable.anf_24);
		addDropDragPair(R.drawable.anf_25, R.drawable.anf_26);
		addDropDragPair(R.drawable.anf_27, R.drawable.anf_28);
		addDropDragPair(R.drawable.anf_29, R.drawable.anf_30);

		addDropDragPairWithSound(R.drawable.lt2_nm1, R.drawable.lt2_nm2,audio("one"));
		addDropDragPairWithSound(R.drawable.lt2_nm3, R.drawable.lt2_nm4,audio("two"));
		addDropDragPairWithSound(R.drawable.lt2_nm5, R.drawable.lt2_nm6,audio("three"));
		addDropDragPairWithSound(R.drawable.lt2_nm7, R.drawable.lt2_nm8,audio("four"));
		addDropDragPairWithSound(R.drawable.lt2_nm9, R.drawable.lt2_nm10,audio("five"));
		addDropDragPairWithSound(R.drawable.lt2_nm11, R.drawable.lt2_nm12,audio("six"));
		addDropDragPairWithSound(R.drawable.lt2_nm13, R.drawable.lt2_nm14,audio("seven"));
		addDropDragPairWithSound(R.drawable.lt2_nm15, R.drawable.lt2_nm16,audio("eight"));
		addDropDragPairWithSound(R.drawable.lt2_nm17, R.drawable.lt2_nm18,audio("nine"));

		addDropDragPair(R.drawable.rs_1, R.drawable.rs_2);
		addDropDragPair(R.drawable.rs_3, R.drawable.rs_4);
		addDropDragPair(R.drawable.rs_5, R.drawable.rs_6);
		addDropDragPair(R.drawable.rs_7, R.drawable.rs_8);
		addDropDragPair(R.drawable.rs_9, R.drawable.rs_10);
		addDropDragPair(R.drawable.rs_11, R.drawable.rs_12);
		addDropDragPair(R.drawable.rs_13, R.drawable.rs_14);
		addDropDragPair(R.drawable.rs_15, R.drawable.rs_16);
		addDropDragPair(R.drawable.rs_17, R.drawable.rs_18);
		addDropDragPair(R.drawable.rs_19, R.drawable.rs_20);
		addDropDragPair(R.drawable.rs_21, R.drawable.rs_22);
		addDropDragPair(R.drawable.rs_23, R.drawable.rs_24);
		addDropDragPair(R.drawable.rs_25, R.drawable.rs_26);

		addDragDropPair(R.drawable.ros_1, R.drawable.ros_2);
		addDragDropPair(R.drawable.ros_3, R.drawable.ros_4);
		addDragDropPair(R.drawable.ros_5, R.drawable.ros_6);
		addDragDropPair(R.drawable.ros_7, R.drawable.ros_8);
		addDragDropPair(R.drawable.ros_9, R.drawable.ros_10);
		addDragDropPairWithSound(R.drawable.ros_11, R.drawable.ros_12, R.raw.rooster_crow_04);
		addDragDropPair(R.drawable.ros_13, R.drawable.ros_14);
		addDragDropPair(R.drawable.ros_15, R.drawable.ros_16);
		addDragDropPair(R.drawable.ros_17, R.drawable.ros_18);
		addDragDropPair(R.drawable.ros_21, R.drawable.ros_22);
		addDragDropPair(R.drawable.ros_23, R.drawable.ros_24);

		addDropDragPair(R.drawable.lt3_dr1, R.drawable.lt3_dr2);
		addDropDragPair(R.drawable.lt3_dr3, R.drawable.lt3_dr4);
		addDropDragPair(R.drawable.lt3_dr5, R.drawable.lt3_dr6);
		addDropDragPair(R.drawable.lt3_dr7, R.drawable.lt3_dr8); 
		addDropDragPairWithSound(R.drawable.lt3_dr9, R.drawable.lt3_dr10,R.raw.car_honk_01);
		addDropDragPair(R.drawable.lt3_dr11, R.drawable.lt3_dr12);
		addDropDragPair(R.drawable.lt3_dr13, R.drawable.lt3_dr14);
		addDropDragPair(R.drawable.lt3_dr15, R.drawable.lt3_dr16);
		addDropDragPair(R.drawable.lt3_dr17, R.drawable.lt3_dr18);

		// Category groups: several drag pictures share one drop picture and one spoken category
		// name. Any picture of a group matches that group's cell, and the reverse map keeps only
		// the last picture of each group.
		addDragDropPairWithSound(R.drawable.pg1, R.drawable.pg,audio("park_games"));
		addDragDropPairWithSound(R.drawable.pg2, R.drawable.pg,audio("park_games"));
		addDragDropPairWithSound(R.drawable.pg3, R.drawable.pg,audio("park_games"));
		addDragDropPairWithSound(R.drawable.pg4, R.drawable.pg,audio("park_games"));
		addDragDropPairWithSound(R.drawable.sch1, R.drawable.sch,audio("stationery"));
		addDragDropPairWithSound(R.drawable.sch2, R.drawable.sch,audio("stationery"));
		addDragDropPairWithSound(R.drawable.sch4, R.drawable.sch,audio("stationery"));
		addDragDropPairWithSound(R.drawable.se1, R.drawable.se,audio("sea_animals"));
		addDragDropPairWithSound(R.drawable.se2, R.drawable.se,audio("sea_animals"));
		addDragDropPairWithSound(R.drawable.se3, R.drawable.se,audio("sea_animals"));
		addDragDropPairWithSound(R.drawable.se4, R.drawable.se,audio("sea_animals"));
		addDragDropPairWithSound(R.drawable.tr1, R.drawable.tr,audio("transport"));
		addDragDropPairWithSound(R.drawable.tr2, R.drawable.tr,audio("transport"));
		addDragDropPairWithSound(R.drawable.tr3, R.drawable.tr,audio("transport"));
		addDragDropPairWithSound(R.drawable.tr4, R.drawable.tr,audio("transport"));
		addDragDropPairWithSound(R.drawable.wt1, R.drawable.wt,audio("work_tools"));
		addDragDropPairWithSound(R.drawable.wt2, R.drawable.wt,audio("work_tools"));
		addDragDropPairWithSound(R.drawable.wt3, R.drawable.wt,audio("work_tools"));
		addDragDropPairWithSound(R.drawable.wt4, R.drawable.wt,audio("work_tools"));

		addDragDropPairWithSound(R.drawable.abc1, R.drawable.abc,audio("letters"));
		addDragDropPairWithSound(R.drawable.abc3, R.drawable.abc,audio("letters"));
		addDragDropPairWithSound(R.drawable.abc4, R.drawable.abc,audio("letters"));
		addDragDropPairWithSound(R.drawable.cl1, R.drawable.cl,audio("clothes"));
		addDragDropPairWithSound(R.drawable.cl2, R.drawable.cl,audio("clothes"));
		addDragDropPairWithSound(R.drawable.cl3, R.drawable.cl,audio("clothes"));
		addDragDropPairWithSound(R.drawable.cl4, R.drawable.cl,audio("clothes"));
		addDragDropPairWithSound(R.drawable.el1, R.drawable.el,audio("electrical_equipment"));
		addDragDropPairWithSound(R.drawable.el2, R.drawable.el,audio("electrical_equipment"));
		addDragDropPairWithSound(R.drawable.el3, R.drawable.el,audio("electrical_equipment"));
		addDragDropPairWithSound(R.drawable.el4, R.drawable.el,audio("electrical_equipment"));
		addDragDropPairWithSound(R.drawable.fd1, R.drawable.fd,audio("food"));
		addDragDropPairWithSound(R.drawable.fd2, R.drawable.fd,audio("food"));
		addDragDropPairWithSound(R.drawable.fd3, R.drawable.fd,audio("food"));
		addDragDropPairWithSound(R.drawable.fd4, R.drawable.fd,audio("food"));
		addDragDropPairWithSound(R.drawable.jn1, R.drawable.jn,audio("wild_animals"));
		addDragDropPairWithSound(R.drawable.jn2, R.drawable.jn,audio("wild_animals"));
		addDragDropPairWithSound(R.drawable.jn3, R.drawable.jn,audio("wild_animals"));
		addDragDropPairWithSound(R.drawable.jn4, R.drawable.jn,audio("wild_animals"));
		addDragDropPairWithSound(R.drawable.bl1, R.drawable.bl,audio("buildings"));
		addDragDropPairWithSound(R.drawable.bl2, R.drawable.bl,audio("buildings"));
		addDragDropPairWithSound(R.drawable.bl3, R.drawable.bl,audio("buildings"));
		addDragDropPairWithSound(R.drawable.bl4, R.drawable.bl,audio("buildings"));
		addDragDropPairWithSound(R.drawable.fr1, R.drawable.fr,audio("furniture"));
		addDragDropPairWithSound(R.drawable.fr2, R.drawable.fr,audio("furniture"));
		addDragDropPairWithSound(R.drawable.fr3, R.drawable.fr,audio("furniture"));
		addDragDropPairWithSound(R.drawable.fr4, R.drawable.fr,audio("furniture"));
		addDragDropPairWithSound(R.drawable.ic1, R.drawable.ic,audio("cakes"));
		addDragDropPairWithSound(R.drawable.ic2, R.drawable.ic,audio("cakes"));
		addDragDropPairWithSound(R.drawable.ic3, R.drawable.ic,audio("cakes"));
		addDragDropPairWithSound(R.drawable.ic4, R.drawable.ic,audio("cakes"));
		addDragDropPairWithSound(R.drawable.ins1, R.drawable.ins,audio("insects"));
		addDragDropPairWithSound(R.drawable.ins2, R.drawable.ins,audio("insects"));
		addDragDropPairWithSound(R.drawable.ins3, R.drawable.ins,audio("insects"));
		addDragDropPairWithSound(R.drawable.ins4, R.drawable.ins,audio("insects"));
		addDragDropPairWithSound(R.drawable.by1, R.drawable.by,audio("baby_products"));
		addDragDropPairWithSound(R.drawable.by2, R.drawable.by,audio("baby_products"));
		addDragDropPairWithSound(R.drawable.by3, R.drawable.by,audio("baby_products"));
		addDragDropPairWithSound(R.drawable.by4, R.drawable.by,audio("baby_products"));
		addDragDropPairWithSound(R.drawable.kt1, R.drawable.kt,audio("kitchen_tools"));
		addDragDropPairWithSound(R.drawable.kt2, R.drawable.kt,audio("kitchen_tools"));
		addDragDropPairWithSound(R.drawable.kt3, R.drawable.kt,audio("kitchen_tools"));
		addDragDropPairWithSound(R.drawable.kt4, R.drawable.kt,audio("kitchen_tools"));
		addDragDropPairWithSound(R.drawable.mu1, R.drawable.mu,audio("music_instrument"));
		addDragDropPairWithSound(R.drawable.mu2, R.drawable.mu,audio("music_instrument"));
		addDragDropPairWithSound(R.drawable.mu3, R.drawable.mu,audio("music_instrument"));
		addDragDropPairWithSound(R.drawable.nm1, R.drawable.nm,audio("numbers"));
		addDragDropPairWithSound(R.drawable.nm2, R.drawable.nm,audio("numbers"));
		addDragDropPairWithSound(R.drawable.nm3, R.drawable.nm,audio("numbers"));
		addDragDropPairWithSound(R.drawable.nm4, R.drawable.nm,audio("numbers"));
		
		addDragDropPairWithResult(R.drawable.dcb_1, R.drawable.dcb_2, R.drawable.dcb_3);
		addDragDropPairWithResult(R.drawable.dcb_4, R.drawable.dcb_5, R.drawable.dcb_6);
		addDragDropPairWithResult(R.drawable.dcb_7, R.drawable.dcb_8, R.drawable.dcb_9);
		addDragDropPairWithResult(R.drawable.dcb_10, R.drawable.dcb_11, R.drawable.dcb_12);
		addDragDropPairWithResult(R.drawable.dcb_13, R.drawable.dcb_14, R.drawable.dcb_15);
		addDragDropPairWithResult(R.drawable.dcb_16, R.drawable.dcb_17, R.drawable.dcb_18);
		addDragDropPairWithResult(R.drawable.dcb_19, R.drawable.dcb_20, R.drawable.dcb_21);
		addDragDropPairWithResult(R.drawable.dcb_22, R.drawable.dcb_23, R.drawable.dcb_24);
		addDragDropPairWithResult(R.drawable.dcb_25, R.drawable.dcb_26, R.drawable.dcb_27);
		
		addDragDropPairWithSound(R.drawable.bby_1, R.drawable.bby_2, R.raw.emn_1_sound); 
		addDragDropPair(R.drawable.bby_3, R.drawable.bby_4); 
		addDragDropPair(R.drawable.bby_5, R.drawable.bby_6);
		addDragDropPairWithSound(R.drawable.bby_7, R.drawable.bby_8, R.raw.emn_11_sound);
		addDragDropPair(R.drawable.bby_9, R.drawable.bby_10);
		addDragDropPairWithSound(R.drawable.bby_11, R.drawable.bby_12, R.raw.emn_8_sound);
		addDragDropPairWithSound(R.drawable.bby_13, R.drawable.bby_14, R.raw.emn_3_sound); 
		addDragDropPairWithSound(R.drawable.bby_15, R.drawable.bby_16, R.raw.emn_15_sound); 
		addDragDropPairWithSound(R.drawable.bby_17, R.drawable.bby_18, R.raw.emn_13_sound);
		
		addDragDropPair(R.drawable.bty_1, R.drawable.bty_2);
		addDragDropPair(R.drawable.bty_3, R.drawable.bty_4);
		addDragDropPair(R.drawable.bty_5, R.drawable.bty_6);
		addDragDropPair(R.drawable.bty_7, R.drawable.bty_8);
		addDragDropPair(R.drawable.bty_9, R.drawable.bty_10);
		addDragDropPair(R.drawable.bty_11, R.drawable.bty_12);
		addDragDropPair(R.drawable.bty_13, R.drawable.bty_14);
		addDragDropPair(R.drawable.bty_15, R.drawable.bty_16);
		addDragDropPair(R.drawable.bty_17, R.drawable.bty_18);
		
		addDragDropPairWithResult(R.drawable.dog_1, R.drawable.dog_2, R.drawable.dog_3);
		addDragDropPairWithResult(R.drawable.dog_4, R.drawable.dog_5, R.drawable.dog_6);
		addDragDropPairWithResult(R.drawable.dog_7, R.drawable.dog_8, R.drawable.dog_9);
		addDragDropPairWithResult(R.drawable.dog_10, R.drawable.dog_11, R.drawable.dog_12);
		addDragDropPairWithResult(R.drawable.dog_13, R.drawable.dog_14, R.drawable.dog_15);
		addDragDropPairWithResult(R.drawable.dog_16, R.drawable.dog_17, R.drawable.dog_18);
		addDragDropPairWithResult(R.drawable.dog_19, R.drawable.dog_20, R.drawable.dog_21);
		addDragDropPairWithResult(R.drawable.dog_22, R.drawable.dog_23, R.drawable.dog_24);
		addDragDropPairWithResult(R.drawable.dog_25, R.drawable.dog_26, R.drawable.dog_27);
		
		addDragDropPair(R.drawable.fac_1, R.drawable.fac_2); 
		addDragDropPair(R.drawable.fac_3, R.drawable.fac_4);
		addDragDropPair(R.drawable.fac_5, R.drawable.fac_6);
		addDragDropPair(R.drawable.fac_7, R.drawable.fac_8); 
		addDragDropPair(R.drawable.fac_9, R.drawable.fac_10);
		addDragDropPair(R.drawable.fac_11, R.drawable.fac_12);
		addDragDropPair(R.drawable.fac_13, R.drawable.fac_14); 
		addDragDropPair(R.drawable.fac_15, R.drawable.fac_16);
		addDragDropPair(R.drawable.fac_17, R.drawable.fac_18);
		
		addDragDropPair(R.drawable.fod_1, R.drawable.fod_2);
		addDragDropPair(R.drawable.fod_3, R.drawable.fod_4);
		addDragDropPair(R.drawable.fod_5, R.drawable.fod_6);
		addDragDropPair(R.drawable.fod_7, R.drawable.fod_8);
		addDragDropPair(R.drawable.fod_9, R.drawable.fod_10);
		addDragDropPair(R.drawable.fod_11, R.drawable.fod_12);
		addDragDropPair(R.drawable.fod_13, R.drawable.fod_14);
		addDragDropPair(R.drawable.fod_15, R.drawable.fod_16);
		addDragDropPair(R.drawable.fod_17, R.drawable.fod_18);
		
		addDragDropPairWithResult(R.drawable.grl_1, R.drawable.grl_2, R.drawable.grl_3);
		addDragDropPairWithResult(R.drawable.grl_4, R.drawable.grl_5, R.drawable.grl_6);
		addDragDropPairWithResult(R.drawable.grl_7, R.drawable.grl_8, R.drawable.grl_9);
		addDragDropPairWithResult(R.drawable.grl_10, R.drawable.grl_11, R.drawable.grl_12);
		addDragDropPairWithResult(R.drawable.grl_13, R.drawable.grl_14, R.drawable.grl_15);
		addDragDropPairWithResult(R.drawable.grl_16, R.drawable.grl_17, R.drawable.grl_18);
		addDragDropPairWithResult(R.drawable.grl_19, R.drawable.grl_20, R.drawable.grl_21);
		addDragDropPairWithResult(R.drawable.grl_22, R.drawable.grl_23, R.drawable.grl_24);
		addDragDropPairWithResult(R.drawable.grl_25, R.drawable.grl_26, R.drawable.grl_27);
		
		addDropDragPairWithResult(R.drawable.lsp_1, R.drawable.lsp_2, R.drawable.lsp_3);
		addDropDragPairWithResult(R.drawable.lsp_4, R.drawable.lsp_5, R.drawable.lsp_6);
		addDropDragPairWithResult(R.drawable.lsp_7, R.drawable.lsp_8, R.drawable.lsp_9);
		addDropDragPairWithResult(R.drawable.lsp_10, R.drawable.lsp_11, R.drawable.lsp_12);
		addDropDragPairWithResult(R.drawable.lsp_13, R.drawable.lsp_14, R.drawable.lsp_15);
		addDropDragPairWithResult(R.drawable.lsp_16, R.drawable.lsp_17, R.drawable.lsp_18);
		addDropDragPairWithResult(R.drawable.lsp_19, R.drawable.lsp_20, R.drawable.lsp_21);
		addDropDragPairWithResult(R.drawable.lsp_22, R.drawable.lsp_23, R.drawable.lsp_24);
		addDropDragPairWithResult(R.drawable.lsp_25, R.drawable.lsp_26, R.drawable.lsp_27);
		
		addDropDragPairWithResultAndSound(R.drawable.nnm_1, R.drawable.nnm_2, R.drawable.nnm_3, R.raw.lion_sound);
		addDropDragPairWithResultAndSound(R.drawable.nnm_4, R.drawable.nnm_5, R.drawable.nnm_6, R.raw.girrafe_sound);
		addDropDragPairWithResultAndSound(R.drawable.nnm_7, R.drawable.nnm_8, R.drawable.nnm_9, R.raw.cow_sound);
		addDropDragPairWithResultAndSound(R.drawable.nnm_10, R.drawable.nnm_11, R.drawable.nnm_12, R.raw.alligator_sound);
		addDropDragPairWithResultAndSound(R.drawable.nnm_13, R.drawable.nnm_14, R.drawable.nnm_15, R.raw.frog_sound);
		addDropDragPairWithResultAndSound(R.drawable.nnm_16, R.drawable.nnm_17, R.drawable.nnm_18, R.raw.dog_sound);
		addDropDragPairWithResultAndSound(R.drawable.nnm_19, R.drawable.nnm_20, R.drawable.nnm_21, R.raw.bear_sound);
		addDropDragPairWithResultAndSound(R.drawable.nnm_22, R.drawable.nnm_23, R.drawable.nnm_24, R.raw.goat_sound);
		addDropDragPairWithResultAndSound(R.drawable.nnm_25, R.drawable.nnm_26, R.drawable.nnm_27, R.raw.rabbit_sound);
		
		addDragDropPair(R.drawable.ops_1, R.drawable.ops_2); 
		addDragDropPairWithSound(R.drawable.ops_3, R.drawable.ops_4, R.raw.emn_1_sound);
		addDragDropPair(R.drawable.ops_5, R.drawable.ops_6);
		addDragDropPairWithSound(R.drawable.ops_7, R.drawable.ops_8, R.raw.monkey_sound);
		addDragDropPair(R.drawable.ops_9, R.drawable.ops_10);
		addDragDropPair(R.drawable.ops_11, R.drawable.ops_12); 
		addDragDropPair(R.drawable.ops_13, R.drawable.ops_14);
		addDragDropPairWithSound(R.drawable.ops_15, R.drawable.ops_16, R.raw.bird);
		addDragDropPair(R.drawable.ops_17, R.drawable.ops_18);
		
		addDragDropPair(R.drawable.prm_1, R.drawable.prm_2); 
		addDragDropPair(R.drawable.prm_3, R.drawable.prm_4);
		addDragDropPair(R.drawable.prm_5, R.drawable.prm_6);
		addDragDropPair(R.drawable.prm_7, R.drawable.prm_8); 
		addDragDropPair(R.drawable.prm_9, R.drawable.prm_10);
		addDragDropPair(R.drawable.prm_11, R.drawable.prm_12);
		addDragDropPair(R.drawable.prm_13, R.drawable.prm_14);
		addDragDropPair(R.drawable.prm_15, R.drawable.prm_16);
		addDragDropPair(R.drawable.prm_17, R.drawable.prm_18);
		
		addDragDropPair(R.drawable.rtd_1, R.drawable.rtd_2); 
		addDragDropPair(R.drawable.rtd_3, R.drawable.rtd_4);
		addDragDropPair(R.drawable.rtd_5, R.drawable.rtd_6);
		addDragDropPair(R.drawable.rtd_7, R.drawable.rtd_8);
		addDragDropPair(R.drawable.rtd_9, R.drawable.rtd_10); 
		addDragDropPair(R.drawable.rtd_11, R.drawable.rtd_12);
		addDragDropPair(R.drawable.rtd_13, R.drawable.rtd_14);
		addDragDropPair(R.drawable.rtd_15, R.drawable.rtd_16); 
		addDragDropPair(R.drawable.rtd_17, R.drawable.rtd_18);
		
		addDragDropPairWithSound(R.drawable.ca_1, R.drawable.ca_2, R.raw.car_honk_01); 
		addDragDropPair(R.drawable.ca_3, R.drawable.ca_4);
		addDragDropPairWithSound(R.drawable.ca_5, R.drawable.ca_6, R.raw.truck_sound);
		addDragDropPair(R.drawable.ca_7, R.drawable.ca_8);
		addDragDropPair(R.drawable.ca_9, R.drawable.ca_10); 
		addDragDropPair(R.drawable.ca_11, R.drawable.ca_12); 
		addDragDropPair(R.drawable.ca_13, R.drawable.ca_14);
		addDragDropPair(R.drawable.ca_15, R.drawable.ca_16); 
		addDragDropPair(R.drawable.ca_17, R.drawable.ca_18);
		
		addDragDropPairWithSound(R.drawable.cm_new_1, R.drawable.cm_new_2, R.raw.car_start_2);
		addDragDropPair(R.drawable.cm_new_3, R.drawable.cm_new_4);
		addDragDropPairWithSound(R.drawable.cm_new_5, R.drawable.cm_new_6, R.raw.helicopter);
		addDragDropPair(R.drawable.cm_new_7, R.drawable.cm_new_8);
		addDragDropPair(R.drawable.cm_new_9, R.drawable.cm_new_10); 
		addDragDropPair(R.drawable.cm_new_11, R.drawable.cm_new_12);
		addDragDropPair(R.drawable.cm_new_13, R.drawable.cm_new_14); 
		addDragDropPairWithSound(R.drawable.cm_new_15, R.drawable.cm_new_16, R.raw.air_horn);
		addDragDropPairWithSound(R.drawable.cm_new_17, R.drawable.cm_new_18, R.raw.moped_sound);
		
		addDragDropPair(R.drawable.int_1, R.drawable.int_2);
		addDragDropPair(R.drawable.int_3, R.drawable.int_4);
		addDragDropPair(R.drawable.int_5, R.drawable.int_6);
		addDragDropPair(R.drawable.int_7, R.drawable.int_8);
		addDragDropPair(R.drawable.int_9, R.drawable.int_10);
		addDragDropPair(R.drawable.int_11, R.drawable.int_12);
		addDragDropPair(R.drawable.int_13, R.drawable.int_14);
		addDragDropPair(R.drawable.int_15, R.drawable.int_16); 
		addDragDropPair(R.drawable.int_17, R.drawable.int_18);
		
		addDragDropPair(R.drawable.she_1, R.drawable.she_2);
		addDragDropPair(R.drawable.she_3, R.drawable.she_4);
		addDragDropPair(R.drawable.she_5, R.drawable.she_6);
		addDragDropPair(R.drawable.she_7, R.drawable.she_8);
		addDragDropPair(R.drawable.she_9, R.drawable.she_10);
		addDragDropPair(R.drawable.she_11, R.drawable.she_12);
		addDragDropPair(R.drawable.she_13, R.drawable.she_14);
		addDragDropPair(R.drawable.she_15, R.drawable.she_16);
		addDragDropPair(R.drawable.she_17, R.drawable.she_18);
		
		addDragDropPairWithSound(R.drawable.new_numb_1, R.drawable.new_numb_2,audio("one"));
		addDragDropPairWithSound(R.drawable.new_numb_3, R.drawable.new_numb_4,audio("two"));
		addDragDropPairWithSound(R.drawable.new_numb_5, R.drawable.new_numb_6,audio("three"));
		addDragDropPairWithSound(R.drawable.new_numb_7, R.drawable.new_numb_8,audio("four"));
		addDragDropPairWithSound(R.drawable.new_numb_9, R.drawable.new_numb_10,audio("five"));
		addDragDropPairWithSound(R.drawable.new_numb_11, R.drawable.new_numb_12,audio("six"));
		addDragDropPairWithSound(R.drawable.new_numb_13, R.drawable.new_numb_14,audio("seven"));
		addDragDropPairWithSound(R.drawable.new_numb_15, R.drawable.new_numb_16,audio("eight"));
		addDragDropPairWithSound(R.drawable.new_numb_17, R.drawable.new_numb_18,audio("nine"));
		
	}
	
	/**
	 * Registers the pair with the drop picture first, then sets the picture the controller uses as
	 * the drop result for the dragged picture.
	 */
	private void addDropDragPairWithResult(int dropImage, int dragImage, int resultImage) {
		addDropDragPair(dropImage, dragImage);
		m_dragController.setDropResultTumbId(dragImage, resultImage);
	}
	
	/**
	 * Drag-first version: registers the pair and sets the result picture for the dragged picture.
	 */
	private void addDragDropPairWithResult(int dragImage, int dropImage, int resultImage) {
		addDragDropPair(dragImage, dropImage);
		m_dragController.setDropResultTumbId(dragImage, resultImage);
	}
	
	/**
	 * Despite the drag-first order of its parameters, this forwards to the drop-first helper with
	 * the arguments swapped, so the same pair is stored. The sound array is then keyed by the drag
	 * picture.
	 */
	private void addDragDropPairWithResultAndSound(int dragImage, int dropImage, int resultImage,Integer[] rawResource) {
		addDropDragPairWithResult(dropImage, dragImage,resultImage);
		m_dragController.setRawResource(dragImage, rawResource);
		
	}
	
	/**
	 * Wraps a single sound in a one-element array.
	 */
	private void addDragDropPairWithResultAndSound(int dragImage, int dropImage, int resultImage,Integer rawResource) {
		addDragDropPairWithResultAndSound(dragImage, dropImage, resultImage,new Integer[]{rawResource});
	}

	/**
	 * Drop-first version: pair, result picture and sound array, all keyed by the dragged picture.
	 */
	private void addDropDragPairWithResultAndSound(int dropImage, int dragImage, int resultImage,Integer[] rawResource) {
		addDropDragPairWithResult(dropImage, dragImage,resultImage);
		m_dragController.setRawResource(dragImage, rawResource);	
	}

	private void addDropDragPairWithResultAndSound(int dropImage, int dragImage, int resultImage,int rawResource) {
		addDropDragPairWithResultAndSound(dropImage, dragImage, resultImage,new Integer[]{rawResource});
		
	}
	
	/**
	 * Registers the pair and keys the sound array by the dragged picture.
	 */
	private void addDragDropPairWithSound(int dragImage, int dropImage, Integer[] rawResource) {
		addDragDropPair(dragImage, dropImage);
		m_dragController.setRawResource(dragImage, rawResource);	
	}

	private void addDragDropPairWithSound(int dragImage, int dropImage, int rawResource) {
		addDragDropPairWithSound(dragImage, dropImage,new Integer[]{rawResource});
	}

	private void addDropDragPairWithSound(int dropImage, int dragImage, Integer[] rawResource) {
		addDropDragPair(dropImage, dragImage);
		m_dragController.setRawResource(dragImage, rawResource);	
	}

	private void addDropDragPairWithSound(int dropImage, int dragImage, int rawResource) {
		addDropDragPairWithSound(dropImage, dragImage,new Integer[]{rawResource});
	}

	/**
	 * Returns the registered drop picture, or the drag id itself when the picture is unpaired.
	 */
	Integer getDropImage(Integer dragImage) {
		return m_imageIdToDropId.containsKey(dragImage) ? m_imageIdToDropId.get(dragImage) : dragImage;
	}

	/**
	 * Reverse lookup with the same fallback to the id passed in.
	 */
	Integer getDragImage(Integer dropImage) {
		return m_imageIdToDragId.containsKey(dropImage) ? m_imageIdToDragId.get(dropImage) : dropImage;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Builds the questions of the current section. All three sections fill level 1, questions 1 to
	 * 12, so the arrays need at least one level and twelve questions. For any section type other
	 * than LEVEL_1, LEVEL_2 or LEVEL_3, every entry stays null.
	 */
	void fillQuestions() {
		m_matchShapes = new CMatchShapes[m_data.m_levelsNum][m_data.m_levelQuestionsNum];
		m_questionIcon = new Integer[m_data.m_levelsNum][m_data.m_levelQuestionsNum];
		m_questionFeedback = new Integer[m_data.m_levelsNum][m_data.m_levelQuestionsNum];
		m_questionIconView = new ImageView[m_data.m_levelsNum][m_data.m_levelQuestionsNum];
		m_questionSound = new Integer[m_data.m_levelsNum][m_data.m_levelQuestionsNum];

		// Option groups: each inner array is one group, and a CMultiOptionsMatchShapes takes one
		// random picture from each. Nine groups give exactly nine cards.
		ArrayList<Integer[]> beeOptions = new ArrayList<Integer[]>();
		ArrayList<Integer[]> iceCreamOptions = new ArrayList<Integer[]>();
		beeOptions.add(new Integer[] { R.drawable.abc1, R.drawable.abc3, R.drawable.abc4 });
		beeOptions.add(new Integer[] { R.drawable.bl1, R.drawable.bl2, R.drawable.bl3, R.drawable.bl4 });
		beeOptions.add(new Integer[] { R.drawable.by1, R.drawable.by2, R.drawable.by3, R.drawable.by4 });
		beeOptions.add(new Integer[] { R.drawable.cl1, R.drawable.cl2, R.drawable.cl4 });
		beeOptions.add(new Integer[] { R.drawable.el1, R.drawable.el2, R.drawable.el3, R.drawable.el4 });
		beeOptions.add(new Integer[] { R.drawable.fd1, R.drawable.fd2, R.drawable.fd3, R.drawable.fd4 });
		beeOptions.add(new Integer[] { R.drawable.fr1, R.drawable.fr2, R.drawable.fr3, R.drawable.fr4 });
		beeOptions.add(new Integer[] { R.drawable.ins1, R.drawable.ins2, R.drawable.ins3, R.drawable.ins4 });
		beeOptions.add(new Integer[] { R.drawable.sch1, R.drawable.sch2, R.drawable.sch4 });

		iceCreamOptions.add(new Integer[] { R.drawable.ic1 });
		iceCreamOptions.add(new Integer[] { R.drawable.jn1, R.drawable.jn2, R.drawable.jn3, R.drawable.jn4 });
		iceCreamOptions.add(new Integer[] { R.drawable.kt1, R.drawable.kt2, R.drawable.kt3, R.drawable.kt4 });
		iceCreamOptions.add(new Integer[] { R.drawable.mu1, R.drawable.mu2, R.drawable.mu3 });
		iceCreamOptions.add(new Integer[] { R.drawable.nm1, R.drawable.nm2, R.drawable.nm3, R.drawable.nm4 });
		iceCreamOptions.add(new Integer[] { R.drawable.pg1, R.drawable.pg2, R.drawable.pg3, R.drawable.pg4 });
		iceCreamOptions.add(new Integer[] { R.drawable.se2, R.drawable.se3, R.drawable.se4 });
		iceCreamOptions.add(new Integer[] { R.drawable.tr1, R.drawable.tr2, R.drawable.tr3, R.drawable.tr4 });
		iceCreamOptions.add(new Integer[] { R.drawable.wt1, R.drawable.wt2, R.drawable.wt3, R.drawable.wt4 });

		// Fixed question lists. Some hold more than nine pictures, and loadQuestion takes a random
		// nine of them each time. Every picture here needs a pair in matchDragDropIds; otherwise
		// it matches a cell showing the same picture.
		Integer[] apQuestion = { R.drawable.ap_14, R.drawable.ap_2, R.drawable.ap_5, R.drawable.ap_8, R.drawable.ap_11, R.drawable.ap_17,
				R.drawable.ap_20, R.drawable.ap_29, R.drawable.ap_26, R.drawable.ap_32, R.drawable.ap_35 };

		Integer[] abcQuestion = { R.drawable.lt2_abc5, R.drawable.lt2_abc3, R.drawable.lt2_abc1, R.drawable.lt2_abc7, R.drawable.lt2_abc13,
				R.drawable.lt2_abc17, R.drawable.lt2_abc9, R.drawable.lt2_abc15, R.drawable.lt2_abc11 };

		Integer[] anfQuestion = { R.drawable.anf_6, R.drawable.anf_8, R.drawable.anf_10, R.drawable.anf_12, R.drawable.anf_14,
				R.drawable.anf_16, R.drawable.anf_22, R.drawable.anf_24, R.drawable.anf_28 };

		Integer[] anmQuestion = { R.drawable.anm1, R.drawable.anm3, R.drawable.anm15, R.drawable.anm13, R.drawable.anm17, R.drawable.anm9,
				R.drawable.anm11, R.drawable.anm21, R.drawable.anm23, R.drawable.anm27, R.drawable.anm29, R.drawable.anm7 };

		Integer[] abcNumQuestion = { R.drawable.lt2_nm6, R.drawable.lt2_nm4, R.drawable.lt2_nm2, R.drawable.lt2_nm14, R.drawable.lt2_nm16,
				R.drawable.lt2_nm10, R.drawable.lt2_nm8, R.drawable.lt2_nm12, R.drawable.lt2_nm18 };

		Integer[] nsQuestion = { R.drawable.ns_5, R.drawable.ns_1, R.drawable.ns_3, R.drawable.ns_7, R.drawable.ns_9, R.drawable.ns_11,
				R.drawable.ns_13, R.drawable.ns_15, R.drawable.ns_17 };

		Integer[] prQuestion = { R.drawable.pr_2, R.drawable.pr_4, R.drawable.pr_6, R.drawable.pr_8, R.drawable.pr_10, R.drawable.pr_12,
				R.drawable.pr_14, R.drawable.pr_16, R.drawable.pr_18 };

		Integer[] rsQuestion = { R.drawable.rs_16, R.drawable.rs_2, R.drawable.rs_4, R.drawable.rs_6, R.drawable.rs_8, R.drawable.rs_10,
				R.drawable.rs_12, R.drawable.rs_14, R.drawable.rs_18, R.drawable.rs_20, R.drawable.rs_22, R.drawable.rs_24, R.drawable.rs_26 };

		Integer[] rosQuestion = { R.drawable.ros_7, R.drawable.ros_3, R.drawable.ros_1, R.drawable.ros_5, R.drawable.ros_9,
				R.drawable.ros_11, R.drawable.ros_13, R.drawable.ros_15, R.drawable.ros_17 };

		Integer[] drQuestion = { R.drawable.lt3_dr16, R.drawable.lt3_dr2, R.drawable.lt3_dr4, R.drawable.lt3_dr6, R.drawable.lt3_dr8,
				R.drawable.lt3_dr10, R.drawable.lt3_dr12, R.drawable.lt3_dr14, R.drawable.lt3_dr18 };

		Integer[] rlQuestion = { R.drawable.rl_2, R.drawable.rl_4, R.drawable.rl_6, R.drawable.rl_14, R.drawable.rl_16, R.drawable.rl_18,
				R.drawable.rl_20, R.drawable.rl_24, R.drawable.rl_26, R.drawable.rl_28, R.drawable.rl_30 };

		Integer[] fmQuestion = { R.drawable.lt3_fc1, R.drawable.lt3_fc3, R.drawable.lt3_fc5, R.drawable.lt3_fc7, R.drawable.lt3_fc9,
				R.drawable.lt3_fc11, R.drawable.lt3_fc13, R.drawable.lt3_fc15, R.drawable.lt3_fc17 };

		Integer[] bcQuestion = { R.drawable.bc_1, R.drawable.bc_3, R.drawable.bc_5, R.drawable.bc_7, R.drawable.bc_9, R.drawable.bc_11,
				R.drawable.bc_13, R.drawable.bc_15, R.drawable.bc_17, R.drawable.bc_19, R.drawable.bc_21 };

		Integer[] carQuestion = { R.drawable.car_2, R.drawable.car_4, R.drawable.car_6, R.drawable.car_8, R.drawable.car_10, R.drawable.car_12,
				R.drawable.car_14, R.drawable.car_16, R.drawable.car_18, R.drawable.car_20, R.drawable.car_22, R.drawable.car_24,
				R.drawable.car_26 };

		Integer[] prtQuestion = { R.drawable.prt_1, R.drawable.prt_3, R.drawable.prt_7, R.drawable.prt_9, R.drawable.prt_11, R.drawable.prt_15,
				R.drawable.prt_19, R.drawable.prt_21, R.drawable.prt_23, R.drawable.prt_25, R.drawable.prt_27 };

		Integer[] spQuestion = { R.drawable.sp_2, R.drawable.sp_4, R.drawable.sp_6, R.drawable.sp_8, R.drawable.sp_10, R.drawable.sp_12,
				R.drawable.sp_14, R.drawable.sp_16, R.drawable.sp_18 };

		Integer grQuestion[] = { R.drawable.gr_1, R.drawable.gr_3, R.drawable.gr_5, R.drawable.gr_7, R.drawable.gr_9, R.drawable.gr_11,
				R.drawable.gr_13, R.drawable.gr_15, R.drawable.gr_17 };

		Integer fnkQuestion[] = { R.drawable.fnk_3, R.drawable.fnk_5, R.drawable.fnk_7, R.drawable.fnk_9, R.drawable.fnk_11, R.drawable.fnk_13,
				R.drawable.fnk_15, R.drawable.fnk_17, R.drawable.fnk_21, R.drawable.fnk_23 };

		Integer brQuestion[] = { R.drawable.br_1, R.drawable.br_3, R.drawable.br_5, R.drawable.br_7, R.drawable.br_11, R.drawable.br_13,
				R.drawable.br_15, R.drawable.br_19, R.drawable.br_23, R.drawable.br_27 };

		Integer emQuestion[] = { R.drawable.emn_1, R.drawable.emn_3, R.drawable.emn_5, R.drawable.emn_7, R.drawable.emn_9, R.drawable.emn_11,
				R.drawable.emn_13, R.drawable.emn_15, R.drawable.emn_17, R.drawable.emn_19, R.drawable.emn_21, R.drawable.emn_23 };

		Integer blQuestion[] = { R.drawable.bl_1, R.drawable.bl_3, R.drawable.bl_5, R.drawable.bl_7, R.drawable.bl_9, R.drawable.bl_11,
				R.drawable.bl_13, R.drawable.bl_15, R.drawable.bl_17, R.drawable.bl_19, R.drawable.bl_21, R.drawable.bl_23, R.drawable.bl_25 };

		Integer oppQuestion[] = { R.drawable.opp_1, R.drawable.opp_3, R.drawable.opp_5, R.drawable.opp_7, R.drawable.opp_9, R.drawable.opp_11,
				R.drawable.opp_13, R.drawable.opp_15, R.drawable.opp_17 };

		Integer dcbQuestion[] = { R.drawable.dcb_1, R.drawable.dcb_4, R.drawable.dcb_7, R.drawable.dcb_10, R.drawable.dcb_13, R.drawable.dcb_16,
				R.drawable.dcb_19, R.drawable.dcb_22, R.drawable.dcb_25 };

		Integer bbyQuestion[] = { R.drawable.bby_1, R.drawable.bby_3, R.drawable.bby_5, R.drawable.bby_7, R.drawable.bby_9, R.drawable.bby_11,
				R.drawable.bby_13, R.drawable.bby_15, R.drawable.bby_17 };

		Integer btyQuestion[] = { R.drawable.bty_1, R.drawable.bty_3, R.drawable.bty_5, R.drawable.bty_7, R.drawable.bty_9, R.drawable.bty_11,
				R.drawable.bty_13, R.drawable.bty_15, R.drawable.bty_17 };

		Integer dogQuestion[] = { R.drawable.dog_1, R.drawable.dog_4, R.drawable.dog_7, R.drawable.dog_10, R.drawable.dog_13, R.drawable.dog_16,
				R.drawable.dog_19, R.drawable.dog_22, R.drawable.dog_25 };

		Integer facQuestion[] = { R.drawable.fac_1, R.drawable.fac_3, R.drawable.fac_5, R.drawable.fac_7, R.drawable.fac_9, R.drawable.fac_11,
				R.drawable.fac_13, R.drawable.fac_15, R.drawable.fac_17 };

		Integer fodQuestion[] = { R.drawable.fod_1, R.drawable.fod_3, R.drawable.fod_5, R.drawable.fod_7, R.drawable.fod_9, R.drawable.fod_11,
				R.drawable.fod_13, R.drawable.fod_15, R.drawable.fod_17 };

		Integer grlQuestion[] = { R.drawable.grl_1, R.drawable.grl_4, R.drawable.grl_7, R.drawable.grl_10, R.drawable.grl_13, R.drawable.grl_16,
				R.drawable.grl_19, R.drawable.grl_22, R.drawable.grl_25 };

		Integer lspQuestion[] = { R.drawable.lsp_2, R.drawable.lsp_5, R.drawable.lsp_8, R.drawable.lsp_11, R.drawable.lsp_14, R.drawable.lsp_17,
				R.drawable.lsp_20, R.drawable.lsp_23, R.drawable.lsp_26 };

		Integer nnmQuestion[] = { R.drawable.nnm_2, R.drawable.nnm_5, R.drawable.nnm_8, R.drawable.nnm_11, R.drawable.nnm_14, R.drawable.nnm_17,
				R.drawable.nnm_20, R.drawable.nnm_23, R.drawable.nnm_26 };

		Integer opsQuestion[] = { R.drawable.ops_1, R.drawable.ops_3, R.drawable.ops_5, R.drawable.ops_7, R.drawable.ops_9, R.drawable.ops_11,
				R.drawable.ops_13, R.drawable.ops_15, R.drawable.ops_17 };

		Integer prmQuestion[] = { R.drawable.prm_1, R.drawable.prm_3, R.drawable.prm_5, R.drawable.prm_7, R.drawable.prm_9, R.drawable.prm_11,
				R.drawable.prm_13, R.drawable.prm_15, R.drawable.prm_17 };

		Integer rtdQuestion[] = { R.drawable.rtd_1, R.drawable.rtd_3, R.drawable.rtd_5, R.drawable.rtd_7, R.drawable.rtd_9, R.drawable.rtd_11,
				R.drawable.rtd_13, R.drawable.rtd_15, R.drawable.rtd_17 };

		Integer caQuestion[] = { R.drawable.ca_1, R.drawable.ca_3, R.drawable.ca_5, R.drawable.ca_7, R.drawable.ca_9, R.drawable.ca_11,
				R.drawable.ca_13, R.drawable.ca_15, R.drawable.ca_17 };

		Integer cmQuestion[] = { R.drawable.cm_new_1, R.drawable.cm_new_3, R.drawable.cm_new_5, R.drawable.cm_new_7, R.drawable.cm_new_9,
				R.drawable.cm_new_11, R.drawable.cm_new_13, R.drawable.cm_new_15, R.drawable.cm_new_17 };

		Integer sheQuestion[] = { R.drawable.she_1, R.drawable.she_3, R.drawable.she_5, R.drawable.she_7, R.drawable.she_9, R.drawable.she_11,
				R.drawable.she_13, R.drawable.she_15, R.drawable.she_17 };

		Integer intQuestion[] = { R.drawable.int_1, R.drawable.int_3, R.drawable.int_5, R.drawable.int_7, R.drawable.int_9, R.drawable.int_11,
				R.drawable.int_13, R.drawable.int_15, R.drawable.int_17 };

		Integer newNumbQuestion[] = { R.drawable.new_numb_1, R.drawable.new_numb_3, R.drawable.new_numb_5, R.drawable.new_numb_7,
				R.drawable.new_numb_9, R.drawable.new_numb_11, R.drawable.new_numb_13, R.drawable.new_numb_15, R.drawable.new_numb_17 };

		// Questions may be created in any order. The second argument alone decides the slot, so
		// question 10 here fills slot 10 even though it is created first.
		if (CMultiLevelsLessonData.s_currentSectionType == SectionType.LEVEL_1) {
			createQuestion(1, 10, "objects_from_shapes", caQuestion, R.drawable.fd_ch18, R.drawable.ca_11);
			createQuestion(1, 3, "complete_missing", apQuestion, R.drawable.fd_ch14, R.drawable.ap_3);

			createQuestion(1, 4, "relations", rlQuestion, R.drawable.fd_ch18, R.drawable.rl_6);
			createQuestion(1, 1, "animal_completion", nnmQuestion, R.drawable.fd_ch20, R.drawable.nnm_12);
			createQuestion(1, 5, "logo_shapes", lspQuestion, R.drawable.fd_ch16, R.drawable.lsp_24);
			// Uses the option-group overload, so this question's nine cards are picked once, when
			// the shapes are built.
			createQuestion(1, 6, "ice_ccream", iceCreamOptions, R.drawable.fd_ch14, R.drawable.tr1);
			createQuestion(1, 7, "number_similarity", nsQuestion, R.drawable.fd_ch18, R.drawable.ns_8);
			createQuestion(1, 8, "rouse_colring", rsQuestion, R.drawable.fd_ch16, R.drawable.rs_16);
			createQuestion(1, 9, "upper_side", btyQuestion, R.drawable.fd_ch14, R.drawable.bty_13);
			createQuestion(1, 2, "rouster", rosQuestion, R.drawable.fd_ch20, R.drawable.ros_11);

			createQuestion(1, 11, "sports", prtQuestion, R.drawable.fd_ch13, R.drawable.prt_21);
			createQuestion(1, 12, "counting2", newNumbQuestion, R.drawable.fd_ch14, R.drawable.new_numb_5);
		}

		if (CMultiLevelsLessonData.s_currentSectionType == SectionType.LEVEL_2) {

			createQuestion(1, 1, "relation_new", cmQuestion, R.drawable.fd_ch12, R.drawable.cm_new_2);
			createQuestion(1, 2, "opposite2", opsQuestion, R.drawable.fd_ch13, R.drawable.ops_8);
			createQuestion(1, 3, "counting", abcNumQuestion, R.drawable.fd_ch17, R.drawable.lt2_nm14);
			// Same as createQuestion, plus a sound that loadQuestion plays when the question
			// opens.
			createQuestionWithOpeningSound(1, 4, "cars", carQuestion, R.drawable.fd_ch12, R.drawable.car_10,R.raw.car_honk_01);
			createQuestion(1, 5, "baby_similarity", bbyQuestion, R.drawable.fd_ch18, R.drawable.bby_13);
			createQuestion(1, 6, "spatial", spQuestion, R.drawable.fd_ch15, R.drawable.sp_14);
			createQuestion(1, 7, "fun_kids", fnkQuestion, R.drawable.fd_ch16, R.drawable.fnk_7);
			createQuestion(1, 8, "faces", facQuestion, R.drawable.fd_ch16, R.drawable.fac_13);
			createQuestion(1, 9, "food", fodQuestion, R.drawable.fd_ch19, R.drawable.fod_13);
			createQuestion(1, 10, "directions", drQuestion, R.drawable.fd_ch11, R.drawable.lt3_dr2);
			createQuestion(1, 11, "shoes", sheQuestion, R.drawable.fd_ch13, R.drawable.she_7);
			createQuestion(1, 12, "abc", abcQuestion, R.drawable.fd_ch12, R.drawable.lt2_abc19);

		}

		if (CMultiLevelsLessonData.s_currentSectionType == SectionType.LEVEL_3) {

			createQuestion(1, 1, "professionals", prQuestion, R.drawable.fd_ch19, R.drawable.pr_2);
			createQuestion(1, 2, "animals_home", anmQuestion, R.drawable.fd_ch15, R.drawable.anm13);
			createQuestion(1, 3, "birds", brQuestion, R.drawable.fd_ch19, R.drawable.br_5);

			createQuestion(1, 4, "bee", beeOptions, R.drawable.fd_ch13, R.drawable.ins1);
			
			createQuestion(1, 5, "shapes_geometric", intQuestion, R.drawable.fd_ch15, R.drawable.int_11);
			createQuestion(1, 6, "opposite", oppQuestion, R.drawable.fd_ch14, R.drawable.opp_5);
			createQuestion(1, 7, "body", grQuestion, R.drawable.fd_ch17, R.drawable.girle);
			createQuestion(1, 8, "animals_food", anfQuestion, R.drawable.fd_ch11, R.drawable.anf_26);
			createQuestion(1, 9, "bactiria", bcQuestion, R.drawable.fd_ch14, R.drawable.bc_3);
			createQuestion(1, 10, "baloons", emQuestion, R.drawable.fd_ch20, R.drawable.emn_17);
			createQuestion(1, 11, "bildings", blQuestion, R.drawable.fd_ch11, R.drawable.bl_6);
			createQuestion(1, 12, "face_mouth", fmQuestion, R.drawable.fd_ch11, R.drawable.lt3_fc3);

		}

	}

	/**
	 * Resolves a spoken-word name to a raw resource id through m_data.
	 */
	private Integer audio(String i) {
		return m_data.audio(i);
	}
	
	/**
	 * Stores the view that m_data created for a question, using 1-based numbers.
	 */
	@Override
	public void setIconView(int levelNumber, int questionNumber, ImageView imageView) {
		m_questionIconView[levelNumber - 1][questionNumber - 1] = imageView;
	}

	/**
	 * Cancels the old timer and creates a new one, because a cancelled Timer cannot schedule again
	 * and two timers would both post. The task runs on the Timer thread every 100 ms from now.
	 */
	private void startAnimationTask() {

		m_animationTaskTimer.cancel();
		m_animationTaskTimer = new Timer();

		TimerTask animationTask = new TimerTask() {
			@Override
			public void run() {
				// Each tick does nothing while the application is inactive, once the play count
				// has passed its limit, or when the random level and question repeat the last pair
				// played.
				if (!m_data.m_applicationIsActive) {
					return;
				}
				if (m_playedAnimationCounter > s_maxAnimatioPlays) {
					return;
				}
				int level = CRandomService.rand(1, m_data.m_levelsNum);
				int question = CRandomService.rand(1, m_data.m_levelQuestionsNum);

				if (level == m_lastPlayedAnimationLevel && question == m_lastPlayedAnimationQuestion) {
					return;
				}

				Date currentTime = new Date();
				// With no earlier play time the test passes at once. Otherwise it compares the
				// elapsed milliseconds with m_delayToNextAnimation. The chosen level and question
				// are stored first, and then message 1 is posted to m_handler's thread.
				boolean timePassed = m_lastAnimationPlayTime == null
						|| (currentTime.getTime() - m_lastAnimationPlayTime.getTime()) >= m_delayToNextAnimation;
				if (timePassed) {
					m_playAnimationIconLevel = level;
					m_playAnimationIconQuestion = question;

					m_handler.obtainMessage(1).sendToTarget();
				}
			}
		};

		m_animationTaskTimer.scheduleAtFixedRate(animationTask, 0, 100);
	}

	/**
	 * Fills one slot of the three parallel tables: feedback picture, question icon and the shape
	 * list with its question id, which is used in analytics events. Numbers are 1-based and must
	 * be within the sizes set at the top of fillQuestions.
	 */
	private void createQuestion(int level, int question, String note, Integer[] array, Integer feedbackIcon, Integer questionIcon) {
		m_questionFeedback[level - 1][question - 1] = feedbackIcon;
		m_questionIcon[level - 1][question - 1] = questionIcon;
		m_matchShapes[level - 1][question - 1] = new CMatchShapes(array, note);
	}
	
	/**
	 * Sets the same three tables as createQuestion, and also the opening sound.
	 */
	private void createQuestionWithOpeningSound(int level, int question, String note, Integer[] array, Integer feedbackIcon, Integer questionIcon,Integer openingSound) {
		createQuestion(level, question, note, array, feedbackIcon, questionIcon);
		m_questionFeedback[level - 1][question - 1] = feedbackIcon;
		m_questionIcon[level - 1][question - 1] = questionIcon;
		m_matchShapes[level - 1][question - 1] = new CMatchShapes(array, note);
		m_questionSound[level - 1][question - 1] = openingSound;
	}

	/**
	 * Option-group version: the random picks are made inside CMultiOptionsMatchShapes while the
	 * table is being built.
	 */
	private void createQuestion(int level, int question, String note, ArrayList<Integer[]> array, int feedbackIcon, int questionIcon) {
		m_questionFeedback[level - 1][question - 1] = feedbackIcon;
		m_questionIcon[level - 1][question - 1] = questionIcon;
		m_matchShapes[level - 1][question - 1] = new CMultiOptionsMatchShapes(array, note);
	}

	/**
	 * The levels page shows one level, with its questions in 4 rows of 3.
	 */
	@Override
	public void loadLevelsPage(int levelNumber, boolean isFirst) {
		RelativeLayout matchLayout = (RelativeLayout) findViewById(R.id.match_layout);
		int levelsNum = 1;
		int rows = 4;
		int columns = 3;
		// m_data draws the page with the question background as one level in a 4-row, 3-column
		// layout. isFirst is passed through, and the last flag is false.
		m_data.loadLevelsPage(matchLayout, R.drawable.bg_questions, levelsNum, rows, columns, levelNumber, isFirst, false);
	}

	/**
	 * Complexity is fixed at 0, and setComplexityLevel ignores what it is given.
	 */
	@Override
	public int getComplexityLevel() {
		return 0;
	}

	@Override
	public Integer getQuestionIcon(int levelNumber, int questionNumber) {
		return m_questionIcon[levelNumber - 1][questionNumber - 1];
	}

	@Override
	public void setComplexityLevel(int complexityLevel) {
	}

	/**
	 * Returns false while an earlier tap is still being handled. Otherwise it marks a tap as in
	 * progress and returns true.
	 */
	private boolean startSelection() {
		if (m_clickIsStillHandled) {
			return false;
		}
		m_clickIsStillHandled = true;
		return true;
	}

	private void endSelection() {
		m_clickIsStillHandled = false;
	}

	/**
	 * Lets a tap on a grid cell place the top card, as an alternative to dragging. It runs only
	 * when cards remain and no other tap is in progress. A cell that no longer accepts drops, or a
	 * top card that cannot be dragged, ends the tap at once. A drag is started so the controller
	 * has a current source, and it is cancelled again at the end, on every path past that check.
	 */
	@Override
	public void onItemClick(AdapterView<?> parentView, final View boardImageView, final int position, long id) {

		if (m_currentQuestionDragLayout.getChildCount() == 0) {
			return;
		}
		if (!startSelection()) {
			return;
		}

		Log.i("MatchLesson: onItemClick", "clicked on view at position:" + position);

		FrameLayout layout = m_currentQuestionDragLayout;
		final CDragableImageView dragImage = (CDragableImageView) layout.getChildAt(layout.getChildCount() - 1);
		final CDragableImageView dropView = (CDragableImageView) boardImageView;

		if (!dropView.m_acceptDrop || !dragImage.m_enableDrag) {
			endSelection();
			return;
		}

		startDrag(dragImage);

		// Correct cell: the cell stops accepting drops and the card handles the completed drop,
		// which moves play on to the next card.
		if (dragImage.getDropId() == dropView.getId()) {

			dropView.m_acceptDrop = false;

			dragImage.onDropCompleted(dropView, true);

			endSelection();
		} else {
			// Wrong cell: the cell turns red for 1000 ms. It then returns to the white card if it
			// still accepts drops, or to the controller's filled background if it was filled
			// meanwhile.
			dropView.setBackgroundResource(R.drawable.incorrect_answer_bg);
			Handler h = new Handler();
			int delayToChangeBackColor = 1000;
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					Integer backImage = dropView.m_acceptDrop ? R.drawable.card_white_4 : m_dragController.getDropBackgroundImageId();
					dropView.setBackgroundResource(backImage);
				}
			}, delayToChangeBackColor);
			// The tap stays locked until the error sound finishes and its player is released. If
			// no player is returned, the lock is released at once.
			MediaPlayer player = m_data.m_examAudioPlayer.playIncorrectPeeb();

			if (player != null) {
				player.setOnCompletionListener(new OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
						endSelection();
					}
				});
			} else {
				endSelection();
			}
		}
		m_dragController.cancelDrag();
	}

	/**
	 * Shape list and question id for one question. The one-argument constructor leaves the list
	 * null for subclasses that fill it themselves.
	 */
	private class CMatchShapes {
		public CMatchShapes(String questionId) {
			m_shapes = null;
			m_questionId = questionId;
		}

		public CMatchShapes(Integer shapes[], String questionId) {
			m_shapes = shapes;
			m_questionId = questionId;
		}

		public Integer[] m_shapes;
		public String m_questionId;
	}

	/**
	 * Builds the list by picking one picture at random from each group. Picks use 1-based draws
	 * from 1 to the group size, minus one: a group of four gives index 0 to 3, and a
	 * single-picture group always yields its only picture.
	 */
	private class CMultiOptionsMatchShapes extends CMatchShapes {
		public CMultiOptionsMatchShapes(ArrayList<Integer[]> array, String questionId) {
			super(questionId);
			m_shapes = new Integer[array.size()];

			// pick one random shape from each option group
			int j = 0;
			for (Integer shapes[] : array) {
				int i = CRandomService.rand(1, shapes.length);
				m_shapes[j++] = shapes[i - 1];
			}
		}
	}

	/**
	 * Leaving a question clears its start time and stops the timer before the levels page is
	 * shown.
	 */
	@Override
	public void handleExitQuestion(int levelNumber) {
		m_currentQuestionStartTime = null;
		m_data.endTimer();
		loadLevelsPage(levelNumber, false);
	}

	@Override
	public void exit() {
		finish();
	}

	@Override
	public boolean isExiting() {
		return false;
	}

	/**
	 * On time-out the same question is reloaded, with m_playStartLevelSound cleared first.
	 */
	@Override
	public void handleTimeOut() {
		m_playStartLevelSound = false;
		loadQuestion(m_data.m_currentLevel, m_data.m_currentQuestionNumber);
	}

	@Override
	public boolean isNewQuestion(int levelNumber, int questionNumber) {
		return false;
	}

	@Override
	public Date getLastQuestionStartTime() {
		return m_currentQuestionStartTime;
	}

	/**
	 * shallShowAdsApp returns false, so this goes to the application controller's purchase flow.
	 */
	@Override
	public void purchaseFullVersion() {
		if (shallShowAdsApp()) {
			m_data.m_applicationController.showAppAtMarket(Peschool2Ads);
		} else {
			m_data.m_applicationController.purchaseFullVersion(this);
		}
	}

	private boolean shallShowAdsApp() {
		return false;
	}

	@Override
	public void finishActivity() {
	}

	@Override
	public Activity getContext() {
		return this;
	}

	public boolean playIconAnimation(int levelNumber, int questionNumber) {
		return false;
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public boolean onLongClick(View v) {
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("CShapesInMotion", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
	}

	/**
	 * Sets the shared section type and maps LEVEL_1, LEVEL_2 and LEVEL_3 to lesson index 0, 1 and
	 * 2. Any other value falls back to 0, which keeps the gift prefix lookups within the
	 * three-entry arrays.
	 */
	public static void setCurrentSectionType(SectionType sectionType) {
		CMultiLevelsLessonData.setCurrentSectionType(sectionType);

		switch (sectionType) {
		case LEVEL_1: {
			s_lessonIndex = 0;
			break;
		}
		case LEVEL_2: {
			s_lessonIndex = 1;
			break;
		}
		case LEVEL_3: {
			s_lessonIndex = 2;
			break;
		}
		default: {
			s_lessonIndex = 0;
		}
		}
	}

	/**
	 * Sticker image name prefix passed to StickersPageData.
	 */
	private String getGiftPrefix() {
		return "pre_str_";
	}

	/**
	 * Number of stickers passed to StickersPageData.
	 */
	private int getGiftsNumber() {
		return 28;
	}

	/**
	 * Closing the stickers page in viewing mode restores the banner in the ads build. The footer
	 * height is computed as 15 percent of the screen, the same as getFooterHeight.
	 */
	private class StickerViewFinishListener implements OnActivityFinishListener {

		@Override
		public void finishActivity() {
			if (m_data.m_applicationController.isAdsVersion()) {
				RelativeLayout matchLayout = (RelativeLayout) findViewById(R.id.match_layout);
				int footerHeight = (int) (m_data.m_displayService.getHeight() * 0.15);
				m_data.m_adsMediator.createAdaptiveBanner(matchLayout, true, footerHeight);
			}

		}

	}

	/**
	 * Closing the stickers page after a sticker was received continues to the in-between page, as
	 * finishQuestion does when no sticker is given.
	 */
	private class StickerSelectionFinishListener implements OnActivityFinishListener {

		@Override
		public void finishActivity() {
			LoadQuestionsInBetweenPage();
		}

	}

}
