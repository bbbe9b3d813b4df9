/*
 * One test starts the whole app, marks the annual subscription as bought through the store's test
 * hook, creates a SIP and an XMPP account through the accounts controller, and polls with
 * AppStartSupport.await until each expected state is reached. It then disables and re-enables the
 * SIP account, and finally hands a message-summary bundle to the push dispatcher to check the
 * voicemail counts.
 */
package com.lanvino.common.controller.accounts;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.PushMessageDispatcher;
import com.lanvino.outside.store.AppStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Registration on the started, licensed app (a JVM of its own, see pom): SIP and XMPP accounts
 * register over the SDK stand-in once the subscription is bought, disabling unregisters and
 * enabling registers again; a message-summary push gives the SIP account its voicemail count.
 */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationAccountRegistrationTest {

	@Test
	public void licensedAccountsRegisterUnregisterAndGetVoicemailCountsFromPush() {
		AppStartSupport.startedApp();
		// The purchase is marked after startup; both accounts created afterwards register.
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		IAccountsCtrlActions accounts = Controllers.get().accounts;
		Account sip = accounts.createAccount(AccountsTest.template(EAccountType.Sip, "alice")).account;
		Account xmpp = accounts.createAccount(AccountsTest.template(EAccountType.Xmpp, "bob")).account;
		// Both states are polled in one condition, since each account registers on its own.
		AppStartSupport.await("both registered", () -> sip.getState() == ERegistrationState.Registered
				&& xmpp.getState() == ERegistrationState.Registered);

		accounts.disableAccount(sip);
		AppStartSupport.await("SIP unregistered", () -> sip.getState() == ERegistrationState.Unregistered);
		accounts.enableAccount(sip);
		AppStartSupport.await("SIP registered again", () -> sip.getState() == ERegistrationState.Registered);

		// With client-managed push on, a push is matched to an account through PushAccountUUID;
		// here "uuid-alice" ties it to the SIP account.
		Settings.get(RuntimeEnvironment.getApplication()).set(ESetting.PushAccountsManagedByClient, true);
		AccountData.Transaction uuid = sip.getData().getTransaction();
		uuid.set(EAccountSetting.PushAccountUUID, "uuid-alice");
		accounts.updateAccount(sip, uuid);
		Bundle push = new Bundle();
		push.putString("event", "tunnelNotify");
		push.putString("accountUUID", "uuid-alice");
		// In the message-summary format the figures are new/old, so "3/1" means 3 new and 1 old
		// message.
		push.putString("body", "Messages-Waiting: yes\r\nVoice-Message: 3/1\r\n");
		PushMessageDispatcher.INSTANCE.dispatch(push);
		// Polled because the dispatch is not awaited; getMwi must report 3 new messages, and
		// SavedVMCount must then hold 1.
		AppStartSupport.await("the voicemail count", () -> accounts.getMwi().getCountOfNewMessagesFor(sip) == 3);
		assertEquals(1, sip.getInt(EAccountSetting.SavedVMCount));
	}
}
