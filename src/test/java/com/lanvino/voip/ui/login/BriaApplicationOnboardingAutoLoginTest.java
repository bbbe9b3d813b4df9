/*
 * Checks that the onboarding variant logs in by itself when the provisioning feature, the local
 * server's URL and alice/secret are already stored in settings. The test moves the login
 * activity's screen flow straight to that screen, asserts that its web view never loaded a page,
 * and waits for the login to finish the activity and start the main screen.
 */
package com.lanvino.voip.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.BriaApplication;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.provisioning.core.EProvisioningState;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.login.misc.ELoginScreenList;
import com.lanvino.voip.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The onboarding variant that logs in by itself, in the started app (runs in the app-start JVM, see pom). */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationOnboardingAutoLoginTest {

	/** Online and with stored credentials, the variant logs in without loading its page; the login opens the launcher. */
	@Test
	public void storedCredentialsLogInWithoutThePage() throws Exception {
		// The main screen is never built here, only the intent naming it is checked, so no licence
		// is bought.
		BriaApplication app = AppStartSupport.startedApp();
		AppStartSupport.createStartedService(app);
		try (LocalProvisioningServer server = new LocalProvisioningServer()) {
			Controllers.get().settings.set(ESetting.FeatureProvisioning, true);
			Controllers.get().settings.set(ESetting.ProvisioningServerUrl, server.url());
			// These must match the server's accepted form exactly, or it answers 401 and the login
			// never finishes.
			Controllers.get().settings.set(ESetting.ProvisioningUsername, "alice");
			Controllers.get().settings.set(ESetting.ProvisioningPassword, "secret");
			LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

			// goTo switches the flow straight to the variant, so the credentials it finds decide
			// whether it logs in or loads its page.
			login.getNewScreenManager().flow().goTo(ELoginScreenList.UBEFONE_ONBOARDING);
			WebView page = login.getNewScreenManager().getCurrentScreen().getLayout().findViewById(R.id.onboarding_web_view_screen_web_view);
			// A null last loaded URL shows that nothing was ever loaded into this web view.
			assertNull(shadowOf(page).getLastLoadedUrl());
			AppStartSupport.await("the login", login::isFinishing);
			assertEquals(EProvisioningState.LoggedIn, Controllers.get().provisioning.getLoginState());
			assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
