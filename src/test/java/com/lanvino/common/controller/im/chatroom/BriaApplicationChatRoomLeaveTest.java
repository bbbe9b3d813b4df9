/*
 * Has bob create two rooms and alice join both, then refreshes the server room list. games is left
 * through the chat tab's long-click menu, which removes alice from bob's occupants and drops the
 * stored room. books is deleted through the rooms API, which also removes its server-list entry.
 */
package com.lanvino.common.controller.im.chatroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.counterpath.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents;
import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Leaving (from the chat tab's room list) takes the room off the server's occupants and the app's
 * rooms; deleting also drops it from the room list.
 */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationChatRoomLeaveTest extends ChatRoomsAppSupport {

	@Test
	public void leavesAndDeletesRooms() throws Exception {
		Remote bob = new Remote("bob");
		bob.create("games", false);
		bob.create("books", false);
		ChatRoom games = join("Games", "games" + SERVICE);
		ChatRoom books = join("Books", "books" + SERVICE);
		mChat.updateRoomList(false);
		// Waits for books' server info so that its absence at the end shows deleteRoom removed it,
		// not that it was never stored.
		AppStartSupport.await("books listed", () -> mRepo.getRoomInfoByJid("books" + SERVICE) != null);

		// games left from the chat tab's room list: a long click offers only Leave (bob owns it)
		AppStartSupport.createStartedService(mApp);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_tab_chat).performClick();
		main.findViewById(R.id.conversation_list_tab_chat_rooms).performClick();
		ListView list = main.findViewById(R.id.conversation_list);
		AppStartSupport.await("both rooms listed", () -> list.getCount() == 2 && list.getChildCount() == 2);
		// The rooms may be listed in either order, so the row whose text starts with Games is
		// chosen.
		int row = list.getItemAtPosition(0).toString().startsWith("Games") ? 0 : 1;
		// The long-click listener is called directly, with the row index passed as both position
		// and id.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
		ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals(1, options.getCount());
		assertEquals(main.getString(R.string.tLeave), options.getItemAtPosition(0));
		// Clicking the single option must make bob see alice removed, and then the stored room
		// disappear.
		shadowOf(options).performItemClick(0);
		assertEquals("alice", bob.<XmppMultiUserChatEvents.ParticipantRemovedEvent>await("onParticipantRemoved").getNickname());
		AppStartSupport.await("games gone", () -> mRepo.getChatRoomByChatKey("games" + SERVICE) == null);
		assertFalse(mRooms.isChatRoomActive("games" + SERVICE));

		mRooms.deleteRoom(books);
		AppStartSupport.await("books gone", () -> mRepo.getChatRoomByChatKey("books" + SERVICE) == null);
		assertNull(mRepo.getRoomInfoByJid("books" + SERVICE));
	}
}
