/*
 * Exercises an incoming call through CallActivity. Alice's account is created from a SIP template
 * and awaited until Registered, and an SDK handler collects the SIP response code of each
 * conversation that ends. ring makes bob call and builds the call screen from the started intent;
 * slide drags the answer panel to its left edge to decline or to its right edge to answer. The
 * first call must end with 486 and leave no call; the second must connect, with the panel hidden.
 */
package com.lanvino.voip.ui.call;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.counterpath.sdk.SipConversation;
import com.counterpath.sdk.SipConversationApi;
import com.counterpath.sdk.handler.SipConversationHandler;
import com.counterpath.sdk.pb.Conversation.ConversationEvents;
import com.lanvino.common.AppStartSupport;
import com.lanvino.common.BriaApplication;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.Accounts;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.outside.store.AppStore;
import com.lanvino.voip.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A call coming in to the started app, through the call UI (runs in the app-start JVM, see pom). */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationIncomingCallTest {

	/**
	 * With the licence a paid subscription gives, alice@example.com registers. A call to her opens
	 * the call UI ringing: turned down on its answer panel it ends busy (486); the next one,
	 * answered there, connects.
	 */
	@Test
	public void anIncomingCallOpensTheCallUiAndIsDeclinedOrAnswered() throws Exception {
		BriaApplication app = AppStartSupport.startedApp();
		AppStartSupport.createStartedService(app);
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		AccountTemplate template = AppStartSupport.sipTemplate("alice");
		Account alice = Accounts.get(app).createAccount(template).account;
		// Calls are placed only after alice reaches Registered; the SDK conversation API is taken
		// from her account after that.
		AppStartSupport.await("alice registered", () -> alice.getState() == ERegistrationState.Registered);
		SipConversationApi calls = SipConversationApi.get(alice.getSdkSipAccount());
		// The handler appends while await's condition reads the size and elements; a
		// CopyOnWriteArrayList gives each read a consistent snapshot.
		List<Integer> endCodes = new CopyOnWriteArrayList<>();
		calls.addHandler(new SipConversationHandler.SipConversationHandlerAdapter() {
			@Override
			public void onConversationEnded(SipConversation conversation, ConversationEvents.ConversationEndedEvent e) {
				endCodes.add(e.getSipResponseCode());
			}
		});

		CallActivity activity = ring(app, calls);
		slide(activity.findViewById(R.id.call_screen_answer_panel), 0);
		// Waiting on both conditions covers the end event and the controller's removal of the
		// call, whichever comes later.
		AppStartSupport.await("declined", () -> endCodes.size() == 1 && Controllers.get().phone.getCallCount() == 0);
		// The cast picks assertEquals(long, long) for the Integer element.
		assertEquals(486, (int) endCodes.get(0));

		activity = ring(app, calls);
		View panel = activity.findViewById(R.id.call_screen_answer_panel);
		// Dragging to x = width, the right edge, answers; x = 0 declined the first call.
		slide(panel, panel.getWidth());
		AppStartSupport.await("answered", () -> Controllers.get().phone.getActiveCall().getCallState() == ECallStates.STATE_CONNECTED);
		assertEquals(app.getString(R.string.tCallStateConnected), ((TextView) activity.findViewById(R.id.call_screen_status)).getText().toString());
		assertEquals(View.GONE, panel.getVisibility());
	}

	/** Bob calls: the call UI opens on the ringing call. */
	private static CallActivity ring(BriaApplication app, SipConversationApi calls) {
		// Each call starts a new CallActivity, so the caller gets a fresh screen for each ring.
		calls.receiveCall("sip:bob@example.com");
		AppStartSupport.await("the call UI", () -> shadowOf(app).peekNextStartedActivity() != null);
		CallActivity activity = Robolectric.buildActivity(CallActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertEquals(app.getString(R.string.tCallStateIncoming), ((TextView) activity.findViewById(R.id.call_screen_status)).getText().toString());
		return activity;
	}

	/** Drags the answer panel's handle from its middle to x. */
	static void slide(View panel, float x) {
		// All three events carry time 0 and the panel's vertical middle; only x changes between
		// the down and the move.
		float y = panel.getHeight() / 2f;
		panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, panel.getWidth() / 2f, y, 0));
		panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0));
		panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}
}
