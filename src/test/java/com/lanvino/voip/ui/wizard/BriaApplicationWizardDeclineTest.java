/*
 * Declines the licence agreement on the wizard's first screen and checks that the app goes down. A
 * security manager is installed for the duration, and it turns System.exit into an exception so
 * the JVM running the test survives the exit.
 */
package com.lanvino.voip.ui.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.modules.framework.ComponentLifecycle;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.wizard.screens.EulaScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.security.Permission;

/** The wizard's licence agreement declined; runs in a JVM of its own (see pom), as the app goes down. */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationWizardDeclineTest {

	/** Declining the licence agreement takes the app down. */
	@Test
	@SuppressWarnings("removal")
	public void decliningTheAgreementExits() throws Exception {
		Application app = AppStartSupport.startedApp();
		AppStartSupport.createStartedService(app);
		// Clears the wizard's stored state, so the wizard opens on the agreement page.
		app.getSharedPreferences("wizard", Context.MODE_PRIVATE).edit().clear().commit();
		ActivityController<WizardActivity> controller = Robolectric.buildActivity(WizardActivity.class).setup();
		WizardActivity wizard = controller.get();
		assertEquals(EulaScreen.class, wizard.getNewScreenManager().getCurrentScreen().getClass());
		SecurityManager previous = System.getSecurityManager();
		// Allows every other permission check, so nothing but exit is changed while this manager
		// is installed.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				// Throws instead of exiting. The exception stops the click or teardown chain and
				// is caught below.
				throw new SecurityException("exit " + status);
			}
		});
		try {
			wizard.findViewById(R.id.wizard_page_left).performClick();
			// Runs the main-looper tasks that the decline posted.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(wizard.isFinishing()); // the app closes its activities, then goes down
			controller.pause().stop().destroy();
			shadowOf(Looper.getMainLooper()).idle();
		} catch (SecurityException exit) {
			// die() ended the process
		} finally {
			// Always puts back the previous manager, even when an assertion fails.
			System.setSecurityManager(previous);
		}
		assertTrue(ComponentLifecycle.INSTANCE.getLastState(AppStartSupport.C_APP) >= 4);
	}
}
