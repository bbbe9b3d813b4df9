package com.lanvino.voip.ui.main.contacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static com.lanvino.voip.ui.main.contacts.BuddiesAppSupport.press;
import static com.lanvino.voip.ui.main.contacts.BuddiesAppSupport.row;

import android.Manifest;
import android.provider.ContactsContract;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.contacts.local.FakeContactsProvider;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.GlobalConstants.EContactsFilterType;
import com.lanvino.outside.store.AppStore;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The LDAP directory tab of the started app (own JVM, see pom) against a directory server on this
 * machine: a search from the tab, a found entry's details and the entry added to the phone book,
 * then another entry added after the app was in the background and back (the editor is a new contact's, filled
 * from that entry), then the contacts tab again (a read-only tab left for an editable one).
 */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationLdapDirectoryTest {

	private InMemoryDirectoryServer mServer;

	@After
	public void stopServer() {
		if (mServer != null) {
			mServer.shutDown(true);
		}
	}

	@Test
	public void directoryIsSearchedFromItsTabAndAnEntryAddedToThePhoneBook() throws Exception {
		mServer = new InMemoryDirectoryServer(new InMemoryDirectoryServerConfig("dc=example,dc=com"));
		mServer.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
		mServer.add("dn: uid=asmith,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: asmith", "cn: Anna Smith",
				"givenName: Anna", "sn: Smith", "telephoneNumber: 5550100", "mail: anna@example.com");
		mServer.add("dn: uid=bjones,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: bjones", "cn: Bob Jones",
				"givenName: Bob", "sn: Jones", "telephoneNumber: 555 0200");
		mServer.startListening();
		Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		AppStartSupport.startedApp();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
		ISettingsCtrlActions settings = Controllers.get().settings;
		settings.set(ESetting.FeatureLdap, true);
		settings.set(ESetting.LdapEnabled, true);
		settings.set(ESetting.LdapServer, "ldap://127.0.0.1:" + mServer.getListenPort());
		settings.set(ESetting.LdapBaseDn, "dc=example,dc=com");

		ActivityController<MainActivity> screen = BuddiesAppSupport.contactsTabScreen(EContactsFilterType.LDAP);
		MainActivity main = screen.get();
		RecyclerView list = main.findViewById(R.id.fast_scroller_recycler);
		press(main, R.id.mi_search);
		search(main, "smi", "Anna");
		BuddiesAppSupport.details(main, "Anna Smith");
		press(main, R.id.miContactDetailsAddToNative);
		press(main, R.id.mi_edit_save);
		AppStartSupport.await("Anna in the phone book", () -> BriaGraph.INSTANCE.getContactsApi().getContact().byNumber("5550100").asMaybe().blockingGet() != null);
		AppStartSupport.await("the editor closed", () -> main.findViewById(R.id.contact_edit_p_name) == null); // saved, then closed on the main thread
		assertEquals("Anna Smith", BriaGraph.INSTANCE.getContactsApi().getContact().byNumber("5550100").asMaybe().blockingGet().getDisplayName());

		main.onBackPressed(); // from her details to the directory
		search(main, "jon", "Bob");
		BuddiesAppSupport.details(main, "Bob Jones");
		screen.pause().stop().restart().resume(); // the app in the background and back
		press(main, R.id.miContactDetailsAddToNative);
		AppStartSupport.await("Bob in a new contact's editor", () -> main.findViewById(R.id.contact_edit_p_name) != null
				&& main.getString(R.string.tAddContact).equals(((Toolbar) main.findViewById(R.id.screen_toolbar)).getTitle().toString()));
		press(main, R.id.mi_edit_save);
		AppStartSupport.await("Bob in the phone book", () -> BriaGraph.INSTANCE.getContactsApi().getContact().byNumber("555 0200").asMaybe().blockingGet() != null);
		AppStartSupport.await("the editor closed", () -> main.findViewById(R.id.contact_edit_p_name) == null);
		assertEquals("Anna Smith", BriaGraph.INSTANCE.getContactsApi().getContact().byNumber("5550100").asMaybe().blockingGet().getDisplayName());

		main.onBackPressed(); // from his details to the directory, then to the contacts tab
		BuddiesAppSupport.selectTab(main, EContactsFilterType.CONTACTS);
		AppStartSupport.await("Anna and Bob among the contacts", () -> list.getAdapter().getItemCount() == 2);
	}

	/** Searches the directory for the text and opens the one entry found. */
	private static void search(MainActivity main, String text, String name) {
		RecyclerView list = main.findViewById(R.id.fast_scroller_recycler);
		((EditText) ((ViewGroup) main.findViewById(R.id.contacts_list_screen_search_view)).getChildAt(0)).setText(text);
		AppStartSupport.await(name + " found", () -> {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // the search waits for typing to rest
			return list.getAdapter().getItemCount() == 1
					&& ((TextView) row(main, 0).findViewById(R.id.person_item_name1)).getText().toString().startsWith(name);
		});
		row(main, 0).performClick();
	}
}
