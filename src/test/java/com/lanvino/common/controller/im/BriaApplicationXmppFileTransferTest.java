package com.lanvino.common.controller.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * File transfer in an XMPP conversation through ChatApi on the started app (own JVM, see pom), with
 * alice registered: a readable file is offered in the conversation (a missing one is refused), a
 * rejected transfer is retried, and an incoming offer is accepted.
 */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationXmppFileTransferTest {

	@Test
	public void aFileIsOfferedRejectedRetriedAndAnIncomingOneAccepted() throws Exception {
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		AppStore.get().setPurchasedForTest(EBillingItem.IMPSFeature.getProductId(), true);
		AppStartSupport.startedApp();
		Controllers controllers = Controllers.get();
		AccountTemplate template = new AccountTemplate("test", EAccountType.Xmpp, EAccTemplateType.Generic);
		template.set(EAccountSetting.UserName, "alice");
		template.set(EAccountSetting.Domain, "example.com");
		Account alice = controllers.accounts.createAccount(template).account;
		AppStartSupport.await("alice registered", () -> alice.getState() == ERegistrationState.Registered);
		IChatApi chat = controllers.im.getChatApi();
		IImData imData = controllers.im.getImData();
		ParticipantsSet bob = new ParticipantsSet();
		bob.add(new Participant(BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, "alice@example.com", "bob@example.com")));
		assertTrue(chat.initImConversation(bob));
		AppStartSupport.await("the conversation", () -> imData.getAllImConversationsByModTime().size() == 1);
		ImConversationData conversation = imData.getAllImConversationsByModTime().get(0);
		File menu = new File(RuntimeEnvironment.getApplication().getCacheDir(), "menu.pdf");
		Files.write(menu.toPath(), new byte[]{1, 2, 3});

		assertFalse(chat.sendFiles(new String[]{menu.getPath() + ".missing"}, conversation.getId()));
		assertTrue(chat.sendFiles(new String[]{menu.getPath()}, conversation.getId()));
		AppStartSupport.await("the offer stored", () -> imData.getLastMessageForConversation(conversation.getId()) != null);
		InstantMessageData offer = imData.getLastMessageForConversation(conversation.getId());
		assertEquals("menu.pdf", offer.getMessage());
		assertEquals(256 | 1, offer.getStatus());
		chat.rejectMessage(offer);
		assertEquals(256 | 3, imData.getMessageById(offer.getId()).getStatus());
		chat.retryTransfer(imData.getMessageById(offer.getId()));
		assertEquals(256 | 1, imData.getMessageById(offer.getId()).getStatus());

		InstantMessageData incoming = new InstantMessageData.InstantMessageDataBuilder().setConversationId(conversation.getId())
				.setRemoteAddress("bob@example.com").setMessage("photo.png").setStatus(768 | 1).setTime(1).setModTime(1)
				.createInstantMessageData();
		imData.addMessage(incoming);
		chat.incomingFileIsImage(incoming);
		chat.acceptMessage(imData.getMessageById(incoming.getId()));
		assertEquals(1024 | 2, imData.getMessageById(incoming.getId()).getStatus());
	}
}
