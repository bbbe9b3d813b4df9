package com.lanvino.common.controller.im.chatroom;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.counterpath.sdk.XmppMultiUserChat;
import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.im.BuddyKeyUtils;
import com.lanvino.common.controller.im.ImData;
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData;
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A room's invitation link in bob's chat: a tap on it joins the room, which opens in place of the chat. */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationChatRoomInvitationLinkTest extends ChatRoomsAppSupport {

	@Test
	public void aTapOnTheLinkJoinsTheRoomAndOpensIt() throws Exception {
		Remote bob = new Remote("bob");
		XmppMultiUserChat sales = bob.create("sales", false);
		ImData imData = Controllers.get().im.getImData();
		String key = BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, "alice@example.com", "bob@example.com");
		ImConversationData chat = new ImConversationData.ImConversationDataBuilder().setAccountId("alice@example.com").setType(1)
				.setParticipants(key).setRemoteKey(key).setDisplayName("Bob").setModTime(System.currentTimeMillis()).createImConversationData();
		imData.addConversation(chat);
		String invitation = "Join us: pcr://sales" + SERVICE + "/join?roomName=sales";
		imData.addMessage(new InstantMessageData.InstantMessageDataBuilder().setConversationId(chat.getId()).setRemoteAddress("bob@example.com")
				.setMessage(invitation).setStatus(10).setTime(System.currentTimeMillis()).setModTime(System.currentTimeMillis()).createInstantMessageData());
		AppStartSupport.createStartedService(mApp);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_tab_chat).performClick();
		ListView chats = main.findViewById(R.id.conversation_list);
		AppStartSupport.await("bob's chat listed", () -> chats.getCount() == 1 && chats.getChildCount() == 1);
		chats.performItemClick(chats.getChildAt(0), 0, 0);

		RecyclerView messages = main.findViewById(R.id.conv_screen_messages);
		AppStartSupport.await("the link on the screen", () -> link(messages, invitation) != null);
		link(messages, invitation).performClick();
		AppStartSupport.await("sales joined", () -> mRooms.isChatRoomActive("sales" + SERVICE));
		sales.sendMessage("Welcome, alice");
		AppStartSupport.await("the room open, with bob's welcome", () -> main.findViewById(R.id.conv_screen_messages) != null
				&& link((RecyclerView) main.findViewById(R.id.conv_screen_messages), "Welcome, alice") != null);
		assertEquals(null, link((RecyclerView) main.findViewById(R.id.conv_screen_messages), invitation));
	}

	private static android.view.View link(RecyclerView messages, String text) {
		for (int i = 0; i < messages.getChildCount(); i++) {
			TextView shown = messages.getChildAt(i).findViewById(R.id.conv_message_text);
			if (shown != null && text.equals(shown.getText().toString())) return messages.getChildAt(i);
		}
		return null;
	}
}
