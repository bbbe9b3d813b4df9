/*
 * Drives the chat tab's rooms list. Its new-item action opens a room browser dialog, where the row
 * whose name starts with sales is selected and the add action joins it. Only sales becomes active,
 * the conversation input appears, the toolbar title reads sales, and a subject bob sets afterwards
 * shows as the subtitle.
 */
package com.lanvino.common.controller.im.chatroom;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.counterpath.sdk.XmppMultiUserChat;
import com.lanvino.common.AppStartSupport;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The chat tab's rooms list: its menu opens the server's rooms, the one picked is joined and opens
 * under its name, its topic under the title and following the room's.
 */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationChatRoomJoinFromTabTest extends ChatRoomsAppSupport {

	@Test
	public void aRoomPickedFromTheServersIsJoinedAndOpensWithItsTopic() throws Exception {
		Remote bob = new Remote("bob");
		XmppMultiUserChat sales = bob.create("sales", false);
		bob.create("support", false);
		AppStartSupport.createStartedService(mApp);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_tab_chat).performClick();
		main.findViewById(R.id.conversation_list_tab_chat_rooms).performClick();
		((Toolbar) main.findViewById(R.id.screen_toolbar)).getMenu().performIdentifierAction(R.id.conversation_list_mi_new, 0);

		Dialog browser = ShadowDialog.getLatestDialog();
		RecyclerView rooms = browser.findViewById(R.id.join_room_screen_recycler_view);
		// Waits for both the adapter count and a bound holder at position 1, since
		// findViewHolderForAdapterPosition returns null until that row is laid out.
		AppStartSupport.await("both rooms listed", () -> rooms.getAdapter().getItemCount() == 2
				&& rooms.findViewHolderForAdapterPosition(1) != null);
		// The two rooms may come in either order, so each row is checked by name and only the
		// sales row is clicked.
		for (int i = 0; i < 2; i++) {
			RecyclerView.ViewHolder row = rooms.findViewHolderForAdapterPosition(i);
			if (((TextView) row.itemView.findViewById(R.id.join_room_item_name)).getText().toString().startsWith("sales")) row.itemView.performClick();
		}
		((Toolbar) browser.findViewById(R.id.screen_toolbar)).getMenu().performIdentifierAction(R.id.join_room_mi_add, 0);
		// The input view appearing is taken as the sign that sales has opened.
		AppStartSupport.await("sales open", () -> main.findViewById(R.id.conv_screen_input) != null);
		assertEquals(true, mRooms.isChatRoomActive("sales" + SERVICE));
		assertEquals(false, mRooms.isChatRoomActive("support" + SERVICE));

		Toolbar title = main.findViewById(R.id.screen_toolbar);
		AppStartSupport.await("the room's name as the title", () -> "sales".equals(String.valueOf(title.getTitle())));
		sales.changeSubject("Quarterly numbers");
		// The subtitle has to follow a subject changed after the room opened, not only the subject
		// at join time.
		AppStartSupport.await("the topic under the title", () -> "Quarterly numbers".equals(String.valueOf(title.getSubtitle())));
	}
}
