package com.lanvino.voip.ui.main.settings.accountdetails;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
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
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Push with accounts managed by the client, over the started app (licensed by a subscription the
 * test buys): the push server is an HTTP server on this machine that the PushServerUrl setting
 * names; the push messages it would send come in where the device's push service hands them over.
 */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationPushTest {

	private final List<String> mPosted = new CopyOnWriteArrayList<>();
	private volatile int mAnswer = 200;
	private HttpServer mPushServer;
	private String mUrl;
	private String mUuid;
	private String mServingUrl;
	private Account mCopy;

	@After
	public void stopPushServer() {
		mPushServer.stop(0);
	}

	/**
	 * A cancelled call announced for alice's push account becomes a missed call (one for another
	 * account's id does not), a voicemail notice her voicemail count; the push test of a temporary
	 * copy of alice, as her settings start it, passes when the test push arrives and its tunnel
	 * connects, fails when the push server refuses the request, and a cancelled test leaves the
	 * screen ready for a new one.
	 */
	@Test
	public void pushMessagesReachTheirAccountAndThePushTestReportsItsOutcome() throws Exception {
		mPushServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mPushServer.createContext("/push", exchange -> {
			mPosted.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String served = "{\"errorCode\":\"0\",\"servingClusterURL\":\"" + mUrl + "\"}";
			byte[] ok = ("{\"accountRequest\":" + served + ",\"publicPushRequest\":" + served + "}").getBytes(StandardCharsets.UTF_8);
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
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		AppStartSupport.startedApp();
		Account alice = Controllers.get().accounts.createAccount(alice()).account;
		AppStartSupport.await("alice's push account on the push server", () -> mPosted.stream().anyMatch(p -> p.contains("subscribe")));
		mUuid = alice.getStr(EAccountSetting.PushAccountUUID);
		mServingUrl = alice.getStr(EAccountSetting.ServingClusterUrl);
		mPosted.clear();

		PushMessageDispatcher.INSTANCE.dispatch(push("cancel", "uuid-other"));
		PushMessageDispatcher.INSTANCE.dispatch(push("cancel", mUuid));
		AppStartSupport.await("a missed call", () -> !Controllers.get().callLog.getApi().getAll().blockingFirst().isEmpty());
		List<CallLogEntity> calls = Controllers.get().callLog.getApi().getAll().blockingFirst();
		assertEquals(1, calls.size());
		assertEquals(CallType.MISSED, calls.get(0).getCallType());
		Bundle voicemail = push("tunnelNotify", mUuid);
		voicemail.putString("body", "Messages-Waiting: yes\r\nVoice-Message: 2/1\r\n");
		PushMessageDispatcher.INSTANCE.dispatch(voicemail);
		AppStartSupport.await("alice's new voicemail", () -> alice.getInt(EAccountSetting.NewVMCount) == 2);

		TestPushPresenter presenter = startTest();
		AppStartSupport.await("the test request", () -> mPosted.stream().anyMatch(p -> p.contains("testPushID")));
		JSONObject request = new JSONObject(mPosted.stream().filter(p -> p.contains("testPushID")).findFirst().get()).getJSONObject("publicPushRequest");
		String testPushId = request.getString("testPushID");
		// the push service hands the test push over after the server has answered: the copy then waits for it
		AppStartSupport.await("the copy waiting for its test push", () -> testPushId.equals(pendingTestPushId()));
		Bundle testPush = push("tunnelTest", request.getString("accountUUID"));
		testPush.putString("testPushID", testPushId);
		testPush.putString("sessionId", "session-1");
		testPush.putString("tunnelURL", mUrl);
		PushMessageDispatcher.INSTANCE.dispatch(testPush);
		AppStartSupport.await("the test passed", () -> presenter.getState() == TestPushPresenter.ETestPushState.Success);

		mAnswer = 500;
		TestPushPresenter refused = startTest();
		AppStartSupport.await("the test failed", () -> refused.getState() == TestPushPresenter.ETestPushState.Failure);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.tPushTestErrorDescription), refused.getMessage());

		mAnswer = 200;
		TestPushPresenter cancelled = startTest();
		cancelled.cancelTest();
		assertEquals(TestPushPresenter.ETestPushState.None, cancelled.getState());
	}

	private AccountTemplate alice() {
		AccountTemplate template = new AccountTemplate("alice", EAccountType.Sip, EAccTemplateType.Generic);
		template.set(EAccountSetting.UserName, "alice");
		template.set(EAccountSetting.Domain, "example.com");
		template.set(EAccountSetting.Password, "secret");
		template.set(EAccountSetting.UsePushNotifications, true);
		return template;
	}

	/** As alice's settings do: a temporary copy of her account to test, whose id the test screen reads. */
	private TestPushPresenter startTest() {
		Account copy = Controllers.get().accounts.createTemporaryAccount(alice()).account;
		mCopy = copy;
		TestPushPresenter presenter = new TestPushPresenter();
		presenter.setAccountId(copy.getId());
		return AppStartSupport.subscribed(presenter, new ArrayList<>());
	}

	/** The test push id the tested copy's registration manager waits for (its pending test), or null. */
	private String pendingTestPushId() {
		try {
			Field task = mCopy.getRegistrationManager().getClass().getDeclaredField("mPushTestTimerTask");
			task.setAccessible(true);
			Object pending = task.get(mCopy.getRegistrationManager());
			if (pending == null) {
				return null;
			}
			Field id = pending.getClass().getDeclaredField("mTestPushId");
			id.setAccessible(true);
			return (String) id.get(pending);
		} catch (ReflectiveOperationException e) {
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
