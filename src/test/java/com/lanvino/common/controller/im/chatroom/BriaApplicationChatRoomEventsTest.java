/*
 * Follows one members-only room through refusal and invitation. alice's first join produces a
 * ChatRoomErrorEvent on the rooms observable and leaves the room inactive. bob's invitation then
 * makes it active and stored under the room's own name, and bob's subject change becomes the
 * stored topic. The error list is subscribed before the join so the refusal cannot be missed.
 */
package com.lanvino.common.controller.im.chatroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.counterpath.sdk.XmppMultiUserChat;
import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A members-only room refuses the user (an error event); the owner's invitation then lets the app store and join it, and the owner's subject reaches it. */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationChatRoomEventsTest extends ChatRoomsAppSupport {

	@Test
	public void refusedJoinIsReportedAndAnInvitationJoinsTheRoom() {
		Remote bob = new Remote("bob");
		XmppMultiUserChat bobsChat = bob.create("board", true);
		String board = "board" + SERVICE;
		// The await reads this list while events are appended, which a copy-on-write list allows
		// without locking.
		List<ChatRoomErrorEvent> errors = new CopyOnWriteArrayList<>();
		mRooms.getOnErrorEventObservable().subscribe(errors::add);

		mRooms.joinRooms(Collections.singletonList(info("Board", board)), mAlice.getSdkXmppAccount());
		AppStartSupport.await("the refusal", () -> !errors.isEmpty());
		assertEquals(new ChatRoomErrorEvent(board, ChatRoomErrorType.NOT_A_MEMBER, "Membership is required to enter this room"), errors.get(0));
		assertFalse(mRooms.isChatRoomActive(board));

		bobsChat.invite("alice@example.com", "");
		AppStartSupport.await("board joined on the invitation", () -> mRooms.isChatRoomActive(board));
		ChatRoom room = mRepo.getChatRoomByChatKey(board);
		// The name comes from the jid, board, not from the Board given in the refused join.
		assertEquals("board", room.getName());
		assertFalse(room.isOffline());

		bobsChat.changeSubject("Q3 plans");
		AppStartSupport.await("the owner's new subject", () -> "Q3 plans".equals(mRepo.getChatRoomByChatKey(board).getTopic()));
	}
}
