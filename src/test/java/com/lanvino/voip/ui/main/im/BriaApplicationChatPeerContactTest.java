package com.lanvino.voip.ui.main.im;

import static org.junit.Assert.assertEquals;

import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contacts.local.Contact;
import com.lanvino.common.controller.contacts.local.FakeContactsProvider;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A chat with a SIP buddy (a phone book contact with an extension): the chat tab's row options show his contact. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppStartSupport.ImPresenceBoughtApp.class)
public class BriaApplicationChatPeerContactTest {

	@Test
	public void aSipBuddysChatShowsHisContact() throws Exception {
		Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
		ChatTabAppSupport.licensedApp();
		AppStartSupport.registeredAlice();
		Contact bob = new Contact(Contact.Type.LOCAL, "");
		bob.setDisplayName("Bob Stone");
		bob.setFirstName("Bob");
		bob.setLastName("Stone");
		bob.setExtension("bob");
		bob.setDomain("example.com");
		// blockingGet holds the test until the contacts API has stored bob; the wait after it
		// stops once the buddy controller lists at least one SIP buddy.
		BriaGraph.INSTANCE.getContactsApi().createContact(bob).blockingGet();
		AppStartSupport.await("bob a SIP buddy", () -> Controllers.get().buddy.getSipBuddies().iterator().hasNext());
		ChatTabAppSupport.conversation(2, "bob@example.com", "Call me back");
		MainActivity main = ChatTabAppSupport.chatTab();
		View shown = main.findViewById(R.id.main_coordinator_container);

		ChatTabAppSupport.option(shown, "Bob", main.getString(R.string.tViewContact));
		AppStartSupport.await("his contact", () -> main.findViewById(R.id.contact_display_screen_name) != null
				&& "Bob Stone".equals(((TextView) main.findViewById(R.id.contact_display_screen_name)).getText().toString()));
		// The conversation list is gone from the view tree, so the contact screen replaced it
		// rather than showing beside it.
		assertEquals(null, main.findViewById(R.id.conversation_list));
	}
}
