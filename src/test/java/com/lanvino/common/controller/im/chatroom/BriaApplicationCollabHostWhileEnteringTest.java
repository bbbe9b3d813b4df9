package com.lanvino.common.controller.im.chatroom;

import static org.junit.Assert.assertEquals;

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

/**
 * Hosting from a chat while the own conference hosted from a chat room is still being entered, as
 * the conversation screen does (a JVM of its own, see pom).
 */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationCollabHostWhileEnteringTest extends ChatRoomsAppSupport {

	/** Hosting from a chat while the conference hosted from a room is still being entered sends the invitation into both. */
	@Test
	public void hostingFromAChatWhileEnteringSendsTheInvitationIntoBoth() {
		Controllers.get().accounts.setPrimaryAccount(AppStartSupport.registeredAlice());
		ICollaborationActions collab = CollabAppSupport.collabOn();
		Remote bob = new Remote("bob");
		bob.create("lunch", false);
		ChatRoom lunch = join("Lunch", "lunch" + SERVICE);
		IImData imData = Controllers.get().im.getImData();
		ImConversationData chat = chatWithCarol();

		collab.startHostFromChatRoom(lunch);
		collab.startHostFromChat(chat);
		CollabAppSupport.awaitJoined(collab);
		String invite = bob.<XmppMultiUserChatEvents.MultiUserChatNewMessageEvent>await("onMultiUserChatNewMessage").getPlain();
		AppStartSupport.await("the invitation in the chat", () -> imData.getLastMessageForConversation(chat.getId()) != null);
		assertEquals(invite, imData.getLastMessageForConversation(chat.getId()).getMessage());
	}
}
