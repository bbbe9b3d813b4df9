/*
 * Turns persistent chat rooms off, starts a conversation from dave with bob and erin, and follows
 * it from both ends: bob receives the invitation and joins, the app stores bob's joining as the
 * group's last message, the chat tab and conversation screen show the group and its invitations,
 * and one message goes each way. The group is found through the room named in the invitation, so
 * that invitation must be awaited before any stored conversation is read. The service and activity
 * start only once bob has joined and the note is stored.
 */
package com.lanvino.common.controller.im.chatroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.counterpath.sdk.pb.Xmpp;
import com.counterpath.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents;
import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.im.BuddyKeyUtils;
import com.lanvino.common.controller.im.ImData;
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.im.Participant;
import com.lanvino.common.util.im.ParticipantsSet;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.main.misc.EScreenList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * With persistent rooms off, a conversation with two people is an ad-hoc group: they are invited, the chat tab lists the
 * group by its people and its notes read as sentences as a room's do, and messages go both ways.
 */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationChatRoomAdHocGroupTest extends ChatRoomsAppSupport {

	@Test
	public void adHocGroupChatInvitesAndCarriesMessages() throws Exception {
		// Set before the participants are gathered, so initImConversation sees the setting off
		// when the group is started.
		Controllers.get().settings.set(ESetting.FeaturePersistentChatRooms, false);
		Account dave = register("dave");
		Remote bob = new Remote("bob");
		ParticipantsSet people = new ParticipantsSet();
		// Both keys are built from dave's side, pairing dave's address with each peer's; erin has
		// no remote party here, so she is only invited and never joins.
		people.add(new Participant(BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, "dave@example.com", "bob@example.com")));
		people.add(new Participant(BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, "dave@example.com", "erin@example.com")));

		// Must return true; the invitation then reaches bob asynchronously, which is why it is
		// awaited by event name.
		assertTrue(mChat.initImConversation(people));
		XmppMultiUserChatEvents.MultiUserChatInvitationReceivedEvent invitation = bob.await("onMultiUserChatInvitationReceived");
		assertEquals("dave@example.com", invitation.getJid());
		// bob joins the exact room named in the invitation, as nickname bob, through the chat
		// object tied to that event; the ready event confirms the join before the app's side is
		// checked.
		bob.chat("onMultiUserChatInvitationReceived").join(invitation.getRoom(), "bob", "");
		bob.await("onMultiUserChatReady");

		ImData imData = Controllers.get().im.getImData();
		// Found by the invitation's room address, not by a key built from the participants; a null
		// here fails on the next line.
		ImConversationData group = imData.getConversationByRemoteKeyAndType(invitation.getRoom(), 11);
		// The stored note is in its raw JOINED|bob form; the list and screen later show it as a
		// sentence.
		AppStartSupport.await("bob's joining noted", () -> "JOINED|bob".equals(imData.getLastMessageForConversation(group.getId()).getMessage()));

		// the chat tab lists the group by its people, its notes read as sentences there and on its screen
		AppStartSupport.createStartedService(mApp);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_tab_chat).performClick();
		ListView list = main.findViewById(R.id.conversation_list);
		AppStartSupport.await("the group listed", () -> list.getCount() == 1);
		// Each item is two lines: both participants' addresses, where \S+ lets either address come
		// first, then the last note as bob joined.
		assertTrue(list.getItemAtPosition(0).toString().matches("\\S+@example.com, \\S+@example.com\nbob joined"));
		Bundle args = new Bundle();
		args.putLong("CONVERSATION_ID", group.getId());
		main.getNewScreenManager().flow(args).goTo(EScreenList.CONVERSATION);
		RecyclerView rows = main.findViewById(R.id.conv_screen_messages);
		// Only rows laid out as children of the list are read, so this waits until both invitation
		// notes are on screen.
		AppStartSupport.await("the invitations on the screen", () -> texts(rows).containsAll(Arrays.asList("You invited bob@example.com", "You invited erin@example.com")));

		// A code of 0 is required, and bob must then receive the same plain text.
		assertEquals(0, mChat.sendMessage(group, "hi both").getCode());
		assertEquals("hi both", bob.<XmppMultiUserChatEvents.MultiUserChatNewMessageEvent>await("onMultiUserChatNewMessage").getPlain());
		bob.chat("onMultiUserChatReady").sendMessage("hi dave");
		// The newest 20 messages from offset 0 are searched; either status passes because the
		// screen is open when bob's message arrives.
		AppStartSupport.await("bob's message in the group", () -> imData.getNMessageWithOffsetForConversation(group.getId(), 0, 20).stream()
				.anyMatch(m -> "hi dave".equals(m.getMessage()) && (m.getStatus() == 10 || m.getStatus() == 11))); // incoming, read once shown
	}

	/**
	 * Collects the text of each row attached to the list, in child order; rows recycled out of
	 * view are not children and so are left out.
	 */
	private static List<String> texts(RecyclerView rows) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < rows.getChildCount(); i++)
			texts.add(((TextView) rows.getChildAt(i).findViewById(R.id.conv_message_text)).getText().toString());
		return texts;
	}
}
