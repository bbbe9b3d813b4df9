/*
 * Drives a provisioning login through the started app against a LocalProvisioningServer on the
 * loopback address. The path runs from the launcher, to the login activity and its onboarding web
 * view, then to the login screen, and back to the main screen. The controllers and settings
 * reached through Controllers.get() are shared by every step. The two public static helpers act
 * only on the LoginActivity they are given, and must run in order: deviceRegistered waits until
 * the login button exists, and only then can logIn find and fill the login screen's fields.
 */
package com.lanvino.voip.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.BriaApplication;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.provisioning.core.EProvisioningState;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.ui.webview.CpcWebView;
import com.lanvino.outside.store.AppStore;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;

import java.lang.reflect.Method;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Provisioning login as the started app reaches it (runs in the app-start JVM, see pom). */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationLoginTest {

	/**
	 * With provisioning on and nobody logged in the launcher hands on to the login activity, which
	 * shows the onboarding page (and its failed page when the page cannot load). The page reports
	 * the device registered; without stored credentials the login screen asks for them. A refused
	 * login shows its error; a right one applies the provisioned account and opens the launcher.
	 */
	@Test
	public void launcherShowsOnboardingThenTheLoginAppliesTheProvisionedAccountsAndOpensMain() throws Exception {
		// The service is started before any activity is built; the launcher test shows that
		// without it the launcher hands on to the splash instead.
		BriaApplication app = AppStartSupport.startedApp();
		AppStartSupport.createStartedService(app);
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true); // else main closes for the licence
		// The try-with-resources stops the server with stop(0) even when an assertion fails part
		// way.
		try (LocalProvisioningServer server = new LocalProvisioningServer()) {
			// Both settings are in place before the launcher is set up, because setup is where it
			// decides to hand on to the login activity.
			Controllers.get().settings.set(ESetting.FeatureProvisioning, true);
			Controllers.get().settings.set(ESetting.ProvisioningServerUrl, server.url());

			MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
			Intent toLogin = shadowOf(launcher).getNextStartedActivity();
			assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
			// Building the login activity from the launcher's own intent gives it whatever extras
			// the launcher passed on.
			LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();

			CpcWebView web = login.findViewById(R.id.onboarding_web_view_screen_web_view);
			ShadowWebView page = shadowOf((WebView) web);
			assertEquals("file:///android_asset/onboarding.html", page.getLastLoadedUrl());
			// The client's error callback is called by hand with the last loaded URL; the page
			// answers by loading its failed page as data, which stays null until then, hence the
			// await.
			page.getWebViewClient().onReceivedError(web, -2, "unreachable", page.getLastLoadedUrl());
			AppStartSupport.await("the failed page", () -> page.getLastLoadData() != null);
			assertTrue(page.getLastLoadData().data.contains("Failed to connect"));

			// This must come before logIn, which looks up the login screen's fields.
			deviceRegistered(login);

			// The error view is looked up once, so both the await and the assertion poll that same
			// view.
			TextView error = login.findViewById(R.id.login_screen_error);
			// The server finds the form differs from alice/secret and answers 401 with no body, so
			// the screen shows the refusal and the activity stays open.
			logIn(login, "alice", "wrong");
			AppStartSupport.await("the refusal", () -> error.getVisibility() == View.VISIBLE);
			assertEquals("Login failed: The server refused the user name or password.", error.getText().toString());
			assertFalse(login.isFinishing());

			logIn(login, "alice", "secret");
			// The login runs against the server asynchronously, so the test polls until the
			// activity finishes.
			AppStartSupport.await("the login", login::isFinishing);
			assertEquals(EProvisioningState.LoggedIn, Controllers.get().provisioning.getLoginState());
			Map<EAccountSetting, AbstractSettingValue> account = Settings.get(app).getMap(ESetting.Account0, EAccountSetting.class, AbstractSettingValue.class);
			// "Work" is the AccountName in the server's answer, stored into the Account0 slot.
			assertEquals("Work", account.get(EAccountSetting.AccountName).toStorage());
			Intent toMain = shadowOf(login).getNextStartedActivity();
			assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
			MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
			assertFalse(main.isFinishing());
		}
	}

	/** The onboarding page reports the device registered; the login screen follows. */
	public static void deviceRegistered(LoginActivity login) throws Exception {
		// The page's registration result reaches the app through the object the web view
		// registered under the onboarding interface name.
		Object onboarding = shadowOf((WebView) login.findViewById(R.id.onboarding_web_view_screen_web_view))
				.getJavascriptInterface(CpcWebView.ONBOARDING_JS_INTERFACE);
		// getMethod finds only public methods, and setAccessible(true) is still needed to invoke
		// one when its declaring class is not public.
		Method registered = onboarding.getClass().getMethod("registerDeviceResult", boolean.class);
		registered.setAccessible(true);
		registered.invoke(onboarding, true);
		AppStartSupport.await("the login screen", () -> login.findViewById(R.id.login_screen_log_in) != null);
	}

	/**
	 * Fills both fields and clicks without waiting; each caller awaits the outcome itself, either
	 * the error text or the activity finishing.
	 */
	public static void logIn(LoginActivity login, String username, String password) {
		((TextView) login.findViewById(R.id.login_screen_username)).setText(username);
		((TextView) login.findViewById(R.id.login_screen_password)).setText(password);
		login.findViewById(R.id.login_screen_log_in).performClick();
	}
}
