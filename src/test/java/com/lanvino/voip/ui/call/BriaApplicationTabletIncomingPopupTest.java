/*
 * Checks the tablet layout, chosen by the sw600dp qualifier, during a second call. With alice
 * connected to ulla and the keypad open, xavier calls. The test waits until the incoming popup is
 * shown with its Answer enabled, presses it, and expects xavier's call to become the active,
 * connected one while ulla's call is still counted.
 */
package com.lanvino.voip.ui.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.BriaApplication;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.sdkwrapper.CallData;
import com.counterpath.sdk.SipConversationApi;
import com.lanvino.outside.store.AppStore;
import com.lanvino.voip.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The tablet call screen's incoming-call popup in the started, licensed app (runs in the app-start JVM, see pom). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp")
public class BriaApplicationTabletIncomingPopupTest {

	/** Connected with ulla, with the keypad up, alice answers xavier's call on the popup. */
	@Test
	public void thePopupAnswersASecondCallOverTheKeypad() throws Exception {
		BriaApplication app = AppStartSupport.startedApp();
		AppStartSupport.createStartedService(app);
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		Account alice = AppStartSupport.registeredAlice();
		// The connected wait below covers both the call going out and ulla answering it.
		Controllers.get().phone.call("ulla", "", "", CallData.ECallType.Generic);
		AppStartSupport.await("connected with ulla", () -> Controllers.get().phone.getActiveCall() != null
				&& Controllers.get().phone.getActiveCall().getCallState() == ECallStates.STATE_CONNECTED);
		AppStartSupport.await("the call UI", () -> shadowOf(app).peekNextStartedActivity() != null);
		CallActivity activity = Robolectric.buildActivity(CallActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();

		// The keypad is opened first so the popup has to appear over it.
		activity.findViewById(R.id.call_screen_keypad).performClick();
		assertTrue(activity.findViewById(R.id.dialer_button_4).isShown());
		SipConversationApi.get(alice.getSdkSipAccount()).receiveCall("sip:xavier@example.com");
		// isShown requires the popup and all its ancestors to be visible, so a popup under a gone
		// parent would not pass.
		AppStartSupport.await("the popup", () -> activity.findViewById(R.id.call_screen_incoming_popup).isShown()
				&& activity.findViewById(R.id.call_screen_incoming_popup_answer).isEnabled());
		activity.findViewById(R.id.call_screen_incoming_popup_answer).performClick();
		AppStartSupport.await("xavier answered", () -> Controllers.get().phone.getActiveCall().getCallState() == ECallStates.STATE_CONNECTED
				&& "xavier".equals(Controllers.get().phone.getActiveCall().getRemoteUser()));
		// Answering xavier does not end ulla's call: both remain, with xavier's active.
		assertEquals(2, Controllers.get().phone.getCallCount());
	}
}
