/*
 * Sets up an SMS-API account with the remote-sync feature, SMS and IM settings and both licences,
 * then opens the chat tab's SMS list before any text exists. A session made by the other SMS-API
 * test's peer helper plays the number and syncs one text item to the account. The test polls IM
 * data for the new conversation, reopens the SMS list, and checks the list row and the stored
 * message count.
 */
package com.lanvino.common.controller.im;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.counterpath.sdk.SipRemoteSync;
import com.counterpath.sdk.pb.Remotesync;
import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.outside.store.AppStore;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A number never seen before texts the SMS-API account (the messaging domain, its server the SDK
 * stand-in's): the first text is stored once in the new conversation, and the chat tab's SMS list
 * opened again lists it.
 */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationSmsApiFirstTextTest {

	@Test
	public void aNewNumbersFirstTextIsStoredAndListed() throws Exception {
		// The feature flag goes straight to the application's Settings before the service starts,
		// while the later settings go through the controllers.
		Settings.get(RuntimeEnvironment.getApplication()).set(ESetting.FeatureRemoteSync, true);
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		AppStore.get().setPurchasedForTest(EBillingItem.IMPSFeature.getProductId(), true);
		AppStartSupport.createStartedService(AppStartSupport.startedApp());
		Controllers.get().settings.set(ESetting.ImPresence, true);
		Controllers.get().settings.set(ESetting.Sms, true);
		// No domain is set on this template, unlike the other SMS-API test.
		AccountTemplate template = new AccountTemplate("sms", EAccountType.SmsApi, EAccTemplateType.Generic);
		template.set(EAccountSetting.UserName, "15550188");
		template.set(EAccountSetting.RemoteSyncServer, "wss://127.0.0.1/smsapi");
		template.set(EAccountSetting.RemoteSyncPassword, "secret");
		Account sms = Controllers.get().accounts.createAccount(template).account;
		AppStartSupport.await("the SMS-API account registered", () -> sms.getState() == ERegistrationState.Registered);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_tab_chat).performClick();
		main.findViewById(R.id.conversation_list_tab_sms).performClick();

		// the number's session on the server texts the account
		SipRemoteSync number = BriaApplicationSmsApiSmsTest.peer("tel:2365550177", new ArrayList<>());
		Remotesync.RemoteSyncItem text = new Remotesync.RemoteSyncItem();
		text.setUniqueID("f1");
		text.setClientID("f1");
		// The conversation ID joins the sender's tel account and the receiving username with a
		// colon.
		text.setConversationID("tel:2365550177:15550188");
		text.setAccount("tel:2365550177");
		text.setFrom("2365550177");
		text.setTo("15550188");
		text.setContent("Ferry at nine");
		text.setItemType(2);
		text.setClientTimestamp(System.currentTimeMillis());
		number.syncItem(text);

		IImData imData = Controllers.get().im.getImData();
		// Both one conversation and a stored last message must exist before the list is checked.
		AppStartSupport.await("the text stored in its new conversation", () -> imData.getAllSmsConversationsByModTime().size() == 1 && imData
				.getLastMessageForConversation(imData.getAllSmsConversationsByModTime().get(0).getId()) != null);
		// Switching to the IM tab and back opens the SMS list again, and that reopened list must
		// show the text.
		main.findViewById(R.id.conversation_list_tab_im).performClick();
		main.findViewById(R.id.conversation_list_tab_sms).performClick();
		ListView list = main.findViewById(R.id.conversation_list);
		AppStartSupport.await("the text listed", () -> list.getCount() == 1 && list.getItemAtPosition(0).toString().endsWith("Ferry at nine"));
		long id = imData.getAllSmsConversationsByModTime().get(0).getId();
		// Reading up to 50 messages from offset 0 and finding one shows the text was not stored
		// twice.
		assertEquals("stored once", 1, imData.getNMessageWithOffsetForConversation(id, 0, 50).size());
	}
}
