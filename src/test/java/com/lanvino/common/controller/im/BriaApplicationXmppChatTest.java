/*
 * setUp starts the app with the subscription and IM licences and registers the alice XMPP account.
 * It builds bob's account and chat API on a separate SDK phone, with a proxy handler that records
 * each chat event bob receives. The test has bob start a chat and send, checks the stored
 * conversation, then opens the conversation screen by its id and drives its input and send button.
 * heard waits for the first recorded event of a name and returns it. Typing on bob's side is
 * checked through the visibility of the screen's typing view.
 */
package com.lanvino.common.controller.im;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.counterpath.sdk.XmppAccount;
import com.counterpath.sdk.XmppApiChat;
import com.counterpath.sdk.XmppChat;
import com.counterpath.sdk.android.SipPhoneAndroid;
import com.counterpath.sdk.handler.XmppChatHandler;
import com.counterpath.sdk.pb.Xmpp;
import com.counterpath.sdk.pb.Xmppchat.XmppChatEvents;
import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData;
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.outside.store.AppStore;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.main.misc.EScreenList;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * One-to-one IM over XMPP on the started app licensed for IM & presence (own JVM, see pom), with
 * alice registered in the app and bob's client straight on the SDK stand-in: bob's message starts a
 * conversation in IM data; in its conversation screen alice's typing reaches bob, her answer reaches
 * him and is marked delivered, and bob's typing shows.
 */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationXmppChatTest {

	private IImData mImData;
	private XmppApiChat mBob;
	/**
	 * Each entry holds a handler method name and its second argument, the event.
	 */
	private final List<Object[]> mBobHeard = new CopyOnWriteArrayList<>();

	@Before
	public void setUp() throws Exception {
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		AppStore.get().setPurchasedForTest(EBillingItem.IMPSFeature.getProductId(), true); // bought before the start that reads it
		AppStartSupport.createStartedService(AppStartSupport.startedApp());
		Controllers controllers = Controllers.get();
		AccountTemplate template = new AccountTemplate("test", EAccountType.Xmpp, EAccTemplateType.Generic);
		template.set(EAccountSetting.UserName, "alice");
		template.set(EAccountSetting.Domain, "example.com");
		Account alice = controllers.accounts.createAccount(template).account;
		AppStartSupport.await("alice registered", () -> alice.getState() == ERegistrationState.Registered);
		mImData = controllers.im.getImData();

		Xmpp.XmppAccountSettings settings = new Xmpp.XmppAccountSettings();
		settings.setUsername("bob");
		settings.setDomain("example.com");
		// bob's account runs on a new SipPhoneAndroid for the application rather than on the app's
		// own phone.
		XmppAccount bob = XmppAccount.create(new SipPhoneAndroid(RuntimeEnvironment.getApplication()), settings);
		mBob = XmppApiChat.get(bob);
		mBob.addHandler((XmppChatHandler) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{XmppChatHandler.class},
				(proxy, method, args) -> {
					// equals and hashCode on the proxy are answered by identity instead of being
					// recorded; returning null for them would fail when unboxed to a primitive.
					if (method.getDeclaringClass() == Object.class) return method.getName().equals("equals") ? proxy == args[0] : System.identityHashCode(proxy);
					mBobHeard.add(new Object[]{method.getName(), args[1]});
					return null;
				}));
		bob.enable();
	}

	@Test
	public void bobsMessageStartsAConversationAlicesAnswerFromTheScreenIsDeliveredAndTypingIsToldBothWays() {
		XmppChat toAlice = bobsChatWithAlice();
		toAlice.sendMessage("Lunch at noon?");
		// The conversation and its message are awaited separately, since the conversation may
		// exist before the message is stored.
		AppStartSupport.await("bob's conversation", () -> mImData.getAllImConversationsByModTime().size() == 1);
		ImConversationData conversation = mImData.getAllImConversationsByModTime().get(0);
		AppStartSupport.await("bob's message stored", () -> mImData.getLastMessageForConversation(conversation.getId()) != null);
		InstantMessageData received = mImData.getLastMessageForConversation(conversation.getId());
		assertEquals("Lunch at noon?", received.getMessage());
		assertEquals(10, received.getStatus());

		// alice answers in the conversation screen: bob hears her typing, then her answer, which is delivered
		Bundle args = new Bundle();
		// Only the conversation id is passed, unlike the SMS screens opened by account and number.
		args.putLong("CONVERSATION_ID", conversation.getId());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.getNewScreenManager().flow(args).goTo(EScreenList.CONVERSATION);
		View typing = main.findViewById(R.id.conv_screen_typing);
		RecyclerView messages = main.findViewById(R.id.conv_screen_messages);
		AppStartSupport.await("bob's message on the screen", () -> messages.getAdapter().getItemCount() > 0);
		((EditText) main.findViewById(R.id.conv_screen_input)).setText("Yes, see you");
		// Setting the text alone, without sending, must tell bob that alice is composing, with
		// state 2 in the first composing event heard.
		assertEquals(2, this.<XmppChatEvents.IsComposingMessageEvent>heard("onIsComposingMessage").getState());
		main.findViewById(R.id.conv_screen_send).performClick();
		// Delivery is read from the stored status, and bob's side is then checked for the same
		// text from alice's address.
		AppStartSupport.await("the answer delivered", () -> mImData.getLastMessageForConversation(conversation.getId()).getStatus() == 4);
		XmppChatEvents.NewMessageEvent heard = heard("onNewMessage");
		assertEquals("Yes, see you", heard.getMessageContent());
		assertEquals("alice@example.com", heard.getFrom());
		assertEquals(1, mImData.getAllImConversationsByModTime().size());

		// bob's composing calls are checked only through the typing view: it is shown after the
		// first call and gone after the second.
		toAlice.setComposingMessage(15, 15);
		AppStartSupport.await("bob typing shown", () -> typing.getVisibility() == View.VISIBLE);
		toAlice.setComposingMessage(0, 0);
		AppStartSupport.await("bob stopped typing", () -> typing.getVisibility() == View.GONE);
	}

	/**
	 * Creates a chat with alice as participant and starts it before it is used to send.
	 */
	private XmppChat bobsChatWithAlice() {
		XmppChat chat = mBob.newChat();
		chat.addParticipant("alice@example.com");
		chat.start();
		return chat;
	}

	/**
	 * Waits until any event of that name has been recorded, then returns the first one, cast to
	 * the caller's type, so a later event of the same name is never returned.
	 */
	@SuppressWarnings("unchecked")
	private <E> E heard(String event) {
		AppStartSupport.await(event, () -> mBobHeard.stream().anyMatch(e -> e[0].equals(event)));
		return (E) mBobHeard.stream().filter(e -> e[0].equals(event)).findFirst().get()[1];
	}
}
