/*
 * Checks, through the started app, that the list of rooms a user has joined is shared with the
 * user's other devices. A second JoinedRoomSyncApiImpl on carol's own Remote account plays her
 * phone: it puts "standup" in the list before carol registers here, so the app must join standup
 * when her account connects. Joining retro and leaving standup through mRooms must then show in
 * the list the phone fetches again. onPhone carries each list the phone's change observable emits
 * to the checks.
 */
package com.lanvino.common.controller.im.chatroom;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.im.chatroom.joinedroom.JoinedRoomData;
import com.lanvino.common.controller.im.chatroom.joinedroom.JoinedRoomSyncApiImpl;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rooms joined on another device of the user are joined when the account connects; rooms joined or left here update that list. */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationChatRoomSyncTest extends ChatRoomsAppSupport {

	@Test
	public void joinedRoomListIsKeptInStepWithTheUsersOtherDevices() {
		Remote bob = new Remote("bob");
		bob.create("standup", false);
		bob.create("retro", false);
		Remote carolsPhone = new Remote("carol");
		// The phone's list uses carol's Remote account and its own single-thread scheduler, but
		// the same repository mRepo as the app.
		JoinedRoomSyncApiImpl phoneList = new JoinedRoomSyncApiImpl(carolsPhone.account.getAccount(), Executors.newSingleThreadScheduledExecutor(), mRepo);
		AtomicReference<List<JoinedRoomData>> onPhone = new AtomicReference<>();
		// onPhone keeps only the latest emitted list, and fetched reads it right after asking for
		// a new fetch.
		phoneList.joinRoomsListChangedObservable().subscribe(onPhone::set);
		// Written before carol registers, so the wait below can only pass if the app reads the
		// list when the account connects.
		phoneList.addJoinedRoom(new JoinedRoomData("standup" + SERVICE, "bob@example.com", 0, 0, "", "Standup", new java.util.HashMap<>()));

		Account carol = register("carol");
		AppStartSupport.await("standup joined from the list", () -> mRooms.isChatRoomActive("standup" + SERVICE));

		mRooms.joinRooms(Collections.singletonList(info("Retro", "retro" + SERVICE)), carol.getSdkXmppAccount());
		// the phone fetches the list again, as it does when its user opens the rooms
		AppStartSupport.await("retro in the phone's list", () -> fetched(phoneList, onPhone, "retro" + SERVICE));
		// The room is left through its stored row, so the repository must still hold standup at
		// this point.
		mRooms.leaveRoom(mRepo.getChatRoomByChatKey("standup" + SERVICE));
		// Negated: passes once a fetched list no longer holds standup.
		AppStartSupport.await("standup off the phone's list", () -> !fetched(phoneList, onPhone, "standup" + SERVICE));
	}

	/**
	 * Fetches the list again, then checks the latest list seen; while no list has arrived, seen is
	 * null and has answers false.
	 */
	private static boolean fetched(JoinedRoomSyncApiImpl list, AtomicReference<List<JoinedRoomData>> seen, String jid) {
		list.fetchAndUpdate();
		return has(seen.get(), jid);
	}
}
