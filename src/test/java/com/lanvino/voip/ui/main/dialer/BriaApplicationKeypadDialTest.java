/*
 * Drives a whole call from the main screen. Keypad taps build 100 in the box, and dial sends it
 * over alice's registered account. The call screen, started through the application, is built from
 * its intent, and its end button hangs up. A dial on the then empty box only refills it with the
 * last number. Each step waits on the phone controller's call count before going on.
 */
package com.lanvino.voip.ui.main.dialer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.BriaApplication;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.outside.store.AppStore;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.CallActivity;
import com.lanvino.voip.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Dialling from the main screen's keypad in the started, licensed app (a JVM of its own, see pom). */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationKeypadDialTest {

	/**
	 * 100 typed on the keypad and dialled calls out over alice's account and opens the call UI,
	 * where hanging up ends it; dial on an empty keypad then puts 100 back (redial).
	 */
	@Test
	public void typedNumberIsCalledAndHungUpThenRedialPutsItBack() throws Exception {
		BriaApplication app = AppStartSupport.startedApp();
		AppStartSupport.createStartedService(app);
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		Account alice = AppStartSupport.registeredAlice();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView number = main.findViewById(R.id.dialer_edit);

		main.findViewById(R.id.dialer_button_1).performClick();
		main.findViewById(R.id.dialer_button_0).performClick();
		main.findViewById(R.id.dialer_button_0).performClick();
		assertEquals("100", number.getText().toString());
		main.findViewById(R.id.dialer_button_dial).performClick();
		AppStartSupport.await("the call", () -> Controllers.get().phone.getCallCount() == 1);
		assertEquals("100", Controllers.get().phone.getActiveCall().getRemoteUser());

		// peek leaves the intent queued so the next line can take it; the activity is started
		// through the application, so the application's shadow records it, not main's.
		AppStartSupport.await("the call UI", () -> shadowOf(app).peekNextStartedActivity() != null);
		Intent callUi = shadowOf(app).getNextStartedActivity();
		assertEquals(CallActivity.class.getName(), callUi.getComponent().getClassName());
		// Robolectric does not run a started activity by itself, so the call screen is built from
		// the same intent to reach its end button.
		CallActivity call = Robolectric.buildActivity(CallActivity.class, callUi).setup().get();
		call.findViewById(R.id.call_screen_end_call).performClick();
		AppStartSupport.await("hung up", () -> Controllers.get().phone.getCallCount() == 0);
		// After the hang-up the box is empty, which is what makes the next tap on dial a redial
		// rather than a call.
		assertEquals("", number.getText().toString());

		main.findViewById(R.id.dialer_button_dial).performClick();
		AppStartSupport.await("redial", () -> "100".equals(number.getText().toString()));
		assertEquals(0, Controllers.get().phone.getCallCount());
	}
}
