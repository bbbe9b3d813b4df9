package com.lanvino.common.controller.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.remote_sync.ERemoteSyncRegistrationState;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.remotesync.RemoteSyncConnection;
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
 * An SMS-API account on the started, licensed app: it is registered while the shared remote-sync
 * session to its server (the SDK stand-in's in-process server) is connected, and disabling it
 * closes that session.
 */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationSmsApiAccountTest {

	@Test
	public void smsApiAccountRegistersOverTheRemoteSyncSession() {
		// Set before startedApp, so the feature is on when the app starts.
		Settings.get(RuntimeEnvironment.getApplication()).set(ESetting.FeatureRemoteSync, true);
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		AppStartSupport.startedApp();
		AccountTemplate template = new AccountTemplate("sms", EAccountType.SmsApi, EAccTemplateType.Generic);
		// No domain is set; the account is defined by its number, remote-sync server and password.
		template.set(EAccountSetting.UserName, "15550100");
		template.set(EAccountSetting.RemoteSyncServer, "wss://127.0.0.1/smsapi");
		template.set(EAccountSetting.RemoteSyncPassword, "secret");
		Account sms = Controllers.get().accounts.createAccount(template).account;
		AppStartSupport.await("the SMS-API account registered", () -> sms.getState() == ERegistrationState.Registered);
		// The channel state object is compared with ERemoteSyncRegistrationState.Connected
		// directly.
		assertEquals(ERemoteSyncRegistrationState.Connected, sms.getChannelState(ERegistrationChannel.RemoteSync));
		// isConnectedAll is read on the process-wide RemoteSyncConnection instance.
		assertTrue(RemoteSyncConnection.getInstance().isConnectedAll());

		Controllers.get().accounts.disableAccount(sms);
		AppStartSupport.await("the SMS-API account unregistered", () -> sms.getState() == ERegistrationState.Unregistered);
		// Awaited apart from the account's state: the account can read Unregistered before the
		// session is closed.
		AppStartSupport.await("the remote-sync session closed", () -> !RemoteSyncConnection.getInstance().isConnectedAll());
	}
}
