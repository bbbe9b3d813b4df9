package com.lanvino.voip.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.fakes.RoboMenuItem;

/** Sign-out from the launcher's menu after a provisioning login (runs in the app-start JVM, see pom). */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationSignOutTest {

	/** The menu's sign-out logs the provisioned user out; the main screen closes and hands on to the login. */
	@Test
	public void signOutFromTheMenuLogsOutAndReturnsToLogin() throws Exception {
		BriaApplication app = AppStartSupport.startedApp();
		AppStartSupport.createStartedService(app);
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		try (LocalProvisioningServer server = new LocalProvisioningServer()) {
			Controllers.get().provisioning.logIn("alice", "secret", server.url());
			AppStartSupport.await("the login", () -> Controllers.get().provisioning.getLoginState() == EProvisioningState.LoggedIn);
			// the logged-in user's settings: a branding with provisioning and its login options
			Controllers.get().settings.set(ESetting.FeatureProvisioning, true);
			Controllers.get().settings.set(ESetting.FeatureProvisioningLoginOptions, true);
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			assertNull(shadowOf(main).getNextStartedActivity());

			assertTrue(main.onOptionsItemSelected(new RoboMenuItem(R.id.main_menu_sign_out)));
			AppStartSupport.await("the main screen closing", main::isFinishing);
			assertEquals(EProvisioningState.LoggedOut, Controllers.get().provisioning.getLoginState());
			assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
