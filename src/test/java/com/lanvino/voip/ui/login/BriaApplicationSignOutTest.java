package com.lanvino.voip.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

/** Sign-out from the main screen's menu (a tab's toolbar) after a login on the login screen (runs in the app-start JVM, see pom). */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationSignOutTest {

	/** Provisioning turned on before anyone logged in still holds for the user: the menu's sign-out closes the main screen and hands on to the login. */
	@Test
	public void signOutFromTheMenuLogsOutAndReturnsToLogin() throws Exception {
		BriaApplication app = AppStartSupport.startedApp();
		AppStartSupport.createStartedService(app);
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		try (LocalProvisioningServer server = new LocalProvisioningServer()) {
			// a branding with provisioning and no onboarding page
			Controllers.get().settings.set(ESetting.FeatureProvisioning, true);
			Controllers.get().settings.set(ESetting.ProvisioningServerUrl, server.url());
			Controllers.get().settings.set(ESetting.UrlToOnboardingWebPage, "");
			MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
			LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
			((TextView) login.findViewById(R.id.login_screen_username)).setText("alice");
			((TextView) login.findViewById(R.id.login_screen_password)).setText("secret");
			login.findViewById(R.id.login_screen_log_in).performClick();
			AppStartSupport.await("the login", login::isFinishing);
			MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
			assertNull(shadowOf(main).getNextStartedActivity());

			assertTrue(AppStartSupport.pressMainMenu(main, R.id.main_menu_sign_out));
			AppStartSupport.await("the main screen closing", main::isFinishing);
			assertEquals(EProvisioningState.LoggedOut, Controllers.get().provisioning.getLoginState());
			assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
