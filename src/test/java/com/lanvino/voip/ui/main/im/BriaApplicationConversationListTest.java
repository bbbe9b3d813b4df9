package com.lanvino.voip.ui.main.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.im.BuddyKeyUtils;
import com.lanvino.common.controller.im.ImData;
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData;
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.outside.store.AppStore;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The chat tab's conversation list over the started app (a JVM of its own, see pom), with IM and
 * SMS on: the IM tab shows the IM conversations that IM data holds with their last message, the SMS
 * tab the SMS one; a conversation deleted from a row's long-click options (no leave for it) leaves
 * the list and IM data.
 */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationConversationListTest {

	@Test
	public void tabsListTheirConversationsAndALongClickDeletesOne() throws Exception {
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		AppStore.get().setPurchasedForTest(EBillingItem.IMPSFeature.getProductId(), true);
		AppStartSupport.createStartedService(AppStartSupport.startedApp());
		Controllers.get().settings.set(ESetting.ImPresence, true);
		Controllers.get().settings.set(ESetting.Sms, true);
		ImData imData = Controllers.get().im.getImData();
		ImConversationData bob = conversation(imData, 1, "bob@example.com", "Bob Stone", "Lunch at noon?");
		conversation(imData, 1, "carol@example.com", "Carol Reed", "Running late");
		conversation(imData, 3, "5551234@example.com", "5551234", "On my way");

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_tab_chat).performClick();
		ListView list = main.findViewById(R.id.conversation_list);
		assertEquals(View.VISIBLE, main.findViewById(R.id.conversation_list_filter_bar).getVisibility());
		AppStartSupport.await("both IM conversations listed", () -> list.getCount() == 2 && list.getChildCount() == 2);
		assertTrue(row(list, "Bob").endsWith("Lunch at noon?"));

		main.findViewById(R.id.conversation_list_tab_sms).performClick();
		AppStartSupport.await("the SMS conversation listed", () -> list.getCount() == 1 && row(list, "").endsWith("On my way"));
		main.findViewById(R.id.conversation_list_tab_im).performClick();
		AppStartSupport.await("the IM tab again", () -> list.getCount() == 2 && list.getChildCount() == 2);

		int bobsRow = row(list, "Bob").equals(list.getItemAtPosition(0)) ? 0 : 1;
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(bobsRow), bobsRow, bobsRow);
		ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals(1, options.getCount()); // delete, no leave
		assertEquals(main.getString(R.string.tDelete), options.getItemAtPosition(0));
		shadowOf(options).performItemClick(0);
		AppStartSupport.await("bob's conversation deleted", () -> list.getCount() == 1 && imData.getConversationById(bob.getId()) == null);
		assertTrue(row(list, "Carol").endsWith("Running late"));
	}

	private static ImConversationData conversation(ImData imData, int type, String remote, String name, String message) {
		long now = System.currentTimeMillis();
		String key = BuddyKeyUtils.getNewBuddyKey(type == 1 ? EAccountType.Xmpp : EAccountType.Sip, "alice@example.com", remote);
		ImConversationData conversation = new ImConversationData.ImConversationDataBuilder().setAccountId("alice@example.com")
				.setType(type).setParticipants(key).setRemoteKey(key).setDisplayName(name).setModTime(now)
				.createImConversationData();
		imData.addConversation(conversation);
		imData.addMessage(new InstantMessageData.InstantMessageDataBuilder().setConversationId(conversation.getId())
				.setRemoteAddress(remote).setMessage(message).setTime(now).setModTime(now).createInstantMessageData());
		return conversation;
	}

	/** The list's row that starts with start ("" for the first). */
	private static String row(ListView list, String start) {
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i).toString().startsWith(start)) return list.getItemAtPosition(i).toString();
		}
		return "";
	}
}
