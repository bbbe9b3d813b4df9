/*
 * Checks SIP presence in the started app licensed for IM and presence. A contact with an extension
 * and domain becomes a SIP buddy, and the app follows that buddy's published status and note.
 * Subscriptions from other users to alice are activated and answered with one back when their
 * domain is hers, even with a port; otherwise they are ended. Remote wraps another user's SIP
 * account and records what its subscriptions hear, bob() reads the app's buddy, and each outcome
 * is polled with AppStartSupport.await.
 */
package com.lanvino.voip.ui.main.contacts;

import static org.junit.Assert.assertEquals;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.provider.ContactsContract;

import com.counterpath.sdk.SipAccount;
import com.counterpath.sdk.SipAccountApi;
import com.counterpath.sdk.SipPresenceApi;
import com.counterpath.sdk.SipPresenceSubscription;
import com.counterpath.sdk.android.SipPhoneAndroid;
import com.counterpath.sdk.handler.SipPresenceSubscriptionHandler;
import com.counterpath.sdk.pb.Account.AccountSettings;
import com.counterpath.sdk.pb.Event;
import com.counterpath.sdk.pb.Presence;
import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contacts.buddy.SipBuddy;
import com.lanvino.common.controller.contacts.local.Contact;
import com.lanvino.common.controller.contacts.local.FakeContactsProvider;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.modules.BriaGraph;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * SIP presence of the licensed started app's alice@example.com (IM & presence on): a contact with
 * an extension becomes a SIP buddy whose published presence alice subscribes to and follows; a
 * watcher on her domain is authorised (and subscribed back), also when his address names its port;
 * one from another domain is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppStartSupport.ImPresenceBoughtApp.class)
public class BriaApplicationSipBuddyPresenceTest {

	/** Another user's SIP presence on the stand-in, keeping the states and requests its subscriptions hear. */
	private static final class Remote {
		final SipPresenceApi presence;
		/**
		 * These lists are thread-safe because handler callbacks append to them while the test's
		 * await conditions read them; states holds subscription states, and watchers holds the
		 * remote addresses of subscriptions opened to this user.
		 */
		final List<Integer> states = new CopyOnWriteArrayList<>();
		final List<String> watchers = new CopyOnWriteArrayList<>();

		Remote(String user, String domain) {
			AccountSettings settings = new AccountSettings();
			settings.setUsername(user);
			settings.setDomain(domain);
			SipAccount account = SipAccountApi.get(new SipPhoneAndroid(RuntimeEnvironment.getApplication())).newAccount(settings);
			presence = SipPresenceApi.get(account);
		}

		/**
		 * Registers a handler that records only subscription state changes and new incoming
		 * subscriptions, ignoring the other events; it returns this so it chains after
		 * construction.
		 */
		Remote handling() {
			presence.addSubscriptionHandler(new SipPresenceSubscriptionHandler() {
				@Override
				public void onPresenceSubscriptionStateChangedEvent(SipPresenceSubscription sub, Presence.PresenceEvents.PresenceSubscriptionStateChangedEvent e) {
					states.add(e.getSubscriptionState());
				}

				@Override
				public void onNewPresenceSubscriptionEvent(SipPresenceSubscription sub, Presence.PresenceEvents.NewPresenceSubscriptionEvent e) {
					watchers.add(e.getRemoteAddress());
				}

				@Override
				public void onIncomingPresenceStatusEvent(SipPresenceSubscription sub, Presence.PresenceEvents.IncomingPresenceStatusEvent e) {
				}

				@Override
				public void onPresenceSubscriptionEndedEvent(SipPresenceSubscription sub, Presence.PresenceEvents.PresenceSubscriptionEndedEvent e) {
				}

				@Override
				public void onPresenceReadyToSendEvent(SipPresenceSubscription sub, Presence.PresenceEvents.PresenceReadyToSendEvent e) {
				}
			});
			return this;
		}

		/**
		 * Subscribes this user to alice's SIP address; the app's answer arrives as state changes
		 * collected in states.
		 */
		void watchAlice() {
			SipPresenceSubscription sub = presence.createSubscription();
			sub.addParticipant("sip:alice@example.com");
			sub.start();
		}
	}

	/**
	 * Returns the first SIP buddy the app holds, or null; the test creates a single contact, so
	 * the buddy is bob's.
	 */
	private static SipBuddy bob() {
		for (SipBuddy buddy : Controllers.get().buddy.getSipBuddies()) return buddy;
		return null;
	}

	@Test
	public void sipBuddiesPresenceIsFollowedAndWatchersAreAuthorised() {
		Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
		AppStartSupport.startedApp();
		Remote bob = new Remote("bob", "example.com");
		// Bob publishes Available with a note before his contact exists, so that status is already
		// published when alice subscribes.
		bob.presence.createPublication(3600).publish(Presence.CannedStatus_Available, "at my desk");
		Contact contact = new Contact(Contact.Type.LOCAL, "");
		contact.setDisplayName("Bob Stone");
		contact.setExtension("bob");
		contact.setDomain("example.com");
		BriaGraph.INSTANCE.getContactsApi().createContact(contact).blockingGet();
		AppStartSupport.await("bob a SIP buddy", () -> bob() != null);
		AppStartSupport.registeredAlice(); // IM & presence on for her account (default)
		AppStartSupport.await("bob available", () -> { // her buddies are subscribed shortly after she registers
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
			return bob().getPresence() != null && bob().getPresence().getStatus() == EPresenceStatus.Available;
		});
		assertEquals("at my desk", bob().getNote(RuntimeEnvironment.getApplication()));
		// A new publication replaces his status, and the app's buddy follows it to Busy.
		bob.presence.createPublication(3600).publish(Presence.CannedStatus_Busy, "in a meeting");
		AppStartSupport.await("bob busy", () -> bob().getPresence().getStatus() == EPresenceStatus.Busy);

		Remote carol = new Remote("carol", "example.com").handling();
		carol.watchAlice();
		AppStartSupport.await("carol authorised", () -> carol.states.contains(Event.SubscriptionState_Active));
		// Authorising carol also makes alice subscribe to her, which shows up as a new
		// subscription from alice's address.
		AppStartSupport.await("alice watches carol back", () -> carol.watchers.contains("sip:alice@example.com"));
		// The domain "example.com:5060" carries a port, yet it is still treated as alice's domain.
		Remote dan = new Remote("dan", "example.com:5060").handling();
		dan.watchAlice();
		AppStartSupport.await("dan authorised", () -> dan.states.contains(Event.SubscriptionState_Active));
		// A watcher on other.org gets its subscription terminated instead of activated.
		Remote eve = new Remote("eve", "other.org").handling();
		eve.watchAlice();
		AppStartSupport.await("eve refused", () -> eve.states.contains(Event.SubscriptionState_Terminated));
	}
}
