/*
 * Has bob create two open rooms, refreshes alice's room list from the server, checks that
 * searching for SAL finds only sales despite the case difference, then joins that result and
 * confirms bob sees alice arrive.
 */
package com.lanvino.common.controller.im.chatroom;

import static org.junit.Assert.assertEquals;

import com.counterpath.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents;
import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.im.roomdb.LocalRoomInfo;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server's rooms are listed and searched by name; one found is joined from the list. */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationChatRoomBrowseJoinTest extends ChatRoomsAppSupport {

	@Test
	public void browsesSearchesAndJoinsServerRooms() {
		Remote bob = new Remote("bob");
		bob.create("sales", false);
		bob.create("support", false);

		mChat.updateRoomList(false);
		// Waits for at least two rooms with the empty query, so the search below runs on the
		// refreshed list.
		AppStartSupport.await("the room list", () -> mRepo.getServerRoomList("", false, false).size() >= 2);
		List<LocalRoomInfo> found = mRepo.getServerRoomList("SAL", false, false);
		assertEquals(1, found.size());
		// The cleaned jid is the room name followed directly by SERVICE.
		assertEquals("sales" + SERVICE, found.get(0).getCleanedJid());

		mRooms.joinRooms(found, mAlice.getSdkXmppAccount());
		AppStartSupport.await("sales joined", () -> mRooms.isChatRoomActive("sales" + SERVICE));
		assertEquals("alice", bob.<XmppMultiUserChatEvents.ParticipantAddedEvent>await("onParticipantAdded").getNickname());
	}
}
