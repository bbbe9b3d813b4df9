/*
 * Drives the started app through its own paths. The licence and settings are set, a SIP account is
 * created from a template and awaited until registered, and a second SDK account on the app's own
 * SIP phone plays the number. A dynamic-proxy handler on that account records each incoming
 * message as text. The conversation screen is opened through the screen manager with argument
 * keys, text is typed into its input and sent with its button. Each step is checked by polling IM
 * data with AppStartSupport.await, which takes a label for the condition it waits on.
 */
package com.lanvino.common.controller.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.EditText;

import com.counterpath.sdk.SipAccount;
import com.counterpath.sdk.SipAccountApi;
import com.counterpath.sdk.SipInstantMessageApi;
import com.counterpath.sdk.handler.SipInstantMessageHandler;
import com.counterpath.sdk.pb.Im.ImEvents;
import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData;
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable;
import com.lanvino.outside.store.AppStore;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.main.im.ConvPresenter;
import com.lanvino.voip.ui.main.misc.EScreenList;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * SMS over SIP on the started app (own JVM, see pom) with alice's SIP account taking SMS: the
 * conversation screen opened on a number starts its SMS conversation, a text sent with its send
 * button reaches the number's own account on the SDK stand-in and the sent state, and the number's
 * answer is stored in the same conversation; once the number has no account here, a text is kept
 * for it.
 */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationSipSmsTest {

	@Test
	public void anSmsConversationWithANumberSendsAndReceives() throws Exception {
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		AppStartSupport.createStartedService(AppStartSupport.startedApp());
		Controllers controllers = Controllers.get();
		controllers.settings.set(ESetting.Sms, true);
		AccountTemplate template = AppStartSupport.sipTemplate("alice");
		// With IsSMS set on the template, the account created from it takes SMS, alongside the Sms
		// setting turned on for the app.
		template.set(EAccountSetting.IsSMS, true);
		Account alice = controllers.accounts.createAccount(template).account;
		controllers.accounts.enableAccount(alice);
		AppStartSupport.await("alice registered", () -> alice.getState() == ERegistrationState.Registered);
		IImData imData = controllers.im.getImData();
		com.counterpath.sdk.pb.Account.AccountSettings number = new com.counterpath.sdk.pb.Account.AccountSettings(); // the far end, another client of the server
		number.setUsername("5551234");
		number.setDomain("example.com");
		// The far end is a second account on the SIP phone taken from the first value of the stack
		// observable, so both ends share the app's SDK phone.
		SipAccount farEnd = SipAccountApi.get(SipStackManagerInstanceObservable.getObservable().blockingFirst().getSipPhone()).newAccount(number);
		farEnd.enable();
		SipInstantMessageApi.get(farEnd).acceptMimeType(1);
		List<String> got = new CopyOnWriteArrayList<>();
		// Through the proxy only onIncomingInstantMessageEvent is handled; any other call,
		// whatever its method, returns null.
		SipInstantMessageApi.get(farEnd).addHandler((SipInstantMessageHandler) Proxy.newProxyInstance(SipInstantMessageHandler.class.getClassLoader(),
				new Class<?>[]{SipInstantMessageHandler.class}, (proxy, method, a) -> {
					if (method.getName().equals("onIncomingInstantMessageEvent")) {
						// The second argument is the event, and each entry reads type, sender
						// address and content, as asserted below.
						ImEvents.IncomingInstantMessageEvent in = (ImEvents.IncomingInstantMessageEvent) a[1];
						got.add(in.getMessageType() + " from " + in.getFrom().getAddress() + ": " + in.getContent());
					}
					return null;
				}));

		// the conversation screen opened on a number, as the call log's "send SMS" opens it
		Bundle args = new Bundle();
		args.putString("KEY_ACCOUNT", alice.getNickname());
		args.putInt("CONVERSATION_TYPE", 3);
		args.putStringArrayList("SMS_NUMBERS", new ArrayList<>(Collections.singletonList("5551234")));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.getNewScreenManager().flow(args).goTo(EScreenList.CONVERSATION);
		AppStartSupport.await("the SMS conversation", () -> imData.getAllSmsConversationsByModTime().size() == 1);
		ImConversationData conversation = imData.getAllSmsConversationsByModTime().get(0);
		assertEquals(3, conversation.getType());
		// The remote key pairs alice's address with the number qualified by her domain.
		assertEquals(BuddyKeyUtils.getNewBuddyKey(EAccountType.Sip, "alice@example.com", "5551234@example.com"), conversation.getRemoteKey());

		// Typing waits until the screen's presenter shows this conversation, compared by the id
		// bundle from idOf.
		AppStartSupport.await("the conversation open", () -> BriaGraph.INSTANCE.getPresenterManager()
				.getPresenter(ConvPresenter.class, EScreenList.CONVERSATION).isSameId(idOf(conversation)));
		((EditText) main.findViewById(R.id.conv_screen_input)).setText("On my way");
		main.findViewById(R.id.conv_screen_send).performClick();
		// The null check covers the time before the sent text is stored; only after that is its
		// status read.
		AppStartSupport.await("the text sent", () -> imData.getLastMessageForConversation(conversation.getId()) != null
				&& imData.getLastMessageForConversation(conversation.getId()).getStatus() == 2);
		assertEquals(Collections.singletonList("SMS from sip:alice@example.com: On my way"), got);

		// The far end answers to alice's address with type SMS, the same type her text arrived
		// with.
		SipInstantMessageApi.get(farEnd).sendMessage("sip:alice@example.com", "See you", 1, "SMS");
		AppStartSupport.await("the answer stored", () -> "See you".equals(imData.getLastMessageForConversation(conversation.getId()).getMessage()));
		InstantMessageData answer = imData.getLastMessageForConversation(conversation.getId());
		assertTrue(answer.getStatus() == 10 || answer.getStatus() == 11); // incoming, read once shown
		// There is still one SMS conversation, so the answer joined the existing one instead of
		// starting another.
		assertEquals(1, imData.getAllSmsConversationsByModTime().size());

		// Disabling the far end leaves the number without an account here. The text sent next is
		// checked both in IM data, with status 2, and in the messages the SDK keeps for the
		// number's address.
		farEnd.disable();
		((EditText) main.findViewById(R.id.conv_screen_input)).setText("Call me");
		main.findViewById(R.id.conv_screen_send).performClick();
		AppStartSupport.await("the text kept", () -> "Call me".equals(imData.getLastMessageForConversation(conversation.getId()).getMessage())
				&& imData.getLastMessageForConversation(conversation.getId()).getStatus() == 2);
		assertEquals(Collections.singletonList("Call me"), SipInstantMessageApi.getKeptMessages("5551234@example.com"));
	}

	/**
	 * Builds the bundle that isSameId compares against, with the conversation's id under
	 * CONVERSATION_ID.
	 */
	private static Bundle idOf(ImConversationData conversation) {
		Bundle id = new Bundle();
		id.putLong("CONVERSATION_ID", conversation.getId());
		return id;
	}
}
