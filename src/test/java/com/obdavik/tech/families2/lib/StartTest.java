/*
 * Robolectric test of the launch path: the CSplashScreen activity runs on a fixed 360x640dp xhdpi
 * screen, the clock is advanced through idle, and the test checks that the splash shows its two
 * pictures, then starts CFamilies and finishes. The menu is then built from the very intent the
 * splash sent, and its main buttons must all be present.
 */
package com.obdavik.tech.families2.lib;

import static com.obdavik.tech.families2.lib.TestSupport.find;
import static com.obdavik.tech.families2.lib.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

	@Test
	public void theSplashEndsInTheMainMenu() {
		CSplashScreen splash = Robolectric.buildActivity(CSplashScreen.class).setup().get();
		// After 6 s the splash still shows both pictures and has started nothing yet, so the
		// handoff must come later.
		idle(6000);
		View splashLayout = splash.findViewById(R.id.splash_layout);
		assertNotNull(find(splashLayout, R.drawable.obdavik_6));
		assertNotNull(find(splashLayout, R.drawable.present_1));
		assertNull(shadowOf(splash).peekNextStartedActivity());

		// 3 s more must be enough for the splash to start CFamilies and finish itself.
		idle(3000);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(CFamilies.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		// Building the menu from the splash's own intent checks that this intent opens a complete
		// main menu.
		CFamilies menu = Robolectric.buildActivity(CFamilies.class, next).setup().get();
		View main = menu.findViewById(R.id.main_layout);
		for (int picture : new int[] { R.drawable.title_bg, R.drawable.play, R.drawable.settings, R.drawable.purchase,
				R.drawable.flag_en, R.drawable.share_btn, R.drawable.rate_us_btn })
			assertNotNull(find(main, picture));
	}
}
