package com.lanvino.voip.ui.main.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static com.lanvino.voip.ui.main.contacts.BuddiesAppSupport.buddy;

import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.util.GlobalConstants.EContactsFilterType;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.main.contacts.BuddiesAppSupport.Remote;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.Config;

/**
 * Alice adds bob as a buddy from the buddies tab's add item: bob is asked and listed, and the
 * list shows again; once he accepts, his row and his details show his real state as his client
 * connects, publishes and disconnects; adding him a second time is refused with the reason.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppStartSupport.ImPresenceBoughtApp.class)
public class BriaApplicationBuddyAddTest {

	/** Presses the item of the toolbar that the screen on show holds. */
	private static void press(MainActivity main, int item) {
		((Toolbar) main.findViewById(R.id.screen_toolbar)).getMenu().performIdentifierAction(item, 0);
	}

	/** The buddies tab's add item opens the add screen for alice's only IM account: the address and name typed, added. */
	private static void add(MainActivity main, String address, String name) {
		press(main, R.id.mi_add_contact);
		((EditText) main.findViewById(R.id.xmpp_buddy_add_address)).setText(address);
		((EditText) main.findViewById(R.id.xmpp_buddy_add_display_name)).setText(name);
		press(main, R.id.mi_xmpp_buddy_add);
	}

	/** Waits for the first row's presence text. */
	private static void rowShows(MainActivity main, String text) {
		AppStartSupport.await("the row showing " + text, () -> text.equals(((TextView) BuddiesAppSupport.row(main, 0).findViewById(R.id.person_item_additional_note)).getText().toString()));
	}

	@Test
	public void buddyIsAddedFromTheBuddiesTabShowsHisStateOnceHeAcceptsAndIsRefusedTheSecondTime() throws Exception {
		BuddiesAppSupport app = new BuddiesAppSupport();
		Remote bob = new Remote("bob");
		MainActivity main = BuddiesAppSupport.contactsTab(EContactsFilterType.BUDDIES);

		add(main, "bob@example.com", "Bob");
		AppStartSupport.await("bob asked", () -> bob.requests.contains("alice@example.com"));
		AppStartSupport.await("the list again", () -> main.findViewById(R.id.contacts_list_screen_tabs) != null);
		assertEquals("Bob", buddy("bob@example.com").getDisplayName());

		BuddiesAppSupport.requestNoted("bob@example.com");
		bob.roster.acceptSubscriptionRequest("alice@example.com"); // his client is connected: available, not blocked
		rowShows(main, "Available");
		bob.account.publishCannedPresence(EPresenceStatus.Away.getId(), "on the ferry");
		rowShows(main, "on the ferry");
		bob.account.disable();
		rowShows(main, "Offline");
		bob.account.enable();
		rowShows(main, "Available");
		BuddiesAppSupport.row(main, 0).performClick();
		AppStartSupport.await("his details", () -> main.findViewById(R.id.buddy_display_presence) != null
				&& "Available".equals(((TextView) main.findViewById(R.id.buddy_display_presence)).getText().toString()));
		main.onBackPressed();

		add(main, "bob", "Bobby"); // the account's domain is added
		assertEquals(main.getString(R.string.tBuddyAlreadyExists), ShadowToast.getTextOfLatestToast());
		assertNotNull(main.findViewById(R.id.xmpp_buddy_add_address)); // still adding
	}
}
