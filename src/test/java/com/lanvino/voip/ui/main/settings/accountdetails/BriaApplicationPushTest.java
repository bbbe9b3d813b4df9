/*
 * Drives push for client-managed accounts end to end in the started app, with a local HTTP server
 * standing in as the push server. A handler on that server records every posted body and answers
 * each request with the status held in mAnswer. The single test creates alice, waits until her
 * subscribe request reaches the server, and keeps the push account UUID and serving URL stored on
 * her. It then feeds push bundles built by push() into PushMessageDispatcher and checks the call
 * log, the voicemail count and the settings tab. Last, it runs the account push test three times:
 * passed, refused and cancelled.
 */
package com.lanvino.voip.ui.main.settings.accountdetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilterWithTemporaryAccounts;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.calllog.db.CallLogEntity;
import com.lanvino.common.controller.calllog.db.CallType;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.PushMessageDispatcher;
import com.lanvino.outside.store.AppStore;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Push with accounts managed by the client, over the started app (licensed by a subscription the
 * test buys): the push server is an HTTP server on this machine that the PushServerUrl setting
 * names; the push messages it would send come in where the device's push service hands them over.
 */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationPushTest {

	/**
	 * Bodies posted to the push server, in arrival order. The server's handler thread adds to this
	 * list while the test thread streams over it, hence a copy-on-write list.
	 */
	private final List<String> mPosted = new CopyOnWriteArrayList<>();
	/**
	 * HTTP status the push server answers with. It is volatile because the handler reads it on the
	 * server's thread after the test thread changes it.
	 */
	private volatile int mAnswer = 200;
	private HttpServer mPushServer;
	private String mUrl;
	private String mUuid;
	private String mServingUrl;

	@After
	public void stopPushServer() {
		mPushServer.stop(0);
	}

	/**
	 * A cancelled call announced for alice's push account becomes a missed call (one for another
	 * account's id does not), a voicemail notice her voicemail count; on the main screen's settings
	 * tab (its badge telling that calls are forwarded) a tap on alice opens her push test (of a
	 * temporary copy of her), which passes when the test push arrives and its tunnel connects, fails
	 * when the push server refuses the request, and closes when cancelled.
	 */
	@Test
	public void pushMessagesReachTheirAccountAndThePushTestReportsItsOutcome() throws Exception {
		mPushServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mPushServer.createContext("/push", exchange -> {
			mPosted.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// Both request kinds get errorCode 0 and the server's own URL as serving cluster, so
			// subscribe and test-push requests share one answer. mUrl is read per request, so it
			// is already set by the time any request arrives.
			String served = "{\"errorCode\":\"0\",\"servingClusterURL\":\"" + mUrl + "\"}";
			byte[] ok = ("{\"accountRequest\":" + served + ",\"publicPushRequest\":" + served + "}").getBytes(StandardCharsets.UTF_8);
			// The status comes from mAnswer, but the success body is sent even with 500, so a
			// refusal is told by status alone.
			exchange.sendResponseHeaders(mAnswer, ok.length);
			exchange.getResponseBody().write(ok);
			exchange.close();
		});
		mPushServer.start();
		mUrl = "http://127.0.0.1:" + mPushServer.getAddress().getPort() + "/push";
		Settings settings = Settings.get(RuntimeEnvironment.getApplication());
		settings.set(ESetting.FeaturePush, true);
		settings.set(ESetting.PushAccountsManagedByClient, true);
		settings.set(ESetting.PushServerUrl, mUrl);
		settings.set(ESetting.GcmRegistrationId, "device-token");
		// Marks the annual subscription as bought, which licenses the app before it starts.
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		AppStartSupport.createStartedService(AppStartSupport.startedApp());
		Account alice = Controllers.get().accounts.createAccount(alice()).account;
		// Alice's creation must first reach the push server as a subscribe request. Only after
		// that does she carry the push UUID and serving URL read below.
		AppStartSupport.await("alice's push account on the push server", () -> mPosted.stream().anyMatch(p -> p.contains("subscribe")));
		mUuid = alice.getStr(EAccountSetting.PushAccountUUID);
		mServingUrl = alice.getStr(EAccountSetting.ServingClusterUrl);
		// Drops the subscribe traffic so the later search for a testPushID sees only posts made
		// after this point.
		mPosted.clear();

		PushMessageDispatcher.INSTANCE.dispatch(push("cancel", "uuid-other"));
		PushMessageDispatcher.INSTANCE.dispatch(push("cancel", mUuid));
		AppStartSupport.await("a missed call", () -> !Controllers.get().callLog.getApi().getAll().blockingFirst().isEmpty());
		List<CallLogEntity> calls = Controllers.get().callLog.getApi().getAll().blockingFirst();
		assertEquals(1, calls.size());
		assertEquals(CallType.MISSED, calls.get(0).getCallType());
		Bundle voicemail = push("tunnelNotify", mUuid);
		// A message-summary body in which 2 is the new-message count, the number awaited on
		// alice's NewVMCount.
		voicemail.putString("body", "Messages-Waiting: yes\r\nVoice-Message: 2/1\r\n");
		PushMessageDispatcher.INSTANCE.dispatch(voicemail);
		AppStartSupport.await("alice's new voicemail", () -> alice.getInt(EAccountSetting.NewVMCount) == 2);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Forwarding is switched on after the activity exists, so the badge has to follow a
		// settings change rather than the starting state.
		Controllers.get().settings.set(ESetting.ForwardToNumber, "5550100");
		Controllers.get().settings.set(ESetting.ForwardCalls, true);
		main.findViewById(R.id.main_tab_settings).performClick();
		TextView badge = main.findViewById(R.id.main_tab_settings_badge);
		AppStartSupport.await("the settings tab's call forwarding badge", () -> badge.getVisibility() == View.VISIBLE);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.tForwardCallsShort), badge.getText().toString());

		Dialog test = startTest(main);
		AppStartSupport.await("the test request", () -> mPosted.stream().anyMatch(p -> p.contains("testPushID")));
		// Takes the first body that names a testPushID and reads its publicPushRequest object.
		// That object holds both the id and the account UUID being tested.
		JSONObject request = new JSONObject(mPosted.stream().filter(p -> p.contains("testPushID")).findFirst().get()).getJSONObject("publicPushRequest");
		String testPushId = request.getString("testPushID");
		// the push service hands the test push over after the server has answered: the copy then waits for it
		AppStartSupport.await("the copy waiting for its test push", () -> testPushId.equals(pendingTestPushId()));
		// Addressed to the UUID from the test request, the temporary copy's, rather than to mUuid.
		// tunnelURL points back at the local server, so the tunnel can connect.
		Bundle testPush = push("tunnelTest", request.getString("accountUUID"));
		testPush.putString("testPushID", testPushId);
		testPush.putString("sessionId", "session-1");
		testPush.putString("tunnelURL", mUrl);
		PushMessageDispatcher.INSTANCE.dispatch(testPush);
		AppStartSupport.await("the test passed", () -> text(test, R.id.test_push_result).equals(RuntimeEnvironment.getApplication().getString(R.string.tPushTestSuccess)));
		test.findViewById(R.id.test_push_buttons_ok).performClick();

		// Makes the server refuse the next test request with 500, which the dialog reports as a
		// failure with the error description.
		mAnswer = 500;
		Dialog refused = startTest(main);
		AppStartSupport.await("the test failed", () -> text(refused, R.id.test_push_result).equals(RuntimeEnvironment.getApplication().getString(R.string.tPushTestFailure)));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.tPushTestErrorDescription), text(refused, R.id.test_push_message));
		refused.findViewById(R.id.test_push_buttons_ok).performClick();

		// Restores success, so the cancelled run is not also failing on the server.
		mAnswer = 200;
		Dialog cancelled = startTest(main);
		// Checked straight after opening, before any answer: the progress area shows while the
		// test is pending, and cancel closes the dialog.
		assertEquals(View.VISIBLE, cancelled.findViewById(R.id.test_push_progress_container).getVisibility());
		cancelled.findViewById(R.id.test_push_buttons_cancel).performClick();
		assertFalse(cancelled.isShowing());
	}

	private AccountTemplate alice() {
		AccountTemplate template = new AccountTemplate("alice", EAccountType.Sip, EAccTemplateType.Generic);
		template.set(EAccountSetting.AccountName, "Alice");
		template.set(EAccountSetting.UserName, "alice");
		template.set(EAccountSetting.Domain, "example.com");
		template.set(EAccountSetting.Password, "secret");
		template.set(EAccountSetting.UsePushNotifications, true);
		return template;
	}

	/** Taps alice's row on the settings tab: her push test opens in a dialog. */
	private Dialog startTest(MainActivity main) {
		RecyclerView list = main.findViewById(R.id.account_select_list);
		// Waits for exactly one listed account, alice, before it reads row 0.
		AppStartSupport.await("alice listed", () -> list.getAdapter().getItemCount() == 1);
		// The list needs an exact 480 by 800 measure and layout before it creates its row views.
		// Without them, getChildAt(0) has no row to read or tap.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		assertEquals("Alice", ((TextView) list.getChildAt(0).findViewById(R.id.account_select_list_item_name)).getText().toString());
		list.getChildAt(0).performClick();
		// Robolectric's record of the dialog shown last, which is the one opened by the row tap.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** The test push id the tested copy's registration manager waits for (its pending test), or null. */
	private String pendingTestPushId() {
		// Looks up the account that is temporary, the copy the push test runs on. It gives null
		// when there is none, for example before the test starts.
		Account copy = Controllers.get().accounts.getAccount((IAccountsFilterWithTemporaryAccounts) Account::isTemporary);
		if (copy == null) {
			return null;
		}
		try {
			// Reads private fields by reflection: the registration manager's pending test task,
			// then that task's test push id. A null task means nothing is waiting.
			Field task = copy.getRegistrationManager().getClass().getDeclaredField("mPushTestTimerTask");
			task.setAccessible(true);
			Object pending = task.get(copy.getRegistrationManager());
			if (pending == null) {
				return null;
			}
			Field id = pending.getClass().getDeclaredField("mTestPushId");
			id.setAccessible(true);
			return (String) id.get(pending);
		} catch (ReflectiveOperationException e) {
			// Turns a missing or renamed field into a test failure rather than a silent null.
			throw new AssertionError(e);
		}
	}

	private Bundle push(String event, String accountUuid) {
		Bundle push = new Bundle();
		push.putString("event", event);
		push.putString("accountUUID", accountUuid);
		push.putString("servingClusterURL", mServingUrl);
		push.putString("caller", "sip:bob@example.com;tag=1");
		return push;
	}
}
