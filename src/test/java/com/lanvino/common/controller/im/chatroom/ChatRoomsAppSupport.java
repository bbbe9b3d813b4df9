/*
 * Base for the chat room tests. setUp starts the app, marks the annual subscription and the IMPS
 * feature as bought, turns presence on, takes the chat API, room API and room repository from the
 * controllers, and registers alice. setUp must run first, because every helper reads the fields it
 * fills. register and join wait until the app reports registration or an active room;
 * chatWithCarol and openBobsChatWithLink store IM data and read it back or show it. Remote drives
 * a second client directly on the SDK and records each multi-user chat callback, which await and
 * chat look up by name.
 */
package com.lanvino.common.controller.im.chatroom;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.counterpath.sdk.XmppAccount;
import com.counterpath.sdk.XmppApiMultiUserChat;
import com.counterpath.sdk.XmppMultiUserChat;
import com.counterpath.sdk.android.SipPhoneAndroid;
import com.counterpath.sdk.handler.XmppMultiUserChatHandler;
import com.counterpath.sdk.pb.Xmpp;
import com.counterpath.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents;
import com.lanvino.common.AppStartSupport;
import com.lanvino.common.BriaApplication;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.im.BuddyKeyUtils;
import com.lanvino.common.controller.im.IChatApi;
import com.lanvino.common.controller.im.ImData;
import com.lanvino.common.controller.im.chatroom.joinedroom.JoinedRoomData;
import com.lanvino.common.controller.im.roomdb.ChatRoomRepo;
import com.lanvino.common.controller.im.roomdb.LocalRoomInfo;
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom;
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomAnonymousMode;
import com.lanvino.common.controller.im.roomdb.entities.Message;
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData;
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.im.Participant;
import com.lanvino.common.util.im.ParticipantsSet;
import com.lanvino.outside.store.AppStore;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Before;
import org.robolectric.Robolectric;

/**
 * Support for the persistent chat room tests (each a BriaApplication*Test, so each starts the app in a JVM of its own):
 * the jobs through ChatApi's room API as the started app reaches it
 * (Controllers → IM controller → ChatApi), with alice@example.com registered on the SDK stand-in;
 * the rooms' other party is another user's client straight on the stand-in.
 */
public abstract class ChatRoomsAppSupport {

	static final String SERVICE = "@conference.example.com";

	BriaApplication mApp;
	IChatApi mChat;
	ChatRoomApi mRooms;
	ChatRoomRepo mRepo;
	Account mAlice;

	@Before
	public void setUp() {
		mApp = AppStartSupport.startedApp();
		// These are the two purchases that license the app and grant the IMPS feature.
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		AppStore.get().setPurchasedForTest(EBillingItem.IMPSFeature.getProductId(), true);
		Controllers.get().settings.set(ESetting.ImPresence, true);
		mChat = Controllers.get().im.getChatApi();
		mRooms = mChat.getChatRoomApi();
		mRepo = Controllers.get().im.getImData().getChatRoomRepo();
		// alice is registered last, because register's wait calls mChat, which must already be
		// set.
		mAlice = register("alice");
	}

	Account register(String user) {
		AccountTemplate template = new AccountTemplate("test", EAccountType.Xmpp, EAccTemplateType.Generic);
		template.set(EAccountSetting.UserName, user);
		template.set(EAccountSetting.Domain, "example.com");
		template.set(EAccountSetting.Password, "secret");
		Account account = Controllers.get().accounts.createAccount(template).account;
		Controllers.get().accounts.enableAccount(account);
		// The null check comes first, so the capability is asked only once the SDK account exists.
		AppStartSupport.await(user + " registered with the conference service",
				() -> account.getSdkXmppAccount() != null && mChat.isGroupChatCapable(BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, user + "@example.com", "x@example.com")));
		return account;
	}

	ChatRoom join(String name, String jid) {
		// Joins the room on alice's SDK account, waits until the room is active, then returns the
		// room row stored under its address.
		mRooms.joinRooms(Collections.singletonList(info(name, jid)), mAlice.getSdkXmppAccount());
		AppStartSupport.await(jid + " joined", () -> mRooms.isChatRoomActive(jid));
		return mRepo.getChatRoomByChatKey(jid);
	}

	/** Alice's chat with carol, once it is stored. */
	ImConversationData chatWithCarol() {
		// One participant, alice's buddy key for carol. The wait asks for exactly one stored
		// conversation, so any other stored conversation keeps it from passing.
		ParticipantsSet carol = new ParticipantsSet();
		carol.add(new Participant(BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, "alice@example.com", "carol@example.com")));
		org.junit.Assert.assertTrue(mChat.initImConversation(carol));
		ImData imData = Controllers.get().im.getImData();
		AppStartSupport.await("the chat", () -> imData.getAllImConversationsByModTime().size() == 1);
		return imData.getAllImConversationsByModTime().get(0);
	}

	/** The room's messages, read off the main thread as the database requires. */
	List<Message> messages(ChatRoom room) {
		// supplyAsync runs the query on the common pool, and join blocks until it ends; it reads
		// at most 10 messages from offset 0.
		return java.util.concurrent.CompletableFuture.supplyAsync(() -> mRepo.getNMessageWithOffsetForChat(room.getId(), 0, 10)).join();
	}

	/**
	 * bob's chat with alice in IM data, holding his message with a room's invitation link, opened from the chat tab of the
	 * app's main activity once the link shows.
	 */
	MainActivity openBobsChatWithLink(String invitation) throws Exception {
		// The conversation and bob's message are stored before the service and the activity are
		// created, so the chat list starts with them. Type 1 and status 10 are passed as they
		// stand.
		ImData imData = Controllers.get().im.getImData();
		String key = BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, "alice@example.com", "bob@example.com");
		ImConversationData chat = new ImConversationData.ImConversationDataBuilder().setAccountId("alice@example.com").setType(1)
				.setParticipants(key).setRemoteKey(key).setDisplayName("Bob").setModTime(System.currentTimeMillis()).createImConversationData();
		imData.addConversation(chat);
		imData.addMessage(new InstantMessageData.InstantMessageDataBuilder().setConversationId(chat.getId()).setRemoteAddress("bob@example.com")
				.setMessage(invitation).setStatus(10).setTime(System.currentTimeMillis()).setModTime(System.currentTimeMillis()).createInstantMessageData());
		AppStartSupport.createStartedService(mApp);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_tab_chat).performClick();
		ListView chats = main.findViewById(R.id.conversation_list);
		// Both counts must be 1, the adapter's and the laid-out rows', because the click below
		// passes the row view getChildAt(0).
		AppStartSupport.await("bob's chat listed", () -> chats.getCount() == 1 && chats.getChildCount() == 1);
		chats.performItemClick(chats.getChildAt(0), 0, 0);
		RecyclerView messages = main.findViewById(R.id.conv_screen_messages);
		// Passes only once a laid-out row shows exactly the invitation text.
		AppStartSupport.await("the link on the screen", () -> link(messages, invitation) != null);
		return main;
	}

	/** The conversation screen's row that shows the text, or null. */
	static View link(RecyclerView messages, String text) {
		// Scans only attached rows and compares the whole text, so a row scrolled off screen, or
		// text that is only part of the invitation, gives null.
		for (int i = 0; i < messages.getChildCount(); i++) {
			TextView shown = messages.getChildAt(i).findViewById(R.id.conv_message_text);
			if (shown != null && text.equals(shown.getText().toString())) return messages.getChildAt(i);
		}
		return null;
	}

	static LocalRoomInfo info(String name, String jid) {
		// Non-anonymous room info under alice's address; the empty string, false and 0L are passed
		// as they stand.
		return new LocalRoomInfo(name, "alice@example.com", jid, "", ChatRoomAnonymousMode.NON_ANONYMOUS, false, 0L);
	}

	static boolean has(List<JoinedRoomData> rooms, String jid) {
		// A null list, one not yet fetched, answers false; otherwise it matches each entry by chat
		// key.
		return rooms != null && rooms.stream().anyMatch(r -> r.hasSameChatKey(jid));
	}

	/** Another user's client straight on the SDK stand-in, keeping the multi-user chat events it hears. */
	static final class Remote {
		final XmppApiMultiUserChat account;
		/**
		 * Copy-on-write, so find can stream the list while callbacks append to it.
		 */
		final List<Object[]> events = new CopyOnWriteArrayList<>();

		Remote(String user) {
			Xmpp.XmppAccountSettings settings = new Xmpp.XmppAccountSettings();
			settings.setUsername(user);
			settings.setDomain("example.com");
			XmppAccount xmpp = XmppAccount.create(new SipPhoneAndroid(org.robolectric.RuntimeEnvironment.getApplication()), settings);
			account = XmppApiMultiUserChat.get(xmpp);
			account.addHandler((XmppMultiUserChatHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[]{XmppMultiUserChatHandler.class}, (proxy, method, args) -> {
						// Calls declared by Object are answered here and not recorded; equals
						// compares by identity.
						if (method.getDeclaringClass() == Object.class) return method.getName().equals("equals") ? proxy == args[0] : System.identityHashCode(proxy);
						// Each callback is stored as name, chat, event, which is what chat reads
						// at index 1 and await at index 2.
						events.add(new Object[]{method.getName(), args[0], args[1]});
						return null;
					}));
			xmpp.enable();
		}

		/** Creates a room, members only or open, and waits until it is ready. */
		XmppMultiUserChat create(String room, boolean membersOnly) {
			// Same as the long form, with empty name and description.
			return create(room, membersOnly, "", "");
		}

		/** Creates an open or members-only room under a name and description of its configuration. */
		XmppMultiUserChat create(String room, boolean membersOnly, String name, String description) {
			XmppMultiUserChat chat = account.newMultiUserChat();
			// Joins under the account's own username, then waits for the configuration form to
			// fill in.
			chat.join(room, account.getAccount().getSettings().getUsername(), "");
			com.counterpath.sdk.pb.nano.Xmpp.XmppDataForm form = this.<XmppMultiUserChatEvents.MultiUserChatConfigurationRequestedEvent>await("onMultiUserChatConfigurationRequested").getXmppDataForm();
			// find returns the first match, so older events are dropped here and after ready,
			// letting later awaits see only new ones.
			events.clear();
			// Only the members-only flag ("1" or "0"), the name and the description are set; the
			// form's other fields go back unchanged.
			for (com.counterpath.sdk.pb.nano.Xmpp.XmppDataFormField f : form.fields)
				if (f.name.equals("muc#roomconfig_membersonly")) f.values = new String[]{membersOnly ? "1" : "0"};
				else if (f.name.equals("muc#roomconfig_roomname")) f.values = new String[]{name};
				else if (f.name.equals("muc#roomconfig_roomdesc")) f.values = new String[]{description};
			chat.setConfigurations(form);
			await("onMultiUserChatReady");
			events.clear();
			return chat;
		}

		@SuppressWarnings("unchecked")
		<E> E await(String event) {
			AppStartSupport.await(event, () -> find(event) != null);
			return (E) find(event)[2];
		}

		/**
		 * Returns the chat of the first event of that name; call it only after await for that
		 * event, as find gives null otherwise.
		 */
		XmppMultiUserChat chat(String event) {
			return (XmppMultiUserChat) find(event)[1];
		}

		private Object[] find(String event) {
			return events.stream().filter(e -> e[0].equals(event)).findFirst().orElse(null);
		}
	}
}
