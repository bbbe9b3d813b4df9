package com.lanvino.common.controller.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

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
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EPublicPushType;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.android.BackgroundOrForegroundObservable;
import com.lanvino.common.modules.android.BackgroundOrForegroundState;
import com.lanvino.outside.store.AppStore;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * SIP push in both modes on the started, licensed app: the push server is an HTTP server on this
 * machine named by the PushServerUrl setting, the device's token is handed in as the program's
 * token callback stores it. In the background push takes over from SIP, in the foreground SIP
 * takes over again; the account stays registered while either is.
 */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationSipPushTest {

	/**
	 * The server handler adds on the server's thread while the test thread reads and clears; a
	 * copy-on-write list lets both touch it without locks.
	 */
	private final List<String> mPosted = new CopyOnWriteArrayList<>();
	private HttpServer mPushServer;

	@After
	public void stopPushServer() {
		// Stops at once, with no grace period for exchanges still open.
		mPushServer.stop(0);
	}

	@Test
	public void pushTakesOverFromSipInTheBackgroundInClientManagedAndLegacyMode() throws Exception {
		// Port 0 lets the system pick a free port; the url is built from the port actually bound.
		mPushServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String url = "http://127.0.0.1:" + mPushServer.getAddress().getPort() + "/push";
		mPushServer.createContext("/push", exchange -> {
			mPosted.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String served = "{\"errorCode\":\"0\",\"servingClusterURL\":\"" + url + "\"}";
			byte[] ok = ("{\"accountRequest\":" + served + ",\"publicPushRequest\":" + served + "}").getBytes(StandardCharsets.UTF_8);
			// The content length is the UTF-8 byte count, sent before the body is written.
			exchange.sendResponseHeaders(200, ok.length);
			exchange.getResponseBody().write(ok);
			exchange.close();
		});
		mPushServer.start();
		Context app = RuntimeEnvironment.getApplication();
		Settings settings = Settings.get(app);
		// Every push setting is set before startedApp, so the app starts with push already pointed
		// at this server.
		settings.set(ESetting.FeaturePush, true);
		settings.set(ESetting.PushAccountsManagedByClient, true);
		settings.set(ESetting.PushServerUrl, url);
		// Saved through PushMessageHelper, the same path that stores a token received from the
		// platform.
		PushMessageHelper.savePushToken(app, "device-token");
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		AppStartSupport.startedApp();

		// the app starts in the background: after a short while push replaces SIP
		Account alice = Controllers.get().accounts.createAccount(alice()).account;
		// PublicPush registered and SIP unregistered, while the account as a whole still reads
		// Registered.
		awaitChannels(alice, "client-managed push in the background", ERegistrationChannel.PublicPush, ERegistrationChannel.Sip);
		assertEquals(ERegistrationState.Registered, alice.getState());

		BackgroundOrForegroundObservable.INSTANCE.notify(BackgroundOrForegroundState.Foreground);
		awaitChannels(alice, "SIP in the foreground", ERegistrationChannel.Sip, ERegistrationChannel.PublicPush);

		// Cleared so the later checks see only posts made in legacy mode.
		mPosted.clear();
		// With client management off, the next move to the background picks LegacyPush instead of
		// PublicPush.
		settings.set(ESetting.PushAccountsManagedByClient, false);
		BackgroundOrForegroundObservable.INSTANCE.notify(BackgroundOrForegroundState.Background);
		awaitChannels(alice, "legacy push in the background", ERegistrationChannel.LegacyPush, ERegistrationChannel.Sip);
		assertEquals(ERegistrationState.Registered, alice.getState());
		// The legacy subscribe post carries the saved token "device-token" and "subscribe":true.
		assertTrue(mPosted.stream().anyMatch(p -> p.contains("\"token\":\"device-token\"") && p.contains("\"subscribe\":true")));

		BackgroundOrForegroundObservable.INSTANCE.notify(BackgroundOrForegroundState.Foreground);
		awaitChannels(alice, "SIP in the foreground again", ERegistrationChannel.Sip, ERegistrationChannel.LegacyPush);
		// Returning to the foreground posts "subscribe":false.
		assertTrue(mPosted.stream().anyMatch(p -> p.contains("\"subscribe\":false")));
	}

	/** Waits until one channel is registered and the other unregistered. */
	private static void awaitChannels(Account account, String what, ERegistrationChannel registered, ERegistrationChannel unregistered) {
		// Both channels are tested in one poll, so a moment where only one has switched does not
		// pass.
		AppStartSupport.await(what, () -> account.getChannelState(registered).getState() == ERegistrationState.Registered
				&& account.getChannelState(unregistered).getState() == ERegistrationState.Unregistered);
	}

	private static AccountTemplate alice() {
		AccountTemplate template = new AccountTemplate("alice", EAccountType.Sip, EAccTemplateType.Generic);
		template.set(EAccountSetting.UserName, "alice");
		template.set(EAccountSetting.Domain, "example.com");
		template.set(EAccountSetting.Password, "secret");
		// Push notifications on, in SingleTakeover public push mode; the SIP template otherwise
		// matches AccountsTest.template apart from its name.
		template.set(EAccountSetting.UsePushNotifications, true);
		template.set(EAccountSetting.PublicPushMode, EPublicPushType.SingleTakeover);
		return template;
	}
}
