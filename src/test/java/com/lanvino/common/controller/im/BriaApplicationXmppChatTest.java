package com.lanvino.common.controller.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData;
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.im.Participant;
import com.lanvino.common.util.im.ParticipantsSet;
import com.lanvino.outside.store.AppStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * IM over XMPP on the started app licensed for IM & presence (own JVM, see pom): a conversation
 * started with a buddy through ChatApi is kept in IM data, and a message sent in it goes out and is
 * stored in it.
 */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationXmppChatTest {

	@Test
	public void aConversationIsStartedAndAMessageSentAndStored() {
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		AppStore.get().setPurchasedForTest(EBillingItem.IMPSFeature.getProductId(), true); // bought before the start that reads it
		AppStartSupport.startedApp();
		Controllers controllers = Controllers.get();
		AccountTemplate template = new AccountTemplate("test", EAccountType.Xmpp, EAccTemplateType.Generic);
		template.set(EAccountSetting.UserName, "bob");
		template.set(EAccountSetting.Domain, "example.com");
		Account bob = controllers.accounts.createAccount(template).account;
		AppStartSupport.await("registered", () -> bob.getState() == ERegistrationState.Registered);
		IImData imData = controllers.im.getImData();
		ParticipantsSet carol = new ParticipantsSet();
		carol.add(new Participant(BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, "bob@example.com", "carol@example.com")));

		assertTrue(controllers.im.getChatApi().initImConversation(carol));
		AppStartSupport.await("the conversation", () -> imData.getAllImConversationsByModTime().size() == 1);
		ImConversationData conversation = imData.getAllImConversationsByModTime().get(0);

		assertTrue(controllers.im.getChatApi().sendMessage(conversation, "Lunch at noon?").isAbleToSent());
		AppStartSupport.await("the message stored", () -> imData.getLastMessageForConversation(conversation.getId()) != null);
		InstantMessageData message = imData.getLastMessageForConversation(conversation.getId());
		assertEquals("Lunch at noon?", message.getMessage());
	}
}
