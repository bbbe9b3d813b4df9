package com.lanvino.voip.ui.main.im;

import static com.lanvino.voip.ui.main.im.ChatTabAppSupport.press;
import static com.lanvino.voip.ui.main.im.ChatTabAppSupport.tap;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.ContactsContract;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.contacts.local.FakeContactsProvider;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The menu of a SIP chat adds its number to a phone book contact picked: her editor opens with it. */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationConversationAddToContactTest {

	@Test
	public void theChatsNumberGoesToTheContactPicked() throws Exception {
		Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
		ChatTabAppSupport.licensedApp();
		AppStartSupport.registeredAlice();
		ChatTabAppSupport.contact("Ann Lee", "5551234");
		ChatTabAppSupport.conversation(2, "5550233@example.com", "Call me back");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
		MainActivity main = ChatTabAppSupport.chatTab();
		View shown = main.findViewById(R.id.main_coordinator_container);

		ChatTabAppSupport.opened(main, "5550233");
		Toolbar toolbar = main.findViewById(R.id.screen_toolbar);
		AppStartSupport.await("adding offered", () -> toolbar.getMenu().findItem(R.id.conv_mi_add_to_existing).isVisible());
		press(shown, R.id.conv_mi_add_to_existing);
		tap(shown, R.id.picker_list, "Ann Lee");
		AppStartSupport.await("her editor", () -> main.findViewById(R.id.contact_edit_p_name) != null
				&& "Ann".equals(((EditText) main.findViewById(R.id.contact_edit_p_name)).getText().toString()));
		assertTrue(ChatTabAppSupport.texts(main.findViewById(R.id.contact_edit_p_phones_container)).contains("5550233@example.com"));
	}
}
