/*
 * Supplies the shared state, screens and effects for one multi-level lesson that an ILesson
 * drives. The lesson builds this object, calls loadLevelsPage to show one horizontally scrolling
 * page per level, each holding a grid of question cards. A tapped card calls back into
 * m_lesson.loadQuestion. The lesson then calls startTimer, finishQuestion, loadFullPageAddIfNeeded
 * and finishLevel as play moves on. resumeLesson and pauseLesson set m_applicationIsActive, which
 * gates timer ticks and the showing and dismissing of the star, balloon and purchase dialogs. The
 * static s_currentSectionType must be set through setCurrentSectionType before any star counts are
 * read or written.
 */
package com.obdavik.tech.families2.lib;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obdavik.tech.adsutils.ObdavikAdsServices;
import com.obdavik.tech.general.utils.AnalyticsLogger;
import com.obdavik.tech.general.utils.CExamAudioPlayer;
import com.obdavik.tech.general.utils.DisplayService;
import com.obdavik.tech.general.utils.FullPageAdListener;
import com.obdavik.tech.general.utils.ImageService;
import com.obdavik.tech.general.utils.KidsFriendlyClickListener;
import com.obdavik.tech.general.utils.LanguageService;
import com.obdavik.tech.general.utils.MemoryManagement;
import com.obdavik.tech.general.utils.ViewService;
import com.obdavik.tech.monetization.AdsMediator;
import com.obdavik.tech.utils.CApplicationController;
import com.obdavik.tech.utils.CHorizontalPageScrollView;
import com.obdavik.tech.utils.CRandomService;
import com.obdavik.tech.utils.CViewAnimationService;
import com.obdavik.tech.utils.CViewIdManager;
import com.obdavik.tech.utils.IPageScrollListener;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

/**
 * Implements IPageScrollListener so the page scroll view built in loadLevelsPage can report page
 * changes back to this object.
 */
public class CMultiLevelsLessonData implements IPageScrollListener {
    /**
     * Static, so it is shared by every instance. It keys the per-question star storage in
     * areAllQuestionsFinished, finishQuestion and CLevelMatrix.
     */
    public static CApplicationController.SectionType s_currentSectionType;
    public static CViewAnimationService m_animationService = new CViewAnimationService();
    public static MemoryManagement m_memoryManagement = new MemoryManagement();
    private static String m_questionFullPageAdMobUnit = "ca-app-pub-0000000000000000/0000000000";
    public CApplicationController m_applicationController;
    public CExamAudioPlayer m_examAudioPlayer;
    public int m_levelsNum;
    public CViewIdManager m_idManager;
    public int m_currentQuestionNumber;
    public Date m_levelStartTime;
    public CRandomService m_randomService;
    public LanguageService m_languageService;
    public int m_timeOut;
    public boolean m_applicationIsActive;
    public CApplicationController.TLessonType m_lessonType;
    /**
     * Created during construction, so it delivers messages on the thread that built this object.
     * The timer thread only posts here, and all view and sound work for each clock tick happens in
     * this method.
     */
    public Handler m_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Integer.equals compares resource ids by value. The alarm sounds once, on the tick
            // that shows the image picked by getClockImageToStartTimeOutAlarm.
            if (m_currentQuestionTimerImageResource.equals(m_timeToStartTimeOutAlarm))
                m_examAudioPlayer.playTimeOutAlarm();
            m_currentQuestionTimerImage.setBackgroundResource(m_currentQuestionTimerImageResource);
            // getNextTimerImageResource returns tmr_0 only after tmr_12, so reaching tmr_0 here
            // means the full time-out has run out.
            if (m_currentQuestionTimerImageResource.intValue() == R.drawable.tmr_0) {
                m_lesson.handleTimeOut();
            }
        }
    };
    public ImageView m_currentQuestionTimerImage;
    public int m_freeLevelQuestionsNum;
    public int m_levelQuestionsNum;
    private ObdavikAdsServices m_adsService;
    public int m_currentLevel;
    public AdsMediator m_adsMediator;
    public DisplayService m_displayService;
    RelativeLayout m_questionIconsLayout;
    /**
     * Eight entries, with each colour appearing twice. showStarsGift shuffles the array in place
     * and drops one star per entry, so the order carries over between calls.
     */
    Integer[] m_stars = {
            R.drawable.star_blue,
            R.drawable.star_gold,
            R.drawable.star_green,
            R.drawable.star_pink,
            R.drawable.star_blue,
            R.drawable.star_gold,
            R.drawable.star_green,
            R.drawable.star_pink
    };
    /**
     * Twelve entries, which is the number of balloons showBalloonsGift releases. The array is
     * shuffled in place on every call.
     */
    Integer[] m_balloons = {
            R.drawable.bal_1,
            R.drawable.bal_2,
            R.drawable.bal_3,
            R.drawable.bal_4,
            R.drawable.bal_5,
            R.drawable.bal_1,
            R.drawable.bal_2,
            R.drawable.bal_3,
            R.drawable.bal_4,
            R.drawable.bal_5,
            R.drawable.bal_1,
            R.drawable.bal_2
    };
    private boolean m_isAdsEngineActive;
    /**
     * Only one timer exists at a time, because startTimer cancels the old one through endTimer
     * before creating a new one. Null means no countdown is running.
     */
    private Timer m_currentQuestionTimer = null;
    /**
     * Resource id of the clock image that triggers the alarm. It is recomputed on each startTimer
     * call from m_timeOut.
     */
    private Integer m_timeToStartTimeOutAlarm;
    /**
     * Written by the timer thread and read by m_handler on the handler's thread. Starts at tmr_0
     * in startTimer, and the first tick moves it to tmr_1.
     */
    private Integer m_currentQuestionTimerImageResource;
    private boolean m_helpIsNeeded;
    private ILesson m_lesson;
    /**
     * Full-page ad cadence. With 2, loadFullPageAddIfNeeded loads an ad after the 2nd, 4th, 6th
     * solved question, and so on.
     */
    private int m_numberOfQuestionsToLoadAdAfter = 2;
    /**
     * Counts finishQuestion calls over the life of this object. It is never reset when a level
     * starts.
     */
    private int m_numberOfSolvedQuestions = 0;
    private AnalyticsLogger m_analyticsLogger;

    /**
     * Sets the defaults: one level, 12 questions per level, 6 free questions and a 30-second
     * time-out. loadLevelsPage later replaces m_levelsNum with the real level count.
     */
    public CMultiLevelsLessonData(ILesson lesson, CApplicationController.TLessonType lessonType) {
        Activity context = lesson.getContext();

        this.m_applicationController = CApplicationController.instance(context);
        this.m_examAudioPlayer = m_applicationController.m_examAudioPlayer;

        m_languageService = m_applicationController.m_languageService;
        this.m_analyticsLogger = new AnalyticsLogger(context);
        this.m_displayService = new DisplayService(context);
        this.m_lesson = lesson;
        this.m_currentQuestionNumber = 0;
        this.m_idManager = new CViewIdManager();
        this.m_levelsNum = 1;
        this.m_levelQuestionsNum = 12;
        this.m_freeLevelQuestionsNum = 6;
        this.m_lessonType = lessonType;
        this.m_randomService = new CRandomService();
        this.m_timeOut = 30;
        this.m_adsService = new ObdavikAdsServices(context);

        this.m_adsMediator = AdsMediator.getInstance(context);
        // A paid build switches the shared mediator's ads off before any banner or full-page ad is
        // requested.
        if (m_applicationController.isPaidVersion())
            m_adsMediator.disableAds();

        m_isAdsEngineActive = m_applicationController.isAdsVersion();

        // Level -1 marks that no real level has started yet. It also resets the question counter
        // and the start time.
        startLevel(-1);
    }

    /**
     * Must run before the levels page is built or stars are stored, because the star reads and
     * writes use this static value.
     */
    public static void setCurrentSectionType(CApplicationController.SectionType type) {
        s_currentSectionType = type;
    }

    public int image(String name) {
        return m_languageService.image(name);
    }

    public Integer audio(String name) {
        return m_languageService.audio(name);
    }

    public boolean isLevelFinished() {
        return m_applicationController.isLessonFinished(m_lessonType);
    }

    /**
     * Walks levels 1..m_levelsNum and questions 1..m_levelQuestionsNum, returning false at the
     * first question with zero stars. Zero stars means unsolved. With m_levelsNum at 0 the loops
     * do not run and the result is true.
     */
    public boolean areAllQuestionsFinished() {
        for (int levels = 1; levels <= m_levelsNum; levels++) {
            for (int question = 1; question <= m_levelQuestionsNum; question++) {
                if (m_applicationController.getQuestionStars(s_currentSectionType, levels, question) == 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Marks the lesson type finished, then exits at once. The applause and "congrats" sound are
     * posted 500 ms ahead, so they play after m_lesson.exit() has already returned.
     */
    public void finishSection() {
        m_applicationController.finishLesson(m_lessonType);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                m_examAudioPlayer.playApplause();
                m_examAudioPlayer.playRawAudioFile(m_languageService.audio("congrats"));
            }
        }, 500);
        m_lesson.exit();
    }

    /**
     * Only Error subclasses are caught, not Exception. Each failure retries after 200 ms with one
     * fewer try. With numberOfTries 2 the load is attempted up to three times. After that, the
     * levels page for the same level is shown instead.
     */
    public void safeLoadQuestion(final int level, final int question, final int numberOfTries) {
        try {
            m_lesson.loadQuestion(level, question);
        } catch (Error e) {
            if (numberOfTries == 0)
                m_lesson.loadLevelsPage(level, false);
            else
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        safeLoadQuestion(level, question, numberOfTries - 1);
                    }
                }, 200);
        }
    }

    /**
     * Returns the largest cell width that fits the grid into 95% of the area, with cells kept at a
     * 200:250 width-to-height ratio. Example: a 1000x800 area with 4 columns and 3 rows gives
     * maxWidth 950 and maxHeight 760. That is min(950/4 = 237, 760*200/750 = 202) = 202.
     */
    int getCellWidth(int width, int height, int columns, int rows) {
        int maxWidth = width * 95 / 100;
        int maxHeight = height * 95 / 100;

        // maxHeight * 200 / (rows * 250) is the height available per row, converted to the
        // matching width through the 200:250 ratio.
        int minCellWidth = Math.min(maxWidth / columns, maxHeight * 200 / (rows * 250));
        return minCellWidth;
    }

    private RelativeLayout addLevelGrid(final int level, RelativeLayout layout,
                                        final int rows,
                                        final int columns,
                                        int width, int height,
                                        int topMargin, int bottomMargin, RelativeLayout prevGrid) {
        final int margin = m_displayService.getRegularSideMargin();
        int cellWidth = getCellWidth(width, height, columns, rows);
        // Restores the 200:250 ratio. A 202-wide cell is 252 high.
        int cellHeight = cellWidth * 250 / 200;
        // Leftover space is spread between columns and between rows, so rows and columns must each
        // be at least 2. Continuing the example: (1000 - 808) / 3 = 64 and (800 - 756) / 2 = 22.
        int widthSpacing = (width - cellWidth * columns) / (columns - 1);
        int heightSpacing = (height - cellHeight * rows) / (rows - 1);

        RelativeLayout levelGrid = new RelativeLayout(m_lesson.getContext());
        // The id 20 + level lets the next level's grid anchor itself RIGHT_OF this one.
        levelGrid.setId(20 + level);

        final CLevelMatrix matrix = new CLevelMatrix(m_lesson, levelGrid, level, m_applicationController,
                rows, columns, cellWidth, cellHeight, widthSpacing, heightSpacing);
        matrix.addQuestionIcons();

        RelativeLayout.LayoutParams levelGridLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        levelGridLayoutParams.width = width;
        levelGridLayoutParams.height = height;
        // The first level gets a double left margin.
        levelGridLayoutParams.setMargins(level == 1 ? margin * 2 : margin, topMargin, 0, bottomMargin);

        // Chaining each grid to the right of the previous one lays the levels out side by side, so
        // each level becomes one page of the horizontal scroll view.
        if (prevGrid != null)
            levelGridLayoutParams.addRule(RelativeLayout.RIGHT_OF, prevGrid.getId());

        layout.addView(levelGrid, levelGridLayoutParams);

        return levelGrid;
    }

    /**
     * The header band for the back button is 10% of screen height. getBackHeight takes one side
     * margin off it for the image itself.
     */
    public int getBackLayoutHeight() {
        return m_displayService.getHeight() * 10 / 100;
    }

    public int getBackHeight() {
        return getBackLayoutHeight() - getBackSideMargin();
    }

    public int getBackSideMargin() {
        return m_displayService.getRegularSideMargin();
    }

    private ImageView addHeaderBackImage(RelativeLayout headerLayout) {
        Context context = headerLayout.getContext();
        final int backHeight = getBackHeight();
        ImageView backImage = new ImageView(context);
        backImage.setImageResource(R.drawable.fd_back);
        final int sideMargin = getBackSideMargin();
        int width = ImageService.getScalledWidth(context, R.drawable.fd_back, backHeight);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, backHeight);
        layoutParams.setMargins(sideMargin, sideMargin, 0, 0);
        headerLayout.addView(backImage, layoutParams);

        return backImage;
    }

    /**
     * Rebuilds the whole levels screen inside rootLayout: a header with the back button, a
     * horizontally paged strip of level grids, a bottom band, the prizes button, the no-ads
     * sticker and a banner. Does nothing when levelsNum is zero or negative.
     */
    public void loadLevelsPage(RelativeLayout rootLayout, Integer backgroundResource, int levelsNum, final int rows, final int columns, int mode,
                               boolean helpIsNeeded, boolean isOnline) {
        if (levelsNum <= 0) return;

        m_helpIsNeeded = helpIsNeeded;
        m_levelsNum = levelsNum;

        // The old screen's drawables are released before the background and views are set again.
        MemoryManagement.unbindDrawables(rootLayout);
        rootLayout.setBackgroundResource(backgroundResource);

        Activity context = m_lesson.getContext();

        int width = m_displayService.getWidth();
        int height = m_displayService.getHeight();

        int regularSideMargin = m_displayService.getRegularSideMargin();

        // The width of each level grid is the screen width less four side margins.
        int mainLayoutWidth = width - regularSideMargin * 4;
        final int BACK_LAYOUT_HEIGHT = getBackLayoutHeight();
        final int BUTTON_LAYOUT_HEIGHT = height * 13 / 100;
        // The grid area is what remains under the 10% header and above the 13% button band, less
        // one margin. On a 1000-pixel-high screen with a 20-pixel margin: 1000 - 100 - 130 - 20 =
        // 750.
        final int SCROLL_LAYOUT_HEIGHT = height - BACK_LAYOUT_HEIGHT - BUTTON_LAYOUT_HEIGHT - regularSideMargin;


        // Exit Section
        RelativeLayout headerLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams backLayoutParams = new RelativeLayout.LayoutParams(width, BACK_LAYOUT_HEIGHT);
        headerLayout.setId(25);

        rootLayout.addView(headerLayout, backLayoutParams);

        ImageView backImage = addHeaderBackImage(headerLayout);

        // The exit tap fades the button, then waits 160 ms before asking for a full-page ad. The
        // lesson exits only when ExitLessonListener.onClose is called.
        backImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                m_examAudioPlayer.playClickExit();
                CViewAnimationService.fade(view, 1.0f, 0.5f, 80, 1, 0);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        m_adsMediator.randomlyLoadFullPageAd(new ExitLessonListener(), 50);
                    }
                }, 160);
            }
        });

        // One page spans a grid plus its left margin, so paging by this width lands on each level
        // in turn.
        int pageWidth = mainLayoutWidth + regularSideMargin;
        CHorizontalPageScrollView mainLayout = new CHorizontalPageScrollView(context, this, m_levelsNum, pageWidth);

        mainLayout.setId(26);
        mainLayout.setHorizontalScrollBarEnabled(false);
        // The total width reserves each page plus three extra margins. These cover the first
        // grid's doubled left margin and the right padding of the icons layout.
        int rootWidthParms = pageWidth * m_levelsNum + regularSideMargin * 3;
        RelativeLayout.LayoutParams mainLayoutLayoutParams = new RelativeLayout.LayoutParams(rootWidthParms, RelativeLayout.LayoutParams.WRAP_CONTENT);

        mainLayoutLayoutParams.addRule(RelativeLayout.BELOW, headerLayout.getId());

        RelativeLayout outerLayout = new RelativeLayout(context);
        mainLayout.addView(outerLayout, new RelativeLayout.LayoutParams(rootWidthParms, RelativeLayout.LayoutParams.WRAP_CONTENT));

        m_questionIconsLayout = new RelativeLayout(m_lesson.getContext());

        RelativeLayout.LayoutParams questionIconsLayoutLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        m_questionIconsLayout.setPadding(0, 0, regularSideMargin, 0);
        m_questionIconsLayout.setId(27);

        RelativeLayout prevGrid = null;
        for (int level = 1; level <= levelsNum; level++) {
            // Each call returns the new grid, which becomes the RIGHT_OF anchor for the next
            // level.
            prevGrid = addLevelGrid(level, m_questionIconsLayout, rows, columns, mainLayoutWidth, SCROLL_LAYOUT_HEIGHT, regularSideMargin, 0, prevGrid);
        }

        outerLayout.addView(m_questionIconsLayout, questionIconsLayoutLayoutParams);
        rootLayout.addView(mainLayout, mainLayoutLayoutParams);

        // mode both picks the fly-in direction (1 comes in from the right, anything else from the
        // left) and is passed as the page to scroll to.
        Integer effect = mode == 1 ? R.anim.flyin_from_right : R.anim.flyin_from_left;
        Animation in = AnimationUtils.loadAnimation(m_lesson.getContext(), effect);
        mainLayout.startAnimation(in);
        mainLayout.scrollToPage(mode);

        RelativeLayout buttonsLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams buttonsLayoutLayoutParams = new RelativeLayout.LayoutParams(width, BUTTON_LAYOUT_HEIGHT);
        buttonsLayoutLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        rootLayout.addView(buttonsLayout, buttonsLayoutLayoutParams);

        // add prises button
        m_lesson.addPrisesButton(rootLayout);

        // add stickers
        addNoAdsSticker(rootLayout);

        m_adsMediator.createBanner(rootLayout, true);
    }

    /**
     * Adds the sticker only in the ads build. Its width is about 16% of screen width: 768 * 250 /
     * 768 * 5 / 10 = 125. It is placed one margin in from the right edge, and a tap starts the
     * full-version purchase.
     */
    private void addNoAdsSticker(RelativeLayout rootRLayout) {
        int width = m_displayService.getWidth();

        //add no ads sticker
        if (m_applicationController.isAdsVersion()) {
            int noAdsWidth = width * 250 / 768 * 5 / 10;
            int noAdsLayoutX = width - (m_displayService.getRegularSideMargin() + noAdsWidth);
            ImageView noAdsSticker = ImageService.addImageWithWidthToLayout(R.drawable.no_ads_sticker, noAdsWidth, rootRLayout, noAdsLayoutX, 0, 0, 0, -1, null);
            noAdsSticker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_examAudioPlayer.playSimpleClickSound();
                    m_lesson.purchaseFullVersion();
                }
            });
        }
    }

    /**
     * The image is 80% of the given width and starts a full screen width off to the left. After a
     * 1-second delay it slides into place over 1 second.
     */
    private ImageView addMoreAppsAd(int width, RelativeLayout parentLayout) {
        final Context context = m_lesson.getContext();

        ImageView moreAppsView = new ImageView(context);
        int moreAppsImageWidth = width * 8 / 10;
        int moreAppsImageHeight = ImageService.getScalledWidth(context, R.drawable.more_apps, moreAppsImageWidth);
        RelativeLayout.LayoutParams moreAppsImageViewLayoutParams = new RelativeLayout.LayoutParams(moreAppsImageHeight, moreAppsImageWidth);
        moreAppsImageViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        moreAppsImageViewLayoutParams.setMargins(0, (width - moreAppsImageWidth) / 2, 0, 0);
        moreAppsView.setBackgroundResource(R.drawable.more_apps);
        parentLayout.addView(moreAppsView, moreAppsImageViewLayoutParams);

        moreAppsView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                m_examAudioPlayer.playSimpleClickSound();
                m_applicationController.loadDeveloperGames(context);
            }
        });

        int videoWidth = m_displayService.getWidth();

        TranslateAnimation anim = new TranslateAnimation(-videoWidth, 0, 0, 0);
        anim.setStartOffset(1000);
        anim.setDuration(1000);
        moreAppsView.startAnimation(anim);

        return moreAppsView;
    }

    /**
     * Finds which frame an AnimationDrawable background is showing by comparing drawable
     * references. Returns -1 when no frame matches. The view's background must be an
     * AnimationDrawable, or the cast fails.
     */
    private int getAnimationFrameNumber(View animation) {
        AnimationDrawable animationDrawable = (AnimationDrawable) animation.getBackground();
        Drawable current = animationDrawable.getCurrent();
        int numberOfFrames = animationDrawable.getNumberOfFrames();
        for (int i = 0; i < numberOfFrames; i++) {
            if (animationDrawable.getFrame(i) == current)
                return i;
        }

        return -1;
    }

    /**
     * Only MATCH lessons have a mapped id. Every other lesson type yields -1.
     */
    private Integer getSectionId() {
        if (m_lessonType == CApplicationController.TLessonType.MATCH)
            return R.id.match_layout;
        return -1;
    }

    /**
     * Same mapping as getSectionId but for the layout resource. The gift dialogs pass this value
     * to setContentView.
     */
    private Integer getSectionLayoutId() {
        if (m_lessonType == CApplicationController.TLessonType.MATCH)
            return R.layout.match;
        return -1;
    }

    private void addClickAnimation(RelativeLayout mainLayout, int x, int y) {
        if (!m_helpIsNeeded)
            return;
    }

    /**
     * Resets the question counter and stamps the start time, which getCurrentLevelStartTime then
     * reports.
     */
    public void startLevel(int level) {
        m_currentQuestionNumber = 0;
        m_currentLevel = level;
        m_levelStartTime = new Date();
    }

    public int getCurrentLevel() {
        return m_currentLevel;
    }

    public int getCurrentQuestion() {
        return m_currentQuestionNumber;
    }

    public Date getCurrentLevelStartTime() {
        return m_levelStartTime;
    }

    /**
     * Loads an ad when the level is finished, or when the solved count is a non-zero multiple of
     * m_numberOfQuestionsToLoadAdAfter.
     */
    public void loadFullPageAddIfNeeded(boolean isLevelFinished) {
        // && binds tighter than ||, so a finished level alone is enough. The non-zero check stops
        // an ad from loading before any question is solved.
        boolean mustLoadFullPageAd = (isLevelFinished) ||
                (m_numberOfSolvedQuestions != 0) && (m_numberOfSolvedQuestions % m_numberOfQuestionsToLoadAdAfter == 0);

        if (!mustLoadFullPageAd)
            return;

        m_adsMediator.loadFullPageAd(null);
    }

    /**
     * The counter goes up before the stars are stored, so the next loadFullPageAddIfNeeded call
     * sees this question.
     */
    public void finishQuestion(int level, int question, int stars) {
        m_numberOfSolvedQuestions++;

        m_applicationController.setQuestionStars(s_currentSectionType, level, question, stars);
    }

    private boolean isLastLevel(int level) {
        return level == m_levelsNum;
    }

    public void playStartSection() {
        m_examAudioPlayer.playFirstQuestionStart();
    }

    /**
     * Moves on to the next level's page (passing true) except after the last level, where nothing
     * happens here.
     */
    public void finishLevel(int level) {
        if (!isLastLevel(level)) {
            m_lesson.loadLevelsPage(level + 1, true);
        }
    }

    /**
     * Only the question number matters. The limit is the same for every level.
     */
    public boolean isQuestionNumberExceedingLevelQuestionsNumber(int level, int question) {
        return question > m_levelQuestionsNum;
    }

    // Clock image at which the time-out alarm starts, a few seconds before the end
    private Integer getClockImageToStartTimeOutAlarm() {
        final double TIME_TO_START_ALARM = 3;
        final double NUMBER_OF_CLOCK_IMAGES = 12;
        // Converts the seconds before the alarm into clock steps, with 12 images over m_timeOut.
        // With the default 30 seconds: (30 - 3) / 2.5 = 10.8, which rounds up to 11, giving
        // tmr_11. That image is shown on the 11th tick, 25 seconds in, so the alarm plays 5
        // seconds before time-out.
        double timeTicks = (m_timeOut - TIME_TO_START_ALARM) / (m_timeOut / (float) NUMBER_OF_CLOCK_IMAGES);

        int timeTicksInt = (int) Math.ceil(timeTicks);
        // A result of 12 is pulled back to 11. tmr_12 is the last image before tmr_0, and capping
        // keeps the alarm on an earlier tick.
        String imageName = "tmr_" + (timeTicksInt == 12 ? 11 : timeTicksInt);
        Context context = m_lesson.getContext();
        // Looks the drawable up by name at run time, since the image index is only known after the
        // calculation above.
        return context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
    }

    /**
     * Steps the clock from tmr_0 through tmr_12. Any other value, including tmr_12, wraps to
     * tmr_0, and m_handler treats tmr_0 as time-out.
     */
    private Integer getNextTimerImageResource() {
        if (m_currentQuestionTimerImageResource.intValue() == R.drawable.tmr_0)
            return R.drawable.tmr_1;
        if (m_currentQuestionTimerImageResource.intValue() == R.drawable.tmr_1)
            return R.drawable.tmr_2;
        if (m_currentQuestionTimerImageResource.intValue() == R.drawable.tmr_2)
            return R.drawable.tmr_3;
        if (m_currentQuestionTimerImageResource.intValue() == R.drawable.tmr_3)
            return R.drawable.tmr_4;
        if (m_currentQuestionTimerImageResource.intValue() == R.drawable.tmr_4)
            return R.drawable.tmr_5;
        if (m_currentQuestionTimerImageResource.intValue() == R.drawable.tmr_5)
            return R.drawable.tmr_6;
        if (m_currentQuestionTimerImageResource.intValue() == R.drawable.tmr_6)
            return R.drawable.tmr_7;
        if (m_currentQuestionTimerImageResource.intValue() == R.drawable.tmr_7)
            return R.drawable.tmr_8;
        if (m_currentQuestionTimerImageResource.intValue() == R.drawable.tmr_8)
            return R.drawable.tmr_9;
        if (m_currentQuestionTimerImageResource.intValue() == R.drawable.tmr_9)
            return R.drawable.tmr_10;
        if (m_currentQuestionTimerImageResource.intValue() == R.drawable.tmr_10)
            return R.drawable.tmr_11;
        if (m_currentQuestionTimerImageResource.intValue() == R.drawable.tmr_11)
            return R.drawable.tmr_12;
        return R.drawable.tmr_0;
    }

    @Override
    public void startScrollToPage(int pageNumber) {
    }

    /**
     * Starts a countdown of 12 ticks spaced m_timeOut * 1000 / 12 ms apart, which is 2500 ms at 30
     * seconds. The first tick runs at once and shows tmr_1. The 12th shows tmr_12 at 27.5 s, and
     * the 13th wraps to tmr_0 at 30 s and times out. Does nothing when the question timer is
     * switched off.
     */
    protected void startTimer() {
        if (!m_applicationController.isQuestionTimerEnabled())
            return;
        // Cancels any running countdown first, so two timers never drive the same clock image.
        endTimer();
        m_currentQuestionTimer = new Timer();
        m_currentQuestionTimerImageResource = R.drawable.tmr_0;
        m_timeToStartTimeOutAlarm = getClockImageToStartTimeOutAlarm();
        m_currentQuestionTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // While the lesson is paused, ticks still fire but the image does not advance. The
                // countdown stays frozen until resumeLesson sets the flag again.
                if (!m_applicationIsActive)
                    return;
                m_currentQuestionTimerImageResource = getNextTimerImageResource();
                // The Timer runs on its own thread, so view and audio work goes through m_handler.
                m_handler.obtainMessage(1).sendToTarget();
            }
        }, 0, m_timeOut * 1000 / 12);
    }

    /**
     * Also skipped when the timer setting is off. That is consistent with startTimer, which never
     * creates a timer in that case.
     */
    public void endTimer() {
        if (!m_applicationController.isQuestionTimerEnabled())
            return;
        if (m_currentQuestionTimer != null) {
            m_currentQuestionTimer.cancel();
            m_currentQuestionTimer.purge();
            m_currentQuestionTimer = null;
        }
    }

    public void turnOnLessonMusic() {
        if (m_applicationController.isMusicEnabled())
            m_applicationController.turnMusicOn(false);
    }

    /**
     * Music is turned back on before the active flag is set, so timer ticks and gift dialogs
     * resume only once sound is back.
     */
    public void resumeLesson() {
        turnOnLessonMusic();
        m_applicationIsActive = true;
    }

    /**
     * Clearing the flag freezes the clock and stops the gift dialogs from being shown or
     * dismissed.
     */
    public void pauseLesson() {
        m_applicationController.pauseMusic();
        m_applicationIsActive = false;
    }

    /**
     * Releases the window's drawables and resets the view id counter, so the next screen starts
     * from fresh ids.
     */
    public void clearWindow(View rootView) {
        MemoryManagement.unbindDrawables(rootView);
        m_idManager.reset();
    }

    /**
     * Same back button as the levels page, but once the ad closes it returns to the current level
     * through handleExitQuestion instead of leaving the lesson.
     */
    public void addExitQuestionButton(RelativeLayout questionLayout) {
        ImageView backImage = addHeaderBackImage(questionLayout);

        backImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                m_examAudioPlayer.playClickExit();
                CViewAnimationService.fade(view, 1.0f, 0.5f, 80, 1, 0);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        m_adsMediator.randomlyLoadFullPageAd(new QuestionExitAdListener(), 50);
                    }
                }, 160);
            }
        });
    }

    /**
     * Maps a star image to its burst animation. Gold and any unknown id fall through to the gold
     * animation.
     */
    Integer getStarAnimation(Integer star) {
        if (star == R.drawable.star_blue)
            return R.drawable.star_blue_animation;
        if (star == R.drawable.star_green)
            return R.drawable.star_green_animation;
        if (star == R.drawable.star_pink)
            return R.drawable.star_pink_animation;

        return R.drawable.star_gold_animation;
    }

    /**
     * Shows a dim, transparent full-screen dialog with eight falling stars, each dropping in at a
     * random delay and position. A tap on a star plays a sound, starts its burst animation and
     * stops its fall. Applause starts after 700 ms, and the dialog closes 4 seconds after the last
     * star appears.
     */
    public void showStarsGift() {
        final Handler applauseHandler = new Handler();
        applauseHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                m_examAudioPlayer.playApplause();
            }
        }, 700);

        final Activity context = m_lesson.getContext();

        int screenWidth = m_displayService.getWidth();
        final int screenHeight = m_displayService.getHeight();
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final RelativeLayout dialogLayout = new RelativeLayout(context);
        dialogLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        ViewService.SetFullPage(dialog);
        ViewGroup.LayoutParams dialogLayoutParms = new ViewGroup.LayoutParams(screenWidth, screenHeight);

        // Shuffling in place randomises colour order, but keeps each colour appearing twice.
        m_randomService.shuffle(m_stars);

        long starsTime = 200;

        for (int i = 0; i < m_stars.length; i++) {
            // The width is rand(8, 10) twentieths of the screen. A draw of 8 gives a star 40% of
            // the screen wide.
            final int starWidth = CRandomService.rand(8, 10) * screenWidth / 20;
            final int verticalTranslation = -starWidth;
            // Keeps the whole star inside the screen width.
            final int leftMargin = CRandomService.rand(0, screenWidth - starWidth);
            final Integer starThumb = m_stars[i];
            final Integer starAnimation = getStarAnimation(starThumb);

            // The first star appears at 200 ms. Each later one is delayed a further rand(4, 6) *
            // 150 ms after the one before.
            if (i != 0)
                starsTime += CRandomService.rand(4, 6) * 150;

            final long showTime = starsTime;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    final ImageView star = ImageService.addImageWithWidthToLayout(starThumb, starWidth, dialogLayout, leftMargin, verticalTranslation, 0, 0, 10, null);
                    star.setBackgroundResource(starAnimation);
                    int translatedHeight = screenHeight * 15 / 10;
                    isSprintStar();
                    // Falls from its start position down by 1.5 screen heights over 6 seconds,
                    // which carries it off the bottom.
                    ObjectAnimator transAnim = ObjectAnimator.ofFloat(star, "translationY", 0, translatedHeight);
                    transAnim.setDuration(6000);
                    final AnimatorSet starAnimation = new AnimatorSet();
                    starAnimation.play(transAnim);
                    starAnimation.start();

                    // Cancelling the AnimatorSet stops the fall, so the star stays where it was
                    // tapped while its frames play.
                    star.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            m_examAudioPlayer.playRawAudioFile(R.raw.cartoon_sounds_gliss_01);
                            AnimationDrawable starExplodeAnimation = (AnimationDrawable) star.getBackground();
                            starExplodeAnimation.start();
                            starAnimation.cancel();
                        }
                    });
                    // Posted when the star appears, so it fires showTime + 7000 ms after that
                    // point. It is skipped when the activity is finishing or the lesson is paused.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!context.isFinishing() && m_applicationIsActive)
                                MemoryManagement.removeView(star);
                        }
                    }, showTime + 6000 + 1000);
                }
            }, showTime);
        }

        // The dialog stays up 4 seconds past the last star's appearance.
        starsTime += 4000;
        final long dialogShowingTime = starsTime;

        // The section layout goes in first, and the star layer is added over it with
        // addContentView.
        dialog.setContentView(getSectionLayoutId());
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.dimAmount = 0.4f;
        dialog.getWindow().setAttributes(params);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        dialog.addContentView(dialogLayout, dialogLayoutParms);

        // Shown only while the activity is alive and the lesson active. The dismissal below checks
        // isShowing, so a dialog that was never shown is left alone.
        if (!context.isFinishing() && m_applicationIsActive)
            dialog.show();

        // Reuses the applause handler to close the dialog at the computed time. A paused lesson
        // leaves the dialog open.
        applauseHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!context.isFinishing() && dialog.isShowing()) {
                    if (m_applicationIsActive)
                        dialog.dismiss();
                }
            }
        }, dialogShowingTime);
    }

    /**
     * True when the draw from 1..100 is below 20.
     */
    protected boolean isSprintStar() {
        return (CRandomService.rand(1, 100) < 20);
    }

    /**
     * Sprint balloons are those with a draw below 15 out of 1..100. They rise faster in
     * showBalloonsGift.
     */
    boolean isSprintballoon() {
        return (CRandomService.rand(1, 100) < 15);
    }

    /**
     * Releases twelve balloons from the bottom of a lightly dimmed full-screen dialog. Each rises
     * past the top at a random speed, and a tap pops it. The dialog closes 4 seconds after the
     * last balloon is released.
     */
    public void showBalloonsGift() {
        final Handler applauseHandler = new Handler();
        applauseHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                m_examAudioPlayer.playApplause();
            }
        }, 700);

        final int FINAL_BUBBLE_POP_TIME = 4000;
        final Activity context = m_lesson.getContext();

        int screenWidth = m_displayService.getWidth();
        final int screenHeight = m_displayService.getHeight();
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ViewService.SetFullPage(dialog);
        final RelativeLayout dialogLayout = new RelativeLayout(context);
        dialogLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        ViewGroup.LayoutParams dialogLayoutParms = new ViewGroup.LayoutParams(screenWidth, screenHeight);

        // Holds each balloon once it is created, so later balloons can re-stack the earlier ones.
        final ImageView[] balloonObjects = new ImageView[m_balloons.length];

        m_randomService.shuffle(m_balloons);

        // The first balloon appears at 300 ms. Each later one follows after rand(1, 4) * 150 ms.
        long balloonsTime = 300;

        for (int i = 0; i < m_balloons.length; i++) {
            // The width is rand(8, 10) thirty-fifths of the screen, so a draw of 10 gives about
            // 29% of screen width.
            final int balWidth = CRandomService.rand(8, 10) * screenWidth / 35;
            final int leftMargin = CRandomService.rand(0, screenWidth - balWidth);
            final Integer balThumb = m_balloons[i];

            if (i != 0)
                balloonsTime += CRandomService.rand(1, 4) * 150;

            final long showTime = balloonsTime;

            final int balNumber = i;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    final ImageView balloon = ImageService.addImageWithWidthToLayout(balThumb, balWidth, dialogLayout, leftMargin, 0, 0, 0, RelativeLayout.ALIGN_PARENT_BOTTOM, null);

                    // Earlier slots are filled before this one runs, because their posts carry
                    // earlier or equal delays. The loop below depends on that.
                    balloonObjects[balNumber] = balloon;

                    // Change Z-Order to make older bubbles higher
                    for (int i = balNumber - 1; i >= 0; i--) {
                        // Going from balNumber - 1 down to 0 brings balloon 0 to the front last,
                        // so the oldest balloon sits on top.
                        balloonObjects[i].bringToFront();
                    }

                    // Each balloon starts 0.2 screen heights below its bottom-aligned spot and
                    // ends 1.1 screen heights above it, so it leaves the top of the screen.
                    int translatedBottom = screenHeight * 2 / 10;
                    int translatedTop = -screenHeight * 11 / 10;

                    boolean isSprintBalloon = isSprintballoon();

                    ObjectAnimator.ofPropertyValuesHolder(balloon,
                            PropertyValuesHolder.ofFloat("scaleX", 0.1f, 1f),
                            PropertyValuesHolder.ofFloat("scaleY", 0.1f, 1f)).setDuration(isSprintBalloon ? 100 : 200);

                    // The rise takes 4.8 to 6 seconds. A draw of 90 gives 60000 * 90 / 100 / 10 =
                    // 5400 ms.
                    long duration = 60000 * CRandomService.rand(80, 100) / 100 / 10;

                    if (isSprintBalloon) {
                        // A sprint balloon keeps rand(6, 8) tenths of that. With 7, 5400 ms
                        // becomes 3780 ms.
                        duration = duration * CRandomService.rand(6, 8) / 10;
                    }

                    ObjectAnimator transAnim = ObjectAnimator.ofFloat(balloon, "translationY", translatedBottom, translatedTop);
                    transAnim.setDuration(duration);
                    final AnimatorSet balloonAnimation = new AnimatorSet();
                    balloonAnimation.play(transAnim);
                    balloonAnimation.start();

                    // Popping hides the balloon and stops its rise. The view stays in the layout
                    // until the dialog closes.
                    balloon.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            m_examAudioPlayer.playRawAudioFile(R.raw.balloon_pop);
                            balloon.setVisibility(View.INVISIBLE);
                            balloonAnimation.cancel();
                        }
                    });
                }
            }, showTime);
        }

        // The dialog stays up 4 seconds past the last balloon's release time.
        balloonsTime += FINAL_BUBBLE_POP_TIME;
        final long dialogShowingTime = balloonsTime;

        dialog.setContentView(getSectionLayoutId());
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // Lighter dim than the stars dialog, so the screen behind shows through more.
        params.dimAmount = 0.1f;
        dialog.getWindow().setAttributes(params);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        dialog.addContentView(dialogLayout, dialogLayoutParms);

        if (!context.isFinishing() && m_applicationIsActive)
            dialog.show();

        applauseHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!context.isFinishing() && dialog.isShowing()) {
                    if (m_applicationIsActive)
                        dialog.dismiss();
                }
            }
        }, dialogShowingTime);
    }

    /**
     * Levels 1 and 2 get their own label, and every other number, including 0 or negatives, gets
     * "Collection 3".
     */
    String levelIdNumberDiffecultyString(int levelNumber) {
        if (levelNumber == 1)
            return "Collection 1";
        else if (levelNumber == 2)
            return "Collection 2";
        return "Collection 3";
    }

    /**
     * Leaving the lesson from the levels page waits for the full-page ad step to report onClose.
     */
    private class ExitLessonListener implements FullPageAdListener {
        @Override
        public void onOpen() {
        }

        @Override
        public void onClose() {
            m_lesson.exit();
        }
    }

    /**
     * Closes the ad step for the in-question back button, then returns the lesson to the current
     * level's page.
     */
    class QuestionExitAdListener implements FullPageAdListener {
        @Override
        public void onOpen() {
        }

        @Override
        public void onClose() {
            m_lesson.handleExitQuestion(m_currentLevel);
        }
    }

    /**
     * Builds one level's grid of question cards inside m_levelGrid. It uses the cell size and
     * spacing worked out in addLevelGrid, and routes taps either to the purchase popup or to
     * m_lesson.loadQuestion.
     */
    private class CLevelMatrix {
        private int m_level;
        private ILesson m_lesson;
        private CApplicationController m_levelManager;
        private int m_columns;
        private RelativeLayout m_levelGrid;
        private int m_rows;
        private int m_cellWidth;
        private int m_cellHeight;
        private int m_widthSpacing;
        private int m_heightSpacing;

        public CLevelMatrix(ILesson lesson, RelativeLayout grid, int level, CApplicationController levelManager,
                            int rows, int columns,
                            int cellWidth, int cellHeight, int widthSpacing, int heightSpacing) {
            m_rows = rows;
            m_columns = columns;
            m_lesson = lesson;
            m_level = level;
            m_levelManager = levelManager;
            m_cellWidth = cellWidth;
            m_cellHeight = cellHeight;
            m_widthSpacing = widthSpacing;
            m_heightSpacing = heightSpacing;
            m_levelGrid = grid;
        }

        public int getCount() {
            return m_rows * m_columns;
        }

        /**
         * Picks the card overlay for 0 to 3 stars. Any other count falls back to the zero-star
         * image.
         */
        Integer getStarsIcon(int stars) {
            switch (stars) {
                case 0:
                    return R.drawable.locked_0_stars;
                case 1:
                    return R.drawable.locked_1_stars;
                case 2:
                    return R.drawable.locked_2_stars;
                case 3:
                    return R.drawable.locked_3_stars;
            }

            return R.drawable.locked_0_stars;
        }

        /**
         * Plays a scale-up-and-back pulse around the view's centre after animationDelay ms. The
         * centre comes from the layout params, so they must already be set.
         */
        public void pump(View viewForAnimation, float scaleRatio, long animationTime, long animationDelay) {
            final int width = viewForAnimation.getLayoutParams().width;
            final int height = viewForAnimation.getLayoutParams().height;
            Interpolator interpolator = new Interpolator() {
                @Override
                public float getInterpolation(float input) {
                    // For the first third f runs 0 to 2/3, then slows to reach 1 at the end. sin(f
                    // * pi) rises to 1 at a quarter of the way, then falls back to 0. The view
                    // swells to scaleRatio quickly and eases back to full size.
                    double f = (input < 1f / 3) ? 2 * input : (1 + input) / 2f;
                    double result = Math.sin(f * Math.PI);
                    return (float) result;
                }
            };
            // Pivots at half the layout width and height, so the card grows evenly around its
            // middle.
            final ScaleAnimation scaleAnimation = new ScaleAnimation(1, scaleRatio, 1, scaleRatio, width / 2, height / 2);
            scaleAnimation.setDuration(animationTime);
            scaleAnimation.setInterpolator(interpolator);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    viewForAnimation.startAnimation(scaleAnimation);
                }
            }, animationDelay);
        }

        /**
         * Builds one card: a card background, the question image centred inside a 10% inset, and a
         * stars or lock overlay on top that takes the taps. The card is placed at the given pixel
         * offset in the level grid.
         */
        private View addQuestionIcon(final Integer iconDrawable, int xCoordinate, int yCoordinate,
                                     final int questionNumber, boolean isLocked, int stars) {
            Activity context = m_lesson.getContext();
            final FrameLayout mainLayout = new FrameLayout(context);

            int buttonImageId = R.drawable.card;
            mainLayout.setBackgroundResource(buttonImageId);

            RelativeLayout.LayoutParams mainLayoutLayoutParams = new RelativeLayout.LayoutParams(m_cellWidth, m_cellHeight);

            mainLayout.setLayoutParams(mainLayoutLayoutParams);

            int marginScale = 10;

            // The inset is a tenth of the cell on each side. A 200-wide cell leaves 200 - 2 * 20 =
            // 160 for the image.
            int scaledCellWidth = (m_cellWidth * 1 / marginScale);
            int scaledCellHeight = (m_cellHeight * 1 / marginScale);

            RelativeLayout iconLayout = new RelativeLayout(context);
            FrameLayout.LayoutParams iconLayoutLayoutParams = new FrameLayout.LayoutParams(m_cellWidth, m_cellHeight);

            ImageView image = new ImageView(context);
            image.setBackgroundResource(iconDrawable);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            int imageWidth = m_cellWidth - scaledCellWidth * 2;
            int imageHeight = m_cellHeight - scaledCellHeight * 2;

            // Keeps the image's aspect ratio. If the image fits the inset box at full width, its
            // height shrinks; otherwise its width shrinks to match the full height.
            int scalledImageHeight = ImageService.getScalledHeight(context, iconDrawable, imageWidth);
            if (imageHeight > scalledImageHeight) {
                imageHeight = scalledImageHeight;
            } else {
                imageWidth = ImageService.getScalledWidth(context, iconDrawable, imageHeight);
            }

            RelativeLayout.LayoutParams imageViewLayoutParams = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
            imageViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            iconLayout.addView(image, imageViewLayoutParams);
            mainLayout.addView(iconLayout, iconLayoutLayoutParams);

            // Hands the image view back to the lesson for this level and question.
            m_lesson.setIconView(m_level, questionNumber, image);

            ImageView starsView = new ImageView(context);
            // Stores the question in the id as question + level * 100, so the tap handler can
            // recover it. Level 2, question 7 gives 207. This needs fewer than 100 questions per
            // level.
            starsView.setId(questionNumber + m_level * 100);

            Integer lockedIcon = R.drawable.locked;
            starsView.setBackgroundResource(isLocked ? lockedIcon : getStarsIcon(stars));

            FrameLayout.LayoutParams starsViewLayoutParams = new FrameLayout.LayoutParams(m_cellWidth, m_cellHeight);
            starsView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            starsViewLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            mainLayout.addView(starsView, starsViewLayoutParams);

            // Lock state is checked again at tap time, so a purchase made after the page was built
            // takes effect without rebuilding.
            starsView.setOnClickListener(new KidsFriendlyClickListener(new Callable<Void>() {
                public Void call() {
                    // Recovers the question from the id: 207 - 2 * 100 = 7.
                    int questionNumber = starsView.getId() - m_level * 100;

                    boolean isLocked = m_levelManager.isQuestionForPurchase(m_lessonType, m_level, questionNumber);
                    if (isLocked) {
                        m_examAudioPlayer.playBeep();
                        loadPurchasePopup2();
                        return null;
                    }

                    m_examAudioPlayer.playClickQuestionIcon();

                    // The 1.05 pulse lasts 280 ms, and the question loads 300 ms after the tap, so
                    // the pulse finishes first.
                    pump(mainLayout, 1.05f, 280, 0);

                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            m_lesson.loadQuestion(m_level, questionNumber);
                        }
                    }, 300);
                    return null;
                }
            }));

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(m_cellWidth, m_cellHeight);
            layoutParams.setMargins(xCoordinate, yCoordinate, 0, 0);

            m_levelGrid.addView(mainLayout, layoutParams);

            return mainLayout;
        }

        /**
         * Question numbers run row by row from 1. With 4 columns, row 1 column 2 is 4 * 1 + 2 + 1
         * = 7.
         */
        public void addQuestionIcon(int row, int column) {
            int questionNumber = m_columns * row + column + 1;

            boolean isLocked = m_levelManager.isQuestionForPurchase(m_lessonType, m_level, questionNumber);

            int stars = m_levelManager.getQuestionStars(s_currentSectionType, m_level, questionNumber);

            // Each step moves one cell plus one gap. With a 202-wide cell and a 64 gap, column 2
            // starts at 532.
            int x = column * (m_cellWidth + m_widthSpacing);
            int y = row * (m_cellHeight + m_heightSpacing);

            addQuestionIcon(m_lesson.getQuestionIcon(m_level, questionNumber), x, y, questionNumber, isLocked, stars);
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * Adds the cards in row-major order, which is also the order their question numbers
         * follow.
         */
        public void addQuestionIcons() {
            for (int row = 0; row < m_rows; row++) {
                for (int column = 0; column < m_columns; column++) {
                    addQuestionIcon(row, column);
                }
            }
        }

        /**
         * Opens a full-screen purchase popup with a title image and either two offer buttons or
         * one large offer button. A close button sits in the top right, and a touch outside also
         * closes it. Each button logs an analytics event and then dismisses the dialog.
         */
        public void loadPurchasePopup2() {
            int mainOptionWidth = CMultiLevelsLessonData.this.m_displayService.getWidth();
            int mainOptionHeight = CMultiLevelsLessonData.this.m_displayService.getHeight();

            final Activity context = m_lesson.getContext();
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            ViewService.SetFullPage(dialog);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setContentView(R.layout.main_menu);

            final RelativeLayout dialogLayout = new RelativeLayout(context);
            dialogLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            ViewGroup.LayoutParams dialogLayoutParms = new ViewGroup.LayoutParams(mainOptionWidth, mainOptionHeight);

            dialogLayout.setBackgroundResource(R.drawable.pop_up);
            // The title takes 90% of the width and is centred. The 0 / 768 term always adds 0, so
            // titleY equals the side gap: on a 768-wide screen, (768 - 691) / 2 = 38.
            final int titleSize = mainOptionWidth * 9 / 10;
            int titleY = mainOptionWidth * 0 / 768 + (mainOptionWidth - titleSize) / 2;
            int titleLayoutX = (mainOptionWidth - titleSize) / 2;
            int popUpTextImage = CMultiLevelsLessonData.this.m_languageService.image("pop_up_text");
            ImageService.addImageWithWidthToLayout(popUpTextImage, titleSize, dialogLayout, titleLayoutX, titleY, 0, 0, -1, null);

            // The buttons start 650/768 of the title's size below its top. For a 768x1024 screen:
            // 38 + 584 = 622, which leaves 402 pixels below.
            final int buttonsTopMargin = titleY + titleSize * 650 / 768;
            int height = mainOptionHeight - buttonsTopMargin;
            final int buttonHeight = height - mainOptionHeight * 3 / 100;
            // The button width is 350/768 of the screen, capped by the 350:550 ratio applied to
            // the usable height. Continuing the example: min(350, 372 * 350 / 550 = 236) = 236.
            final int buttonWidth = Math.min(mainOptionWidth * 350 / 768, buttonHeight * 350 / 550);
            // Centres the button height (width * 550 / 350) in the space below. With width 236 the
            // height is 370, so y = 622 + 16 = 638.
            int rightSideFreeButtonY = buttonsTopMargin + (height - buttonWidth * 550 / 350) / 2;
            // Two fifths of the free width goes left of the first button: (768 - 472) * 2 / 5 =
            // 118. The second button mirrors it at 768 - 236 - 118 = 414.
            int rightSideFreeButtonX = (mainOptionWidth - (buttonWidth * 2)) * 2 / 5;

            // ShowAdsOnly returns false, so this two-button branch runs once 7200 minutes have
            // passed since installation. Before that, the single large button is shown.
            if (!ShowAdsOnly() && !ShowPurchaseOnly()) {
                ImageView buyButton = ImageService.addImageWithWidthToLayout(CMultiLevelsLessonData.this.m_languageService.image("buy_full"), buttonWidth, dialogLayout, rightSideFreeButtonX, rightSideFreeButtonY, 0, 0, -1, null);
                buyButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        m_analyticsLogger.logEvent("purchase_buy_version");
                        m_lesson.purchaseFullVersion();
                        dialog.dismiss();
                    }
                });

                int adsFreeButtonX = mainOptionWidth - (buttonWidth + rightSideFreeButtonX);
                ImageView adsFreeImageView = ImageService.addImageWithWidthToLayout(CMultiLevelsLessonData.this.m_languageService.image("ads_free"), buttonWidth, dialogLayout, adsFreeButtonX, rightSideFreeButtonY, 0, 0, -1, null);
                adsFreeImageView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        m_analyticsLogger.logEvent("purchase_ads_version");
                        m_applicationController.showAppAtMarket("com.obdavik.tech.families2.ads");
                        dialog.dismiss();
                    }
                });
            } else {
                // The single image is at most 667/768 of the width and is centred horizontally in
                // the space below the title.
                int imageResource = R.drawable.pop_up_free_big;
                int buttonWidth2 = Math.min(mainOptionWidth * 667 / 768, buttonHeight * 667 / 608);
                int y = buttonsTopMargin + (height - ((buttonWidth2 * 608) / 677)) / 2;
                int x = (mainOptionWidth - buttonWidth2) / 2;
                ImageView image = ImageService.addImageWithWidthToLayout(imageResource, buttonWidth2, dialogLayout, x, y, 0, 0, -1, null);

                image.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // With ShowAdsOnly false, this tap always takes the full-version purchase
                        // path.
                        if (ShowAdsOnly()) {
                            m_analyticsLogger.logEvent("purchase_ads_version_only");
                            m_applicationController.showAppAtMarket("com.obdavik.tech.families2.ads");
                        } else {
                            m_analyticsLogger.logEvent("purchase_buy_version_only");
                            m_lesson.purchaseFullVersion();
                        }
                        dialog.dismiss();
                    }
                });
            }

            // The close button is 75/768 of the screen width and is pinned to the top-right
            // corner.
            int width = mainOptionWidth * 75 / 768;
            ImageView xButton = ImageService.addImageWithWidthToLayout(R.drawable.close, width, dialogLayout, 0, 0, 0, 0, RelativeLayout.ALIGN_PARENT_RIGHT, null);
            xButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    m_analyticsLogger.logEvent("purchase_exit_click");
                    dialog.dismiss();
                }
            });

            // A heavier dim than the gift dialogs, on a transparent window so the popup image
            // gives the shape.
            WindowManager.LayoutParams dialogParams = dialog.getWindow().getAttributes();
            dialogParams.dimAmount = 0.6f;
            dialog.getWindow().setAttributes(dialogParams);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            dialog.addContentView(dialogLayout, dialogLayoutParms);

            dialog.show();

        }

        /**
         * True during the first 7200 minutes after installation, provided ShowAdsOnly is false.
         */
        private boolean ShowPurchaseOnly() {
            int m = m_applicationController.GetMinutesSinceInstallation();
            return m < 7200 && !ShowAdsOnly();
        }

        private boolean ShowAdsOnly() {
            return false;
        }
    }
}
