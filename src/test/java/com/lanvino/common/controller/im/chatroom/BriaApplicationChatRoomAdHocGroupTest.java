package com.lanvino.common.controller.im.chatroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** With persistent rooms off, a conversation with two people is an ad-hoc group: they are invited and messages go both ways. */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationChatRoomAdHocGroupTest extends ChatRoomsAppSupport {

	@Test
	public void adHocGroupChatInvitesAndCarriesMessages() {
		Controllers.get().settings.set(ESetting.FeaturePersistentChatRooms, false);
		Account dave = register("dave");
		Remote bob = new Remote("bob");
		ParticipantsSet people = new ParticipantsSet();
		people.add(new Participant(BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, "dave@example.com", "bob@example.com")));
		people.add(new Participant(BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, "dave@example.com", "erin@example.com")));

		assertTrue(mChat.initImConversation(people));
		XmppMultiUserChatEvents.MultiUserChatInvitationReceivedEvent invitation = bob.await("onMultiUserChatInvitationReceived");
		assertEquals("dave@example.com", invitation.getJid());
		bob.chat("onMultiUserChatInvitationReceived").join(invitation.getRoom(), "bob", "");
		bob.await("onMultiUserChatReady");

		ImData imData = Controllers.get().im.getImData();
		ImConversationData group = imData.getConversationByRemoteKeyAndType(invitation.getRoom(), 11);
		assertEquals(0, mChat.sendMessage(group, "hi both").getCode());
		assertEquals("hi both", bob.<XmppMultiUserChatEvents.MultiUserChatNewMessageEvent>await("onMultiUserChatNewMessage").getPlain());
		bob.chat("onMultiUserChatReady").sendMessage("hi dave");
		AppStartSupport.await("bob's message in the group", () -> imData.getNMessageWithOffsetForConversation(group.getId(), 0, 20).stream()
				.anyMatch(m -> "hi dave".equals(m.getMessage()) && m.getStatus() == 10));
	}
}
