package com.lanvino.voip.ui.main.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.lanvino.voip.ui.main.contacts.BuddiesAppSupport.buddy;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.contacts.buddy.BuddyRequests;
import com.lanvino.common.controller.contacts.buddy.IBuddyRequest;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.GlobalConstants.EContactsFilterType;
import com.lanvino.voip.ui.main.contacts.BuddiesAppSupport.Remote;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Buddy requests other users send to alice, on the buddies tab's requests list: one accepted and
 * one declined (blocked) through the request's action dialog, then two accepted and two declined at once.
 */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationBuddyRequestsTest {

	/** Answers the request at the list's position through the dialog the list opens for it (as its Accept or Decline row does). */
	private static void answer(BuddiesAppSupport app, ContactListPresenter list, int position, IBuddyRequest.EXmppResponseType response) {
		list.setActiveItemPosition(position);
		BuddyRequestActionPresenter dialog = app.subscribed(new BuddyRequestActionPresenter());
		dialog.setConfiguration(list.getActiveItemData());
		dialog.handleRequestResponse(dialog.getBuddyRequest(), response);
	}

	@Test
	public void requestsAreAcceptedAndBlockedOneByOneAndAllAtOnce() {
		BuddiesAppSupport app = new BuddiesAppSupport();
		BuddyRequests requests = BriaGraph.INSTANCE.getBuddyRequests();
		ContactListPresenter list = app.subscribed(new ContactListPresenter());
		list.changedFilterTab(EContactsFilterType.CONTACTS);

		Remote bob = new Remote("bob").subscribeToAlice();
		AppStartSupport.await("bob's request", () -> requests.getBuddyRequestsList().size() == 1);
		AppStartSupport.await("a new request shows the requests", () -> list.getActiveTab().getTagName() == EContactsFilterType.BUDDIES
				&& list.isRequestSubFilter());
		Remote carol = new Remote("carol").subscribeToAlice();
		AppStartSupport.await("carol's request", () -> requests.getBuddyRequestsList().size() == 2);
		list.changedFilterTab(EContactsFilterType.BUDDIES);
		list.setSubFilterType(2);
		AppStartSupport.await("two listed", () -> list.getDataProvider().getItemsCount() == 2);
		assertTrue(list.areRequestsButtonsVisible());

		answer(app, list, 1, IBuddyRequest.EXmppResponseType.Accept); // bob (newest first)
		AppStartSupport.await("bob sees alice", () -> Integer.valueOf(4).equals(bob.subscriptions.get("alice@example.com")));
		AppStartSupport.await("alice asks back", () -> bob.requests.contains("alice@example.com"));
		bob.roster.acceptSubscriptionRequest("alice@example.com");
		AppStartSupport.await("bob a mutual buddy", () -> buddy("bob@example.com") != null && buddy("bob@example.com").userIsSubscribedToThisBuddy());
		AppStartSupport.await("one request left", () -> list.getDataProvider().getItemsCount() == 1);
		assertFalse(list.areRequestsButtonsVisible());
		answer(app, list, 0, IBuddyRequest.EXmppResponseType.Block); // carol
		AppStartSupport.await("carol refused", () -> Integer.valueOf(0).equals(carol.subscriptions.get("alice@example.com")));
		assertTrue(requests.getBuddyRequestsList().isEmpty());
		assertEquals(null, buddy("carol@example.com"));

		Remote dave = new Remote("dave").subscribeToAlice();
		Remote erin = new Remote("erin").subscribeToAlice();
		AppStartSupport.await("two more requests", () -> requests.getBuddyRequestsList().size() == 2);
		list.acceptAllBuddyRequests();
		AppStartSupport.await("dave and erin see alice", () -> Integer.valueOf(4).equals(dave.subscriptions.get("alice@example.com"))
				&& Integer.valueOf(4).equals(erin.subscriptions.get("alice@example.com")));
		AppStartSupport.await("dave and erin listed", () -> buddy("dave@example.com") != null && buddy("erin@example.com") != null);

		Remote frank = new Remote("frank").subscribeToAlice();
		Remote gina = new Remote("gina").subscribeToAlice();
		AppStartSupport.await("two more requests", () -> requests.getBuddyRequestsList().size() == 2);
		list.declineAllBuddyRequests();
		AppStartSupport.await("frank and gina refused", () -> Integer.valueOf(0).equals(frank.subscriptions.get("alice@example.com"))
				&& Integer.valueOf(0).equals(gina.subscriptions.get("alice@example.com")));
		assertTrue(requests.getBuddyRequestsList().isEmpty());
		assertEquals(null, buddy("frank@example.com"));
	}
}
