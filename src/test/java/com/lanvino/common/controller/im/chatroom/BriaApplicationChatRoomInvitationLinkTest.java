/*
 * Puts a pcr join link for bob's open room into alice's chat with bob and taps it. It then checks
 * that the room becomes active, replaces the chat on screen with bob's welcome visible and the
 * link gone, and takes its title from the jid's local part.
 */
package com.lanvino.common.controller.im.chatroom;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.counterpath.sdk.XmppMultiUserChat;
import com.lanvino.common.AppStartSupport;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A room's invitation link in bob's chat: a tap on it joins the room, which opens in place of the chat, titled by its
 * jid's name as the server gives it none.
 */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationChatRoomInvitationLinkTest extends ChatRoomsAppSupport {

	@Test
	public void aTapOnTheLinkJoinsTheRoomAndOpensIt() throws Exception {
		Remote bob = new Remote("bob");
		XmppMultiUserChat sales = bob.create("sales", false);
		String invitation = "Join us: pcr://sales" + SERVICE + "/join?roomName=sales";
		MainActivity main = openBobsChatWithLink(invitation);
		link(main.findViewById(R.id.conv_screen_messages), invitation).performClick();
		AppStartSupport.await("sales joined", () -> mRooms.isChatRoomActive("sales" + SERVICE));
		sales.sendMessage("Welcome, alice");
		// The message list is looked up again on each check because opening the room replaces the
		// chat's list; the welcome is sent after the join so it lands in the room.
		AppStartSupport.await("the room open, with bob's welcome", () -> main.findViewById(R.id.conv_screen_messages) != null
				&& link((RecyclerView) main.findViewById(R.id.conv_screen_messages), "Welcome, alice") != null);
		// The invitation is absent because the list now shown belongs to the room, not to bob's
		// chat.
		assertEquals(null, link((RecyclerView) main.findViewById(R.id.conv_screen_messages), invitation));
		AppStartSupport.await("the room, nameless on the server, titled by its jid's name", () -> "sales".equals(String.valueOf(((Toolbar) main.findViewById(R.id.screen_toolbar)).getTitle())));
	}
}
