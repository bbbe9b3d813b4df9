package com.lanvino.voip.ui.main.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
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
import com.lanvino.outside.store.AppStore;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.main.misc.EScreenList;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The conversation screen over the started app (a JVM of its own, see pom), on conversations kept in
 * IM data: opened from the chat tab, scrolled to the top it shows the older page, searches in its
 * search field, selects a message with a long click, and its menu copies the selection to the
 * clipboard and deletes it; a draft typed stays with its own conversation; deleting the conversation
 * drops it.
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
		Account alice = Controllers.get().accounts.createAccount(template).account;
		Controllers.get().accounts.enableAccount(alice);
		AppStartSupport.await("alice registered", () -> alice.getState() == ERegistrationState.Registered);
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

		long first = messages.stream().filter(m -> m.getMessage().equals("Message 1")).findFirst().get().getId();
		// the conversation opened from the chat tab's list
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_tab_chat).performClick();
		ConversationListPresenter list = BriaGraph.INSTANCE.getPresenterManager().getPresenter(ConversationListPresenter.class, EScreenList.CONVERSATION_LIST);
		AppStartSupport.await("bob's conversation listed", () -> list.getDataProvider().getItemsCount() > 0
				&& list.getDataProvider().getItemAt(0).getId() == bob.getId().longValue()); // carol's has no message
		list.listItemClicked(0);
		ConvPresenter screen = BriaGraph.INSTANCE.getPresenterManager().getPresenter(ConvPresenter.class, EScreenList.CONVERSATION);
		RecyclerView shownOnScreen = main.findViewById(R.id.conv_screen_messages);
		AppStartSupport.await("bob's messages on the screen", () -> shownOnScreen.getAdapter().getItemCount() >= 50);
		AppStartSupport.await("all on the screen, scrolled to the top", () -> { // once laid out, the older page
			shownOnScreen.scrollBy(0, -1_000_000);
			return shownOnScreen.getAdapter().getItemCount() > 60; // with the day's divider
		});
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

		// the draft typed in bob's conversation stays with it, the one typed in carol's with hers
		((EditText) conversation.findViewById(R.id.conv_screen_input)).setText("See you");
		main.onBackPressed();
		opened(main, carol).setText("Running late");
		main.onBackPressed();
		EditText again = opened(main, bob);
		AppStartSupport.await("bob's draft back", () -> "See you".equals(again.getText().toString()));

		BriaGraph.INSTANCE.getPresenterManager().getPresenter(ConvPresenter.class, EScreenList.CONVERSATION).handleDeleteConversation();
		AppStartSupport.await("the conversation deleted", () -> imData.getConversationById(bob.getId()) == null);
		assertEquals(1, imData.getAllImConversationsByModTime().size());
	}

	private static ImConversationData conversation(ImData imData, String remote) {
		String key = BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, "alice@example.com", remote);
		ImConversationData conversation = new ImConversationData.ImConversationDataBuilder().setAccountId("alice@example.com")
				.setType(1).setParticipants(key).setRemoteKey(key).setDisplayName(remote).setModTime(NOON)
				.createImConversationData();
		imData.addConversation(conversation);
		return conversation;
	}

	/** The conversation screen opened on a conversation, its input field once it is open. */
	private static EditText opened(MainActivity main, ImConversationData conversation) {
		Bundle args = new Bundle();
		args.putLong("CONVERSATION_ID", conversation.getId());
		main.getNewScreenManager().flow(args).goTo(EScreenList.CONVERSATION);
		ConvPresenter presenter = BriaGraph.INSTANCE.getPresenterManager().getPresenter(ConvPresenter.class, EScreenList.CONVERSATION);
		AppStartSupport.await("the conversation open", () -> presenter.isSameId(args));
		return main.findViewById(R.id.conv_screen_input);
	}
}
