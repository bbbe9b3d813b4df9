/*
 * Runs one end-to-end scenario. server() builds a loopback HTTPS server with two handlers, and the
 * test points the brand settings and alice's template at it. It waits for registration, then
 * checks the balance in the account and on the dialer. Last it turns presentation off so that an
 * update fetches points instead. mServer is shared with the @After method, so the server stops
 * even when an await fails.
 */
package com.lanvino.common.airtimesharing;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.BriaApplication;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.outside.store.AppStore;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The account balance and points of the started, licensed app (own JVM, see pom), from a balance
 * server on this machine (HTTPS, with a certificate made for the test and trusted by it): the
 * balance is fetched when the account registers and shown on the dialer; with airtime sharing not
 * presented, the points come from the points server instead.
 */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationAccountBalanceTest {

	private HttpsServer mServer;

	@After
	public void stopServer() {
		// Null when server() threw before returning.
		if (mServer != null) mServer.stop(0);
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// The length given is the byte count of the UTF-8 body, so the response length matches
		// what is written.
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** A server on the loopback address with a fresh self-signed certificate that this JVM trusts. */
	private HttpsServer server() throws Exception {
		File store = File.createTempFile("balance", ".p12");
		// createTempFile only reserves a unique name; removing the file lets keytool create a new
		// keystore there rather than open an empty file.
		store.delete();
		store.deleteOnExit();
		char[] password = "secret".toCharArray();
		new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-keyalg", "EC",
				"-alias", "server", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "1", "-storetype", "PKCS12",
				"-keystore", store.getPath(), "-storepass", "secret").inheritIO().start().waitFor();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The same keystore is the trust store, so the self-signed certificate is its own trust
		// anchor.
		trust.init(keys);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
		// Sets the JVM-wide default, so HttpsURLConnection connections without a factory of their
		// own trust this server.
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
		// Port 0 lets the system pick a free port, read back through getAddress() when the test
		// builds the URL.
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/balance/alice", exchange -> answer(exchange, 200, "<balance><amount>12.50</amount><currency>EUR</currency></balance>"));
		server.createContext("/points", exchange -> {
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// Checks the form body for alice's credentials from sipTemplate; anything else gets
			// 401 with an empty body.
			boolean ok = form.contains("username=alice") && form.contains("password=secret");
			answer(exchange, ok ? 200 : 401, ok ? "42\n" : "");
		});
		server.start();
		return server;
	}

	@Test
	public void theBalanceIsShownOnTheDialerAndThePointsStored() throws Exception {
		mServer = server();
		String url = "https://127.0.0.1:" + mServer.getAddress().getPort();
		BriaGraph.INSTANCE.getSettings().set(ESetting.FeatureAccountBalance, true); // the brand's settings, read at the start
		BriaGraph.INSTANCE.getSettings().set(ESetting.AccountBalancePresentation, true);
		BriaGraph.INSTANCE.getSettings().set(ESetting.FeatureAccountPoints, true);
		BriaGraph.INSTANCE.getSettings().set(ESetting.PhytterBalanceUrl, url + "/points");
		BriaApplication app = AppStartSupport.startedApp();
		AppStartSupport.createStartedService(app);
		// Marked as bought before alice is created and enabled, the same order registeredAlice
		// relies on.
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		AccountTemplate template = AppStartSupport.sipTemplate("alice");
		template.set(EAccountSetting.FeatureAccountBalanceAcc, true);
		// The server answers only /balance/alice, so the balance arrives only once the app
		// replaces ${username} with alice's user name.
		template.set(EAccountSetting.AccountBalanceUrl, url + "/balance/${username}");
		Account alice = Controllers.get().accounts.createAccount(template).account;
		Controllers.get().accounts.enableAccount(alice);
		AppStartSupport.await("alice registered", () -> alice.getState() == ERegistrationState.Registered);

		// The balance is stored in the Points setting as amount and currency joined by a space:
		// 12.50 and EUR give 12.50 EUR.
		AppStartSupport.await("the balance stored", () -> "12.50 EUR".equals(alice.getStr(EAccountSetting.Points)));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The dialer puts a separator of two spaces, a dash and two spaces before the stored
		// value.
		AppStartSupport.await("the balance on the dialer", () -> "  -  12.50 EUR".equals(((TextView) main.findViewById(R.id.dialer_account_balance)).getText().toString()));

		Controllers.get().settings.set(ESetting.AccountBalancePresentation, false);
		// With presentation off, this update goes to the points server, so its reply of 42
		// (without the trailing newline) replaces the stored balance.
		Controllers.get().accounts.updateAccountPoints(alice);
		AppStartSupport.await("the points stored", () -> "42".equals(alice.getStr(EAccountSetting.Points)));
	}
}
