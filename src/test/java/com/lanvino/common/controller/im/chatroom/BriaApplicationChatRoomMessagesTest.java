/*
 * Has bob create a room and alice join it, sends one message each way, and checks what the
 * repository stores. alice's own message and bob's are checked for status, bob's also for unread
 * state and sender address. A conversation list item built from the stored room must then report
 * the mention of alice and one unread message.
 */
package com.lanvino.common.controller.im.chatroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.counterpath.sdk.XmppMultiUserChat;
import com.counterpath.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents;
import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom;
import com.lanvino.common.controller.im.roomdb.entities.Message;
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState;
import com.lanvino.common.uireusable.datatypes.ConversationListItemData;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A message sent to a room is stored once as the user's own; one received is unread, and its @alice marks the room's list item. */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationChatRoomMessagesTest extends ChatRoomsAppSupport {

	@Test
	public void sendsToARoomAndReceivesItsMessagesWithMentions() {
		Remote bob = new Remote("bob");
		XmppMultiUserChat bobsChat = bob.create("lunch", false);
		ChatRoom lunch = join("Lunch", "lunch" + SERVICE);

		assertEquals(0, mChat.sendMessage(lunch, "hello all").getCode());
		assertEquals("hello all", bob.<XmppMultiUserChatEvents.MultiUserChatNewMessageEvent>await("onMultiUserChatNewMessage").getPlain());
		bobsChat.sendMessage("@alice noon?");
		// Exactly two stored messages means alice's sent message was stored only once.
		AppStartSupport.await("both messages stored", () -> messages(lunch).size() == 2);

		List<Message> messages = messages(lunch);
		// Stored order is not relied on: alice's message is found by its text, and bob's is the
		// other one.
		Message mine = messages.get(0).getText().equals("hello all") ? messages.get(0) : messages.get(1);
		Message bobs = mine == messages.get(0) ? messages.get(1) : messages.get(0);
		assertEquals(2, mine.getStatus());
		assertEquals(10, bobs.getStatus());
		assertEquals(MessageReadState.UNREAD_NOT_SWIPED, bobs.getReadState());
		assertEquals("bob@example.com", bobs.getRemoteAddress());

		ChatRoom stored = mRepo.getChatRoomByChatKey(lunch.getChatKey());
		// built off the main thread, as the conversation list builds it
		ConversationListItemData item = java.util.concurrent.CompletableFuture.supplyAsync(() -> new ConversationListItemData(mApp, stored)).join();
		assertTrue(item.isMentioned());
		// Only bob's message counts as unread; alice's own does not.
		assertEquals(1, item.getNoOfUnreadMsgs());
	}
}
