/*
 * Puts the auth and orchestration server URLs, a public key, a saved push token and a purchased
 * annual licence in place before starting the app, so the start sees all of them. It then creates
 * a push-enabled XMPP account and drives the app between foreground and background through
 * BackgroundOrForegroundObservable. After each switch, awaitChannels polls the account's two
 * registration channels until they show the expected pair of states. The test waits for the cloud
 * connection before signalling the foreground, so the foreground phase begins from an already
 * connected cloud.
 */
package com.lanvino.common.controller.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.push_old.PushMessageHelper;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.android.BackgroundOrForegroundObservable;
import com.lanvino.common.modules.android.BackgroundOrForegroundState;
import com.lanvino.outside.store.AppStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An XMPP account with push on the started, licensed app registers through the cloud (the SDK
 * stand-in's cloud connector and XMPP agent): the agent's account for it in the foreground (also
 * when push has connected the cloud before), push for that account in the background.
 */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationXmppProxyTest {

	@Test
	public void pushXmppAccountRegistersThroughTheCloudAgent() {
		Settings settings = Settings.get(RuntimeEnvironment.getApplication());
		settings.set(ESetting.AuthenticationServerBaseUrl, "https://127.0.0.1/auth");
		settings.set(ESetting.OrchestrationServerBaseUrl, "https://127.0.0.1/orch");
		settings.set(ESetting.AuthServerPublicKey, "key");
		PushMessageHelper.savePushToken(RuntimeEnvironment.getApplication(), "device-token");
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		AppStartSupport.startedApp();
		AccountTemplate template = AccountsTest.template(EAccountType.Xmpp, "bob");
		// Push must be on in the template itself, because the account is created from it and keeps
		// it from the start.
		template.set(EAccountSetting.UsePushNotifications, true);
		// made while the app is in the background: its push waits for the agent's account
		Account bob = Controllers.get().accounts.createAccount(template).account;
		// Polls until the cloud services manager reports a connection.
		AppStartSupport.await("the cloud connected for push", () -> BriaGraph.INSTANCE.getCloudServicesManager().isConnected());
		BackgroundOrForegroundObservable.INSTANCE.notify(BackgroundOrForegroundState.Foreground);
		// In the foreground, XmppProxy must reach Registered while XmppPush reads Unregistered.
		awaitChannels(bob, "the agent's account in the foreground", ERegistrationChannel.XmppProxy, ERegistrationChannel.XmppPush);
		// A value other than -1 in XmppPushAccountHandle shows that a handle for the agent's
		// account was stored on the account.
		assertNotEquals(-1, bob.getInt(EAccountSetting.XmppPushAccountHandle));

		BackgroundOrForegroundObservable.INSTANCE.notify(BackgroundOrForegroundState.Background);
		// The same check with the channels swapped.
		awaitChannels(bob, "push for the agent's account in the background", ERegistrationChannel.XmppPush, ERegistrationChannel.XmppProxy);
		// The account's overall state stays Registered even though the proxy channel is now
		// unregistered.
		assertEquals(ERegistrationState.Registered, bob.getState());
	}

	/**
	 * Both channel states are checked in one predicate, so the wait ends only when they hold at
	 * the same poll.
	 */
	private static void awaitChannels(Account account, String what, ERegistrationChannel registered, ERegistrationChannel unregistered) {
		AppStartSupport.await(what, () -> account.getChannelState(registered).getState() == ERegistrationState.Registered
				&& account.getChannelState(unregistered).getState() == ERegistrationState.Unregistered);
	}
}
