package com.lanvino.common.controller.im.chatroom;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.lanvino.common.AppStartSupport;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A members-only room that refused the user is not in the chat tab's room list; an open room joined is. */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationChatRoomRefusedTest extends ChatRoomsAppSupport {

	@Test
	public void aRefusedRoomLeavesTheRoomList() throws Exception {
		Remote bob = new Remote("bob");
		bob.create("games", false);
		bob.create("board", true);
		join("Games", "games" + SERVICE);
		List<ChatRoomErrorEvent> errors = new CopyOnWriteArrayList<>();
		mRooms.getOnErrorEventObservable().subscribe(errors::add);
		mRooms.joinRooms(Collections.singletonList(info("Board", "board" + SERVICE)), mAlice.getSdkXmppAccount());
		AppStartSupport.await("the refusal", () -> !errors.isEmpty());

		AppStartSupport.createStartedService(mApp);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_tab_chat).performClick();
		main.findViewById(R.id.conversation_list_tab_chat_rooms).performClick();
		ListView list = main.findViewById(R.id.conversation_list);
		AppStartSupport.await("the rooms listed", () -> list.getCount() > 0);
		assertTrue(list.getCount() == 1 && list.getItemAtPosition(0).toString().startsWith("Games"));
	}
}
