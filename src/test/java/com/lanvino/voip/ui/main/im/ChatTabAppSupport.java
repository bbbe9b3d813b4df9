package com.lanvino.voip.ui.main.im;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.counterpath.sdk.XmppAccount;
import com.counterpath.sdk.XmppApiChat;
import com.counterpath.sdk.android.SipPhoneAndroid;
import com.counterpath.sdk.handler.XmppChatHandler;
import com.counterpath.sdk.pb.Xmpp;
import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.contacts.buddy.AddNewXmppBuddyResult;
import com.lanvino.common.controller.contacts.buddy.XmppBuddy;
import com.lanvino.common.controller.contacts.local.Contact;
import com.lanvino.common.controller.contacts.local.data.PhoneNumber;
import com.lanvino.common.controller.im.BuddyKeyUtils;
import com.lanvino.common.controller.im.ImData;
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData;
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.outside.store.AppStore;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Support for the chat tab's and the conversation screen's tests (each a BriaApplication*Test): the
 * app licensed for IM & presence with alice@example.com registered over XMPP, the main activity on
 * the chat tab, and other users' clients straight on the SDK stand-in.
 */
final class ChatTabAppSupport {

	private ChatTabAppSupport() {
	}

	/**
	 * The started app and its service, licensed for IM & presence (bought here once the app is made; a test whose job
	 * goes through the start's own read of it names AppStartSupport.ImPresenceBoughtApp).
	 */
	static void licensedApp() throws Exception {
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		AppStore.get().setPurchasedForTest(EBillingItem.IMPSFeature.getProductId(), true);
		AppStartSupport.createStartedService(AppStartSupport.startedApp());
	}

	/** user@example.com over XMPP, registered. */
	static Account xmppAccount(String user) {
		AccountTemplate template = new AccountTemplate("test", EAccountType.Xmpp, EAccTemplateType.Generic);
		template.set(EAccountSetting.UserName, user);
		template.set(EAccountSetting.Domain, "example.com");
		Account account = Controllers.get().accounts.createAccount(template).account;
		Controllers.get().accounts.enableAccount(account);
		AppStartSupport.await(user + " registered", () -> account.getState() == ERegistrationState.Registered);
		return account;
	}

	/** user@example.com over SIP taking SMS, named so, registered (with SMS on in the app). */
	static Account smsAccount(String name, String user) {
		Controllers.get().settings.set(ESetting.Sms, true);
		AccountTemplate template = AppStartSupport.sipTemplate(user);
		template.set(EAccountSetting.AccountName, name);
		template.set(EAccountSetting.IsSMS, true);
		Account account = Controllers.get().accounts.createAccount(template).account;
		Controllers.get().accounts.enableAccount(account);
		AppStartSupport.await(user + " registered", () -> account.getState() == ERegistrationState.Registered);
		return account;
	}

	/** A phone book contact (first and last name) with the number (the test's contacts provider set up first); its id. */
	static String contact(String name, String number) {
		Contact contact = new Contact(Contact.Type.LOCAL, "");
		contact.setDisplayName(name);
		contact.setFirstName(name.split(" ")[0]);
		contact.setLastName(name.split(" ")[1]);
		contact.getPhones().add(new PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, Phone.TYPE_MOBILE, number));
		return BriaGraph.INSTANCE.getContactsApi().createContact(contact).blockingGet();
	}

	/** The user's roster entry in the account, added as a buddy named so. */
	static XmppBuddy buddy(Account account, String user, String name) {
		String jid = user + "@example.com";
		assertEquals(AddNewXmppBuddyResult.OK, Controllers.get().buddy.addXmppBuddy(account, jid, name));
		AppStartSupport.await(name + " a buddy", () -> find(jid) != null);
		return find(jid);
	}

	private static XmppBuddy find(String jid) {
		for (XmppBuddy buddy : Controllers.get().buddy.getXmppBuddies()) if (jid.equals(buddy.getImAddress())) return buddy;
		return null;
	}

	/** A conversation of alice@example.com (over XMPP: type 1) with the peer, kept in IM data with the messages he sent. */
	static ImConversationData conversation(int type, String peer, String... messages) {
		ImData imData = Controllers.get().im.getImData();
		long now = System.currentTimeMillis();
		String key = BuddyKeyUtils.getNewBuddyKey(type == 1 ? EAccountType.Xmpp : EAccountType.Sip, "alice@example.com", peer);
		ImConversationData conversation = new ImConversationData.ImConversationDataBuilder().setAccountId("alice@example.com")
				.setType(type).setParticipants(key).setRemoteKey(key).setDisplayName(peer).setModTime(now).createImConversationData();
		imData.addConversation(conversation);
		for (String message : messages) {
			imData.addMessage(new InstantMessageData.InstantMessageDataBuilder().setConversationId(conversation.getId()).setRemoteAddress(peer)
					.setMessage(message).setStatus(10).setTime(now).setModTime(now).createInstantMessageData());
		}
		return conversation;
	}

	/** The app's main activity on the chat tab. */
	static MainActivity chatTab() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_tab_chat).performClick();
		return main;
	}

	/** Presses the item of the toolbar that the screen on show (or the dialog over it) holds. */
	static void press(View shown, int item) {
		((Toolbar) shown.findViewById(R.id.screen_toolbar)).getMenu().performIdentifierAction(item, 0);
	}

	/** Taps the row of the list (the picker's, the conversations') that shows the text, once it is there. */
	static void tap(View shown, int list, String text) {
		ListView rows = shown.findViewById(list);
		AppStartSupport.await(text + " listed", () -> position(rows, text) >= 0);
		int position = position(rows, text);
		rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
	}

	/** The conversation screen opened from the chat tab's row that starts with the text; its message list. */
	static RecyclerView opened(MainActivity main, String row) {
		tap(main.findViewById(R.id.main_coordinator_container), R.id.conversation_list, row);
		AppStartSupport.await("the conversation open", () -> main.findViewById(R.id.conv_screen_messages) != null);
		return main.findViewById(R.id.conv_screen_messages);
	}

	/** The message row that shows the text, once it is on the screen. */
	static View message(RecyclerView messages, String text) {
		AppStartSupport.await(text + " on the screen", () -> messageRow(messages, text) != null);
		return messageRow(messages, text);
	}

	private static View messageRow(RecyclerView messages, String text) {
		for (int i = 0; i < messages.getChildCount(); i++) {
			if (texts(messages.getChildAt(i)).contains(text)) return messages.getChildAt(i);
		}
		return null;
	}

	/** Long-clicks the conversation row that starts with the text and picks the option offered so. */
	static void option(View shown, String row, String option) {
		ListView rows = shown.findViewById(R.id.conversation_list);
		AppStartSupport.await(row + " listed", () -> position(rows, row) >= 0 && rows.getChildCount() == rows.getCount());
		int position = position(rows, row);
		rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(position), position, position);
		ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		shadowOf(options).performItemClick(position(options, option));
	}

	/** The texts that the views under the root show. */
	static List<String> texts(View root) {
		List<String> texts = new ArrayList<>();
		if (root instanceof TextView) texts.add(((TextView) root).getText().toString());
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
		return texts;
	}

	private static int position(ListView rows, String text) {
		for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++) {
			if (rows.getAdapter().getItem(i).toString().startsWith(text)) return i;
		}
		return -1;
	}

	/** Another user's XMPP client straight on the stand-in, keeping the messages it hears. */
	static final class Peer {
		final List<String> heard = new CopyOnWriteArrayList<>();
		final XmppApiChat chat;

		Peer(String user) {
			Xmpp.XmppAccountSettings settings = new Xmpp.XmppAccountSettings();
			settings.setUsername(user);
			settings.setDomain("example.com");
			XmppAccount account = XmppAccount.create(new SipPhoneAndroid(RuntimeEnvironment.getApplication()), settings);
			chat = XmppApiChat.get(account);
			chat.addHandler((XmppChatHandler) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{XmppChatHandler.class},
					(proxy, method, args) -> {
						if (method.getDeclaringClass() == Object.class) return method.getName().equals("equals") ? proxy == args[0] : System.identityHashCode(proxy);
						if (method.getName().equals("onNewMessage")) heard.add(((com.counterpath.sdk.pb.Xmppchat.XmppChatEvents.NewMessageEvent) args[1]).getMessageContent());
						return null;
					}));
			account.enable();
		}
	}
}
