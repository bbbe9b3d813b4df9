/*
 * Checks that the buddies list catches up with a presence change made while bob's details screen
 * was on top. It waits for bob's row to read the available status and taps it to open his details.
 * While the details show, bob publishes Away with a note. The test waits for the details to show
 * the note, goes back, and polls the row until it shows the note too.
 */
package com.lanvino.voip.ui.main.contacts;

import static com.lanvino.voip.ui.main.contacts.BuddiesAppSupport.row;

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
import org.robolectric.annotation.Config;

/**
 * Alice's buddies tab after bob's details were on top: bob went away with a note meanwhile, and
 * back on the list his row reads the note.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppStartSupport.ImPresenceBoughtApp.class)
public class BriaApplicationBuddyListReturnTest {

	/**
	 * Finds row 0 again on each call through row(), which waits for the row to be laid out, so the
	 * read after going back uses the current view.
	 */
	static String note(MainActivity main) {
		return ((TextView) row(main, 0).findViewById(R.id.person_item_additional_note)).getText().toString();
	}

	@Test
	public void theListShowsAPresenceChangedWhileTheBuddysDetailsWereOnTop() throws Exception {
		BuddiesAppSupport app = new BuddiesAppSupport();
		Remote bob = app.added(new Remote("bob"), "Bob");
		MainActivity main = BuddiesAppSupport.contactsTab(EContactsFilterType.BUDDIES);
		AppStartSupport.await("bob available", () -> main.getString(R.string.pr_status_available).equals(note(main)));

		row(main, 0).performClick();
		bob.account.publishCannedPresence(EPresenceStatus.Away.getId(), "out for lunch");
		AppStartSupport.await("his details show it", () -> main.findViewById(R.id.buddy_display_presence) != null
				&& "out for lunch".equals(((TextView) main.findViewById(R.id.buddy_display_presence)).getText().toString()));
		main.onBackPressed();
		// Polled rather than asserted, since the row may be rebound after the list shows again.
		AppStartSupport.await("his row shows it", () -> "out for lunch".equals(note(main)));
	}
}
