package com.lanvino.voip.ui.main.im;

import static com.lanvino.voip.ui.main.im.ChatTabAppSupport.press;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import com.lanvino.common.AppStartSupport;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The menu of a chat with someone who is no buddy saves him as one: the add screen has his address. */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationConversationSavePeerTest {

	@Test
	public void theChatsPeerGoesToTheAddScreen() throws Exception {
		ChatTabAppSupport.licensedApp();
		ChatTabAppSupport.xmppAccount("alice");
		ChatTabAppSupport.conversation(1, "bob@example.com", "Lunch at noon?");
		MainActivity main = ChatTabAppSupport.chatTab();
		View shown = main.findViewById(R.id.main_coordinator_container);

		ChatTabAppSupport.opened(main, "bob");
		Toolbar toolbar = main.findViewById(R.id.screen_toolbar);
		AppStartSupport.await("saving offered", () -> toolbar.getMenu().findItem(R.id.conv_mi_save_buddy).isVisible());
		press(shown, R.id.conv_mi_save_buddy);
		AppStartSupport.await("the add screen", () -> main.findViewById(R.id.xmpp_buddy_add_address) != null);
		assertEquals("bob@example.com", ((EditText) main.findViewById(R.id.xmpp_buddy_add_address)).getText().toString());
	}
}
