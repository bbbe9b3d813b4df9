package com.lanvino.voip.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.BriaApplication;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.outside.store.AppStore;
import com.lanvino.voip.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The launcher on a tablet, in the started, licensed app (a JVM of its own, see pom). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp")
public class BriaApplicationTabletMainTest {

	/** The tablet coordinator heads the tabs with the primary account's status: here there is no account. */
	@Test
	public void theTabletCoordinatorShowsTheAccountStatusOverTheTabs() throws Exception {
		BriaApplication app = AppStartSupport.startedApp();
		AppStartSupport.createStartedService(app);
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertNotNull(main.findViewById(R.id.dialer_button_dial));
		TextView account = main.findViewById(R.id.main_coordinator_account);
		AppStartSupport.await("the account status", () -> account.getText().length() > 0);
		assertEquals(app.getString(R.string.tNoActiveAccount), account.getText().toString().trim());
	}
}
