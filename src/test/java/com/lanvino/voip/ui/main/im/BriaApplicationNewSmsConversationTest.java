/*
 * Sends an SMS to a phone book contact when alice has one SIP account with SMS. With only one SMS
 * account, New on the SMS tab goes straight to the contact picker, with no account chooser. Two
 * contacts are created through the contacts API on a fake contacts provider, and Ann Lee is
 * picked. The test then waits for the stored conversation's last message to reach status 2. It
 * checks the text, that the send-file item is hidden, and that the remote key uses Ann's number.
 */
package com.lanvino.voip.ui.main.im;

import static com.lanvino.voip.ui.main.im.ChatTabAppSupport.press;
import static com.lanvino.voip.ui.main.im.ChatTabAppSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.ContactsContract;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contacts.local.FakeContactsProvider;
import com.lanvino.common.controller.im.BuddyKeyUtils;
import com.lanvino.common.controller.im.IImData;
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The chat tab's New on the SMS tab, with alice's one SMS account: the contact picked gets the text, at her number (no file to send in an SMS). */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationNewSmsConversationTest {

	@Test
	public void aContactPickedFromTheChatTabGetsAnSms() throws Exception {
		// The fake provider is registered under the contacts authority before any contact is
		// created, so the helper's createContact writes into it.
		Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
		ChatTabAppSupport.licensedApp();
		ChatTabAppSupport.smsAccount("Home", "alice");
		// Bob is a second contact so that the picker has to choose. The final key check fails if
		// the wrong number is used.
		ChatTabAppSupport.contact("Ann Lee", "5550233");
		ChatTabAppSupport.contact("Bob Stone", "5559999");
		// READ_CONTACTS is granted before the activity is built, so the picker can list the
		// contacts with no permission prompt to answer.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		MainActivity main = ChatTabAppSupport.chatTab();
		View shown = main.findViewById(R.id.main_coordinator_container);

		main.findViewById(R.id.conversation_list_tab_sms).performClick();
		press(shown, R.id.conversation_list_mi_new);
		tap(shown, R.id.picker_list, "Ann Lee");
		AppStartSupport.await("the conversation open", () -> main.findViewById(R.id.conv_screen_input) != null);
		((EditText) main.findViewById(R.id.conv_screen_input)).setText("On my way");
		main.findViewById(R.id.conv_screen_send).performClick();
		IImData imData = Controllers.get().im.getImData();
		// The wait needs all three conditions: one SMS conversation, a last message in it, and
		// that message's status equal to 2. The lookup is repeated in each condition because the
		// conversation may not exist yet when the wait starts.
		AppStartSupport.await("the text sent", () -> imData.getAllSmsConversationsByModTime().size() == 1
				&& imData.getLastMessageForConversation(imData.getAllSmsConversationsByModTime().get(0).getId()) != null
				&& imData.getLastMessageForConversation(imData.getAllSmsConversationsByModTime().get(0).getId()).getStatus() == 2);
		// SMS conversations do not offer sending a file, so this menu item must be hidden.
		assertFalse(((Toolbar) main.findViewById(R.id.screen_toolbar)).getMenu().findItem(R.id.conv_mi_send_file).isVisible());
		ImConversationData sms = imData.getAllSmsConversationsByModTime().get(0);
		assertEquals("On my way", imData.getLastMessageForConversation(sms.getId()).getMessage());
		// The expected key is built the way the support helper builds SIP keys: alice's address,
		// then the picked number at example.com.
		assertEquals(BuddyKeyUtils.getNewBuddyKey(EAccountType.Sip, "alice@example.com", "5550233@example.com"), sms.getRemoteKey());
	}
}
