package com.lanvino.voip.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.BriaApplication;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.outside.store.AppStore;
import com.lanvino.voip.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/** The main screen's push prompts in the started, licensed app of a brand with push (a JVM of its own, see pom). */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationPushPromptsTest {

	private static AlertDialog shownDialog(String message) {
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		return dialog;
	}

	/**
	 * From the second launch on, the main screen asks to turn push on for alice's account, which
	 * "Turn on" does; exit then says that calls keep coming through push, and exiting closes the app.
	 */
	@Test
	public void pushIsOfferedForAnAccountAndExitKeepsIt() throws Exception {
		HttpServer pushServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		pushServer.createContext("/", exchange -> { // a push service that is down
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
		});
		pushServer.start();
		Settings brand = BriaGraph.INSTANCE.getSettings(); // the brand's settings, read at the start
		brand.set(ESetting.FeaturePush, true);
		brand.set(ESetting.FeaturePushNag, true);
		brand.set(ESetting.PushServerUrl, "http://127.0.0.1:" + pushServer.getAddress().getPort() + "/push");
		BriaApplication app = AppStartSupport.startedApp();
		AppStartSupport.createStartedService(app);
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		Account alice = AppStartSupport.registeredAlice();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertNull(ShadowDialog.getLatestDialog());

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog nag = shownDialog(app.getString(R.string.tPushNag, alice.getNickname()));
		nag.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppStartSupport.await("push on for alice", () -> alice.getBool(EAccountSetting.UsePushNotifications));

		assertTrue(AppStartSupport.pressMainMenu(main, R.id.main_menu_exit));
		AlertDialog exit = shownDialog(app.getString(R.string.tPushOnExit));
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shownDialog(app.getString(R.string.tPushRegistering));
		AppStartSupport.await("the app closing", main::isFinishing);
		pushServer.stop(0);
	}
}
