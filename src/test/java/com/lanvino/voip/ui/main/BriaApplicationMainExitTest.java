package com.lanvino.voip.ui.main;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.BriaApplication;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.outside.store.AppStore;
import com.lanvino.voip.R;

import java.security.Permission;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Exit from the main screen's menu (a tab's toolbar) in the started, licensed app (a JVM of its own, see pom). */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationMainExitTest {

	/** With a call going on, exit asks first; confirmed, the call is ended, the main screen closes and the app shuts down. */
	@Test
	@SuppressWarnings({"removal", "deprecation"})
	public void exitEndsTheCallAfterAskingThenShutsTheAppDown() throws Exception {
		BriaApplication app = AppStartSupport.startedApp();
		AppStartSupport.createStartedService(app);
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		Account alice = AppStartSupport.registeredAlice();
		assertTrue(Controllers.get().phone.call("bob", null, null, CallData.ECallType.Generic));
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

		assertTrue(AppStartSupport.pressMainMenu(controller.get(), R.id.main_menu_exit));
		assertFalse(controller.get().isFinishing());
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());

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
			prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			AppStartSupport.await("the call ended and the main screen closing", () -> controller.get().isFinishing());
			assertTrue(Controllers.get().phone.getCallCount() == 0);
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
