package com.lanvino.voip.ui.main.im;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.counterpath.sdk.XmppAccount;
import com.counterpath.sdk.XmppApiChat;
import com.counterpath.sdk.XmppChat;
import com.counterpath.sdk.android.SipPhoneAndroid;
import com.counterpath.sdk.pb.Xmpp;
import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.im.IImData;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.outside.store.AppStore;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Messages read in the open conversation (own JVM, see pom), alice on XMPP and bob straight on the
 * SDK stand-in: bob's message counts on the chat tab's badge until alice opens his conversation from
 * the tab; then it is read, and so is his next one, which arrives on the open screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationConversationReadTest {

	@Test
	public void messagesTheOpenConversationShowsAreRead() throws Exception {
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		AppStore.get().setPurchasedForTest(EBillingItem.IMPSFeature.getProductId(), true);
		AppStartSupport.createStartedService(AppStartSupport.startedApp());
		AccountTemplate template = new AccountTemplate("test", EAccountType.Xmpp, EAccTemplateType.Generic);
		template.set(EAccountSetting.UserName, "alice");
		template.set(EAccountSetting.Domain, "example.com");
		Account alice = Controllers.get().accounts.createAccount(template).account;
		AppStartSupport.await("alice registered", () -> alice.getState() == ERegistrationState.Registered);
		IImData imData = Controllers.get().im.getImData();
		Xmpp.XmppAccountSettings settings = new Xmpp.XmppAccountSettings();
		settings.setUsername("bob");
		settings.setDomain("example.com");
		XmppAccount bob = XmppAccount.create(new SipPhoneAndroid(RuntimeEnvironment.getApplication()), settings);
		bob.enable();
		XmppChat toAlice = XmppApiChat.get(bob).newChat();
		toAlice.addParticipant("alice@example.com");
		toAlice.start();

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView badge = main.findViewById(R.id.main_tab_chat_badge);
		toAlice.sendMessage("Lunch at noon?");
		AppStartSupport.await("bob's message on the badge", () -> badge.getVisibility() == View.VISIBLE && "1".contentEquals(badge.getText()));
		main.findViewById(R.id.main_tab_chat).performClick();
		ListView chats = main.findViewById(R.id.conversation_list);
		AppStartSupport.await("bob's chat listed", () -> chats.getCount() == 1 && chats.getChildCount() == 1);
		chats.performItemClick(chats.getChildAt(0), 0, 0);
		long id = imData.getAllImConversationsByModTime().get(0).getId();
		AppStartSupport.await("his message read", () -> imData.getNumberOfUnreadMessagesForConversation(id) == 0 && badge.getVisibility() == View.GONE);

		toAlice.sendMessage("At the pier");
		RecyclerView messages = main.findViewById(R.id.conv_screen_messages);
		AppStartSupport.await("his next one shown", () -> messages.getAdapter().getItemCount() == 3); // a day's divider and both
		AppStartSupport.await("and read", () -> imData.getNumberOfUnreadMessagesForConversation(id) == 0 && imData.getNumberOfUnreadMessages() == 0);
		AppStartSupport.await("no badge", () -> badge.getVisibility() == View.GONE);
		assertEquals("At the pier", imData.getLastMessageForConversation(id).getMessage());
	}
}
