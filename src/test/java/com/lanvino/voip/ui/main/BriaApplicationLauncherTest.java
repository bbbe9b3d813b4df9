package com.lanvino.voip.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.outside.store.AppStore;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.shared.SplashActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher as the app starts it; runs in a JVM of its own (see pom). */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationLauncherTest {

	/** Before the app's service runs the launcher hands on to the splash, which opens it once the service runs; then it shows the dialer (licensed). */
	@Test
	public void launcherWaitsBehindTheSplashThenShowsTheDialer() throws Exception {
		Application app = AppStartSupport.startedApp();
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		MainActivity early = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(early.isFinishing());
		Intent toSplash = shadowOf(early).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), toSplash.getComponent().getClassName());

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, toSplash).setup().get();
		assertFalse(splash.isFinishing());
		AppStartSupport.createStartedService(app);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the splash checks again
		assertTrue(splash.isFinishing());
		Intent toMain = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(main.isFinishing());
		assertNotNull(main.findViewById(R.id.dialer_button_dial));
	}
}
