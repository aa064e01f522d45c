/*
 * Finds the launcher activity class from the manifest's launch intent, builds it with Robolectric
 * and runs the main looper's clock. It then builds the activity the splash asked to start, from
 * the same intent. save draws a view's whole tree onto a bitmap of the view's size and writes it
 * as a PNG.
 */
package com.obdavik.tech.families2.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: runs the manifest's launcher activity as a device would, runs the clock through the
 * splash, and saves the screens as target/start-splash.png and target/start-menu.png.
 * Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {

	@Test
	public void start() throws Exception {
		String packageName = RuntimeEnvironment.getApplication().getPackageName();
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
		// The class is loaded by name from the intent, so the test needs no compile-time link to
		// the splash.
		Class<? extends Activity> splashClass = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		Activity splash = Robolectric.buildActivity(splashClass, launcher).setup().get();
		// The splash screen is captured 6 s in; 3 s more lets it start the next activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
		save(splash.getWindow().getDecorView(), "target/start-splash.png");

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		// Robolectric only records a started activity, so the menu is built here from the recorded
		// intent.
		Intent next = shadowOf(splash).getNextStartedActivity();
		Class<? extends Activity> nextClass = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		Activity menu = Robolectric.buildActivity(nextClass, next).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		save(menu.getWindow().getDecorView(), "target/start-menu.png");
		System.out.println("splash finished: " + splash.isFinishing() + ", screens saved under target/");
	}

	static void save(View view, String path) throws Exception {
		// A zero width or height makes createBitmap throw, so the decor view must already be laid
		// out, as setup does.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(new File(path))) {
			// PNG is lossless; the quality value is ignored for it.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
