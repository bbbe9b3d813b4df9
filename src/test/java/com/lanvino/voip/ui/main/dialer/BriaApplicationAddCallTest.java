package com.lanvino.voip.ui.main.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.lanvino.common.AppStartSupport;
import com.lanvino.common.BriaApplication;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.outside.store.AppStore;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Adding a call from the main screen's keypad in the started, licensed app (a JVM of its own, see pom). */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationAddCallTest {

	/** With a call to bob going on, 200 dialled on the keypad is added as a second call. */
	@Test
	public void aNumberDialledDuringACallIsAddedAsASecondCall() throws Exception {
		BriaApplication app = AppStartSupport.startedApp();
		AppStartSupport.createStartedService(app);
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		Account alice = AppStartSupport.registeredAlice();
		assertTrue(Controllers.get().phone.call("bob", "", "", CallData.ECallType.Generic));
		AppStartSupport.await("the call", () -> Controllers.get().phone.getCallCount() == 1);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		main.findViewById(R.id.dialer_button_2).performClick();
		main.findViewById(R.id.dialer_button_0).performClick();
		main.findViewById(R.id.dialer_button_0).performClick();
		main.findViewById(R.id.dialer_button_dial).performClick();
		AppStartSupport.await("the added call", () -> Controllers.get().phone.getCallCount() == 2);
		assertEquals("200", Controllers.get().phone.getActiveCall().getRemoteUser());
	}
}
