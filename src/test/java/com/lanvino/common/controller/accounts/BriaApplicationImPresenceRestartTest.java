package com.lanvino.common.controller.accounts;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.BriaApplication;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.Accounts;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.outside.store.AppStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * IM & presence switched off with two registered XMPP accounts (a JVM of its own, see pom): both show
 * disabled, not failed, and the accounts that the next start reads from storage are off and marked
 * to come back with IM.
 */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationImPresenceRestartTest {

	@Test
	public void accountsSwitchedOffWithImAreStoredToComeBack() {
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		BriaApplication app = AppStartSupport.startedApp();
		Account[] accounts = {xmpp("kim"), xmpp("lou")};
		for (Account account : accounts) {
			AppStartSupport.await(account + " registered", () -> account.getState() == ERegistrationState.Registered);
		}

		Controllers.get().settings.set(ESetting.ImPresence, false);
		for (Account account : accounts) {
			AppStartSupport.await(account + " disabled", () -> !account.isEnabled() && account.getState() == ERegistrationState.Unregistered);
		}

		// another start reads the stored settings and the accounts in their slots (the graph's entries
		// live as long as the process, so the app itself is not started twice in one JVM)
		((Accounts) Accounts.get(app)).destroy();
		Settings.get(app).destroy();
		IAccounts next = Accounts.get(app);
		for (Account account : accounts) {
			Account stored = next.getAccount(account.getId());
			assertFalse(stored.isEnabled());
			assertTrue(account + " marked", stored.getBool(EAccountSetting.EnabledBefore));
		}
	}

	private static Account xmpp(String user) {
		AccountTemplate template = AccountsTest.template(EAccountType.Xmpp, user);
		template.set(EAccountSetting.Domain, "lab.test");
		return Controllers.get().accounts.createAccount(template).account;
	}
}
