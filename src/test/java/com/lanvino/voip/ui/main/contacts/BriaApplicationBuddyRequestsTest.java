/*
 * Answers buddy requests sent to alice, one at a time and then in bulk. The test starts on the
 * contacts filter, so it can check that the first request switches the tab to buddies and the
 * spinner to its requests entry at position 2. answer() taps a request row, waits for its action
 * dialog, checks that the title is the sender, taps the action and checks that the dialog closed.
 * Bob is accepted and becomes a mutual buddy after alice asks back; carol is declined and gets no
 * buddy entry. The accept-all and decline-all bar shows only while two requests are pending, and
 * each button answers both requests at once.
 */
package com.lanvino.voip.ui.main.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.lanvino.voip.ui.main.contacts.BuddiesAppSupport.buddy;
import static com.lanvino.voip.ui.main.contacts.BuddiesAppSupport.row;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.contacts.buddy.BuddyRequests;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.GlobalConstants.EContactsFilterType;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.main.contacts.BuddiesAppSupport.Remote;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.Config;

/**
 * Buddy requests other users send to alice, on the contacts tab: a new one shows the buddies' requests;
 * one accepted and one declined (blocked) through the dialog its row opens, then two accepted and two
 * declined at once with the list's buttons.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppStartSupport.ImPresenceBoughtApp.class)
public class BriaApplicationBuddyRequestsTest {

	/** Taps the request's row and the action at this position of the dialog it opens (Accept, Ignore, Decline). */
	private static void answer(MainActivity main, int position, int action, String title) {
		// Tapping a request row opens its action dialog.
		row(main, position).performClick();
		// Waits until the latest dialog is showing and holds the action list.
		AppStartSupport.await("the request's actions", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.buddy_request_action_recycler) != null);
		// The dialog title is the sender's name, for example "bob".
		assertEquals(title, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_screen_title)).getText().toString());
		RecyclerView actions = ShadowDialog.getLatestDialog().findViewById(R.id.buddy_request_action_recycler);
		// Waits until the action at this position is bound, so its itemView exists to click.
		AppStartSupport.await("the actions shown", () -> actions.findViewHolderForAdapterPosition(action) != null);
		actions.findViewHolderForAdapterPosition(action).itemView.performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing()); // closed once answered
	}

	@Test
	public void requestsAreAcceptedAndBlockedOneByOneAndAllAtOnce() throws Exception {
		// Only constructed; the test relies on its setup, not on the instance.
		new BuddiesAppSupport();
		// Used to check that no requests remain after the declines.
		BuddyRequests requests = BriaGraph.INSTANCE.getBuddyRequests();
		// Opening on the contacts filter makes the switch to buddies on the first request
		// observable.
		MainActivity main = BuddiesAppSupport.contactsTab(EContactsFilterType.CONTACTS);
		TabLayout tabs = main.findViewById(R.id.contacts_list_screen_tabs);
		Spinner show = main.findViewById(R.id.screen_toolbar_left_spinner);
		RecyclerView list = main.findViewById(R.id.fast_scroller_recycler);
		// The bar holding the accept-all and decline-all buttons: visible with two pending
		// requests, gone with one.
		View both = main.findViewById(R.id.contacts_list_screen_requests_buttons);

		Remote bob = new Remote("bob").subscribeToAlice();
		// One request switches the selected tab's tag to buddies and the spinner to position 2,
		// listing that single request.
		AppStartSupport.await("a new request shows the requests", () -> tabs.getTabAt(tabs.getSelectedTabPosition()).getTag() == EContactsFilterType.BUDDIES
				&& show.getSelectedItemPosition() == 2 && list.getAdapter().getItemCount() == 1);
		Remote carol = new Remote("carol").subscribeToAlice();
		AppStartSupport.await("two listed", () -> list.getAdapter().getItemCount() == 2 && both.getVisibility() == View.VISIBLE);

		// Action 0 is Accept; position 1 is bob because carol's newer request comes first.
		answer(main, 1, 0, "bob"); // bob (newest first) accepted
		// Integer.valueOf(4).equals(...) stays false while bob's map has no entry for alice, so
		// the poll keeps waiting instead of failing.
		AppStartSupport.await("bob sees alice", () -> Integer.valueOf(4).equals(bob.subscriptions.get("alice@example.com")));
		// Accepting makes alice send bob her own request.
		AppStartSupport.await("alice asks back", () -> bob.requests.contains("alice@example.com"));
		// Run before bob accepts, in the same order the add test uses.
		BuddiesAppSupport.requestNoted("bob@example.com");
		bob.roster.acceptSubscriptionRequest("alice@example.com");
		// The null check comes first, so userIsSubscribedToThisBuddy is only called once bob's
		// buddy exists.
		AppStartSupport.await("bob a mutual buddy", () -> buddy("bob@example.com") != null && buddy("bob@example.com").userIsSubscribedToThisBuddy());
		AppStartSupport.await("one request left", () -> list.getAdapter().getItemCount() == 1 && both.getVisibility() == View.GONE);
		// Carol's request is now the only row; action 2 is Decline.
		answer(main, 0, 2, "carol"); // carol declined
		AppStartSupport.await("carol refused", () -> Integer.valueOf(0).equals(carol.subscriptions.get("alice@example.com")));
		assertTrue(requests.getBuddyRequestsList().isEmpty());
		assertEquals(null, buddy("carol@example.com"));
		// The spinner held at least 3 entries while position 2 was selected; with no requests left
		// it has 2, and the list shows bob alone.
		AppStartSupport.await("bob shown among the buddies again", () -> list.getAdapter().getItemCount() == 1 && show.getAdapter().getCount() == 2);

		Remote dave = new Remote("dave").subscribeToAlice();
		Remote erin = new Remote("erin").subscribeToAlice();
		AppStartSupport.await("two more requests", () -> list.getAdapter().getItemCount() == 2 && both.getVisibility() == View.VISIBLE);
		// Accept-all answers dave's and erin's requests together.
		main.findViewById(R.id.contacts_list_screen_accept_all).performClick();
		AppStartSupport.await("dave and erin see alice", () -> Integer.valueOf(4).equals(dave.subscriptions.get("alice@example.com"))
				&& Integer.valueOf(4).equals(erin.subscriptions.get("alice@example.com")));
		// Bob, dave and erin make 3 buddies.
		AppStartSupport.await("dave and erin shown among the buddies", () -> list.getAdapter().getItemCount() == 3 && show.getAdapter().getCount() == 2);

		Remote frank = new Remote("frank").subscribeToAlice();
		Remote gina = new Remote("gina").subscribeToAlice();
		AppStartSupport.await("two more requests", () -> list.getAdapter().getItemCount() == 2 && both.getVisibility() == View.VISIBLE);
		// Decline-all refuses frank and gina together.
		main.findViewById(R.id.contacts_list_screen_decline_all).performClick();
		AppStartSupport.await("frank and gina refused", () -> Integer.valueOf(0).equals(frank.subscriptions.get("alice@example.com"))
				&& Integer.valueOf(0).equals(gina.subscriptions.get("alice@example.com")));
		assertTrue(requests.getBuddyRequestsList().isEmpty());
		// A declined sender gets no buddy entry, as with carol.
		assertEquals(null, buddy("frank@example.com"));
	}
}
