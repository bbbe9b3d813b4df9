/*
 * One test starts the app with no subscription and checks that a new SIP account is held with a
 * NotLicensed error and RegistrationFailed. Marking the annual subscription bought through the
 * store's test hook is then awaited until that account registers with no error, and a second
 * account registers too. Withdrawing the purchase is awaited until both SIP channels are
 * Unregistered; the first account is left disabled with NotLicensed, and no call reaches it.
 */
package com.lanvino.common.controller.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.counterpath.sdk.SipConversationApi;
import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.AccountError;
import com.lanvino.common.controller.accounts.core.EAccountError;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.outside.store.AppStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The licence changing while the app runs (a JVM of its own, see pom): the subscription bought
 * through the store frees the account held for want of a licence, and its lapse stops it again.
 */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationLicenceChangeTest {

	private static ERegistrationState sipState(Account account) {
		// Reads the SIP channel's own state rather than the account's overall state.
		return account.getChannelState(ERegistrationChannel.Sip).getState();
	}

	@Test
	public void aSubscriptionBoughtFreesTheHeldAccountAndItsLapseStopsIt() {
		AppStartSupport.startedApp();
		IAccountsCtrlActions accounts = Controllers.get().accounts;
		Account zed = accounts.createAccount(AppStartSupport.sipTemplate("zed")).account;
		// Checked at once, without await: the refusal is set while createAccount runs.
		assertEquals(EAccountError.NotLicensed, ((AccountError) zed.getError()).getError());
		assertEquals(ERegistrationState.RegistrationFailed, zed.getState());

		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		AppStartSupport.await("zed registered", () -> zed.getState() == ERegistrationState.Registered);
		// Once registered, the earlier NotLicensed error has been cleared to null.
		assertNull(zed.getError());
		Account ann = accounts.createAccount(AppStartSupport.sipTemplate("ann")).account;
		AppStartSupport.await("ann registered", () -> ann.getState() == ERegistrationState.Registered);

		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), false);
		// The lapse is awaited on each account's SIP channel, not on the overall state.
		AppStartSupport.await("zed and ann stopped", () -> sipState(zed) == ERegistrationState.Unregistered
				&& sipState(ann) == ERegistrationState.Unregistered);
		assertEquals(EAccountError.NotLicensed, ((AccountError) zed.getError()).getError());
		assertFalse(zed.isEnabled());
		assertNull(SipConversationApi.get(zed.getSdkSipAccount()).receiveCall("sip:amy@example.com"));
	}
}
