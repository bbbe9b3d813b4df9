/*
 * Drives the started app from a stored call to an open conversation. First it installs a fake
 * contacts provider and grants READ_CONTACTS. Next it buys the annual licence, turns on IM and SMS
 * both globally and on alice's SIP account, and waits for alice to register. Then it stores Ann as
 * a contact and logs one incoming call from her number before the call log tab opens. The row's
 * long-press menu must first lack both send options; once IMPS is marked bought, each option is
 * picked in turn and polled until the conversation screen shows and conversation() finds a
 * conversation of the matching type.
 */
package com.lanvino.voip.ui.main.calllog;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.ContactsContract;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.calllog.db.CallLogEntity;
import com.lanvino.common.controller.calllog.db.CallType;
import com.lanvino.common.controller.contacts.local.FakeContactsProvider;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.outside.store.AppStore;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * A known caller's entry in the call log tab of the licensed started app (own JVM, see pom), with
 * alice's SIP account doing IM and SMS: texting or messaging Ann is offered only once IMPS is
 * bought, and opens the conversation with her.
 */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationCallLogMessageTest {

	@Test
	public void aKnownCallerIsTextedAndMessagedOnceImpsIsBought() throws Exception {
		// Registers FakeContactsProvider under ContactsContract.AUTHORITY before any contact is
		// created or read, so contact queries reach the fake.
		Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
		// Granted through the started app's Robolectric shadow, so reading contacts is permitted
		// in the test.
		shadowOf(AppStartSupport.startedApp()).grantPermissions(Manifest.permission.READ_CONTACTS);
		// Only the licence is bought here; IMPS stays unbought until the first menu check is done.
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		Controllers.get().settings.set(ESetting.ImPresence, true);
		Controllers.get().settings.set(ESetting.Sms, true);
		AccountTemplate template = AppStartSupport.sipTemplate("alice");
		// Account-level flags on the template, matching the global settings set just above.
		template.set(EAccountSetting.IsIMPresence, true);
		template.set(EAccountSetting.IsSMS, true);
		Account alice = Controllers.get().accounts.createAccount(template).account;
		// The call log entry below carries alice's id, so her account is registered before the
		// call is logged.
		AppStartSupport.await("registered", () -> alice.getState() == ERegistrationState.Registered);
		// Ann carries 5551234, the same number as the logged call, which makes the caller known.
		CallLogAppSupport.ann();
		// An incoming call from 5551234 on alice's account; blockingGet waits for the put to
		// finish, so the row exists when the tab opens.
		BriaGraph.INSTANCE.getCallLogApi().put(new CallLogEntity(0, "5551234", CallType.INCOMING, 1, 0, "", alice.getId(), "alice",
				"example.com", "", "", "", "", false, "", false)).blockingGet();
		MainActivity main = CallLogAppSupport.historyTab();

		// offered long-presses row 0 and dismisses the popup after reading its titles, so the next
		// long-press starts with no menu open.
		List<String> offered = CallLogAppSupport.offered(main, 0);
		assertFalse(offered.contains(main.getString(R.string.tSendSms))); // IMPS not bought
		assertFalse(offered.contains(main.getString(R.string.tSendIm)));
		// The same activity is kept; the next long-press reads a fresh popup, now built with IMPS
		// bought.
		AppStore.get().setPurchasedForTest(EBillingItem.IMPSFeature.getProductId(), true);

		CallLogAppSupport.choose(main, 0, R.string.tSendSms);
		// Type 3 is SMS; both the input view and the stored conversation are polled, since either
		// may appear after the click returns.
		AppStartSupport.await("the SMS conversation", () -> main.findViewById(R.id.conv_screen_input) != null && conversation(3));
		// Back leaves the conversation, so row 0 of the call log can be long-pressed again.
		main.onBackPressed();
		CallLogAppSupport.choose(main, 0, R.string.tSendIm);
		AppStartSupport.await("the IM conversation", () -> main.findViewById(R.id.conv_screen_input) != null && conversation(2));
	}

	/** Whether IM data holds a conversation of the type (2 IM, 3 SMS) with Ann's number. */
	private static boolean conversation(int type) {
		// Matches with contains rather than equals, so any remote key that holds Ann's number
		// counts.
		return Controllers.get().im.getImData().getAllConversations().stream()
				.anyMatch(c -> c.getType() == type && c.getRemoteKey().contains("5551234"));
	}
}
