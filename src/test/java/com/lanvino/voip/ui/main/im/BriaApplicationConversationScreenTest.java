package com.lanvino.voip.ui.main.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.im.BuddyKeyUtils;
import com.lanvino.common.controller.im.ImData;
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData;
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uireusable.CustomSearchView;
import com.lanvino.common.uireusable.datatypes.MessageListItemData;
import com.lanvino.outside.store.AppStore;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.main.misc.EScreenList;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The conversation screen's presenter over the started app (a JVM of its own, see pom), on
 * conversations kept in IM data: its message list pages; the screen opened from the chat tab searches
 * in its search field, selects a message with a long click, and its menu copies the selection to the
 * clipboard and deletes it; a draft stays with its own conversation; deleting the conversation drops it.
 */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationConversationScreenTest {

	private static final long NOON = 1_700_049_600_000L; // every message on one day: one date divider

	@Test
	public void messageListDraftAndConversationDelete() throws Exception {
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		AppStore.get().setPurchasedForTest(EBillingItem.IMPSFeature.getProductId(), true);
		AppStartSupport.createStartedService(AppStartSupport.startedApp());
		AccountTemplate template = new AccountTemplate("test", EAccountType.Xmpp, EAccTemplateType.Generic); // the conversations' account
		template.set(EAccountSetting.UserName, "alice");
		template.set(EAccountSetting.Domain, "example.com");
		Controllers.get().accounts.enableAccount(Controllers.get().accounts.createAccount(template).account);
		ImData imData = Controllers.get().im.getImData();
		ImConversationData bob = conversation(imData, "bob@example.com");
		ImConversationData carol = conversation(imData, "carol@example.com");
		List<InstantMessageData> messages = new ArrayList<>();
		for (int i = 1; i <= 60; i++) {
			messages.add(new InstantMessageData.InstantMessageDataBuilder().setConversationId(bob.getId()).setRemoteAddress("bob@example.com")
					.setMessage(i == 30 ? "Lunch at noon?" : "Message " + i).setStatus(10).setTime(NOON + i * 1000L).setModTime(NOON + i * 1000L)
					.createInstantMessageData());
		}
		imData.addMessages(messages);

		AtomicReference<List<MessageListItemData>> shown = new AtomicReference<>();
		ConvPresenter presenter = open(bob, shown);
		AppStartSupport.await("the first page", () -> shown.get() != null && shown.get().size() == 50);
		presenter.getDataProvider().loadMoreMessages();
		AppStartSupport.await("the next page", () -> shown.get().size() == 60);

		long first = shown.get().stream().filter(m -> m.getMessage().equals("Message 1")).findFirst().get().getId();
		// the conversation opened from the chat tab's list
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_tab_chat).performClick();
		ConversationListPresenter list = BriaGraph.INSTANCE.getPresenterManager().getPresenter(ConversationListPresenter.class, EScreenList.CONVERSATION_LIST);
		list.updateConversations();
		AppStartSupport.await("bob's conversation listed", () -> list.getDataProvider().getItemsCount() > 0
				&& list.getDataProvider().getItemAt(0).getId() == bob.getId().longValue()); // carol's has no message
		list.listItemClicked(0);
		ConvPresenter screen = BriaGraph.INSTANCE.getPresenterManager().getPresenter(ConvPresenter.class, EScreenList.CONVERSATION);
		RecyclerView shownOnScreen = main.findViewById(R.id.conv_screen_messages);
		AppStartSupport.await("bob's messages on the screen", () -> shownOnScreen.getAdapter().getItemCount() >= 50);
		screen.getDataProvider().loadMoreMessages();
		AppStartSupport.await("all on the screen", () -> shownOnScreen.getAdapter().getItemCount() > 60); // with the day's divider
		View conversation = (View) shownOnScreen.getParent();
		Menu menu = ((Toolbar) conversation.findViewById(R.id.screen_toolbar)).getMenu();
		menu.performIdentifierAction(R.id.conv_mi_search, 0);
		CustomSearchView search = conversation.findViewById(R.id.conv_screen_search_view);
		((EditText) search.getChildAt(0)).setText("lunch");
		AppStartSupport.await("only the match on the screen", () -> shownOnScreen.getAdapter().getItemCount() == 1
				&& shownOnScreen.findViewHolderForAdapterPosition(0) != null);
		TextView match = shownOnScreen.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.conv_message_text);
		assertEquals("Lunch at noon?", match.getText().toString());
		assertFalse(menu.findItem(R.id.conv_mi_delete).isVisible());
		shownOnScreen.findViewHolderForAdapterPosition(0).itemView.performLongClick();
		screen.getDataProvider().toggleSelection(first);
		search.close();
		AppStartSupport.await("copy offered for the selection", () -> menu.findItem(R.id.conv_mi_copy).isVisible());
		menu.performIdentifierAction(R.id.conv_mi_copy, 0);
		ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		AppStartSupport.await("the copy", clipboard::hasPrimaryClip);
		assertEquals("Message 1" + System.lineSeparator() + "Lunch at noon?", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		menu.performIdentifierAction(R.id.conv_mi_delete, 0);
		AppStartSupport.await("the selected messages gone from the screen", () -> shownOnScreen.getAdapter().getItemCount() == 59);
		assertEquals(58, imData.getAllMessagesForConversation(bob.getId()).size());
		AppStartSupport.await("delete no longer offered", () -> !menu.findItem(R.id.conv_mi_delete).isVisible());

		presenter.setLastUnsentMessage(new SpannableStringBuilder("See you"));
		presenter.onDestroy();
		ConvPresenter atCarol = open(carol, new AtomicReference<>());
		assertNull(atCarol.getLastUnsentMessage());
		atCarol.onDestroy();
		ConvPresenter again = open(bob, new AtomicReference<>());
		assertEquals("See you", again.getLastUnsentMessage().toString());

		again.handleDeleteConversation();
		AppStartSupport.await("the conversation deleted", () -> imData.getConversationById(bob.getId()) == null);
		assertEquals(1, imData.getAllImConversationsByModTime().size());
		again.onDestroy();
	}

	private static ImConversationData conversation(ImData imData, String remote) {
		String key = BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, "alice@example.com", remote);
		ImConversationData conversation = new ImConversationData.ImConversationDataBuilder().setAccountId("alice@example.com")
				.setType(1).setParticipants(key).setRemoteKey(key).setDisplayName(remote).setModTime(NOON)
				.createImConversationData();
		imData.addConversation(conversation);
		return conversation;
	}

	/** The screen's presenter opened on a conversation as the screen opens it, its list shown (without date dividers) into shown. */
	private static ConvPresenter open(ImConversationData conversation, AtomicReference<List<MessageListItemData>> shown) {
		ConvPresenter presenter = new ConvPresenter();
		presenter.onCreate();
		presenter.getDataProvider().getDisposables().add(presenter.getDataProvider().getSource().subscribe(list -> shown.set(messagesOf(list))));
		Bundle args = new Bundle();
		args.putLong("CONVERSATION_ID", conversation.getId());
		presenter.initConversation(args);
		AppStartSupport.await("the conversation open", () -> presenter.isSameId(args));
		return presenter;
	}

	private static List<MessageListItemData> messagesOf(List<MessageListItemData> list) {
		return list.stream().filter(m -> m.getMsgType() != 5).collect(Collectors.toList());
	}
}
