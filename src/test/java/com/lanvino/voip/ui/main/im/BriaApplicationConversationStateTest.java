/*
 * Opens bob's chat over alice's registered XMPP account, then disables and re-enables that account
 * while watching the conversation screen's input field. The conversation is stored directly in IM
 * data as type 1 (XMPP) and is opened by tapping the chat tab row that starts with "bob". The
 * field must accept text before the account is touched. Otherwise the later checks would prove
 * nothing.
 */
package com.lanvino.voip.ui.main.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Bob's chat while alice's account goes off and on again: the field refuses text and says why, then takes it again. */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationConversationStateTest {

	@Test
	public void theFieldFollowsTheAccountsState() throws Exception {
		ChatTabAppSupport.licensedApp();
		Account alice = ChatTabAppSupport.xmppAccount("alice");
		ChatTabAppSupport.conversation(1, "bob@example.com", "Lunch at noon?");
		MainActivity main = ChatTabAppSupport.chatTab();
		ChatTabAppSupport.opened(main, "bob");
		EditText field = main.findViewById(R.id.conv_screen_input);
		assertTrue(field.isEnabled());

		Controllers.get().accounts.disableAccount(alice);
		// The account change reaches the field asynchronously, so the test polls for it rather
		// than asserting right after the call.
		AppStartSupport.await("the field refusing", () -> !field.isEnabled());
		assertEquals(main.getString(R.string.tNoAccountActive), field.getHint().toString());
		// The same account object is re-enabled, so the field's return depends on that account
		// alone.
		Controllers.get().accounts.enableAccount(alice);
		AppStartSupport.await("the field taking text again", field::isEnabled);
	}
}
