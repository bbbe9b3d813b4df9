package com.lanvino.voip.ui.main.contacts.broadworks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.contacts.local.Contact;
import com.lanvino.common.controller.contacts.local.FakeContactsProvider;
import com.lanvino.common.controller.contacts.local.data.PhoneNumber;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.GlobalConstants.EContactsFilterType;
import com.lanvino.outside.store.AppStore;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.main.contacts.BuddiesAppSupport;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The BroadWorks enterprise directory of the licensed started app (own JVM, see pom), read from
 * an XSI server on this machine once the account registers: its tab in the contacts tab, a contact's
 * details and the contact copied to the phone book from their menu, then the contacts tab again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppStartSupport.BroadWorksBrandApp.class)
public class BriaApplicationBroadWorksDirectoryTest {

	/**
	 * XML declaration put before each reply body; NS is the namespace attribute written inside
	 * each root element's start tag.
	 */
	public static final String XSI = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	public static final String NS = " xmlns=\"http://schema.broadsoft.com/xsi\"";

	/**
	 * Set by the test before the app starts, so stopServer can stop it; it is still null if the
	 * test fails before creating it, hence the check there.
	 */
	private HttpServer mServer;

	@After
	public void stopServer() {
		if (mServer != null) {
			mServer.stop(0);
		}
	}

	/** An XSI server on this machine answering each user path with the given XML; sent gets "METHOD path body" of each request. */
	public static HttpServer xsiServer(List<String> sent, String... pathAndXml) throws Exception {
		// Port 0 lets the system pick a free port, which startWithBroadWorks reads back through
		// getAddress; a backlog of 0 means the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// pathAndXml alternates path and reply, so it must hold an even count and is walked two at
		// a time.
		for (int i = 0; i < pathAndXml.length; i += 2) {
			// Encoded once per path, so the declared length matches the bytes written on every
			// request.
			byte[] reply = pathAndXml[i + 1].getBytes(StandardCharsets.UTF_8);
			// HttpServer picks the context with the longest matching path prefix, so each path
			// also answers longer paths below it.
			server.createContext("/com.broadsoft.xsi-actions/v2.0/user/alice@example.com" + pathAndXml[i], exchange -> {
				// Records the method, the full request URI including any query, and the body
				// decoded as UTF-8, in the caller's list.
				sent.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
						+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				// Every request gets status 200 with a fixed length equal to the encoded reply.
				exchange.sendResponseHeaders(200, reply.length);
				// Closing the response body ends the exchange.
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(reply);
				}
			});
		}
		server.start();
		return server;
	}

	/** The started app of a BroadWorks brand (BroadWorks bought by the test), its XSI server set, and a SIP account registering. */
	public static void startWithBroadWorks(HttpServer server) {
		AppStartSupport.startedApp();
		// Both the annual license and the BroadWorks feature are marked bought before the settings
		// and the account that use them.
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		AppStore.get().setPurchasedForTest(EBillingItem.BroadWorksFeature.getProductId(), true);
		Controllers controllers = Controllers.get();
		controllers.settings.set(ESetting.BroadWorksEnabled, true);
		// The base URL ends with a slash and takes whatever port the system gave the server.
		controllers.settings.set(ESetting.BroadWorksXsiServer, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		controllers.settings.set(ESetting.BroadWorksXsiUsername, "alice");
		controllers.settings.set(ESetting.BroadWorksXsiPassword, "secret");
		BriaGraph.INSTANCE.getBroadWorksModule(); // made by the start's non-critical part, before the account is created
		AccountTemplate template = new AccountTemplate("test", EAccountType.Sip, EAccTemplateType.Generic);
		template.set(EAccountSetting.UserName, "alice");
		template.set(EAccountSetting.Domain, "example.com");
		controllers.accounts.createAccount(template);
	}

	@Test
	public void directoryIsListedAndAContactCopiedToThePhoneBook() throws Exception {
		// The fake provider is registered under the contacts authority before the app starts, so
		// the phone-book copy and the later lookups go to it.
		Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
		// Two replies: the services list naming the Enterprise Directory, and the directory itself
		// with two records, Zed before Bob, where only Bob has a mobile number.
		mServer = xsiServer(new ArrayList<>(), "/services", XSI + "<Services" + NS + "><service><name>Enterprise Directory</name></service></Services>",
				"/directories/Enterprise", XSI + "<Enterprise" + NS + "><startIndex>1</startIndex><numberOfRecords>2</numberOfRecords>"
						+ "<totalAvailableRecords>2</totalAvailableRecords><enterpriseDirectory>"
						+ "<directoryDetails><userId>zed@example.com</userId><firstName>Zed</firstName><lastName>Young</lastName><number>2002</number></directoryDetails>"
						+ "<directoryDetails><userId>bob@example.com</userId><firstName>Bob</firstName><lastName>Stone</lastName><number>2001</number>"
						+ "<mobile>5550101</mobile></directoryDetails></enterpriseDirectory></Enterprise>");
		startWithBroadWorks(mServer);
		// Read and write contacts permissions are granted before the contacts tab opens and before
		// the copy is made.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
		// Two matches the record count in the directory reply.
		AppStartSupport.await("the directory loaded", () -> BriaGraph.INSTANCE.getBroadWorksModule().getFullData().size() == 2);

		MainActivity main = BuddiesAppSupport.contactsTab(EContactsFilterType.BROADWORKS);
		RecyclerView list = main.findViewById(R.id.fast_scroller_recycler);
		AppStartSupport.await("listed", () -> list.getAdapter().getItemCount() == 2);
		BuddiesAppSupport.row(main, 0).performClick(); // sorted: Bob first
		BuddiesAppSupport.details(main, "Bob Stone");
		BuddiesAppSupport.press(main, R.id.miContactDetailsAddToNative);
		BuddiesAppSupport.press(main, R.id.mi_edit_save);
		// The copy is saved in the background, so the test polls the provider by Bob's work number
		// 2001.
		AppStartSupport.await("Bob in the phone book", () -> BriaGraph.INSTANCE.getContactsApi().getContact().byNumber("2001").asMaybe().blockingGet() != null);
		AppStartSupport.await("the editor closed", () -> main.findViewById(R.id.contact_edit_p_name) == null); // saved, then closed on the main thread
		// withAllData is asked for so that the phone numbers are loaded along with the contact.
		Contact copy = BriaGraph.INSTANCE.getContactsApi().getContact().byNumber("2001").withAllData().asMaybe().blockingGet();
		assertEquals("Bob Stone", copy.getDisplayName());
		List<String> numbers = new ArrayList<>();
		for (PhoneNumber phone : copy.getPhones()) {
			numbers.add(phone.getNumber());
		}
		// Both numbers were carried over: the directory number 2001 first, then the mobile
		// 5550101.
		assertEquals(List.of("2001", "5550101"), numbers);

		main.onBackPressed(); // from his details to the directory, then to the contacts tab
		BuddiesAppSupport.selectTab(main, EContactsFilterType.CONTACTS);
		// Exactly one row is expected, Bob's copy in the phone book.
		AppStartSupport.await("Bob among the contacts", () -> list.getAdapter().getItemCount() == 1);
	}
}
