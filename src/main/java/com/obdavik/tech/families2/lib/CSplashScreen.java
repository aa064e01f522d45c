/*
 * Full-screen portrait splash activity that runs a timed animation through Handler posts on the
 * main thread: a centred present image, six letter images that appear one after another above it,
 * two more images added later, then a present image swap with a sound. ShowObdavik builds the
 * letter row and returns the delay after its last letter; that value seeds m_showSplashFor, which
 * each later post pushes further out. The last step hands an ad percentage derived from the launch
 * count to the ads mediator with a listener whose onClose starts CFamilies and finishes this
 * activity.
 */
package com.obdavik.tech.families2.lib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obdavik.tech.general.utils.AnimationService;
import com.obdavik.tech.general.utils.CExamAudioPlayer;
import com.obdavik.tech.general.utils.DisplayService;
import com.obdavik.tech.general.utils.FullPageAdListener;
import com.obdavik.tech.general.utils.ImageService;
import com.obdavik.tech.monetization.AdsMediator;
import com.obdavik.tech.utils.CApplicationController;

public class CSplashScreen extends Activity {

    private CApplicationController m_applicationcontroller;
    /**
     * Running offset in ms for the scheduled steps; the initial value is replaced by ShowObdavik's
     * result before any post uses it.
     */
    private long m_showSplashFor = 2500;
    private ImageView m_present;
    private int m_displayWidth;
    private int m_displayHeight;
    private int m_presentHeight;
    private LinearLayout m_obdavikLettersLayout;
    /**
     * Screen x of the letter row's right edge, used to right-align the image added after the
     * letters.
     */
    private int m_obdavikLettersLayoutRight;
    private CExamAudioPlayer m_audioPlayer;
    private AdsMediator m_adsMediator;
    /**
     * Stays at the default 0 in the full version, since only the other branch assigns it.
     */
    private int m_displaySalamuAlikumAdPercentage;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, which is why this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);    	

    	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	m_adsMediator = AdsMediator.getInstance(this,AdsMediator.AdEngineType.ADMOB);
        m_adsMediator.requestNewSalamuAlikumAd(true);
        
    	m_applicationcontroller = CApplicationController.instance(this);
        m_audioPlayer = m_applicationcontroller.m_examAudioPlayer;
        DisplayService ds = new DisplayService(this);
        m_displayWidth = ds.getWidth();
        m_displayHeight = ds.getHeight();
        int launchCNT = m_applicationcontroller.registerLaunch();
        
        if (m_applicationcontroller.isFullVersion())
        	m_adsMediator.disableAds();
        else
        {
			// Launch 1 gives 0, launches 2 to 4 give 60, and launch 5 onward gives 80.
			if (launchCNT == 1)
				m_displaySalamuAlikumAdPercentage = 0;
			else if (launchCNT <= 4)
				m_displaySalamuAlikumAdPercentage = 60;
			else
				m_displaySalamuAlikumAdPercentage = 80;
        }
    	setContentView(R.layout.splash);
    	m_audioPlayer.playRawAudioFile(R.raw.music_box);

    	final RelativeLayout layout = ((RelativeLayout)CSplashScreen.this.findViewById(R.id.splash_layout));
    	layout.setBackgroundColor(Color.WHITE);
    	

       	// Sizes scale from a 768 px reference width, e.g. a 1080 px wide screen gives 400*1080/768
       	// = 562 px.
       	int displayedSize = 400*m_displayWidth/768;
    	// Computed before ShowObdavik because it places the letter row relative to the present's
    	// height.
    	m_presentHeight = ImageService.getScalledHeight(this, R.drawable.present_1, displayedSize);
    	m_present = ImageService.addImageWithWidthToLayout(R.drawable.present_1, 
    			displayedSize, 
    			layout, 
    			0, 0, 0, 0,
    			RelativeLayout.CENTER_IN_PARENT,null);

    	// Must run before the posts below, which are all timed from the returned delay.
    	m_showSplashFor = ShowObdavik(layout);
    	Handler handler = new Handler();
    	handler.postDelayed(new Runnable() {
			public void run() {
				
				// Reads the letter row's bounds at run time, after layout, so the image's right
				// edge lines up with the row's right edge and its top overlaps the row bottom by a
				// twentieth of its own height.
				int displayedSize = 178*m_displayWidth/768;
				int scalledHeight = ImageService.getScalledHeight(CSplashScreen.this, R.drawable.obdavik_7, displayedSize);
				int left = m_obdavikLettersLayoutRight-displayedSize;
				int top = m_obdavikLettersLayout.getBottom()-scalledHeight/20;
				
		    	ImageService.addImageWithWidthToLayout(R.drawable.obdavik_7, 
		    			displayedSize, 
		    			layout, 
		    			left, top,
		    			0,
		    			0,
		    			-1,
		    			null);
		    	
			}}, m_showSplashFor);
    	
    	handler.postDelayed(new Runnable() {
			public void run() {
				
				int displayedSize = 450*m_displayWidth/768;
				int left = (m_displayWidth-displayedSize)/2;
				int scalledHeight = ImageService.getScalledHeight(CSplashScreen.this, R.drawable.present_world, displayedSize);
				// Top sits one image height below the present's bottom edge.
				int top = m_present.getBottom()+scalledHeight;
				
		    	ImageService.addImageWithWidthToLayout(R.drawable.present_world, 
		    			displayedSize, 
		    			layout, 
		    			left, top,
		    			0,
		    			0,
		    			-1,
		    			null);
		    	
			}}, m_showSplashFor+400);
    	// With the letters ending at 4700 ms, the ding fires at 6200 ms, the present reverts at
    	// 6600 ms and the ad step runs at 8100 ms.
    	m_showSplashFor+=1500;


    	
    	handler.postDelayed(new Runnable() {
			public void run() {
				m_audioPlayer.playRawAudioFile(R.raw.ding);
		        m_present.setBackgroundResource(R.drawable.present_2);
			}}, m_showSplashFor);
    	m_showSplashFor+=400;
    	
    	handler.postDelayed(new Runnable() {
			public void run() {
		        m_present.setBackgroundResource(R.drawable.present_1);
			}}, m_showSplashFor);
    	m_showSplashFor+=1500;
    	
    	handler.postDelayed(new Runnable() {
			public void run() {
				
				if (m_applicationcontroller.isPaidVersion())
					m_adsMediator.disableAds();
				
				SplashScreenAdListener splashScreenAdListener = new SplashScreenAdListener();
				m_adsMediator.randomlyLoadFullPageAd(splashScreenAdListener,m_displaySalamuAlikumAdPercentage);
			}}, m_showSplashFor);
    }
    
    /**
     * Only onClose acts: it moves on to CFamilies and closes the splash, so leaving this screen
     * depends on the mediator calling it.
     */
    class SplashScreenAdListener implements FullPageAdListener 
    {
		@Override
		public void onOpen() {
		}

		@Override
		public void onClose() {
			startActivity(new Intent(CSplashScreen.this,CFamilies.class));
			finish();
		}
	}
    
	/**
	 * Adds a horizontal LinearLayout for six letter images and posts one timed step per letter,
	 * each scaling its image to the row height and pumping it in; returns the delay just past the
	 * last step.
	 */
	private long ShowObdavik(final RelativeLayout layout) {
		final Integer[] obdavikLetters = 
				{R.drawable.obdavik_1, R.drawable.obdavik_2, R.drawable.obdavik_3, 
				R.drawable.obdavik_4, R.drawable.obdavik_5, R.drawable.obdavik_6};

		final int displayedSize = 116*m_displayWidth/768;
		final int height = ImageService.getScalledHeight(this, obdavikLetters[0], displayedSize); 
		// Puts the row's top one and a half letter heights above the top of the vertically centred
		// present.
		int obdavikTop = m_displayHeight/2 - m_presentHeight/2 - 3*height/2;
		m_obdavikLettersLayout = new LinearLayout(this);
		int totalObdavikWidth = 614*m_displayWidth/768;
		// Right edge is the row width plus half the leftover margin, e.g. on a 768 px screen 614 +
		// 77 = 691.
		m_obdavikLettersLayoutRight = ((totalObdavikWidth+(m_displayWidth-totalObdavikWidth)/2));
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(totalObdavikWidth,height*11/10);
		layoutParams.setMargins(0, obdavikTop, 0, 0);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layout.addView(m_obdavikLettersLayout, layoutParams);

		// Letter i appears at 500 + 700*i ms, so the six letters end at 2000... the returned value
		// is 500 + 6*700 = 4700 ms.
		long newDelay = 500;
		final int DELAY = 700;
		for (int i = 0; i<obdavikLetters.length; i++)
		{
			final int index = i;
			
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					
					// Width follows the image's aspect ratio at the shared row height.
					int width = ImageService.getScalledWidth(CSplashScreen.this, obdavikLetters[index], height);
					// The second letter gets a negative left margin of a tenth of its width,
					// pulling it toward the first.
					int left = index == 1 ? - width/10: 0;
				    ImageView imageView = ImageService.addImageToLayout
				    		(obdavikLetters[index],width,height,left, height/10, 0, 0, m_obdavikLettersLayout);
					AnimationService.pump(imageView,400);
				}
			}, newDelay);
			newDelay += DELAY;
		}
		return newDelay;
	}

}
