/*
 * Drives a provisioning login end to end against an HTTP server on the loopback address. The
 * server answers the form username=alice&password=secret with an XML account list, and any other
 * form with 401 and no body. Each test calls logIn and pumps the main looper until the observer
 * sees a state change or an error. It then reads the per-slot account maps and provisioning keys
 * back from Settings. setUp and tearDown both destroy the shared Settings, so one test's accounts
 * don't reach the next.
 */
package com.lanvino.common.controller.provisioning.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.ProvisioningRequestInfo;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Provisioning login, as BuddyController reaches it (Provisioning.get), against a provisioning
 * server on the loopback address that takes alice/secret and answers with one SIP account.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ProvisioningTest {

	/**
	 * One SIP account named Work; $loginusername$ is expected to become the login name, which is
	 * why the stored UserName reads alice.
	 */
	private static final String ANSWER = "<provisioning><account_list>"
			+ "<account protocol=\"sip\">"
			+ "<data name=\"AccountName\" value=\"Work\"/>"
			+ "<data name=\"UserName\" value=\"$loginusername$\"/>"
			+ "<data name=\"Domain\" value=\"sip.example\"/>"
			+ "<dns_list><dns value=\"ns1.example\"/></dns_list>"
			+ "</account></account_list></provisioning>";

	/**
	 * Volatile because the server's handler thread reads it while the test thread replaces it
	 * between logins.
	 */
	private volatile String mAnswer = ANSWER;
	private Context mContext;
	private HttpServer mServer;
	private String mUrl;
	private Provisioning mProvisioning;
	private final Observer mObserver = new Observer();

	/**
	 * Its two fields are also what awaitAnswer polls to learn that the login was answered.
	 */
	private static class Observer implements IProvisioningCtrlObserver {
		int stateChanges;
		ProvisioningError error;

		@Override
		public void onProvisioningStateChanged() {
			stateChanges++;
		}

		@Override
		public void onProvisioningError(ProvisioningError error) {
			this.error = error;
		}
	}

	@Before
	public void setUp() throws Exception {
		mContext = RuntimeEnvironment.getApplication();
		// Fresh settings of this test's application (no owner), whatever an earlier test left.
		Settings.get(mContext).destroy();
		// Port 0 lets the system pick a free port, read back below for mUrl; a backlog of 0 takes
		// the system default.
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/login", exchange -> {
			String form = read(exchange.getRequestBody());
			byte[] body = form.equals("username=alice&password=secret") ? mAnswer.getBytes(StandardCharsets.UTF_8) : new byte[0];
			// A length of -1 tells HttpServer there is no body, so a refusal sends an empty 401,
			// while a match sends 200 with its exact byte count.
			exchange.sendResponseHeaders(body.length > 0 ? 200 : 401, body.length > 0 ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		mServer.start();
		mUrl = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/login";
		mProvisioning = Provisioning.get(mContext);
		mProvisioning.getObservable().attachWeakObserver(mObserver);
	}

	@After
	public void tearDown() {
		mServer.stop(0);
		mProvisioning.destroy();
		Settings.get(mContext).destroy();
	}

	private static String read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		// Copies the request body in 1024-byte chunks until read reports end of stream.
		for (int n; (n = in.read(buffer)) > 0; )
			bytes.write(buffer, 0, n);
		return bytes.toString("UTF-8");
	}

	/** Runs the main looper until the login is answered, for at most 10 s. */
	private void awaitAnswer() throws InterruptedException {
		// 500 rounds of 20 ms make the 10 s ceiling. The loop stops early on the first state
		// change or error. On timeout it simply returns and leaves the failure to the assertions.
		for (int i = 0; i < 500 && mObserver.stateChanges == 0 && mObserver.error == null; i++) {
			Thread.sleep(20);
			// The HTTP answer arrives on another thread; idling the paused main looper runs the
			// tasks queued there, where the observer callbacks are delivered.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private Map<EAccountSetting, AbstractSettingValue> account(ESetting slot) {
		// Returns null for a slot holding no account, which the tests use to show that an account
		// was removed.
		return Settings.get(mContext).getMap(slot, EAccountSetting.class, AbstractSettingValue.class);
	}

	@Test
	public void loginAppliesTheProvisionedAccountsToTheUsersSettingsAndLogoutPutsThemAway() throws Exception {
		mProvisioning.logIn("alice", "secret", mUrl);
		awaitAnswer();

		assertNull(mObserver.error);
		assertEquals(EProvisioningState.LoggedIn, mProvisioning.getLoginState());
		Map<EAccountSetting, AbstractSettingValue> account = account(ESetting.Account0);
		assertEquals("Work", account.get(EAccountSetting.AccountName).toStorage());
		assertEquals("alice", account.get(EAccountSetting.UserName).toStorage());
		assertEquals("ns1.example", account.get(EAccountSetting.CustomDns1).toStorage());
		// An account that came from the server is stored with TemplateType Provisioned.
		assertEquals("Provisioned", account.get(EAccountSetting.TemplateType).toStorage());
		assertEquals("alice", Settings.get(mContext).getStr(ESetting.ProvisioningUsername));
		ProvisioningRequestInfo lastSuccess = Settings.get(mContext).getObject(ESetting.ProvisioningLastSuccessRequest, ProvisioningRequestInfo.class);
		assertEquals(ProvisioningRequest.ERequestType.Login, lastSuccess.type);
		assertTrue(lastSuccess.stateTimestamps.containsKey(ProvisioningRequest.ERequestState.FinishedSuccess));

		mProvisioning.logOut();
		// After one idle the logout is done, so there are two state changes in all: one for the
		// login and one for the logout.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(2, mObserver.stateChanges);
		assertEquals(EProvisioningState.LoggedOut, mProvisioning.getLoginState());
		assertNull(account(ESetting.Account0));
	}

	@Test
	public void aLaterLoginUpdatesTheMatchingAccountAndDeletesTheUnlisted() throws Exception {
		// Adds a second account, Shared, after Work, so this first login fills Account0 and
		// Account1.
		mAnswer = ANSWER.replace("</account_list>", "<account protocol=\"sip\"><data name=\"AccountName\" value=\"Shared\"/>"
				+ "<data name=\"UserName\" value=\"desk\"/><data name=\"Domain\" value=\"sip.example\"/></account></account_list>");
		mProvisioning.logIn("alice", "secret", mUrl);
		awaitAnswer();
		assertEquals("Shared", account(ESetting.Account1).get(EAccountSetting.AccountName).toStorage());

		// Reset so that awaitAnswer waits for the second login instead of returning at once on the
		// first login's count.
		mObserver.stateChanges = 0;
		// The second answer lists only Work, renamed Office. The test expects Account0 to be
		// updated in place and Account1 to be deleted.
		mAnswer = ANSWER.replace("\"Work\"", "\"Office\"");
		mProvisioning.logIn("alice", "secret", mUrl);
		awaitAnswer();

		assertEquals("Office", account(ESetting.Account0).get(EAccountSetting.AccountName).toStorage());
		assertNull(account(ESetting.Account1));
	}

	@Test
	public void refusedLoginReportsAnErrorAndStaysLoggedOut() throws Exception {
		// The wrong password makes the server answer 401 with an empty body.
		mProvisioning.logIn("alice", "wrong", mUrl);
		awaitAnswer();

		assertNotNull(mObserver.error);
		assertEquals("The server refused the user name or password.", mObserver.error.toString());
		// A refused login only reports an error; awaitAnswer returned on that error, not on a
		// state change.
		assertEquals(0, mObserver.stateChanges);
		assertEquals(EProvisioningState.LoggedOut, mProvisioning.getLoginState());
		assertNull(account(ESetting.Account0));
	}
}
