/*
 * Runs one remote sync scenario on the fully started application. setUp turns the remote sync
 * feature on, marks an annual subscription as bought and starts the app. It then creates an XMPP
 * account whose template points at a local wss URL and waits until the sync session is logged in.
 * The test pushes IM changes through ImData and reads the server's unread and total counts back
 * with count(). It then uses a second SDK client on the same account to sync a message down, and
 * finally disables the account.
 */
package com.lanvino.common.controller.remotesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.counterpath.sdk.SipRemoteSync;
import com.counterpath.sdk.SipRemoteSyncApi;
import com.counterpath.sdk.android.SipPhoneAndroid;
import com.counterpath.sdk.handler.SipRemoteSyncHandler;
import com.counterpath.sdk.pb.Remotesync;
import com.counterpath.sdk.pb.WebSocketSettings;
import com.lanvino.common.AppStartSupport;
import com.lanvino.common.BriaApplication;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.im.BuddyKeyUtils;
import com.lanvino.common.controller.im.ImData;
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData;
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.outside.store.AppStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Remote sync of IM history over the started app (licensed by a subscription the test buys): an
 * XMPP account with remote sync registers, its session connects to the sync server named in its
 * settings (the SDK stand-in's in-process server), and IM storage and the server follow each other.
 */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationRemoteSyncTest {

	/**
	 * Both alice's account and the second client point here, so they share one server.
	 */
	private static final String SERVER = "wss://127.0.0.1/remotesync";
	/**
	 * The account the second client syncs for; a conversation id is this key, a colon and the
	 * buddy's address.
	 */
	private static final String ALICE = "xmpp:alice@example.com";

	/**
	 * Copy-on-write because callbacks may add to it from other threads while the await lambdas
	 * read it.
	 */
	private final List<String> mHeard = new CopyOnWriteArrayList<>();
	/**
	 * Turns each callback into a short string in mHeard; onSyncError keeps only the code, and
	 * onRegisterSmsApiAccount records nothing.
	 */
	private final IRemoteSyncObserver mUi = new IRemoteSyncObserver() {
		@Override public void onConnected() { mHeard.add("connected"); }
		@Override public void onDisconnected() { mHeard.add("disconnected"); }
		@Override public void onSyncAccountsDisabled() { mHeard.add("accounts disabled"); }
		@Override public void onSyncError(String errorCode, String errorMessage) { mHeard.add("error " + errorCode); }
		@Override public void onRemoteSyncCompleted() { mHeard.add("completed"); }
		@Override public void onFetchRangeCompleted() { mHeard.add("range"); }
		@Override public void onSyncableAccountsChanged() { mHeard.add("accounts changed"); }
		@Override public void onRegisterSmsApiAccount() { }
	};
	private IRemoteSync mSync;
	private ImData mImData;
	private Account mAlice;

	@Before
	public void startWithARemoteSyncAccount() {
		BriaApplication app = (BriaApplication) RuntimeEnvironment.getApplication();
		// The feature flag and the purchase are set before startedApp, so the app starts with
		// remote sync on and licensed.
		Settings.get(app).set(ESetting.FeatureRemoteSync, true);
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		AppStartSupport.startedApp();
		// Attached before the account exists, so the connection and accounts-changed callbacks
		// that follow its creation are heard.
		RemoteSync.attachObserver(mUi);
		mSync = Controllers.get().remoteSync.getRemoteSync();
		mImData = Controllers.get().im.getImData();

		AccountTemplate template = new AccountTemplate("alice", EAccountType.Xmpp, EAccTemplateType.Generic);
		template.set(EAccountSetting.UserName, "alice");
		template.set(EAccountSetting.Domain, "example.com");
		template.set(EAccountSetting.Password, "secret");
		template.set(EAccountSetting.RemoteSyncEnabled, true);
		template.set(EAccountSetting.RemoteSyncServer, SERVER);
		mAlice = Controllers.get().accounts.createAccount(template).account;
		// Waits for both a logged-in session and an accounts-changed callback, so the test begins
		// with alice's account known to sync.
		AppStartSupport.await("the remote sync session logged in", () -> mSync.isLoggedIn() && mHeard.contains("accounts changed"));
	}

	/**
	 * One flow (the sync classes are process-wide): the session connects and the UI hears it; new
	 * messages, read marks and a deleted conversation go up, the message count being the server's;
	 * what another device of alice's syncs comes down into IM storage, into a conversation made for
	 * it; the account's disable leaves the UI no account to sync.
	 */
	@Test
	public void imHistoryGoesToTheServerAndComesBack() {
		AppStartSupport.await("the UI told of the connection", () -> mHeard.contains("connected"));
		// Returns true here and false at the end, after alice's account is disabled.
		assertTrue(mSync.checkSyncAccounts(false));

		ImConversationData conversation = conversationWith("bob@example.com");
		InstantMessageData message = new InstantMessageData.InstantMessageDataBuilder().setConversationId(conversation.getId())
				.setRemoteAddress("bob@example.com").setMessage("Lunch at noon?").setExternalId("m1").setStatus(10)
				.setTime(1000).setModTime(1000).createInstantMessageData();
		mImData.addMessage(message);
		// A non-zero server id shows that the upload was acknowledged. Counts are asked only after
		// that, so 1 of 1 unread is the server's view of this one message.
		AppStartSupport.await("the server's id on the message", () -> mImData.getMessageById(message.getId()).getServerId() != 0);
		assertEquals("1 of 1 unread", count());
		mImData.markMessagesRead(conversation);
		AppStartSupport.await("read on the server", () -> count().equals("0 of 1 unread"));
		// Deleting works by flagging the conversation and updating it; the server then reports 0
		// of 0, so the conversation's message is gone there as well.
		conversation.setDeleted(true);
		mImData.updateConversation(conversation);
		AppStartSupport.await("deleted on the server", () -> count().equals("0 of 0 unread"));

		otherDeviceSyncs("m7", "carol@example.com", "Running late");
		// Built the same way conversationWith builds bob's key, which is the key ImData is
		// expected to file carol's synced conversation under.
		String carol = BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, "alice@example.com", "carol@example.com");
		AppStartSupport.await("carol's conversation", () -> mImData.getConversationByRemoteKeyAndType(carol, 1) != null);
		// Once the conversation exists, fetchConversations(0) pulls the message itself in, found
		// below by the client id m7 set by the other device.
		mSync.fetchConversations(0);
		AppStartSupport.await("carol's message stored", () -> mImData.getMessageByExternalId("m7") != null);
		InstantMessageData stored = mImData.getMessageByExternalId("m7");
		assertEquals("Running late", stored.getMessage());
		assertEquals(mImData.getConversationByRemoteKeyAndType(carol, 1).getId(), stored.getConversationId());

		// Cleared so that the final wait sees only callbacks caused by the disable.
		mHeard.clear();
		Controllers.get().accounts.disableAccount(mAlice);
		AppStartSupport.await("sync accounts gone", () -> mHeard.contains("accounts disabled"));
		assertFalse(mSync.checkSyncAccounts(false));
	}

	/** Another device of alice's, on the same server, syncs an incoming message. */
	private void otherDeviceSyncs(String id, String from, String text) {
		// A separate SDK client, not the app's session, so the item reaches the server as if from
		// another device.
		SipRemoteSync otherDevice = SipRemoteSyncApi.get(new SipPhoneAndroid(RuntimeEnvironment.getApplication()))
				.Create(new SipRemoteSyncHandler.SipRemoteSyncAdapter());
		Remotesync.RemoteSyncSettings settings = new Remotesync.RemoteSyncSettings();
		WebSocketSettings webSocket = new WebSocketSettings();
		webSocket.setWebSocketURL(SERVER);
		settings.setWebSocketSettings(webSocket);
		settings.setAccounts(Collections.singletonList(ALICE));
		otherDevice.ConfigureSettings(settings);
		otherDevice.Connect();
		Remotesync.RemoteSyncItem item = new Remotesync.RemoteSyncItem();
		// The unique id is the client id plus ":t1"; the client id becomes the external id that
		// the test looks up.
		item.setUniqueID(id + ":t1");
		item.setClientID(id);
		item.setConversationID(ALICE + ":" + from);
		item.setAccount(ALICE);
		item.setFrom(from);
		item.setTo("alice@example.com");
		item.setContent(text);
		item.setState(1);
		item.setClientTimestamp(5000);
		otherDevice.syncItem(item);
	}

	private ImConversationData conversationWith(String buddy) {
		String key = BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, "alice@example.com", buddy);
		// Type 1 matches the type the test uses to look up carol's conversation.
		ImConversationData conversation = new ImConversationData.ImConversationDataBuilder().setAccountId("alice@example.com")
				.setType(1).setParticipants(key).setRemoteKey(key).setModTime(1000).createImConversationData();
		mImData.addConversation(conversation);
		return conversation;
	}

	/** Asks the server through RemoteSync and reads its answer as the connection's observers get it. */
	private String count() {
		// A one-element array, so that the proxy's lambda can store the answer the await reads.
		String[] answer = new String[1];
		IRemoteSyncConnectionObserver listener = (IRemoteSyncConnectionObserver) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[]{IRemoteSyncConnectionObserver.class}, (proxy, method, args) -> {
					// Only a call whose second argument is a MessageCountEvent fills the answer;
					// other callbacks leave it null.
					if (args != null && args[1] instanceof Remotesync.RemoteSyncEvents.MessageCountEvent) {
						Remotesync.RemoteSyncEvents.MessageCountEvent e = (Remotesync.RemoteSyncEvents.MessageCountEvent) args[1];
						answer[0] = e.getUnread() + " of " + e.getTotal() + " unread";
					}
					// hashCode and equals get identity answers so attach and detach can find this
					// proxy among the observers; other methods return null, which void callbacks
					// ignore.
					return method.getName().equals("hashCode") ? System.identityHashCode(proxy) : method.getName().equals("equals") ? proxy == args[0] : null;
				});
		// Attached before getMessageCount so the answer can't arrive unheard, and detached after
		// it arrives so that later counts skip this proxy.
		RemoteSyncConnection.getInstance().attachObserver(listener);
		mSync.getMessageCount(mAlice);
		AppStartSupport.await("the message count", () -> answer[0] != null);
		RemoteSyncConnection.getInstance().detachObserver(listener);
		return answer[0];
	}
}
