package com.lanvino.voip.ui.login;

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

/** The usage-data notice on the main screen after a provisioning login (runs in the app-start JVM, see pom). */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationDataCollectionPromptTest {

	/** With the brand's business intelligence on, the logged-in user is told which data are collected; continuing completes it (it is not shown again). */
	@Test
	public void theLoggedInUserIsToldOfTheUsageDataOnce() throws Exception {
		BriaApplication app = AppStartSupport.startedApp();
		AppStartSupport.createStartedService(app);
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		try (LocalProvisioningServer server = new LocalProvisioningServer()) {
			Controllers.get().provisioning.logIn("alice", "secret", server.url());
			AppStartSupport.await("the login", () -> Controllers.get().provisioning.getLoginState() == EProvisioningState.LoggedIn);
			Controllers.get().settings.set(ESetting.FeatureBusinessIntel, true); // the logged-in user's branding
			Robolectric.buildActivity(MainActivity.class).setup();

			AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(notice.isShowing());
			assertEquals(app.getString(R.string.tDataCollectionText), ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
			notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(Controllers.get().settings.getBool(ESetting.DataCollectionScreenComplete));
		}
	}
}
