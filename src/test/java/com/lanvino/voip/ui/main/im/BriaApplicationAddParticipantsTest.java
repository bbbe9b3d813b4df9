/*
 * Runs under an application class with IM presence bought, and checks adding a participant to a
 * one-to-one XMPP chat. With persistent chat rooms off, alice's chat with bob offers an
 * add-participants menu item. Carol is picked in the buddy picker and done is pressed. The test
 * then waits for a conversation screen titled as a group chat and for a stored conversation of
 * type 11.
 */
package com.lanvino.voip.ui.main.im;

import static com.lanvino.voip.ui.main.im.ChatTabAppSupport.press;
import static com.lanvino.voip.ui.main.im.ChatTabAppSupport.tap;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.im.BuddyKeyUtils;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** With persistent rooms off, a buddy added to bob's chat from the menu starts a group chat of the three, which opens. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppStartSupport.ImPresenceBoughtApp.class)
public class BriaApplicationAddParticipantsTest {

	@Test
	public void aBuddyAddedToAChatStartsAGroupChat() throws Exception {
		ChatTabAppSupport.licensedApp();
		Controllers.get().settings.set(ESetting.FeaturePersistentChatRooms, false);
		Account alice = ChatTabAppSupport.xmppAccount("alice");
		// Bob's buddy key is built from the account type and both addresses, and the wait holds
		// until the chat API reports group chats possible for that key.
		String bobsKey = BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, "alice@example.com", "bob@example.com");
		AppStartSupport.await("group chats offered", () -> Controllers.get().im.getChatApi().isGroupChatCapable(bobsKey));
		ChatTabAppSupport.buddy(alice, "bob", "Bob Stone");
		ChatTabAppSupport.buddy(alice, "carol", "Carol Reed");
		ChatTabAppSupport.conversation(1, "bob@example.com", "Lunch at noon?");
		MainActivity main = ChatTabAppSupport.chatTab();
		View shown = main.findViewById(R.id.main_coordinator_container);

		ChatTabAppSupport.opened(main, "Bob");
		Toolbar toolbar = main.findViewById(R.id.screen_toolbar);
		AppStartSupport.await("adding offered", () -> toolbar.getMenu().findItem(R.id.conv_mi_add_participants).isVisible());
		press(shown, R.id.conv_mi_add_participants);
		tap(shown, R.id.picker_list, "Carol Reed");
		assertEquals(1, ((ListView) main.findViewById(R.id.picker_list)).getCount()); // bob is in already
		press(shown, R.id.picker_mi_done);
		// The toolbar is looked up again instead of reusing the one above, so the title read
		// belongs to the screen shown once the group chat opens; String.valueOf turns a null title
		// into text that fails the comparison.
		AppStartSupport.await("the group chat open", () -> main.findViewById(R.id.conv_screen_input) != null
				&& main.getString(R.string.tGroupChat).equals(String.valueOf(((Toolbar) main.findViewById(R.id.screen_toolbar)).getTitle())));
		AppStartSupport.await("the group chat stored", () -> Controllers.get().im.getImData().getAllImConversationsByModTime().stream()
				.anyMatch(c -> c.getType() == 11));
	}
}
