package com.lanvino.common.controller.im.chatroom;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.lanvino.common.AppStartSupport;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Rooms named on the server: one joined from a link in bob's chat is titled by the server's name;
 * the chat tab's room browser lists the other under its name and description as the server gives
 * them, and joined from there it is announced and titled by that name.
 */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationChatRoomServerNameTest extends ChatRoomsAppSupport {

	@Test
	public void roomsJoinedFromALinkOrTheBrowserGoByTheServersNames() throws Exception {
		Remote bob = new Remote("bob");
		bob.create("ferrytimes", false, "Ferry Times", "Sailings and delays");
		bob.create("netmending", false, "Net Mending", "");
		String invitation = "pcr://netmending" + SERVICE + "/join?roomName=Net%20Mending";

		// Net Mending joined from the link in bob's chat, the room list not browsed yet
		MainActivity main = openBobsChatWithLink(invitation);
		link(main.findViewById(R.id.conv_screen_messages), invitation).performClick();
		AppStartSupport.await("Net Mending titled by its name", () -> "Net Mending".equals(String.valueOf(((Toolbar) main.findViewById(R.id.screen_toolbar)).getTitle())));
		main.onBackPressed();

		main.findViewById(R.id.conversation_list_tab_chat_rooms).performClick();
		((Toolbar) main.findViewById(R.id.screen_toolbar)).getMenu().performIdentifierAction(R.id.conversation_list_mi_new, 0);

		Dialog browser = ShadowDialog.getLatestDialog();
		RecyclerView rooms = browser.findViewById(R.id.join_room_screen_recycler_view);
		AppStartSupport.await("Ferry Times listed by name and description", () -> "Ferry Times".equals(text(rooms, R.id.join_room_item_name))
				&& "Sailings and delays".equals(text(rooms, R.id.join_room_item_description)));
		rooms.findViewHolderForAdapterPosition(0).itemView.performClick();
		((Toolbar) browser.findViewById(R.id.screen_toolbar)).getMenu().performIdentifierAction(R.id.join_room_mi_add, 0);
		AppStartSupport.await("the join announced by name", () -> ShadowToast.showedToast("You joined Ferry Times."));
		AppStartSupport.await("Ferry Times titled by its name", () -> main.findViewById(R.id.conv_screen_input) != null
				&& "Ferry Times".equals(String.valueOf(((Toolbar) main.findViewById(R.id.screen_toolbar)).getTitle())));
	}

	private static String text(RecyclerView list, int id) {
		RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
		return row == null ? null : ((TextView) row.itemView.findViewById(id)).getText().toString();
	}
}
