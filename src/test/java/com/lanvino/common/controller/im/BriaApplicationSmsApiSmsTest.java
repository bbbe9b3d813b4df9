/*
 * Creates an SMS-API account with its own domain on the server held in SERVER and waits for
 * registration. It then connects a peer session for the number, which collects every item the
 * server notifies it of. The conversation screen is opened on the number and a text is sent from
 * its input. The test waits for the peer to hear the text, then for the stored message's status.
 * The peer then syncs an answer item, which must become the last message of the same conversation.
 */
package com.lanvino.common.controller.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.EditText;

import com.counterpath.sdk.SipRemoteSync;
import com.counterpath.sdk.SipRemoteSyncApi;
import com.counterpath.sdk.android.SipPhoneAndroid;
import com.counterpath.sdk.handler.SipRemoteSyncHandler;
import com.counterpath.sdk.pb.Remotesync;
import com.counterpath.sdk.pb.WebSocketSettings;
import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.outside.store.AppStore;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.main.im.ConvPresenter;
import com.lanvino.voip.ui.main.misc.EScreenList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * SMS over an SMS-API account of the started app (own JVM, see pom), under a domain of its own, its
 * server the SDK stand-in's in-process one: an SMS typed in the conversation screen on a number goes
 * through the account to the number (another SMS-API user of that server), is marked sent, and the
 * number's answer lands in the same conversation.
 */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationSmsApiSmsTest {

	/**
	 * Shared by the account template and peer, so both sessions use the same server.
	 */
	private static final String SERVER = "wss://127.0.0.1/smsapi";

	@Test
	public void anSmsGoesThroughTheAccountIsMarkedSentAndTheAnswerLandsInTheSameConversation() throws Exception {
		// Set on the application's Settings before the service is created below.
		Settings.get(RuntimeEnvironment.getApplication()).set(ESetting.FeatureRemoteSync, true);
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		AppStartSupport.createStartedService(AppStartSupport.startedApp());
		Controllers.get().settings.set(ESetting.Sms, true);
		AccountTemplate template = new AccountTemplate("sms", EAccountType.SmsApi, EAccTemplateType.Generic);
		template.set(EAccountSetting.UserName, "15550142");
		template.set(EAccountSetting.Domain, "txt.fjord.test");
		template.set(EAccountSetting.RemoteSyncServer, SERVER);
		template.set(EAccountSetting.RemoteSyncPassword, "secret");
		Account sms = Controllers.get().accounts.createAccount(template).account;
		AppStartSupport.await("the SMS-API account registered", () -> sms.getState() == ERegistrationState.Registered);
		// Filled by the peer's notification handler and polled by the test thread, hence a
		// thread-safe list.
		List<Remotesync.RemoteSyncItem> heard = new CopyOnWriteArrayList<>();
		SipRemoteSync number = peer("tel:5550233", heard);
		IImData imData = Controllers.get().im.getImData();

		// the conversation screen opened on the number, as the call log's "send SMS" opens it
		Bundle args = new Bundle();
		args.putString("KEY_ACCOUNT", sms.getNickname());
		args.putInt("CONVERSATION_TYPE", 4);
		// The number goes in bare, while the answer below addresses the account with a tel: prefix
		// on the number.
		args.putStringArrayList("SMS_NUMBERS", new ArrayList<>(Collections.singletonList("5550233")));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.getNewScreenManager().flow(args).goTo(EScreenList.CONVERSATION);
		AppStartSupport.await("the SMS conversation", () -> imData.getAllSmsConversationsByModTime().size() == 1);
		ImConversationData conversation = imData.getAllSmsConversationsByModTime().get(0);
		Bundle id = new Bundle();
		id.putLong("CONVERSATION_ID", conversation.getId());
		// This id bundle is what isSameId compares, so typing starts only once this conversation
		// is on screen.
		AppStartSupport.await("the conversation open", () -> BriaGraph.INSTANCE.getPresenterManager()
				.getPresenter(ConvPresenter.class, EScreenList.CONVERSATION).isSameId(id));
		((EditText) main.findViewById(R.id.conv_screen_input)).setText("On my way");
		main.findViewById(R.id.conv_screen_send).performClick();
		// The peer must hear an item with this content and state 1 before the stored status is
		// checked.
		AppStartSupport.await("the number got it", () -> heard.stream().anyMatch(i -> "On my way".equals(i.getContent()) && i.getState() == 1));
		AppStartSupport.await("marked sent", () -> imData.getLastMessageForConversation(conversation.getId()).getStatus() == 2);

		Remotesync.RemoteSyncItem answer = new Remotesync.RemoteSyncItem();
		// Unique and client IDs share one value, and the conversation ID joins the number's tel
		// account and the account's username. From and to are bare numbers.
		answer.setUniqueID("a1");
		answer.setClientID("a1");
		answer.setConversationID("tel:5550233:15550142");
		answer.setAccount("tel:5550233");
		answer.setFrom("5550233");
		answer.setTo("15550142");
		answer.setContent("See you");
		answer.setItemType(2);
		answer.setClientTimestamp(System.currentTimeMillis());
		number.syncItem(answer);
		// Only the content is matched while waiting; the status is read afterwards from the same
		// last message.
		AppStartSupport.await("the answer in the conversation", () -> "See you".equals(imData.getLastMessageForConversation(conversation.getId()).getMessage()));
		int status = imData.getLastMessageForConversation(conversation.getId()).getStatus();
		assertTrue(status == 10 || status == 11); // incoming, read once shown
		// There is still one SMS conversation, so the answer was matched to the one the screen
		// started.
		assertEquals(1, imData.getAllSmsConversationsByModTime().size());
	}

	/** Another SMS-API user's session on the same server, keeping the items it hears of. */
	static SipRemoteSync peer(String account, List<Remotesync.RemoteSyncItem> heard) {
		// The session runs on a new SipPhoneAndroid for the application, not on the phone the
		// app's account uses.
		SipRemoteSync session = SipRemoteSyncApi.get(new SipPhoneAndroid(RuntimeEnvironment.getApplication()))
				.Create(new SipRemoteSyncHandler.SipRemoteSyncAdapter() {
					@Override public void onNotificationUpdate(SipRemoteSync sync, Remotesync.RemoteSyncEvents.NotificationUpdateEvent e) {
						// Every item of each notification update is appended to the caller's list.
						heard.addAll(e.getItemsList());
					}
				});
		Remotesync.RemoteSyncSettings settings = new Remotesync.RemoteSyncSettings();
		WebSocketSettings webSocket = new WebSocketSettings();
		webSocket.setWebSocketURL(SERVER);
		settings.setWebSocketSettings(webSocket);
		settings.setAccounts(Collections.singletonList(account));
		// Settings are configured before Connect, with SERVER as the WebSocket URL and the given
		// account as the only account.
		session.ConfigureSettings(settings);
		session.Connect();
		return session;
	}
}
