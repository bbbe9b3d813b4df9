/*
 * Tries to join a members-only room twice and checks that each attempt fails visibly and leaves
 * nothing behind. The first attempt taps a pcr link in alice's chat with bob. The second goes back
 * to the chat tab and uses the room browser. Each time the refusal text must appear as a toast.
 * Afterwards no joined toast was shown, no room is stored for council, and the rooms list holds
 * only Games, joined beforehand.
 */
package com.lanvino.common.controller.im.chatroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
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
 * A members-only room that refuses the user, joined from a link in bob's chat and from the chat tab's
 * room browser: each time the server's error shows, the chat stays open, nothing is stored or
 * announced as joined, and the tab's room list holds only the open room joined.
 */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationChatRoomRefusedTest extends ChatRoomsAppSupport {

	/**
	 * The server's refusal text, expected word for word as the toast for both attempts.
	 */
	private static final String REFUSAL = "Membership is required to enter this room";

	@Test
	public void aRefusedRoomShowsTheServersErrorAndIsNeitherStoredNorOpened() throws Exception {
		Remote bob = new Remote("bob");
		bob.create("games", false);
		bob.create("council", true);
		// Games is joined first, so the final room list has one known entry to compare against.
		join("Games", "games" + SERVICE);
		String invitation = "pcr://council" + SERVICE + "/join?roomName=council";
		MainActivity main = openBobsChatWithLink(invitation);
		RecyclerView messages = main.findViewById(R.id.conv_screen_messages);
		link(messages, invitation).performClick();
		AppStartSupport.await("the server's error", () -> REFUSAL.equals(ShadowToast.getTextOfLatestToast()));
		// The same list instance still on screen shows that the chat was not replaced by a room
		// screen.
		assertEquals(messages, main.findViewById(R.id.conv_screen_messages));
		main.onBackPressed();

		main.findViewById(R.id.conversation_list_tab_chat_rooms).performClick();
		((Toolbar) main.findViewById(R.id.screen_toolbar)).getMenu().performIdentifierAction(R.id.conversation_list_mi_new, 0);
		Dialog browser = ShadowDialog.getLatestDialog();
		RecyclerView rooms = browser.findViewById(R.id.join_room_screen_recycler_view);
		// council is expected at position 0 of the browser; the await also covers the row not yet
		// being bound.
		AppStartSupport.await("council listed", () -> rooms.findViewHolderForAdapterPosition(0) != null && ((TextView) rooms
				.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.join_room_item_name)).getText().toString().startsWith("council"));
		rooms.findViewHolderForAdapterPosition(0).itemView.performClick();
		// The count is taken before the second attempt because the first refusal's toast already
		// has the same text; only a newer toast satisfies the await below.
		int shown = ShadowToast.shownToastCount();
		((Toolbar) browser.findViewById(R.id.screen_toolbar)).getMenu().performIdentifierAction(R.id.join_room_mi_add, 0);
		AppStartSupport.await("the server's error", () -> ShadowToast.shownToastCount() > shown && REFUSAL.equals(ShadowToast.getTextOfLatestToast()));

		assertFalse(ShadowToast.showedToast("You joined council."));
		assertNull(mRepo.getChatRoomByChatKey("council" + SERVICE));
		ListView roomList = main.findViewById(R.id.conversation_list);
		AppStartSupport.await("the rooms listed", () -> roomList.getCount() > 0);
		assertEquals(1, roomList.getCount());
		assertEquals(true, roomList.getItemAtPosition(0).toString().startsWith("Games"));
	}
}
