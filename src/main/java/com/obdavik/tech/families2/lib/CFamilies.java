/*
 * Runs the app's home screen inside one activity: a main menu, a horizontally paged set of section
 * tiles, and a settings page, each built in code into the main_layout container after the previous
 * page's views are unbound. onCreate takes the audio player and language service from the
 * application controller, builds the ad provider that fills the last section tile, and restores
 * whether the section pages were showing. Menu buttons post short delayed runnables that call
 * loadSectionPages or loadSettingsPage. The pager reports page changes back through
 * startScrollToPage, which swaps the dots image and pulses the active tile. A level tile starts
 * CMatchLesson and sets m_keepMusicWhenStoppingActivity, so the lifecycle hooks leave the music
 * running across that switch.
 */
package com.obdavik.tech.families2.lib;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.LayoutDirection;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obdavik.tech.adsutils.AppAd;
import com.obdavik.tech.adsutils.AppAdsProvider;
import com.obdavik.tech.adsutils.ObdavikAppAddsPage;
import com.obdavik.tech.general.utils.AnalyticsLogger;
import com.obdavik.tech.general.utils.CExamAudioPlayer;
import com.obdavik.tech.general.utils.DisplayService;
import com.obdavik.tech.general.utils.ImageService;
import com.obdavik.tech.general.utils.KidsFriendlyClickListener;
import com.obdavik.tech.general.utils.LanguageService;
import com.obdavik.tech.general.utils.MemoryManagement;
import com.obdavik.tech.general.utils.ViewService;
import com.obdavik.tech.utils.CApplicationController;
import com.obdavik.tech.utils.CApplicationController.SectionType;
import com.obdavik.tech.utils.CHorizontalPageScrollView;
import com.obdavik.tech.utils.CViewAnimationService;
import com.obdavik.tech.utils.IPageScrollListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implements IPageScrollListener so the CHorizontalPageScrollView created in loadSectionPages can
 * call startScrollToPage whenever the visible page changes.
 */
public class CFamilies extends Activity  implements IPageScrollListener {
	
	/**
	 * Taken from CApplicationController.instance in onCreate; settings, music, purchase, store and
	 * ad-frequency decisions all go through it.
	 */
	private CApplicationController m_applicationController;
	private LanguageService m_languageService;
	private ObdavikAppAddsPage m_obdavikAdsPage;
	private DisplayService m_displayService;
	private CExamAudioPlayer m_examAudioPlayer;
	private ImageView m_title;
	private ImageView m_age;
	private ImageView m_playImage;
	private ImageView m_settingsImage;
	private ImageView m_languageFlag;
	/**
	 * Shows the purchase image in the free version and rate_us in the full version; updateMainMenu
	 * swaps its image after a language change, but its click listener is chosen only once, in
	 * addButtons.
	 */
	private View m_rateUsOrFullVersion;
	/**
	 * Stays null until loadSectionPages runs addWinIcons; updateWinIcons returns early while it is
	 * null, so onResume can call it safely from the main menu too.
	 */
	private RelativeLayout m_winIconslayout;
	/**
	 * Set to true just before CMatchLesson is started, so onPause, onStop and onDestroy neither
	 * pause nor stop the music; onStart resets it to false when this activity comes back.
	 */
	private boolean m_keepMusicWhenStoppingActivity;
	private ImageView m_dotsImage;
	/**
	 * Animated more-apps button on the section page; it is null until one is built, and
	 * loadMainMenu clears its animation before tearing the page down.
	 */
	private ImageView m_moreApps;
	private AppAdsProvider m_appAdsProvider;
	/**
	 * Content of the horizontal pager; child i holds the tile for page i + 1, so startScrollToPage
	 * and updateAdIconSection both index it with page - 1.
	 */
	private RelativeLayout m_sectionIconsLayout;
	private AnalyticsLogger m_analyticsLogger;
	
	/**
	 * True while the section pages are on screen; saved in onSaveInstanceState so a recreated
	 * activity reopens them on page 1 instead of the main menu.
	 */
	private boolean m_onSectionsPage;
	/**
	 * 1-based number of the page treated as active; addSectionIcon also writes it while building
	 * tiles, and the delayed runnable in startScrollToPage compares against it.
	 */
	private int m_activeSection;

	public enum TSectionOpenMethod {
		PURCHASE,
		UNKOWN_METHOD
	}
	
	/**
	 * Package names passed to AppAd for the section-tile ads and the pop-up ads.
	 */
	private final String MATH_SCHOOL = "com.obdavik.tech.mathschool";
	private static String KIDSBRAIN = "brilliant.sari";
	private static String MATCH2 = "obdavik.tech.families2";
	private static String MATCH2_PRO = "obdavik.tech.families2.full";
	private final String KIDS_GARDEN = "obdavik.tech.shadow";
	private final String KIDS_GARDEN_ADS = "obdavik.tech.shadow.ads";
	
	private final String PUZZLES1 = "air.com.obdavik.tech.puzzles.free";
	private final String PRE3 = "com.obdavik.tech.families3";
	private final String PRE3_ADS = "com.obdavik.tech.families3.ads";
	private final String PUZZLES99 = "com.obdavik.tech.A99puzzles";
	
	
	private final String ANIMALS_MEMORY = "air.com.obdavik.tech.AnimalsMemory";
	private final String KIDS_PUZZLES = "com.obdavik.tech.KidsPuzzles";
	
	private final String DINO_PUZZLES = "com.obdavik.tech.DinoPuzzles";
	public final String SUPER_MATH = "com.obdavik.tech.KidsSuperMath";
	public final String ANIMALS_COLORING = "com.obdavik.tech.AnimalsColoring";
	public final String DINO_COLORING = "com.obdavik.tech.DinoColoring";
	public final String CARS_COLORING = "com.obdavik.tech.CarsColoring";
	public final String KIDS_COLORING = "com.obdavik.tech.KidsColoring";

	/**
	 * Flag tile currently drawn with the choose_flag frame in the flags pop-up; a flag click
	 * clears this tile's background before framing the chosen one.
	 */
	private RelativeLayout m_currflagBG;
	private ImageView m_adsIconTitle;
	private List< AppAd> m_appAds;
	/**
	 * Number of pager pages; the build loop, the dots lookup and the ad-slot index all derive from
	 * it, so s_dots needs at least this many entries and s_sections at least one fewer.
	 */
	private int s_sectionsNumber = 4;
	/**
	 * Page indicator images; entry k is shown while page k + 1 is active.
	 */
	private Integer[] s_dots = new Integer[] {
		R.drawable.dots_1,		//0
		R.drawable.dots_2,		//1
		R.drawable.dots_3,		//2
		R.drawable.dots_4,		//3
		};
	/**
	 * Section type per page; addSectionIcon reads only the first s_sectionsNumber - 1 entries and
	 * puts the ad on the last page itself.
	 */
	private SectionType[] s_sections = new SectionType[] {
			SectionType.LEVEL_1,
			SectionType.LEVEL_2,
			SectionType.LEVEL_3,
			SectionType.ADS_ICON
	};
	/**
	 * Chooses between the two top-margin fractions getTitleTopMargin returns for section types
	 * other than the three levels.
	 */
	private boolean m_isPuzzlesAd = false;
	private boolean m_isKDGAd = false;
	private boolean m_isPre3Ad = false;
	


	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so these three calls come
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The main_menu layout supplies the main_layout container that every page of this activity
        // is rebuilt into.
        setContentView(R.layout.main_menu);

        m_analyticsLogger = new AnalyticsLogger(this);
        m_displayService = new DisplayService(this);
        m_applicationController = CApplicationController.instance(this);
        // The audio player and language service used throughout are taken from the controller's
        // fields rather than created here.
        m_examAudioPlayer = m_applicationController.m_examAudioPlayer;
        m_languageService = m_applicationController.m_languageService;
        m_obdavikAdsPage = new ObdavikAppAddsPage(this, true);

        m_applicationController.onAppStart();
        m_moreApps = null;
		m_applicationController.isFullVersion();
		// The ad tile gets the same size as a level tile: 500/768 of the screen width, and a
		// height scaled from level_1's aspect ratio; a 768 px wide screen gives a 500 px wide
		// tile.
		int iconWidth = getSectionIconWidth();
		int iconHeight = ImageService.getScalledHeight(this, R.drawable.level_1, iconWidth);
		// Each pair carries an AppAd and an integer handed along with it to AppAdsProvider, which
		// decides what that integer means.
		List < Pair< AppAd, Integer > > ads = new ArrayList <>();
		ads.add(Pair.create(new AppAd("kbt",  R.drawable.kbt_sec_icon, KIDSBRAIN, this), 14));

		ads.add(Pair.create(new AppAd("math_school",  R.drawable.math_school, MATH_SCHOOL, this), 13));
		ads.add(Pair.create(new AppAd("garden_ads",  R.drawable.kids_garden, KIDS_GARDEN, this), 20));

		ads.add(Pair.create(new AppAd("jobs",  R.drawable.jobs, "com.obdavik.tech.Jobs", this), 16));
		ads.add(Pair.create(new AppAd("coloring_princess",  R.drawable.coloring_princess, "com.obdavik.tech.PrincessColoring", this), 11));
		ads.add(Pair.create(new AppAd("coloring_animals",  R.drawable.coloring_animals, ANIMALS_COLORING, this), 11));
		ads.add(Pair.create(new AppAd("preschool_puzzles",  R.drawable.pre_2_puzzles, PUZZLES1, this), 14));

		ads.add(Pair.create(new AppAd("ilearn_numbers",  R.drawable.ilearn_numbers, "com.obdavik.tech.iLearnNumbers", this), 11));
		ads.add(Pair.create(new AppAd("pizza_mania",  R.drawable.pizza_mania, "com.obdavik.tech.PizzaMania", this), 20));
		ads.add(Pair.create(new AppAd("fireman",  R.drawable.fireman, "com.obdavik.tech.Fireman", this), 20));
		ads.add(Pair.create(new AppAd("kideo_town",  R.drawable.kideo_town, "com.obdavik.tech.kideo.town.learn.professions", this), 20));
		ads.add(Pair.create(new AppAd("little_pet",  R.drawable.little_pet, "com.obdavik.tech.doctor.animal", this), 20));

		// Built once per onCreate with the current language's store badge; a later flag choice
		// updates the badge through setPlayBadge rather than rebuilding the provider.
		m_appAdsProvider = new AppAdsProvider(ads, iconWidth, iconHeight,
				image("google_play_badge"), this, m_applicationController.isFullVersion());

        // Must run after the ads page is created above, because the kdg pop-up ad takes its
        // package name from GetKdgAd.
        fillpopUpAds();

		m_onSectionsPage = false;

		// The saved page flag is read here because onRestoreInstanceState runs after onCreate, too
		// late to decide which page to build.
		if (savedInstanceState != null) {
           m_onSectionsPage = savedInstanceState.getBoolean("onSectionsPage");
        }
		// Page 1 is the first level tile; loadSectionPages silently does nothing for a page
		// outside 1 to s_sectionsNumber.
		if (m_onSectionsPage)
			loadSectionPages(1);
		else {
			// Passing false leaves out the counter-free ad paths in loadMainMenu, so only the
			// counted pop-up ad or the rate dialog can appear on launch.
			loadMainMenu(false);
		}
	}

    /**
     * True only when the controller reports one of five languages and the build is not the ads
     * version.
     */
    private boolean showPaidAps() {
		return (m_applicationController.isEnglish() || m_applicationController.isFrench() ||
				m_applicationController.isGerman() || m_applicationController.isDutch() ||
				m_applicationController.isRussian()) &&
				!m_applicationController.isAdsVersion();
	}

	/**
	 * Builds the rate dialog in code: its width is 700/768 of the screen and its height 900/768 of
	 * that width, so a 768 px screen gives 700 x 820. The rate button opens this app's store page;
	 * the exit button dismisses. registerRateUsShow records each display with the controller.
	 */
	private void ShowRateUs() {
    	final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.main_menu);
    	
		int scrWidth = m_displayService.getWidth(); 
		// Multiplying before dividing keeps integer precision; dividing first would round 768/768
		// fractions down to zero or one.
		int dialogWidth = scrWidth * 700/768;
		int dialogHeight = dialogWidth * 900/768;
		RelativeLayout mp = new RelativeLayout(this);
		mp.setLayoutDirection(LayoutDirection.LTR);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(dialogWidth, dialogHeight);
		mp.setBackgroundResource(R.drawable.rate_pop_up);
		
		// Rate button is 301/768 of the dialog width, centred horizontally, with its top at
		// 661/900 of the dialog height; for the 700 x 820 dialog that is 274 px wide at x 213, y
		// 602.
		int manW = dialogWidth * 301/768;
		int manX = (dialogWidth - manW) / 2;
		int manY = dialogHeight * 661/900;
		ImageService.addImageWithWidthToLayout(R.drawable.rate_it, manW, mp, manX, manY, 0, 0, -1, null).
			setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					m_analyticsLogger.logEvent("rate-yes");
					m_applicationController.showAppAtMarket(m_applicationController.getApkName());
				}
			});
		
		// The exit button is sized from the screen width, not the dialog width, so it stays the
		// same size as the dialog scales.
		int logoW = scrWidth * 40/768;
		int logoX = 0;
		int logoY = 0;
		ImageService.addImageWithWidthToLayout(R.drawable.exit, logoW,  mp, logoX, logoY, 0, 0, 11, null).
			setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			
		
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// A fully transparent window background lets only the rate_pop_up image show, over the
		// dimmed screen.
		ColorDrawable cd = new ColorDrawable(0);
		dialog.getWindow().setBackgroundDrawable(cd);
		dialog.addContentView(mp, layoutParams);
		// Outside touches are ignored, so the exit button is the only way this dialog closes.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		m_applicationController.registerRateUsShow();
    	mp.startAnimation(AnimationUtils.loadAnimation(this, R.anim.flyin_from_top_with_overshoot));
    }
    	
	/**
	 * ShareAppDialog builds and shows the share dialog itself; this wrapper only creates it.
	 */
	private void ShowShareApp() {
		new ShareAppDialog(this).Show();
	}

	/**
	 * Rebuilds the list of five pop-up ads; ShowPopUpAd reorders this list in place each time it
	 * runs.
	 */
	void fillpopUpAds() {
    	m_appAds = new ArrayList< AppAd>();
		m_appAds.add(new AppAd("kbt", R.drawable.pop_up_kids_brain_trainer, "brilliant.sari", this));
		m_appAds.add(new AppAd("jobs", R.drawable.pop_up_jobs_1, "com.obdavik.tech.Jobs", this));
		m_appAds.add(new AppAd("kdg", R.drawable.pop_up_kdg, m_obdavikAdsPage.GetKdgAd() , this));
		m_appAds.add(new AppAd("princess_coloring", R.drawable.pop_up_coloring_princess, "com.obdavik.tech.PrincessColoring", this));
		m_appAds.add(new AppAd("animals_coloring", R.drawable.pop_up_coloring_animals, ANIMALS_COLORING, this));
	}

	/**
	 * Shows a pop-up ad when forced or when the controller's counter allows it. Shuffling first
	 * and then sorting means ads that compare equal come out in random order, because
	 * Collections.sort is stable; the first ad after sorting is the one shown.
	 */
	void ShowPopUpAd(boolean enableShowWithoutCounter) {
    	if (enableShowWithoutCounter || m_applicationController.shallShowPopUpAds()) {
    		Collections.shuffle(m_appAds);
    		Collections.sort(m_appAds);
    		// The list always holds the five ads added in fillpopUpAds, so get(0) cannot fail
    		// here.
    		m_obdavikAdsPage.ShowPopUpAd(R.layout.main_menu, m_appAds.get(0));
			
    	}
	}

    /**
     * True only when the controller reports one of four languages.
     */
    private boolean shallShowAdsApp() {
		return (m_applicationController.isArabic() || m_applicationController.isPortoguese() ||
				m_applicationController.isTurkish() || m_applicationController.isSpanish());
	}

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);
      // Saved so onCreate can rebuild the section pages instead of the menu after the activity is
      // recreated.
      savedInstanceState.putBoolean("onSectionsPage", m_onSectionsPage);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate has already built the page, so this value only matters for a later
        // save.
        super.onRestoreInstanceState(savedInstanceState);
        m_onSectionsPage = savedInstanceState.getBoolean("onSectionsPage");
    }
    
    @Override
    protected void onStart() {
        super.onStart();
    	// onStart calls turnMusicOn with false while onResume and the settings toggle pass true;
    	// the flag's meaning is defined in the controller.
    	if (m_applicationController.isMusicEnabled())
        	m_applicationController.turnMusicOn(false);
    	else
    		m_applicationController.turnMusicOff();
    	// Reset here so that after returning from a lesson the normal pause and stop behaviour
    	// applies again.
    	m_keepMusicWhenStoppingActivity = false;
    }
    @Override
	protected void onStop() {
	  super.onStop();
	  // Skipped when a lesson was just launched, so the music continues into it.
	  if (!m_keepMusicWhenStoppingActivity)
		  m_applicationController.stopMusic();
	}
    @Override
	protected void onDestroy() {
	  super.onDestroy();
	  if (!m_keepMusicWhenStoppingActivity)
		  m_applicationController.stopMusic();
	}
    @Override
    public void onResume() {
    	super.onResume();
        // Re-applied on every resume because onPause paused the music.
        if (m_applicationController.isMusicEnabled())
	        m_applicationController.turnMusicOn(true);

		// Refreshes the ad tile and re-reads the finished-lesson count for the medals, both of
		// which do nothing until the section pages exist.
		updateAdIconSection();
		updateWinIcons();
		ViewService.hideSystemUI(this);
    }

	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Hides the system bars again whenever focus returns, for example after a dialog closes.
		if (hasFocus)
			ViewService.hideSystemUI(this);
	}

	/**
	 * Replaces the content of the last pager slot with a fresh ad from the provider; returns early
	 * before the pager or the provider exists.
	 */
	private void updateAdIconSection() {
		if (m_sectionIconsLayout == null || m_appAdsProvider == null)
			return;

		// getChildAt returns null for an index past the last child, which the next check handles.
		RelativeLayout adSect = (RelativeLayout)m_sectionIconsLayout.getChildAt(s_sectionsNumber - 1);
		if (adSect == null)
			return;
		adSect.removeAllViews();
		adSect.addView(m_appAdsProvider.getAppAd());
	}

    @Override
    public void onPause() {
    	// Music is paused before super.onPause unless a lesson is being started.
    	if (!m_keepMusicWhenStoppingActivity)
    		m_applicationController.pauseMusic();
		super.onPause();
    }

    /**
     * In the free version, when the controller says so, Back opens the more-apps page instead of
     * leaving and reports that it was shown; otherwise the event is logged and the default Back
     * behaviour runs. The full version always goes straight to the default.
     */
    @Override
	public void onBackPressed() {
		if (!m_applicationController.isFullVersion()) {
			if (m_applicationController.shallShowObdavikAdOnBack()) {
				m_analyticsLogger.logEvent("on_back_more_apps");
				m_obdavikAdsPage.Load(R.layout.main_menu, this);
				m_applicationController.obdavikAdWasShownOnBack();
				return;
			}
			m_analyticsLogger.logEvent("on_back_no_more_apps");
		}
		super.onBackPressed();
	}

	/**
	 * Gives callers the default Activity Back behaviour without the ad check above.
	 */
	protected void originalOnBackPressed() {
		super.onBackPressed();
	}
	 @Override
	 protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

		}

	/**
	 * Opens an app's store listing; when isAmazonStroe is true it uses that store's amzn scheme,
	 * otherwise the market scheme, falling back to the web store URL when no activity can handle
	 * market links.
	 */
	private void showAppAtMarket(String packageName) {
	    if (m_applicationController.isAmazonStroe()) {
		    startActivity(new Intent(Intent.ACTION_VIEW,
	        Uri.parse("amzn://apps/android?p=" + packageName)));
	    }
	    else {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, 
				Uri.parse("market://details?id=" + packageName)));
			}catch (ActivityNotFoundException anfe) {
				startActivity(new Intent(Intent.ACTION_VIEW, 
				Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
			}
		}
	}

	/**
	 * Rebuilds the main menu: background, full-width title and age banners, then the buttons.
	 * Afterwards at most one extra screen is tried, in this order: the rate dialog, the app-icons
	 * page (only when enableShowWithoutCounter is true and the controller allows it), then a
	 * pop-up ad.
	 */
	private void loadMainMenu(boolean enableShowWithoutCounter) {
		// The more-apps animation from the section page is stopped before its views are unbound.
		if (m_moreApps != null)
			m_moreApps.clearAnimation();

		RelativeLayout mainLayout = (RelativeLayout)findViewById(R.id.main_layout);
		// Releases the previous page's images before the menu is drawn into the same container.
		MemoryManagement.unbindDrawables(mainLayout);
		mainLayout.setBackgroundResource(R.drawable.bg_kmp);
		
		int screenWidth = m_displayService.getWidth();
		m_title = ImageService.addImageWithWidthToLayout(image("title_bg"),
				screenWidth, mainLayout, 0, 0, 0, 0, 10, null);
		m_age = ImageService.addImageWithWidthToLayout(image("age_bg"),
				screenWidth, mainLayout, 0, 0, 0, 0, 12, null);
		
		addButtons(mainLayout);
		
		// Rate dialog wins whenever the controller asks for it; the ad branches run only
		// otherwise.
		if (m_applicationController.shallShowRateUs()) {
			ShowRateUs();
		} else if (enableShowWithoutCounter && m_applicationController.shallShowAppIconsPopUp()) {
			m_obdavikAdsPage.Load(R.layout.main_menu, this);
		} else {
			ShowPopUpAd(enableShowWithoutCounter);
		}
	}
	
	/**
	 * Looks up the resource id for the key in the current language, so images change when the flag
	 * does.
	 */
	private int image(String key) {
		return m_languageService.image(key);
	}

	private Integer audio(String key) {
		return m_languageService.audio(key);
	}
	
	/**
	 * Re-applies every language-dependent image that addButtons and loadMainMenu created; it
	 * dereferences those fields, so it must only run while the main menu is built.
	 */
	private void updateMainMenu() {
		m_title.setBackgroundResource(image("title_bg"));
		m_age.setBackgroundResource(image("age_bg"));
		m_playImage.setBackgroundResource(image("play"));
		m_settingsImage.setBackgroundResource(image("settings"));
		Integer flagId = m_languageService.getCurrentLanguageFlagIcon();
		m_languageFlag.setBackgroundResource(flagId);

		// Same choice as in addButtons: purchase image for the free version, rate_us for the full
		// version.
		Integer purchId = image(!m_applicationController.isFullVersion() ? "purchase" : "rate_us");
		m_rateUsOrFullVersion.setBackgroundResource(purchId);
	}
	
	/**
	 * Lays out a left column of play, settings and purchase/rate buttons at 505, 630 and 757 of
	 * 1280 of the screen height and 4% in from the left, each 9/10 of the play image's width on
	 * the menu background. Below them a bottom row holds the language flag, share and rate buttons
	 * with their hidden press-and-hold hints.
	 */
	private void addButtons(RelativeLayout mainLayout) {
		int screenWidth = m_displayService.getWidth();
		int screenHeight = m_displayService.getHeight();
		boolean isFullVersion = m_applicationController.isFullVersion();
		
		Integer pID = image("play");
		int manW = ImageService.getImageWidthOnBackground(this, 
				pID, R.drawable.bg_kmp,
				m_displayService.getWidth()) * 9 / 10;
		int manX = screenWidth * 4/100;
		int manY = screenHeight * 505/1280;
		m_playImage = ImageService.addImageWithWidthToLayout(pID, manW, mainLayout, manX, manY, 0, 0, -1, null);

		// The play tap fades the button, plays a click, and after 300 ms switches to the section
		// pages, so the 150 ms fade can show before the menu views are torn down.
		m_playImage.setOnClickListener(new KidsFriendlyClickListener(new Callable<Void>() {
			public Void call() {
                CViewAnimationService.fade(m_playImage, 1.0f, 0.3f, 150, 1, 0);

				m_examAudioPlayer.playSimpleClickSound();
				Handler handler = new Handler();
				Runnable r = new Runnable() {
				    public void run() {
				    	// Stops the flag's pump animation before the layout it lives in is
				    	// unbound.
				    	m_languageFlag.clearAnimation();
				    	loadSectionPages(1);
				    }
				};
				handler.postDelayed(r, 300);
				return null;
			}
		} ));
		manY = screenHeight * 630/1280;
		m_settingsImage = ImageService.addImageWithWidthToLayout(image("settings"), manW, mainLayout,
				manX, manY, 0, 0, -1, null);

		m_settingsImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                CViewAnimationService.fade(v, 1.0f, 0.3f, 150, 1, 0);

				m_examAudioPlayer.playSimpleClickSound();
				m_analyticsLogger.logEvent("setting_click");
				Handler handler = new Handler();
				Runnable r = new Runnable() {
				    public void run() {
				    	m_languageFlag.clearAnimation();
				    	loadSettingsPage();
				    }
				};
				handler.postDelayed(r, 300);				
			}
		});
		
		manY = screenHeight * 757/1280;
		m_rateUsOrFullVersion = ImageService.addImageWithWidthToLayout(image(!isFullVersion ? "purchase" : "rate_us"), manW, mainLayout,
				manX, manY, 0, 0, -1, null);
		// The free version's button starts the purchase flow; the full version's button opens this
		// app's store page.
		if (!isFullVersion) {
			m_rateUsOrFullVersion.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					m_examAudioPlayer.playSimpleClickSound();
					m_analyticsLogger.logEvent("purchase_click");
					m_applicationController.purchaseFullVersion(CFamilies.this);
				}
			});
		} else {
			m_rateUsOrFullVersion.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {					
					showAppAtMarket(getPackageName());
				}
			});
		}
		// Bottom-row sizes derive from screen width: on a 768 px screen each button is 100 px and
		// the gap 30 px, so the row's top sits 130 px above the screen bottom.
		int lanSize = screenWidth * 100/768;
		int margin = screenWidth * 30/768;
		// bottom row of buttons sits one margin above the screen bottom
		manY = screenHeight - lanSize - margin;
		Integer flagId = m_languageService.getCurrentLanguageFlagIcon();
		m_languageFlag = ImageService.addImageWithWidthToLayout(
				flagId, lanSize, mainLayout, margin, manY, 0, 0, -1, null);
		m_languageFlag.setId(13);
		
		// The flag opens the language pop-up through a KidsFriendlyClickListener.
		m_languageFlag.setOnClickListener(new KidsFriendlyClickListener(new Callable<Void>() {
			@Override
			public Void call() {
				m_analyticsLogger.logEvent("change_language_click");
				loadFlagsPopUp();
				return null;
			}
		}));
		
		// Pumps the flag to 1.2x over 1000 ms, starting after a 1000 ms delay, with one repeat.
		pump(m_languageFlag, 1.2f, 1000, 1000, 1);		
		// The hint image is twice a button's width, so it is centred over its button by shifting
		// it left by textXOffset.
		int selectFlagTextWidth = lanSize * 2;
		int selectFlagTextHeight = ImageService.getScalledHeight(this, R.drawable.press_and_hold_2, selectFlagTextWidth);

		// Share sits at x = lanSize + 2 * margin and rate at x = 2 * lanSize + 3 * margin; on a
		// 768 px screen that is 160 and 290.
		ImageView shareApp = ImageService.addImageWithWidthToLayout(R.drawable.share_btn, lanSize,mainLayout,
				lanSize + margin * 2, manY, 0, 0, -1, null);
		// The hint sits above the button row with a gap of one sixth of the hint's height.
		int textY = manY - selectFlagTextHeight - selectFlagTextHeight / 6;
		int textXOffset = (selectFlagTextWidth - lanSize) / 2;
		final ImageView sharePressAndHold = ImageService.addImageWithWidthToLayout(R.drawable.press_and_hold_2, selectFlagTextWidth,mainLayout,
				lanSize + margin * 2 - textXOffset, textY, 0, 0, -1, null);
		sharePressAndHold.setVisibility(ImageView.INVISIBLE);

		ImageView rateUs = ImageService.addImageWithWidthToLayout(R.drawable.rate_us_btn, lanSize,mainLayout,
				selectFlagTextWidth + margin * 3, manY, 0, 0, -1, null);

		final ImageView ratePressAndHold = ImageService.addImageWithWidthToLayout(R.drawable.press_and_hold_2, selectFlagTextWidth,mainLayout,
				selectFlagTextWidth + margin * 3 - textXOffset, textY, 0, 0, -1, null);

		ratePressAndHold.setVisibility(ImageView.INVISIBLE);

		// A long press opens the rate dialog; a normal tap only shows the press-and-hold hint.
		rateUs.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				m_analyticsLogger.logEvent("rates_us_long_click");
				ShowRateUs();
				return true;
			}
		});

		shareApp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_analyticsLogger.logEvent("share", "button", "clicked");
				new ShareAppDialog(CFamilies.this).Show();
			}
		});

		// A tap shows the hint over the rate button, hides the share hint, and hides the rate hint
		// again after 2000 ms; repeated taps each post their own hide.
		rateUs.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_analyticsLogger.logEvent("rates_us_click");
				ratePressAndHold.setVisibility(ImageView.VISIBLE);
				sharePressAndHold.setVisibility(ImageView.INVISIBLE);

				Handler handler = new Handler();
				Runnable r = new Runnable() {
					public void run() {
						ratePressAndHold.setVisibility(ImageView.INVISIBLE);
					}
				};
				handler.postDelayed(r, 2000);
			}
		} );
	}
	
	/**
	 * Scales the view about its centre up to ratio and back. The interpolator runs the first third
	 * of the time at double speed and the rest at half speed through sin(pi * x): at a quarter of
	 * the duration it reaches the full ratio, at a third it is back to 0.866 of the way, and it
	 * eases down to the original size at the end. The view's layout params must hold exact pixel
	 * sizes for the pivot to be its centre.
	 */
	public void pump(View v, float ratio, long time, long startOfs, int repeatCount)
	{
	    int width = v.getLayoutParams().width;
	    int height = v.getLayoutParams().height;
        Interpolator interpolator = new Interpolator(){
        	public float getInterpolation(float input){
        		double iFloat = input >= (float)1 / 3 ? ((float)1 + input) / 2 : input * 2;
        		return (float)Math.sin(iFloat * Math.PI);
        	}
        };
	    // Pivot values are absolute pixels, half the layout width and height.
	    Animation pumpUpAnim = new ScaleAnimation(1, ratio, 1, ratio, width/2, height/2);
	    pumpUpAnim.setDuration(time);
	    pumpUpAnim.setInterpolator(interpolator);
	    pumpUpAnim.setRepeatCount(repeatCount);
		// The animation starts after startOfs milliseconds, on a Handler bound to the calling
		// thread's looper.
		Handler handler = new Handler();
		Runnable r = new Runnable() {
		    public void run() {
		    	v.startAnimation(pumpUpAnim);
		    }
		};
		handler.postDelayed(r, startOfs);		
	}
	
	/**
	 * Swaps two entries in place; equal indexes leave the array unchanged.
	 */
	public static final <T> void swap (T[] a, int i, int j) {
	    T t = a[i];
		a[i] = a[j];
		a[j] = t;
    }
	
	/**
	 * Builds the language pop-up: the dialog is 650/768 of the screen wide, its height follows
	 * flags_bg's aspect ratio, and a square area with side 600/950 of that height, centred and
	 * 20/950 down, holds the flags in rows of three. Tapping a flag switches the language and
	 * refreshes the menu; tapping elsewhere on the panel dismisses it.
	 */
	public void loadFlagsPopUp()
	{
		int dialogWidth = m_displayService.getWidth() * 650/768;
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(R.layout.main_menu);
		RelativeLayout mp = new RelativeLayout(this);
		mp.setLayoutDirection(LayoutDirection.LTR);
		int dialogHeight = ImageService.getScalledHeight(this, R.drawable.flags_bg, dialogWidth);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(dialogWidth, dialogHeight);
		mp.setBackgroundResource(R.drawable.flags_bg);

		RelativeLayout outer = new RelativeLayout(this);
		int flagH = dialogHeight * 600/950;
		RelativeLayout.LayoutParams outerLayoutParams = new RelativeLayout.LayoutParams(flagH, flagH);
		outerLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		outerLayoutParams.setMargins(0, dialogHeight * 20/950, 0, 0);
		mp.addView(outer, outerLayoutParams);

		Integer[] flags = m_languageService.getFlags();
		// the current language's flag is shown first
		swap(flags, 0, m_languageService.getCurrentflagIndex());
		// This is ceil(length / 3). For example, 7 flags give 2 + 1 = 3 rows.
		int linesNum = flags.length / 3 + (flags.length % 3 > 0 ? 1 : 0);
		// Each flag is 9/10 of the area divided by at least three rows, so a short list keeps the
		// three-row size; a 300 px area with 7 flags gives 300 / 3 * 9 / 10 = 90 px.
		int flagWidth = flagH / Math.max(3, linesNum) * 9 / 10;
		LinearLayout curr = null;
		for (int l = 0; l < linesNum; ++l)
		{
			LinearLayout ll = new LinearLayout(this);
			// Ids 100 + row let each later row be placed BELOW the previous one through
			// curr.getId().
			ll.setId(100 + l);
			int hh = flagH / linesNum;
			RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, hh);

			// The width left by three flags is split into four gaps: a left margin before each
			// flag and a right padding; 300 - 270 = 30 gives 7 px each. vm centres a flag
			// vertically in its row, (100 - 90) / 2 = 5 px.
			int mm = (flagH - 3 * flagWidth) / 4;
			ll.setPadding(0, 0, mm, 0);
			int vm = (hh - flagWidth) / 2;
				int limit = 3;
		    for (int i = 0; i < limit; i++)
		    {
		    		
		    		int currIndex = l * 3 + i;
		    		// The last row can hold fewer than three flags; the loop stops once the index
		    		// reaches the end of the array.
		    		if (currIndex == flags.length)
		    			break;
		    		final Integer flagIndex = flags[currIndex];
		            final RelativeLayout stamp = new RelativeLayout(this);
		            final LinearLayout.LayoutParams blankLayoutParams2 = new LinearLayout.LayoutParams(flagWidth, flagWidth);
		            blankLayoutParams2.setMargins(mm, vm, 0, vm);

		            ImageView iv = new ImageView(this);
		            iv.setImageResource(flagIndex);
		            // After the swap index 0 holds the current language's flag, so it starts
		            // framed.
		            if (currIndex == 0) {
		            	stamp.setBackgroundResource(R.drawable.choose_flag);
		            	m_currflagBG = stamp;
		            }

					// A flag tap moves the choose_flag frame to this tile, switches the language
					// using the flag's drawable id from the array, gives the ad provider the new
					// language's store badge, then closes the dialog and redraws the menu images.
					iv.setOnClickListener(new View.OnClickListener() 
					{
						public void onClick(View v) {
							m_currflagBG.setBackgroundResource(0);
							m_languageService.setCurrentflag(flagIndex);
							stamp.setBackgroundResource(R.drawable.choose_flag);
							m_appAdsProvider.setPlayBadge(image("google_play_badge"));

							m_currflagBG = (RelativeLayout) iv.getParent();
				            dialog.dismiss();
				            updateMainMenu();
						}
					});
					// The image is inset by 8% of the tile on each side and centred, so the
					// choose_flag background shows around it as a frame; a 90 px tile gets a 76 px
					// image.
					int stw = flagWidth * 8 / 100;
					RelativeLayout.LayoutParams stparams = new RelativeLayout.LayoutParams(flagWidth - stw * 2, flagWidth - stw * 2 );
					stparams.addRule(RelativeLayout.CENTER_IN_PARENT);
					stamp.addView(iv, stparams);
					ll.addView(stamp, blankLayoutParams2);
		    }
		    // The first row has no BELOW rule, so it sits at the top of the flag area.
		    if (l > 0)
		    		layoutParams2.addRule(RelativeLayout.BELOW, curr.getId());
			layoutParams2.addRule(RelativeLayout.CENTER_HORIZONTAL);
		    outer.addView(ll, layoutParams2);
		    curr = ll;
		}
		
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
	      // Dims the screen behind the dialog to 60%.
	      lp.dimAmount = 0.6f;
	    dialog.getWindow().setAttributes(lp);

		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		ColorDrawable cd = new ColorDrawable(0);
		dialog.getWindow().setBackgroundDrawable(cd);
		dialog.addContentView(mp, layoutParams);
		// Touches that a flag image consumes never reach this listener, so only touches on the
		// panel around the flags dismiss the pop-up and are logged as ignored.
		mp.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent evt) { 
                dialog.dismiss();
				m_analyticsLogger.logEvent("ignored_flags_popup");
                return true; 
            } 
        });
	    mp.startAnimation(AnimationUtils.loadAnimation(this, R.anim.grow_from_center_with_bounce));
		dialog.show();
	}

	/**
	 * Builds the section pages for currPage, returning before any teardown when the page is out of
	 * range. The screen is split into a header (15% of height), the pager (75%) and a footer (the
	 * remaining 10%), stacked with BELOW rules on ids 12, 13 and 14; a 1280 px screen gives 192,
	 * 960 and 128.
	 */
	private void loadSectionPages(int currPage) {
		int numberOfspages = s_sectionsNumber;
		m_applicationController.shallShowObdavikAdSectionIcon();
		if (currPage < 1 || currPage > numberOfspages)
			return;

		// Set only after the range check, so a rejected call leaves the menu flag and the current
		// page untouched.
		m_onSectionsPage = true;
		RelativeLayout mainLayout = (RelativeLayout)findViewById(R.id.main_layout);
		MemoryManagement.unbindDrawables(mainLayout);
		mainLayout.setBackgroundResource(R.drawable.sections_bg);
		int screenWidth = m_displayService.getWidth();
		int screenHeight = m_displayService.getHeight();
		int heightForIcons = screenHeight * 75/100;
		int headerHeight = screenHeight * 15/100;

		RelativeLayout backLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams backLayoutParams = 
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, headerHeight);
		backLayout.setId(12);

		RelativeLayout sectionsLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams sectionsLayoutParams = 
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, heightForIcons);
		sectionsLayoutParams.addRule(RelativeLayout.BELOW, backLayout.getId());
		sectionsLayout.setId(13);

		RelativeLayout footerLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams footerLayoutParams = 
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 
                		screenHeight - heightForIcons - headerHeight);
		footerLayoutParams.addRule(RelativeLayout.BELOW, sectionsLayout.getId());
		footerLayout.setId(14);
		
		mainLayout.addView(backLayout, backLayoutParams);
		mainLayout.addView(sectionsLayout, sectionsLayoutParams);
		mainLayout.addView(footerLayout, footerLayoutParams);

		// Back fades the button and returns to the menu after 120 ms; in versions that are not
		// paid it passes true, allowing loadMainMenu's counter-free ad paths.
		ImageView backImage = addHeaderBackImage(backLayout);
		backImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View view) {
				m_examAudioPlayer.playClickExit();
                CViewAnimationService.fade(view, 1.0f, 0.5f, 60, 1, 0);

                Handler handler = new Handler();
				Runnable r = new Runnable() {
				    public void run() {
				    	loadMainMenu(!m_applicationController.isPaidVersion());
				    }
				};
				handler.postDelayed(r, 120);
			}
		});
		
		// Medals go in a container aligned to the right of the header.
		addWinIcons(backLayout);

		int width = getSectionIconWidth();
		int height = ImageService.getScalledHeight(this, R.drawable.level_1, width);
		
		// On a 768 px screen margin is 76 and pageWidth 538, so the strip is 538 * 4 + 190 = 2342
		// px. The tiles use 1.5 margins before the first tile and half a margin between tiles,
		// 2228 px in all, which leaves 1.5 margins after the last tile as well.
		int margin = screenWidth * 10/100;

		int pageWidth = margin / 2 + width;
		CHorizontalPageScrollView scrollsl = new CHorizontalPageScrollView(this, this, numberOfspages, pageWidth);
		int scrollWidth = (int) (pageWidth * numberOfspages + margin * 2.5);
		RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(
                scrollWidth,
                heightForIcons);
		scrollsl.setHorizontalScrollBarEnabled(false);
		// Places the tiles 70% of the way down the space left above and below them.
		int topMargin = (heightForIcons - height) * 7/10;

		m_sectionIconsLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams sectionIconsLayoutParams = new RelativeLayout.LayoutParams(
				scrollWidth,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		scrollsl.addView(m_sectionIconsLayout, sectionIconsLayoutParams);

		RelativeLayout last = null;

		// Tiles are built left to right; each is placed RIGHT_OF the one returned by the previous
		// call.
		for (int sectionsIndex = 1; sectionsIndex <= numberOfspages; sectionsIndex++) {
			last = addSectionIcon(sectionsIndex, last, width,
					height, margin, topMargin);
		}
		sectionsLayout.addView(scrollsl, scrollParams);
		// The dots image is sized as dots_1's width on the sections background scaled to the
		// screen width.
		int playW = ImageService.getImageWidthOnBackground(this, 
				 R.drawable.dots_1, R.drawable.sections_bg, screenWidth);
		m_dotsImage = ImageService.addImageWithWidthToLayout(
        		getDotsImageThumbId(currPage), playW, footerLayout, 0, 0, 0, 0, 13, null);

		// The value named bottomIconHeight is passed as the image width and bottomIconWidth,
		// 200/177 of it, is taken from the screen height for the top edge; both are offset by a
		// quarter margin from the bottom-right corner. A 768 px screen gives 120 and 135.
		if (m_applicationController.shallShowObdavikAdButton()) {
			int bottomIconHeight = screenWidth * 120/768;
			int bottomIconWidth = bottomIconHeight * 200 / 177;
			int bottomIconHeightMargin = margin / 4;
			int bottomIconWidthMargin = bottomIconHeightMargin;
			m_moreApps = ImageService.addImageWithWidthToLayout(R.drawable.more_apps_icon_animation,
					bottomIconHeight, mainLayout, screenWidth - bottomIconHeight - bottomIconWidthMargin,
					screenHeight - bottomIconWidth - bottomIconHeightMargin, 0, 0,
					-1, null);
			// Full version: only a long press opens the more-apps page and the button does not fly
			// in. Free version: a tap opens it and the button flies in from the right.
			if (m_applicationController.isFullVersion()) {
				m_moreApps.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						m_analyticsLogger.logEvent("more_apps_long_click");
						m_obdavikAdsPage.Load(R.layout.main_menu, CFamilies.this);
						return true;
					}
				});
			} else {
				m_moreApps.setOnClickListener(new KidsFriendlyClickListener(new Callable<Void>() {
					@Override
					public Void call() {
						m_analyticsLogger.logEvent("more_apps");
						m_obdavikAdsPage.Load(R.layout.main_menu, CFamilies.this);
						return null;
					}
				}));
				Animation flyIn = AnimationUtils.loadAnimation(this, R.anim.obdavik_ad_flyin_from_right);
				m_moreApps.startAnimation(flyIn);
			}
			// The cast requires the background set from more_apps_icon_animation to be a frame
			// animation; start runs its frames.
			AnimationDrawable animationDrawable = (AnimationDrawable) m_moreApps.getBackground();
			animationDrawable.start();
		}

		// Sets the dots and pulses the tile for the requested page.
		startScrollToPage(currPage);
	
	}

	/**
	 * Section tiles are 500/768 of the screen width.
	 */
	private int getSectionIconWidth() {
		return m_displayService.getWidth() * 500 / 768;
	}

	/**
	 * The back button's area is 10% of the screen height, inside a header of 15%.
	 */
	private int getBackLayoutHeight() {
		return m_displayService.getHeight() * 10/100;
	}

	/**
	 * Sizes the back image to the area's height minus one side margin, keeping fd_back's aspect
	 * ratio, and offsets it by that margin from the top-left.
	 */
	private ImageView addHeaderBackImage(RelativeLayout baseLayout) {
		Context context = baseLayout.getContext();
        int backLayoutHeight = getBackLayoutHeight();
        ImageView backImage= new ImageView(context);
        backImage.setImageResource(R.drawable.fd_back);
        int spaceFromTopAndBottom = m_displayService.getRegularSideMargin();
        int backMarkHeight = backLayoutHeight - spaceFromTopAndBottom;
		int width = ImageService.getScalledWidth(context, R.drawable.fd_back, backMarkHeight);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, backMarkHeight);
        layoutParams.setMargins(spaceFromTopAndBottom, spaceFromTopAndBottom, 0, 0);
        baseLayout.addView(backImage, layoutParams);
        return backImage;
	}

	@Override
	public void startScrollToPage(final int page) {
		int old = m_activeSection;
		m_activeSection = page;
		Integer did = getDotsImageThumbId(page);
		m_dotsImage.setBackgroundResource(did);
		final View sectionIcon = m_sectionIconsLayout.getChildAt(m_activeSection - 1);
		final int width = sectionIcon.getLayoutParams().width;
		final int height = sectionIcon.getLayoutParams().height;
        // Same fast-up, slow-down curve as pump, here scaling the tile to 1.1x over 800 ms.
        Interpolator interpolator = new Interpolator(){
        	public float getInterpolation(float input){
        		double iFloat = input >= (float)1 / 3 ? ((float)1 + input) / 2 : input * 2;
        		return (float)Math.sin(iFloat * Math.PI);
        	}
        };
        ScaleAnimation animation = new ScaleAnimation(1, 1.1f, 1, 1.1f, width/2, height/2);
        animation.setDuration(800);
        animation.setInterpolator(interpolator);
		Handler handler = new Handler();
		Runnable r = new Runnable() {
		    public void run() {
		    	// skip if the user already scrolled to another page
		    	if (m_activeSection != page)
		    		return;
		    	sectionIcon.startAnimation(animation);
		    }
		};
		// The pulse waits 300 ms, so a quick swipe past this page cancels it through the check
		// above.
		handler.postDelayed(r, 300);
	}
	
	
	/**
	 * Pages past the last reuse the last dots image; page 0 or less would index before the array's
	 * start and throw.
	 */
	private Integer getDotsImageThumbId(int page) {
		if (page <= s_sectionsNumber) {
			return s_dots[page - 1];
		} else {
			return s_dots[s_sectionsNumber - 1];
		}
	}

	
	/**
	 * Adds one tile to m_sectionIconsLayout at index sectionsIndex - 1 and returns it as the
	 * anchor for the next tile. It also writes m_activeSection, so after the build loop that field
	 * equals s_sectionsNumber until startScrollToPage resets it.
	 */
	private RelativeLayout addSectionIcon(int sectionsIndex, final RelativeLayout last,
            int width, int height, int margin, int topMargin) {
		m_activeSection = sectionsIndex;
    		RelativeLayout bgimage = new RelativeLayout(this);
        RelativeLayout.LayoutParams bgLayout = new RelativeLayout.LayoutParams(width, height);

        int numberOfspages = s_sectionsNumber;
    		// The last slot is always the ad icon, whatever s_sections holds; slots 1 to 3
    		// take entries 0 to 2. updateAdIconSection depends on the ad being the child at index
    		// s_sectionsNumber - 1.
    		SectionType currSectionType = sectionsIndex < numberOfspages ?
    				s_sections[sectionsIndex - 1] : SectionType.ADS_ICON;
        if (currSectionType == SectionType.ADS_ICON) {
    			RelativeLayout ad = m_appAdsProvider.getAppAd();
    			bgimage.addView(ad);
        } else {
		    	bgimage.setBackgroundResource(getSectionBackgroundIcon(currSectionType));
			    // Ids 1 to 3 give the next tile a RIGHT_OF anchor.
			    bgimage.setId(sectionsIndex);
		    
		        addSectionTitle(bgimage, width, height, currSectionType);
        }

        if (last != null)
        	bgLayout.addRule(RelativeLayout.RIGHT_OF, last.getId());
		// With a 76 px margin the first tile gets 114 px on its left and later tiles 38 px.
		double ratio = last == null ? 1.5 : 0.5;
		bgLayout.setMargins((int)(margin * ratio), topMargin, 0, 0);
    		if (currSectionType != SectionType.ADS_ICON) {
    			final SectionType section = currSectionType;
		    // A level tile plays a click, stores its section type in CMatchLesson, logs the
		    // section's name, keeps the music running and starts the lesson activity.
		    bgimage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					m_examAudioPlayer.playClickSectionIcon();
					CMatchLesson.setCurrentSectionType(section);
					String sectionName = getSectionName(section);
					m_analyticsLogger.logEvent(sectionName);
					m_keepMusicWhenStoppingActivity = true;	
 					Intent intent = new Intent(CFamilies.this, CMatchLesson.class);
					startActivity(intent);
				}
			});
    		}
		// Inserting at sectionsIndex - 1 keeps child order equal to page order, which
		// startScrollToPage and updateAdIconSection rely on.
		m_sectionIconsLayout.addView(bgimage, m_activeSection - 1, bgLayout);
		return bgimage;
	}

	/**
	 * Horizontal title offset as a fraction of a 600-unit tile width; a 500 px tile gives 79 px
	 * for levels 1 and 2 and 75 px otherwise.
	 */
	int getTitleLeftMargin(SectionType sectype, int iconWidth) {
		switch (sectype) {
		case LEVEL_1:
			return iconWidth * 95/600;
		case LEVEL_2:
			return iconWidth * 95/600;
		case LEVEL_3:
			return iconWidth * 90/600;
		default:
			return iconWidth * 90/600;
		}
	}

    /**
     * Vertical title offset as a fraction of an 800-unit tile height; an 800 px tile gives 85, 140
     * and 130 for the three levels, and 190 or 555 for any other type depending on m_isPuzzlesAd.
     */
    int getTitleTopMargin(SectionType sectype, int iconHeight) {
        switch (sectype) {
        case LEVEL_1:
            return iconHeight * 85/800;
        case LEVEL_2:
            return iconHeight * 140/800;
		case LEVEL_3:
            return iconHeight * 130/800;
        default:
            return (m_isPuzzlesAd ? iconHeight * 190 : iconHeight * 555) / 800;
        }
    }

	/**
	 * Adds the language-dependent title image, 400/600 of the tile width, at the per-level
	 * offsets; nothing is added when getSectionTitleIcon returns -1.
	 */
	private void addSectionTitle(RelativeLayout bgimage, int iconWidth, int iconHeight, SectionType sectype) {
		int titleIcon = getSectionTitleIcon(sectype);
        if (titleIcon == -1)
            return;
		int x = getTitleLeftMargin(sectype, iconWidth);
		int y = getTitleTopMargin(sectype, iconHeight);

		int titleWidth = iconWidth * 400/600;
        ImageView title = ImageService.addImageWithWidthToLayout(titleIcon, titleWidth, bgimage, x, y, 0, 0, -1,

				null);
        if (sectype == SectionType.ADS_ICON)
            m_adsIconTitle = title;
	}

	/**
	 * Only the three level types have a tile background; any other type yields -1.
	 */
	private int getSectionBackgroundIcon(SectionType sectype) {
		switch (sectype) {
		case LEVEL_1:
			return R.drawable.level_1;
		case LEVEL_2:
			return R.drawable.level_2;
		case LEVEL_3:
			return R.drawable.level_3;
		default:
			return -1;
		}
	}
	
	/**
	 * Title images come from the language service, so they follow the current language; other
	 * types yield -1, which addSectionTitle treats as no title.
	 */
	private int getSectionTitleIcon(SectionType sectype) {
		switch (sectype) {
		case LEVEL_1:
			return image("level_1_btn");
		case LEVEL_2:
			return image("level_2_btn");
		case LEVEL_3:
			return image("level_3_btn");
		default:
		    return -1;
		}
	}

	/**
	 * Name logged as the analytics event when a tile is tapped.
	 */
	private String getSectionName(SectionType sectype) {
		switch (sectype) {
		case LEVEL_1:
			return "level_1";
		case LEVEL_2:
			return "level_2";
		case LEVEL_3:
			return "level_3";
		default:
			return "math_free";
		}
	}
	/**
	 * Redraws the three medals: place k counts as won when the finished-lesson count is at least
	 * k, so 2 finished lessons show the first two medals and a locked third. Medals get ids 51 to
	 * 53, are chained with RIGHT_OF and are spaced a tenth of the cup height apart.
	 */
	private void updateWinIcons() {
		if (m_winIconslayout == null)
			return;
		// Runs on every resume, so the previous medal images are unbound before new ones are
		// added.
		MemoryManagement.unbindDrawables(m_winIconslayout);
		int heightForIcons = m_displayService.getHeight();
		// Cup height is the cup image's height on the sections background scaled to the full
		// screen height.
		int cupHeight = ImageService.getImageHeightOnBackground(this, R.drawable.cup, R.drawable.sections_bg, 
				heightForIcons);
        ImageView last = null;
		int spaceFromTopAndBottom = 0;
		int spaceBetweenCups = cupHeight / 10;

		for (int place = 1; place <= 3; ++place) {
			ImageView medalImage = new ImageView(this);
			medalImage.setId(50 + place);
			boolean challengeSolved = place <= m_applicationController
					.getFinishedLessonsNumber();
			Integer id = getWinIconId(place, challengeSolved);
			medalImage.setImageResource(id);
			int width = ImageService.getScalledWidth(this, id, cupHeight);
	        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                width, cupHeight);
	        if (last != null)
	        	layoutParams.addRule(RelativeLayout.RIGHT_OF, last.getId());
			medalImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
			layoutParams.setMargins(spaceBetweenCups, spaceFromTopAndBottom, 0, 0);
            m_winIconslayout.addView(medalImage, layoutParams);
            // Tapping a locked medal blinks it between the won and locked images: six 600 ms
            // frames, 3.6 s in all, played once and ending on the locked image.
            if (!challengeSolved) {
            	final int currPrizeIndex = place;
    			medalImage.setOnClickListener(new View.OnClickListener() {
    			    public void onClick(View v) {
                        m_examAudioPlayer.playClickExit();
                        // blink between the won and the locked icon
                        Integer wonId = getWinIconId(currPrizeIndex, true);
						AnimationDrawable frameAnimation = new AnimationDrawable();
						frameAnimation.setOneShot(true);
						Resources resources = getResources();
						frameAnimation.addFrame(resources.getDrawable(wonId), 600);
						frameAnimation.addFrame(resources.getDrawable(id), 600);
						frameAnimation.addFrame(resources.getDrawable(wonId), 600);
						frameAnimation.addFrame(resources.getDrawable(id), 600);
						frameAnimation.addFrame(resources.getDrawable(wonId), 600);
						frameAnimation.addFrame(resources.getDrawable(id), 600);

						medalImage.setImageDrawable(frameAnimation);
						frameAnimation.start();
    			    }
    			});
            }
            last = medalImage;
		}
	}

	
	/**
	 * Creates the medal container, right-aligned in the header with top and right side margins and
	 * the cup's height, then fills it.
	 */
	private void addWinIcons(RelativeLayout baseLayout) {
		m_winIconslayout = new RelativeLayout(this);
		int heightForIcons = m_displayService.getHeight();
		int spaceFromTopAndBottom = m_displayService.getRegularSideMargin();
		int cupHeight = ImageService.getImageHeightOnBackground(this, R.drawable.cup,
				R.drawable.sections_bg, heightForIcons);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, cupHeight);
        layoutParams.setMargins(0, spaceFromTopAndBottom, spaceFromTopAndBottom, 0);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        baseLayout.addView(m_winIconslayout, layoutParams);
        updateWinIcons();
	}
	
	 
	/**
	 * Replaces the current page with the settings page: music, sound and timer toggles and a back
	 * button in the top-left corner that returns to the menu without the counter-free ads.
	 */
	protected void loadSettingsPage() {
		RelativeLayout mainLayout = (RelativeLayout)findViewById(R.id.main_layout);
		MemoryManagement.unbindDrawables(mainLayout);
		mainLayout.removeAllViews();
		mainLayout.setBackgroundResource(R.drawable.settings_bg);
		
		int nx = m_displayService.getWidth(); 
		int margin = m_displayService.getRegularSideMargin();

		addMusicSetting(mainLayout);
		addSoundSetting(mainLayout);
		addTimerSetting(mainLayout);
		
		int playW = ImageService.getImageWidthOnBackground(this, 
				R.drawable.back_settings, R.drawable.settings_bg, nx);
		ImageView back = ImageService.addImageWithWidthToLayout(R.drawable.back_settings, playW, mainLayout, margin, margin, 0, 0, 10, null);
		
		back.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	m_examAudioPlayer.playSimpleClickSound();
		    	loadMainMenu(false);
		    }
		});
	}

	/**
	 * Adds a row a third of outer's height tall and as wide as outer; outer's layout params must
	 * already hold exact sizes.
	 */
	private LinearLayout addSettingLine(LinearLayout outer) {
		LinearLayout line = new LinearLayout(this);
		int lineWidth = outer.getLayoutParams().width;
		int lineHeight = outer.getLayoutParams().height;
		LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(lineWidth, lineHeight / 3);
		outer.addView(line, lineParams);		
		return line;
	}

	/**
	 * Timer toggle at 300/768 across and 1060/1280 down, 3/4 the width of sound_on on the settings
	 * background; each tap flips the controller's question-timer setting, logs it and swaps the
	 * image.
	 */
	private void addTimerSetting(RelativeLayout outer) {
		int nx = m_displayService.getWidth(); 
		int ny = m_displayService.getHeight(); 
		int playW = ImageService.getImageWidthOnBackground(this, 
				R.drawable.sound_on, R.drawable.settings_bg, nx) * 3 / 4;
		int manY = ny * 1060/1280;
		int manX = nx * 300/768;
	    final ImageView timer = ImageService.addImageWithWidthToLayout(
	    		m_applicationController.isQuestionTimerEnabled() ? R.drawable.timer_on : R.drawable.timer_off,
					playW, outer, manX, manY, 0, 0, -1, null);
	    timer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		    	m_examAudioPlayer.playSimpleClickSound();
				revertTimerSetting();
		    }
		    private void revertTimerSetting() {
				if (m_applicationController.isQuestionTimerEnabled()) {
			    	m_analyticsLogger.logEvent("turned_timer_off");
				    m_applicationController.turnQuestionTimer(false);
			    	timer.setBackgroundResource(R.drawable.timer_off);
				} else {
			    	m_analyticsLogger.logEvent("turned_timer_on");
					m_applicationController.turnQuestionTimer(true);
			    	timer.setBackgroundResource(R.drawable.timer_on);
				}
			}
		});			
	}

	/**
	 * Sound toggle at 320/768 across and 830/1280 down; its state is read and changed through
	 * CExamAudioPlayer's static methods rather than through the controller.
	 */
	private void addSoundSetting(RelativeLayout outer) {
		int nx = m_displayService.getWidth(); 
		int ny = m_displayService.getHeight(); 
		int playW = ImageService.getImageWidthOnBackground(this, 
				R.drawable.sound_on, R.drawable.settings_bg, nx) * 3 / 4;
		int manY = ny * 830/1280;
		int manX = nx * 320/768;
	    final ImageView sound = ImageService.addImageWithWidthToLayout(
	    		CExamAudioPlayer.isSoundOn() ? R.drawable.sound_on : R.drawable.sound_off,
					playW, outer, manX, manY, 0, 0, -1, null);
		
	    sound.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		    	m_examAudioPlayer.playSimpleClickSound();
				revertSoundSetting();
		    }
		    private void revertSoundSetting() {
				if (CExamAudioPlayer.isSoundOn()) {
				    CExamAudioPlayer.turnSoundOff();
				    sound.setBackgroundResource(R.drawable.sound_off);
				} else {
				    CExamAudioPlayer.turnSoundOn();
				    sound.setBackgroundResource(R.drawable.sound_on);
				}
			}
		});			
	}

	/**
	 * Music toggle at 350/768 across and 580/1280 down; turning it on calls turnMusicOn(true) and
	 * turning it off calls turnMusicOff, so the change takes effect at once.
	 */
	private void addMusicSetting(RelativeLayout outer) {
		int nx = m_displayService.getWidth(); 
		int ny = m_displayService.getHeight(); 
		int playW = ImageService.getImageWidthOnBackground(this, 
				R.drawable.music_on, R.drawable.settings_bg, nx) * 3 / 4;
		int manY = ny * 580/1280;
		int manX = nx * 350/768;
	    final ImageView music = ImageService.addImageWithWidthToLayout(
	    		m_applicationController.isMusicEnabled() ? R.drawable.music_on : R.drawable.music_off,
					playW, outer, manX, manY, 0, 0, -1, null);
		
	    music.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		    	m_examAudioPlayer.playSimpleClickSound();
				revertMusicSetting();
		    }
		    private void revertMusicSetting() {
				if (m_applicationController.isMusicEnabled()) {
			    	m_analyticsLogger.logEvent("turned_music_off");
				    m_applicationController.turnMusicOff();
				    music.setBackgroundResource(R.drawable.music_off);
				} else {
			    	m_analyticsLogger.logEvent("turned_music_on");
				    m_applicationController.turnMusicOn(true);
				    music.setBackgroundResource(R.drawable.music_on);
				}
			}
		});			
	}

	/**
	 * Adds a square on/off image whose side is the smaller of an eighth of the line's width and
	 * half its height, centred vertically with side margins of a fifth of the height; a 400 x 90
	 * line gives 45 px with 22 px above and below and 18 px on each side.
	 */
	private ImageView addCheckBox(boolean on, LinearLayout line) {
		int lineHeight = line.getLayoutParams().height;
		int checkBoxWitdh = Math.min(line.getLayoutParams().width / 8, lineHeight / 2);
		int marginFromTopAndBottom = (lineHeight - checkBoxWitdh) / 2;
		int extraMargin = lineHeight / 5;
		return ImageService.addImageToLayout(on ? R.drawable.button_on : R.drawable.button_off, checkBoxWitdh, checkBoxWitdh,
				 extraMargin, marginFromTopAndBottom, extraMargin, marginFromTopAndBottom, line);
	}

	/**
	 * Places 1 to 3 map to their medal or to md_x when not yet won; places above 3 return -1, and
	 * the cup images are reached only for places of 0 or less.
	 */
	private Integer getWinIconId(int place, boolean challengeSolved) {
		if (place > 3)
			return -1;
		switch (place) {
		case 1:
			return challengeSolved ? R.drawable.md_1 : R.drawable.md_x;
		case 2:
			return challengeSolved ? R.drawable.md_2 : R.drawable.md_x;
		case 3:
			return challengeSolved ? R.drawable.md_3 : R.drawable.md_x;
		default:
			return challengeSolved ? R.drawable.cup : R.drawable.cup_x;
		}
	}
}
