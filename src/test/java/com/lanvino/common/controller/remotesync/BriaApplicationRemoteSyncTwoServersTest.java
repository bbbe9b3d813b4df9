package com.lanvino.common.controller.remotesync;

import static org.junit.Assert.assertEquals;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.remote_sync.ERemoteSyncRegistrationState;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.outside.store.AppStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Two accounts with remote sync on the started, licensed app, each on its own sync server: each
 * account's remote sync registration channel shows the session of its own server only.
 */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationRemoteSyncTwoServersTest {

	private static final String SERVER = "wss://127.0.0.1/remotesync";

	/**
	 * One account's session connects to the SDK stand-in's server; the other account names no
	 * server, so its session fails (the stand-in fails a connect without a URL). The failure shows
	 * on the second account only, and the first stays connected.
	 */
	@Test
	public void eachAccountShowsItsOwnServersSession() {
		Settings.get(RuntimeEnvironment.getApplication()).set(ESetting.FeatureRemoteSync, true);
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		AppStartSupport.startedApp();
		Account good = smsApiAccount("15550100", SERVER);
		AppStartSupport.await("the first account connected", () -> state(good) == ERemoteSyncRegistrationState.Connected);

		Account failing = smsApiAccount("15550101", "");
		AppStartSupport.await("the second account's session failed", () -> state(failing) == ERemoteSyncRegistrationState.ConnectionFailed);
		assertEquals(ERemoteSyncRegistrationState.Connected, state(good));
	}

	private static Account smsApiAccount(String number, String server) {
		AccountTemplate template = new AccountTemplate(number, EAccountType.SmsApi, EAccTemplateType.Generic);
		template.set(EAccountSetting.UserName, number);
		template.set(EAccountSetting.RemoteSyncServer, server);
		template.set(EAccountSetting.RemoteSyncPassword, "secret");
		return Controllers.get().accounts.createAccount(template).account;
	}

	private static Object state(Account account) {
		return account.getChannelState(ERegistrationChannel.RemoteSync);
	}
}
