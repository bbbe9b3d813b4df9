package com.lanvino.voip.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.BriaApplication;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.provisioning.core.EProvisioningState;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.outside.store.AppStore;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The main screen's warnings before a provisioned user is signed out (runs in the app-start JVM, see pom). */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationLogoutWarningTest {

	private static AlertDialog shownDialog() {
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/**
	 * Put on charge, the device would sign out after the brand's interval: the main screen says so and
	 * the user stays signed in. Sign out from the menu warns that the app's data are erased; confirmed,
	 * the user is logged out and the app's data erased.
	 */
	@Test
	public void chargingAndWipingSignOutsAreAnnouncedFirst() throws Exception {
		BriaApplication app = AppStartSupport.startedApp();
		AppStartSupport.createStartedService(app);
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		try (LocalProvisioningServer server = new LocalProvisioningServer()) {
			// the brand's settings, before anyone logs in: provisioning with its login options, signing out on charge and wiping on sign-out
			Controllers.get().settings.set(ESetting.FeatureProvisioning, true);
			Controllers.get().settings.set(ESetting.FeatureProvisioningLoginOptions, true);
			Controllers.get().settings.set(ESetting.LogoutWhenCharging, true);
			Controllers.get().settings.set(ESetting.FeatureWarningDialogAndWipeOnLogout, true);
			Controllers.get().provisioning.logIn("alice", "secret", server.url());
			AppStartSupport.await("the login", () -> Controllers.get().provisioning.getLoginState() == EProvisioningState.LoggedIn);
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

			app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
			AlertDialog charging = shownDialog();
			assertEquals(app.getString(R.string.tLogoutWhenCharging, 60), ((TextView) charging.findViewById(android.R.id.message)).getText().toString());
			assertTrue(Controllers.get().power.isLogoutScheduled());
			charging.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // stay signed in
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(Controllers.get().power.isLogoutScheduled());

			assertTrue(AppStartSupport.pressMainMenu(main, R.id.main_menu_sign_out));
			AlertDialog warning = shownDialog();
			assertEquals(app.getString(R.string.tWipeOnLogoutWarning), ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
			assertEquals(EProvisioningState.LoggedIn, Controllers.get().provisioning.getLoginState());
			warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			AppStartSupport.await("logged out", () -> Controllers.get().provisioning.getLoginState() == EProvisioningState.LoggedOut);
			AppStartSupport.await("the app's data erased", () -> shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).isApplicationUserDataCleared());
		}
	}
}
