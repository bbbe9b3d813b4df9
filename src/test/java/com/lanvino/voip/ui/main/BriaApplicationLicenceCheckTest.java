package com.lanvino.voip.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.BriaApplication;
import com.lanvino.common.controller.Controllers;
import com.lanvino.voip.R;

import java.security.Permission;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The main coordinator's start-up checks in the started app, whose licence the licence server refuses (a JVM of its own, see pom). */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationLicenceCheckTest {

	/**
	 * Unlicensed, the main screen says the licence expired and hands on to the wizard (which sells
	 * the subscription); closing the notice shuts the app down.
	 */
	@Test
	@SuppressWarnings({"removal", "deprecation"})
	public void anUnlicensedStartShowsTheNoticeOpensTheWizardAndClosingItEndsTheApp() throws Exception {
		BriaApplication app = AppStartSupport.startedApp();
		AppStartSupport.createStartedService(app);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

		AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.tMainActivityLicenceExpired),
				((TextView) notice.findViewById(android.R.id.message)).getText().toString());
		assertEquals("com.lanvino.voip.ui.wizard.WizardActivity",
				shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(controller.get().isFinishing());

		// the shutdown ends the process with System.exit(0): here the exit is refused and the test goes on
		SecurityManager previous = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			controller.pause().stop().destroy();
			try {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			} catch (SecurityException exit) {
				// the accounts were ready to shut down at once
			}
			AppStartSupport.await("the app shut down", Controllers::isDestroyed);
		} finally {
			System.setSecurityManager(previous);
		}
	}
}
