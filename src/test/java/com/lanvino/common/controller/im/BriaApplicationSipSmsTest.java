package com.lanvino.common.controller.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.counterpath.sdk.SipInstantMessageApi;
import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData;
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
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
 * SMS over SIP on the started app (own JVM, see pom) with alice's SIP account taking SMS: a
 * conversation started with a number through ChatApi, a text sent in it reaches the sent state and
 * the number's answer, arriving on the SDK stand-in, is stored in the same conversation.
 */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationSipSmsTest {

	@Test
	public void anSmsConversationWithANumberSendsAndReceives() {
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		AppStartSupport.startedApp();
		Controllers controllers = Controllers.get();
		controllers.settings.set(ESetting.Sms, true);
		AccountTemplate template = new AccountTemplate("test", EAccountType.Sip, EAccTemplateType.Generic);
		template.set(EAccountSetting.UserName, "alice");
		template.set(EAccountSetting.Domain, "example.com");
		template.set(EAccountSetting.Password, "secret");
		template.set(EAccountSetting.IsSMS, true);
		Account alice = controllers.accounts.createAccount(template).account;
		controllers.accounts.enableAccount(alice);
		AppStartSupport.await("alice registered", () -> alice.getState() == ERegistrationState.Registered);
		IChatApi chat = controllers.im.getChatApi();
		IImData imData = controllers.im.getImData();
		ParticipantsSet number = new ParticipantsSet();
		number.add(new Participant(BuddyKeyUtils.getNewBuddyKey(EAccountType.Sip, "alice@example.com", "5551234@example.com")));

		chat.initSMSConversation(number);
		AppStartSupport.await("the SMS conversation", () -> imData.getAllSmsConversationsByModTime().size() == 1);
		ImConversationData conversation = imData.getAllSmsConversationsByModTime().get(0);
		assertEquals(3, conversation.getType());

		assertTrue(chat.sendMessage(conversation, "On my way").isAbleToSent());
		AppStartSupport.await("the text sent", () -> imData.getLastMessageForConversation(conversation.getId()) != null
				&& imData.getLastMessageForConversation(conversation.getId()).getStatus() == 2);

		SipInstantMessageApi.get(alice.getSdkSipAccount()).receiveMessage("sip:5551234@example.com", "", "SMS", "text/plain", "See you");
		AppStartSupport.await("the answer stored", () -> "See you".equals(imData.getLastMessageForConversation(conversation.getId()).getMessage()));
		InstantMessageData answer = imData.getLastMessageForConversation(conversation.getId());
		assertEquals(10, answer.getStatus());
		assertEquals(1, imData.getAllSmsConversationsByModTime().size());
	}
}
