/*
 * Saves the peer of an XMPP chat as a buddy from the chat tab's row options. The stored
 * conversation with bob is long-clicked, and "Save as buddy" opens the XMPP add screen. Its
 * address field must already hold bob's address. The test adds a display name, presses the
 * toolbar's add item and waits to return to the conversation list. It then checks that the buddy
 * controller holds bob.
 */
package com.lanvino.voip.ui.main.im;

import static com.lanvino.voip.ui.main.im.ChatTabAppSupport.press;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contacts.buddy.XmppBuddy;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** An XMPP chat's peer saved as a buddy from the chat tab's row options: the add screen has his address, and adds him. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppStartSupport.ImPresenceBoughtApp.class)
public class BriaApplicationSaveChatPeerAsBuddyTest {

	@Test
	public void theChatsPeerIsAddedAsABuddy() throws Exception {
		ChatTabAppSupport.licensedApp();
		ChatTabAppSupport.xmppAccount("alice");
		ChatTabAppSupport.conversation(1, "bob@example.com", "Lunch at noon?");
		MainActivity main = ChatTabAppSupport.chatTab();
		View shown = main.findViewById(R.id.main_coordinator_container);

		// The option helper waits until every row is laid out before the long click, so getChildAt
		// returns a row for the position.
		ChatTabAppSupport.option(shown, "bob", main.getString(R.string.tSaveAsBuddy));
		AppStartSupport.await("the add screen", () -> main.findViewById(R.id.xmpp_buddy_add_address) != null);
		// The address is filled in from the conversation's peer, so the user only has to give a
		// display name.
		assertEquals("bob@example.com", ((EditText) main.findViewById(R.id.xmpp_buddy_add_address)).getText().toString());
		((EditText) main.findViewById(R.id.xmpp_buddy_add_display_name)).setText("Bob Stone");
		press(shown, R.id.mi_xmpp_buddy_add);
		// The add is only known to be complete once the screen has gone back to the conversation
		// list. The buddy check below runs after that.
		AppStartSupport.await("the list again", () -> main.findViewById(R.id.conversation_list) != null);
		boolean added = false;
		// The buddies are scanned with OR, so a match anywhere in the list is enough, whatever the
		// order or number of buddies.
		for (XmppBuddy buddy : Controllers.get().buddy.getXmppBuddies()) added |= buddy.getImAddress().equals("bob@example.com");
		assertEquals(true, added);
	}
}
