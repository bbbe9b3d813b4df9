package com.lanvino.common.controller.im.chatroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.counterpath.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents;
import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Leaving takes the room off the server's occupants and the app's rooms; deleting also drops it from the room list. */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationChatRoomLeaveTest extends ChatRoomsAppSupport {

	@Test
	public void leavesAndDeletesRooms() {
		Remote bob = new Remote("bob");
		bob.create("games", false);
		bob.create("books", false);
		ChatRoom games = join("Games", "games" + SERVICE);
		ChatRoom books = join("Books", "books" + SERVICE);
		mChat.updateRoomList(false);
		AppStartSupport.await("books listed", () -> mRepo.getRoomInfoByJid("books" + SERVICE) != null);

		mRooms.leaveRoom(games);
		assertEquals("alice", bob.<XmppMultiUserChatEvents.ParticipantRemovedEvent>await("onParticipantRemoved").getNickname());
		AppStartSupport.await("games gone", () -> mRepo.getChatRoomByChatKey("games" + SERVICE) == null);
		assertFalse(mRooms.isChatRoomActive("games" + SERVICE));

		mRooms.deleteRoom(books);
		AppStartSupport.await("books gone", () -> mRepo.getChatRoomByChatKey("books" + SERVICE) == null);
		assertNull(mRepo.getRoomInfoByJid("books" + SERVICE));
	}
}
