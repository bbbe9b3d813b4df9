/*
 * Starts a new IM conversation from the chat tab. The toolbar's New item opens the buddy picker,
 * where bob is chosen from alice's two buddies and confirmed with Done. Text typed in the opened
 * conversation is sent with the send button. Bob is a separate SDK client that records what it
 * hears, so delivery is checked on his side.
 */
package com.lanvino.voip.ui.main.im;

import static com.lanvino.voip.ui.main.im.ChatTabAppSupport.press;
import static com.lanvino.voip.ui.main.im.ChatTabAppSupport.tap;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The chat tab's New on the IM tab: the buddy picked opens a conversation with him, which carries alice's message. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppStartSupport.ImPresenceBoughtApp.class)
public class BriaApplicationNewImConversationTest {

	@Test
	public void aBuddyPickedFromTheChatTabIsWrittenTo() throws Exception {
		ChatTabAppSupport.licensedApp();
		Account alice = ChatTabAppSupport.xmppAccount("alice");
		// Bob's client must be enabled with its handler attached before sending, otherwise the
		// message would not be recorded.
		ChatTabAppSupport.Peer bob = new ChatTabAppSupport.Peer("bob");
		ChatTabAppSupport.buddy(alice, "bob", "Bob Stone");
		ChatTabAppSupport.buddy(alice, "carol", "Carol Reed");
		MainActivity main = ChatTabAppSupport.chatTab();
		View shown = main.findViewById(R.id.main_coordinator_container);

		press(shown, R.id.conversation_list_mi_new);
		tap(shown, R.id.picker_list, "Bob Stone");
		press(shown, R.id.picker_mi_done);
		// The picker closes and the conversation screen opens asynchronously, so the test waits
		// for its input field before typing.
		AppStartSupport.await("the conversation open", () -> main.findViewById(R.id.conv_screen_input) != null);
		((EditText) main.findViewById(R.id.conv_screen_input)).setText("Lunch at noon?");
		main.findViewById(R.id.conv_screen_send).performClick();
		AppStartSupport.await("bob got it", () -> bob.heard.contains("Lunch at noon?"));
		// This checks for exactly one message, so a send that went out twice would fail here even
		// though the wait above passed.
		assertEquals(1, bob.heard.size());
	}
}
