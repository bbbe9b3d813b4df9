/*
 * Forwards a message from bob's conversation to carol, one of two XMPP buddies of alice, and
 * checks both sides. Carol is a separate SDK client whose handler records every message it
 * receives. A long click on bob's message selects it, which offers Forward in the toolbar. The
 * buddy picker then takes carol's row and Done. The test passes once carol has heard the text and
 * her conversation screen is showing.
 */
package com.lanvino.voip.ui.main.im;

import static com.lanvino.voip.ui.main.im.ChatTabAppSupport.press;
import static com.lanvino.voip.ui.main.im.ChatTabAppSupport.tap;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A message selected in bob's conversation, forwarded from the menu to a buddy picked: her conversation opens and she gets it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppStartSupport.ImPresenceBoughtApp.class)
public class BriaApplicationForwardMessagesTest {

	@Test
	public void aSelectedMessageIsForwardedToTheBuddyPicked() throws Exception {
		ChatTabAppSupport.licensedApp();
		Account alice = ChatTabAppSupport.xmppAccount("alice");
		// Carol's client is created and enabled before anything is sent, so her handler is already
		// attached when the forwarded message arrives.
		ChatTabAppSupport.Peer carol = new ChatTabAppSupport.Peer("carol");
		ChatTabAppSupport.buddy(alice, "bob", "Bob Stone");
		ChatTabAppSupport.buddy(alice, "carol", "Carol Reed");
		ChatTabAppSupport.conversation(1, "bob@example.com", "Lunch at noon?");
		MainActivity main = ChatTabAppSupport.chatTab();
		View shown = main.findViewById(R.id.main_coordinator_container);

		RecyclerView messages = ChatTabAppSupport.opened(main, "Bob");
		// The long click puts the message into selection. That is what makes the forward item
		// visible on the toolbar.
		ChatTabAppSupport.message(messages, "Lunch at noon?").performLongClick();
		Toolbar toolbar = main.findViewById(R.id.screen_toolbar);
		AppStartSupport.await("forward offered", () -> toolbar.getMenu().findItem(R.id.conv_mi_forward).isVisible());
		press(shown, R.id.conv_mi_forward);
		tap(shown, R.id.picker_list, "Carol Reed");
		press(shown, R.id.picker_mi_done);
		AppStartSupport.await("carol got it", () -> carol.heard.contains("Lunch at noon?"));
		// The conversation input alone cannot tell carol's screen from bob's, so the toolbar title
		// must also read carol's address.
		AppStartSupport.await("her conversation open", () -> main.findViewById(R.id.conv_screen_input) != null
				&& "carol@example.com".equals(String.valueOf(((Toolbar) main.findViewById(R.id.screen_toolbar)).getTitle())));
	}
}
