package com.lanvino.voip.ui.main.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.provider.Settings;
import android.widget.TextView;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.BriaApplication;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.outside.store.AppStore;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

/** The dialer on a ZTE device, in the started, licensed app (a JVM of its own, see pom). */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationDndAccessTest {

	/** The first call explains why the app needs do-not-disturb access and opens the system's page for it; the call goes out once that closes. */
	@Test
	public void theFirstCallOffersDoNotDisturbAccess() throws Exception {
		ShadowBuild.setManufacturer("ZTE");
		BriaApplication app = AppStartSupport.startedApp();
		AppStartSupport.createStartedService(app);
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		AppStartSupport.registeredAlice();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		((TextView) main.findViewById(R.id.dialer_edit)).setText("100");
		main.findViewById(R.id.dialer_button_dial).performClick();
		Dialog explanation = ShadowDialog.getLatestDialog();
		assertEquals(0, Controllers.get().phone.getCallCount());

		explanation.findViewById(R.id.dnd_screen_open).performClick();
		assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
		assertFalse(explanation.isShowing());
		AppStartSupport.await("the call", () -> Controllers.get().phone.getCallCount() == 1);
		assertEquals("100", Controllers.get().phone.getActiveCall().getRemoteUser());
	}
}
