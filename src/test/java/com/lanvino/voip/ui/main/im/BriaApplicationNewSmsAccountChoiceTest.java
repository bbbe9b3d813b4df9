/*
 * Starts an SMS conversation when two SIP accounts with SMS, "Home" (alice) and "Work" (carol),
 * are registered. With more than one SMS account, New on the SMS tab first shows an account
 * chooser titled "Select SMS account". Picking the Work row leads to the number picker. The number
 * typed there becomes a row that is tapped, and the text sent from the opened conversation is
 * stored under carol's account.
 */
package com.lanvino.voip.ui.main.im;

import static com.lanvino.voip.ui.main.im.ChatTabAppSupport.press;
import static com.lanvino.voip.ui.main.im.ChatTabAppSupport.tap;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.im.IImData;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The chat tab's New on the SMS tab with two SMS accounts: the chooser asks for an SMS account; the one chosen writes to the number typed in the picker. */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationNewSmsAccountChoiceTest {

	@Test
	public void theAccountChosenWritesToTheNumberTyped() throws Exception {
		ChatTabAppSupport.licensedApp();
		ChatTabAppSupport.smsAccount("Home", "alice");
		ChatTabAppSupport.smsAccount("Work", "carol");
		MainActivity main = ChatTabAppSupport.chatTab();
		View shown = main.findViewById(R.id.main_coordinator_container);

		// The SMS tab must be selected first, because New opens the SMS flow rather than the buddy
		// picker only from this tab.
		main.findViewById(R.id.conversation_list_tab_sms).performClick();
		press(shown, R.id.conversation_list_mi_new);
		Dialog chooser = ShadowDialog.getLatestDialog();
		assertEquals("Select SMS account", ((TextView) chooser.findViewById(R.id.dialog_screen_title)).getText().toString());
		RecyclerView accounts = chooser.findViewById(R.id.account_select_list);
		// Both the adapter count and the laid-out child count must reach 2. The loop below reads
		// rows with getChildAt, which only sees views already laid out.
		AppStartSupport.await("both accounts offered", () -> accounts.getAdapter().getItemCount() == 2 && accounts.getChildCount() == 2);
		// The rows are matched by the name they show rather than by position, so their order does
		// not matter.
		for (int i = 0; i < 2; i++) {
			View row = accounts.getChildAt(i);
			if ("Work".equals(((TextView) row.findViewById(R.id.account_select_list_item_name)).getText().toString())) row.performClick();
		}
		AppStartSupport.await("the number picker", () -> main.findViewById(R.id.picker_filter) != null);
		((EditText) main.findViewById(R.id.picker_filter)).setText("5550199");
		// The picker offers the typed number as a row of its own, and tapping it opens the
		// conversation.
		tap(shown, R.id.picker_list, "5550199");
		AppStartSupport.await("the conversation open", () -> main.findViewById(R.id.conv_screen_input) != null);
		((EditText) main.findViewById(R.id.conv_screen_input)).setText("Running late");
		main.findViewById(R.id.conv_screen_send).performClick();
		IImData imData = Controllers.get().im.getImData();
		// The message is stored asynchronously after send, so the test waits for exactly one SMS
		// conversation to exist.
		AppStartSupport.await("the text stored", () -> imData.getAllSmsConversationsByModTime().size() == 1);
		// The conversation's account id has to be carol's, the Work account. Alice's Home account
		// would mean the chooser's pick was ignored.
		assertEquals("carol@example.com", imData.getAllSmsConversationsByModTime().get(0).getAccountId());
	}
}
