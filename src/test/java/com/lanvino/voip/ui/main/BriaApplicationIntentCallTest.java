package com.lanvino.voip.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.BriaApplication;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.outside.store.AppStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A tel: or sip: link opened with the launcher, in the started, licensed app (a JVM of its own, see pom). */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationIntentCallTest {

	/** A sip: link calls over the registered account; an emergency number goes to the device's phone app. */
	@Test
	public void aLinkIsCalledAndAnEmergencyNumberGoesToThePhoneApp() throws Exception {
		BriaApplication app = AppStartSupport.startedApp();
		AppStartSupport.createStartedService(app);
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		Account alice = AppStartSupport.registeredAlice();

		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("sip:bob@example.com"));
		Robolectric.buildActivity(MainActivity.class, link).setup();
		AppStartSupport.await("the call", () -> Controllers.get().phone.getCallCount() == 1);
		assertEquals("bob", Controllers.get().phone.getActiveCall().getRemoteUser());

		shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("tel:112"))).setup().get();
		Intent nativeCall = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, nativeCall.getAction());
		assertEquals("tel:112", nativeCall.getDataString());
		assertTrue(main.isFinishing());
	}
}
