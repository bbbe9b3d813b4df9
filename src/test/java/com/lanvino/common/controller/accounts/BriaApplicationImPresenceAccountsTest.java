/*
 * One test marks the subscription bought, starts the app, registers two XMPP accounts on domain
 * lab.test, and switches the ImPresence setting off, on and off again. imPresence sets the switch
 * and then waits, account by account, until each is enabled and Registered (on) or disabled with
 * its XMPP channel not Registered (off). While IM is off, lou is enabled, fails and is disabled by
 * hand; when IM comes back, only kim is expected to return, and lou's XMPP channel is made again
 * while lou stays disabled.
 */
package com.lanvino.common.controller.accounts;

import static org.junit.Assert.assertFalse;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp.EXmppRegistrationState;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.outside.store.AppStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * IM & presence switched off and on with two XMPP accounts (a JVM of its own, see pom): both go
 * off and come back; switched off again, the one the user tried and disabled meanwhile stays off.
 */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationImPresenceAccountsTest {

	/**
	 * The shared template's domain example.com is replaced by lab.test.
	 */
	private static Account xmpp(String user) {
		AccountTemplate template = AccountsTest.template(EAccountType.Xmpp, user);
		template.set(EAccountSetting.Domain, "lab.test");
		return Controllers.get().accounts.createAccount(template).account;
	}

	private static ERegistrationState xmppState(Account account) {
		// Reads the XMPP channel's own state, not the account's overall state.
		return account.getChannelState(ERegistrationChannel.Xmpp).getState();
	}

	private static void imPresence(boolean on, Account... accounts) {
		Controllers.get().settings.set(ESetting.ImPresence, on);
		for (Account account : accounts) {
			// The wait's message is the account's text plus " back" or " off"; off needs the XMPP
			// channel only to be anything but Registered.
			AppStartSupport.await(account + (on ? " back" : " off"), () -> on
					? account.isEnabled() && account.getState() == ERegistrationState.Registered
					: !account.isEnabled() && xmppState(account) != ERegistrationState.Registered);
		}
	}

	@Test
	public void imPresenceOffThenOnBringsBackTheAccountsTheUserLeftEnabled() {
		// Marked bought before startedApp.
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		AppStartSupport.startedApp();
		Account kim = xmpp("kim");
		Account lou = xmpp("lou");
		AppStartSupport.await("both registered", () -> kim.getState() == ERegistrationState.Registered
				&& lou.getState() == ERegistrationState.Registered);

		imPresence(false, kim, lou);
		imPresence(true, kim, lou);

		// with IM off, lou is tried (and fails) and then disabled by the user
		imPresence(false, kim, lou);
		// Enabling lou while IM is off makes its XMPP channel fail, awaited as RegistrationFailed.
		Controllers.get().accounts.enableAccount(lou);
		AppStartSupport.await("lou failed", () -> xmppState(lou) == ERegistrationState.RegistrationFailed);
		Controllers.get().accounts.disableAccount(lou);
		// Only kim is waited on to come back; lou was disabled by hand while IM was off.
		imPresence(true, kim);
		// The channel state object itself is compared with EXmppRegistrationState.Created, not its
		// getState().
		AppStartSupport.await("lou's channel made again", () -> lou.getChannelState(ERegistrationChannel.Xmpp) == EXmppRegistrationState.Created);
		assertFalse(lou.isEnabled());
	}
}
