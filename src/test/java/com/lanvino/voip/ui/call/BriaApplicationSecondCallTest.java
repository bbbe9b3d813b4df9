/*
 * Checks that a second incoming call is handled apart from the first. Alice calls ulla and waits
 * for Connected and for the call screen; with the keypad open, xavier calls. A keypad digit must
 * reach only ulla's conversation, and the screen must switch to xavier's ringing call once back
 * from the keypad. A decline on the answer panel must end only xavier's call, with 486, and End
 * must then end ulla's, with 200. Codes are kept as strings in ended, in the order the calls end.
 */
package com.lanvino.voip.ui.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.counterpath.sdk.SipConversation;
import com.counterpath.sdk.SipConversationApi;
import com.counterpath.sdk.handler.SipConversationHandler;
import com.counterpath.sdk.pb.Conversation.ConversationEvents;
import com.lanvino.common.AppStartSupport;
import com.lanvino.common.BriaApplication;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.outside.store.AppStore;
import com.lanvino.voip.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A second call coming in during a call, in the started, licensed app (runs in the app-start JVM, see pom). */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationSecondCallTest {

	/**
	 * Connected with ulla, alice gets a call from xavier while the call screen's keypad is up: its 4
	 * reaches ulla, not xavier who rings; declined on the call screen's answer panel, only xavier's
	 * call ends, busy (486); ulla's goes on, and End then ends it.
	 */
	@Test
	public void decliningASecondCallKeepsTheFirstAndEndEndsIt() throws Exception {
		BriaApplication app = AppStartSupport.startedApp();
		AppStartSupport.createStartedService(app);
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		Account alice = AppStartSupport.registeredAlice();
		SipConversationApi calls = SipConversationApi.get(alice.getSdkSipAccount());
		List<String> ended = new CopyOnWriteArrayList<>();
		calls.addHandler(new SipConversationHandler.SipConversationHandlerAdapter() {
			@Override
			public void onConversationEnded(SipConversation conversation, ConversationEvents.ConversationEndedEvent e) {
				// Appending "" turns the response code into a string for comparison with "486" and
				// "200".
				ended.add(e.getSipResponseCode() + "");
			}
		});
		Controllers.get().phone.call("ulla", "", "", CallData.ECallType.Generic);
		AppStartSupport.await("connected with ulla", () -> Controllers.get().phone.getActiveCall() != null
				&& Controllers.get().phone.getActiveCall().getCallState() == ECallStates.STATE_CONNECTED);
		AppStartSupport.await("the call UI", () -> shadowOf(app).peekNextStartedActivity() != null);
		CallActivity activity = Robolectric.buildActivity(CallActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		TextView status = activity.findViewById(R.id.call_screen_status);
		// Ulla's SDK conversation is kept now, before xavier's call can change which call is
		// active.
		SipConversation toUlla = Controllers.get().phone.getActiveCall().getConversation();

		activity.findViewById(R.id.call_screen_keypad).performClick();
		SipConversation fromXavier = calls.receiveCall("sip:xavier@example.com");
		// A count of two calls means the controller has taken xavier's call in.
		AppStartSupport.await("xavier's call", () -> Controllers.get().phone.getCallCount() == 2);
		// The incoming call does not close the keypad; its 4 button is still on screen.
		assertTrue(activity.findViewById(R.id.dialer_button_4).isShown());
		activity.findViewById(R.id.dialer_button_4).performClick();
		// The digit goes to ulla's connected call and none goes to xavier's ringing one.
		assertEquals("4", toUlla.getReceivedDtmf());
		assertEquals("", fromXavier.getReceivedDtmf());
		activity.onBackPressed(); // back to the call screen
		// Back on the call screen, the status shows the ringing call, so the panel slide below
		// acts on xavier's call.
		AppStartSupport.await("xavier ringing", () -> app.getString(R.string.tCallStateIncoming).equals(status.getText().toString()));
		// Sliding to the left edge declines, as in the single incoming call test.
		BriaApplicationIncomingCallTest.slide(activity.findViewById(R.id.call_screen_answer_panel), 0);
		AppStartSupport.await("xavier turned down", () -> ended.size() == 1 && Controllers.get().phone.getCallCount() == 1);
		assertEquals("486", ended.get(0));
		// After the decline, ulla's call is active again and still connected.
		CallData ulla = Controllers.get().phone.getActiveCall();
		assertEquals("ulla", ulla.getRemoteUser());
		assertEquals(ECallStates.STATE_CONNECTED, ulla.getCallState());
		assertEquals(app.getString(R.string.tCallStateConnected), status.getText().toString());

		activity.findViewById(R.id.call_screen_end_call).performClick();
		AppStartSupport.await("ulla's call ended", () -> ended.size() == 2 && Controllers.get().phone.getCallCount() == 0);
		assertEquals("200", ended.get(1));
	}
}
