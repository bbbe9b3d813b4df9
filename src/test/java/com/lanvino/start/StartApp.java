/*
 * Starts the app under Robolectric as the launcher would and reports its first screen. The launch
 * intent's activity is built. Then, for 50 rounds 20 ms apart, the main looper is drained;
 * whenever the current activity is finishing and has started another, that one is built in its
 * place. The visible texts of the final activity's window, and of a dialog showing over it, are
 * printed, and the window is drawn into a PNG.
 */
package com.lanvino.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvino.common.AppStartSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The README's start command (not part of the test suite): boots the app from the manifest, grants
 * READ_PHONE_STATE as the user would, creates the service the app starts, starts the launcher activity, prints the texts its first
 * screen shows and saves a picture of it to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = AppStartSupport.startedApp();
		System.out.println("Application: " + app.getClass().getName());
		AppStartSupport.createStartedService(app);

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		for (int i = 0; i < 50; i++) { // let the start's background threads post their results
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
			// getNextStartedActivity takes the intent off the queue, so each hand-on is followed
			// only once.
			Intent next = activity.isFinishing() ? shadowOf(activity).getNextStartedActivity() : null;
			if (next != null) { // the activity handed on to another (splash, wizard, login)
				String name = next.getComponent().getClassName();
				try {
					launcher = Class.forName(name).asSubclass(Activity.class);
				} catch (ClassNotFoundException e) {
					System.out.println("Handed on to " + name + ", which is not in this build");
					break;
				}
				System.out.println("Handed on to " + launcher.getName());
				activity = Robolectric.buildActivity(launcher, next).setup().get();
			}
		}

		View root = activity.getWindow().getDecorView();
		System.out.println("First screen of " + launcher.getName() + ":");
		printTexts(root);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Over it, a dialog:");
			printTexts(dialog.getWindow().getDecorView());
		}
		// The decor view's size after setup sets the bitmap's size; NATIVE graphics mode makes
		// draw produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target directory must already
		// exist or the stream cannot be opened.
		File png = new File("target/start-screen.png");
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + png.getAbsolutePath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
	}

	private static void printTexts(View view) {
		// An invisible or gone view is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Only TextViews, buttons included, that have non-empty text are printed.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
