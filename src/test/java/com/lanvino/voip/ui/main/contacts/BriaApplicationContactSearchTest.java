/*
 * Checks the contacts tab search over two contacts the test stores directly through the contacts
 * API, each with a name and an e-mail. After the list shows both, it runs three queries in turn on
 * the same search field. Each time it idles the main looper so the delayed search can run, waits
 * for the expected row count, and checks the first row's name.
 */
package com.lanvino.voip.ui.main.contacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static com.lanvino.voip.ui.main.contacts.BuddiesAppSupport.press;
import static com.lanvino.voip.ui.main.contacts.BuddiesAppSupport.row;

import android.Manifest;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.contacts.local.Contact;
import com.lanvino.common.controller.contacts.local.ContactsApi;
import com.lanvino.common.controller.contacts.local.FakeContactsProvider;
import com.lanvino.common.controller.contacts.local.data.ContactEmailAddressData;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.GlobalConstants.EContactsFilterType;
import com.lanvino.outside.store.AppStore;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The search of the contacts tab on the licensed started app (own JVM, see pom), over a phone book the test fills. */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationContactSearchTest {

	/**
	 * Stores a local contact with one display name and one e-mail. blockingGet waits until the
	 * store has finished, so later reads see it.
	 */
	private static void save(ContactsApi contacts, String name, String email) {
		Contact contact = new Contact(Contact.Type.LOCAL, "");
		contact.setDisplayName(name);
		contact.getEmails().add(new ContactEmailAddressData(email));
		contacts.createContact(contact).blockingGet();
	}

	/** A contact is found by the start of any word of his name (his family name), and listed once though his e-mail matches too. */
	@Test
	public void aContactIsFoundByHisFamilyNameAndListedOnce() throws Exception {
		Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		AppStartSupport.startedApp();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
		ContactsApi contacts = BriaGraph.INSTANCE.getContactsApi();
		// Oskar's e-mail also starts with "osk", which the last query uses to check that he is
		// still listed only once.
		save(contacts, "Oskar Lindqvist", "oskar@example.com");
		save(contacts, "Ann Lee", "ann@example.com");

		MainActivity main = BuddiesAppSupport.contactsTab(EContactsFilterType.CONTACTS);
		RecyclerView list = main.findViewById(R.id.fast_scroller_recycler);
		// Both contacts must be listed before searching, so the counts below compare against a
		// filled list.
		AppStartSupport.await("both listed", () -> list.getAdapter().getItemCount() == 2);
		press(main, R.id.mi_search);
		// The search view's text field is taken as its first child.
		EditText search = (EditText) ((ViewGroup) main.findViewById(R.id.contacts_list_screen_search_view)).getChildAt(0);
		// For "Lindqvist", only Oskar matches, by his family name. The empty query restores both
		// rows, with Ann sorted first. For "osk", both his first name and his e-mail match, yet
		// there is still one row.
		for (String query : new String[]{"Lindqvist", "", "osk"}) {
			search.setText(query);
			AppStartSupport.await("the list for '" + query + "'", () -> {
				ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // the search waits for typing to rest
				// Each pass idles the looper for 100 ms and then rechecks the count until the
				// await gives up.
				return list.getAdapter().getItemCount() == (query.isEmpty() ? 2 : 1);
			});
			assertEquals(query.isEmpty() ? "Ann" : "Oskar", ((TextView) row(main, 0).findViewById(R.id.person_item_name1)).getText().toString());
		}
	}
}
