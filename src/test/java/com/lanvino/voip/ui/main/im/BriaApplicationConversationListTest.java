package com.lanvino.voip.ui.main.im;

import static org.junit.Assert.assertEquals;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.im.BuddyKeyUtils;
import com.lanvino.common.controller.im.ImData;
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData;
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.uireusable.datatypes.ConversationListItemData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The conversation list over the started app (a JVM of its own, see pom): the IM tab shows the
 * conversations that IM data holds, with their last message; the SMS tab does not; a conversation
 * deleted or left from the list leaves IM data.
 */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationConversationListTest {

	@Test
	public void imTabListsTheImConversationsOfImData() {
		AppStartSupport.startedApp();
		ImData imData = Controllers.get().im.getImData();
		long now = System.currentTimeMillis();
		String bob = BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, "alice@example.com", "bob@example.com");
		ImConversationData conversation = new ImConversationData.ImConversationDataBuilder().setAccountId("alice@example.com")
				.setType(1).setParticipants(bob).setRemoteKey(bob).setDisplayName("Bob Stone").setModTime(now)
				.createImConversationData();
		imData.addConversation(conversation);
		imData.addMessage(new InstantMessageData.InstantMessageDataBuilder().setConversationId(conversation.getId())
				.setRemoteAddress("bob@example.com").setMessage("Lunch at noon?").setTime(now).setModTime(now)
				.createInstantMessageData());

		ConversationListPresenter presenter = new ConversationListPresenter();
		presenter.onCreate();
		presenter.updateConversations();
		ISimpleDataProvider<ConversationListItemData> list = presenter.getDataProvider();
		AppStartSupport.await("the IM conversation listed", () -> list.getItemsCount() == 1);
		ConversationListItemData item = list.getItemAt(0);
		assertEquals("Bob", item.getFirstName());
		assertEquals("Lunch at noon?", item.getLastMessageText());

		presenter.setCurrentFilterType(ConversationListDataProvider.FilterType.SMS);
		AppStartSupport.await("the SMS tab empty", () -> list.getItemsCount() == 0);

		String carol = BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, "alice@example.com", "carol@example.com");
		imData.addConversation(new ImConversationData.ImConversationDataBuilder().setAccountId("alice@example.com")
				.setType(1).setParticipants(carol).setRemoteKey(carol).setDisplayName("Carol Reed").setModTime(now + 1)
				.createImConversationData());
		imData.addMessages(java.util.Collections.singletonList(new InstantMessageData.InstantMessageDataBuilder()
				.setConversationId(imData.getConversationByRemoteKeyAndType(carol, 1).getId()).setRemoteAddress("carol@example.com")
				.setMessage("Running late").setTime(now + 1).setModTime(now + 1).createInstantMessageData()));
		presenter.setCurrentFilterType(ConversationListDataProvider.FilterType.IM);
		AppStartSupport.await("both IM conversations listed", () -> list.getItemsCount() == 2);
		presenter.deleteSession(indexOf(list, "Bob"));
		AppStartSupport.await("bob's conversation deleted", () -> list.getItemsCount() == 1 && imData.getConversationById(conversation.getId()) == null);
		presenter.leaveSession(indexOf(list, "Carol"));
		AppStartSupport.await("carol's conversation left", () -> list.getItemsCount() == 0 && imData.getAllImConversationsByModTime().isEmpty());
		presenter.onDestroy();
	}

	private static int indexOf(ISimpleDataProvider<ConversationListItemData> list, String firstName) {
		for (int i = 0; i < list.getItemsCount(); i++) {
			if (firstName.equals(list.getItemAt(i).getFirstName())) return i;
		}
		return -1;
	}
}
