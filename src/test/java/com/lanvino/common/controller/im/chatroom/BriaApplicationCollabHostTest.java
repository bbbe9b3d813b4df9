package com.lanvino.common.controller.im.chatroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.collaboration.CollabAppSupport;
import com.lanvino.common.controller.collaboration.ICollaborationActions;
import com.lanvino.common.controller.im.IImData;
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom;
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData;
import com.counterpath.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Hosting the own conference from a chat room and a chat, as the conversation screen does (a JVM of its own, see pom). */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationCollabHostTest extends ChatRoomsAppSupport {

	/**
	 * Hosting from a room enters the own conference as its moderator and sends its invitation into the
	 * room; hosting from a chat while hosting sends the same invitation into the chat. Hanging up the
	 * conference's call leaves the conference.
	 */
	@Test
	public void hostingSendsTheInvitationIntoTheRoomAndTheChat() {
		Controllers.get().accounts.setPrimaryAccount(AppStartSupport.registeredAlice()); // the conference's audio goes over it
		ICollaborationActions collab = CollabAppSupport.collabOn();
		Remote bob = new Remote("bob");
		bob.create("lunch", false);
		ChatRoom lunch = join("Lunch", "lunch" + SERVICE);

		collab.startHostFromChatRoom(lunch);
		CollabAppSupport.awaitJoined(collab);
		assertTrue(collab.getMonitoredConference().isHost());
		String invite = bob.<XmppMultiUserChatEvents.MultiUserChatNewMessageEvent>await("onMultiUserChatNewMessage").getPlain();
		String link = "https://conf.example.com:8990/acme/" + collab.getMonitoredConference().getDetails().getConferenceCode();
		assertTrue(invite, invite.endsWith(link));
		assertTrue(collab.equalsVccsLink(link));

		IImData imData = Controllers.get().im.getImData();
		ImConversationData chat = chatWithCarol();
		collab.startHostFromChat(chat);
		AppStartSupport.await("the invitation in the chat", () -> imData.getLastMessageForConversation(chat.getId()) != null);
		assertEquals(invite, imData.getLastMessageForConversation(chat.getId()).getMessage());

		Controllers.get().phone.hangupAll();
		AppStartSupport.await("the conference left", () -> collab.getMonitoredConference() == null);
	}
}
