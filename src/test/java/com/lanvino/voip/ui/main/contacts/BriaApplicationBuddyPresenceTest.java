package com.lanvino.voip.ui.main.contacts;

import static org.junit.Assert.assertEquals;
import static com.lanvino.voip.ui.main.contacts.BuddiesAppSupport.buddy;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.util.GlobalConstants.EContactsFilterType;
import com.lanvino.voip.ui.main.contacts.BuddiesAppSupport.Remote;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Buddies' presence on alice's buddies tab: a buddy going online, busy and back offline changes its
 * status and note in the list, the ONLINE sub-filter follows it, and the search narrows the list.
 */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationBuddyPresenceTest {

	@Test
	public void presenceKeepsTheListAndItsOnlineFilterInStep() {
		BuddiesAppSupport app = new BuddiesAppSupport();
		Remote bob = app.added(new Remote("bob"), "Bob");
		app.added(new Remote("carol"), "Carol");
		ContactListPresenter list = app.subscribed(new ContactListPresenter());
		list.changedFilterTab(EContactsFilterType.BUDDIES);
		AppStartSupport.await("both listed", () -> list.getDataProvider().getItemsCount() == 2);
		list.setSubFilterType(1); // ONLINE
		AppStartSupport.await("nobody online", () -> list.getDataProvider().getItemsCount() == 0);

		bob.account.publishCannedPresence(EPresenceStatus.Available.getId(), "at my desk");
		AppStartSupport.await("bob online", () -> list.getDataProvider().getItemsCount() == 1);
		assertEquals(EPresenceStatus.Available, buddy("bob@example.com").getPresence().getStatus());
		assertEquals("at my desk", buddy("bob@example.com").getNote(org.robolectric.RuntimeEnvironment.getApplication()));
		bob.account.publishCannedPresence(EPresenceStatus.Busy.getId(), "in a meeting");
		AppStartSupport.await("bob busy", () -> buddy("bob@example.com").getPresence().getStatus() == EPresenceStatus.Busy);
		assertEquals(1, list.getDataProvider().getItemsCount());
		bob.account.publishCannedPresence(EPresenceStatus.Offline.getId(), "");
		AppStartSupport.await("bob offline", () -> list.getDataProvider().getItemsCount() == 0);

		list.setSubFilterType(0); // ALL
		AppStartSupport.await("both listed again", () -> list.getDataProvider().getItemsCount() == 2);
		list.initSearch("car");
		AppStartSupport.await("carol found", () -> list.getDataProvider().getItemsCount() == 1);
		assertEquals("Carol", ((com.lanvino.common.controller.contacts.buddy.Buddy) list.getDataProvider().getItemAt(0)).getDisplayName());
	}
}
