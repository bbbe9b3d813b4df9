/*
 * Joins, as alice, a room the server does not yet have, then checks the stored name, the name the
 * server reports after a room-info request, and that bob is refused.
 */
package com.lanvino.common.controller.im.chatroom;

import static org.junit.Assert.assertEquals;

import com.counterpath.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents;
import com.lanvino.common.AppStartSupport;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Joining a room the server lacks creates it; the app configures it (its name, private rooms members only). */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationChatRoomCreateTest extends ChatRoomsAppSupport {

	@Test
	public void joiningANewRoomCreatesAndConfiguresIt() {
		String team = "team" + SERVICE;
		join("Team", team);
		assertEquals("Team", mRepo.getChatRoomByChatKey(team).getName());

		mRooms.getRoomInfo("alice@example.com", team);
		AppStartSupport.await("the server's room name", () -> mRepo.getRoomInfoByJid(team) != null && "Team".equals(mRepo.getRoomInfoByJid(team).getName()));
		Remote bob = new Remote("bob");
		bob.account.newMultiUserChat().join(team, "bob", "");
		// bob's join fails with an error event of type 6, showing that the room as the app
		// configured it keeps him out.
		assertEquals(6, bob.<XmppMultiUserChatEvents.MultiUserChatErrorEvent>await("onMultiUserChatError").getType());
	}
}
