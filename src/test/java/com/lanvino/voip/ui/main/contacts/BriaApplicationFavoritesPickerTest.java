/*
 * Drives the started app under Robolectric through adding a favourite. Two contacts are saved
 * through the contacts API into a fake contacts provider, and the favourites tab is opened. Its
 * add item shows a picker dialog, and clicking one entry in the dialog's list must close it and
 * leave that contact as the only favourite. Each step waits on a polled condition because loading
 * and saving finish later than the calls that start them.
 */
package com.lanvino.voip.ui.main.contacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.contacts.local.Contact;
import com.lanvino.common.controller.contacts.local.FakeContactsProvider;
import com.lanvino.common.controller.contacts.local.data.PhoneNumber;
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
import org.robolectric.shadows.ShadowDialog;

/** The favourites tab's add item offers the phone book's contacts: the one picked is listed as a favourite. */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationFavoritesPickerTest {

	@Test
	public void aContactPickedBecomesAFavourite() throws Exception {
		// The fake provider is registered under the contacts authority before anything else, so
		// the saves below and the app's own queries reach it.
		Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
		AppStartSupport.startedApp();
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		save("Ann", "Lee", "5551234");
		save("Bob", "Stone", "5559999");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
		MainActivity main = BuddiesAppSupport.contactsTab(EContactsFilterType.FAVORITES);

		((Toolbar) main.findViewById(R.id.screen_toolbar)).getMenu().performIdentifierAction(R.id.mi_add_contact, 0);
		AppStartSupport.await("the picker", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog picker = ShadowDialog.getLatestDialog();
		ListView contacts = picker.findViewById(R.id.picker_list);
		AppStartSupport.await("both contacts offered", () -> contacts.getCount() == 2);
		// The two entries come in an order the test does not fix: if position 0 holds "Ann Lee"
		// she is clicked there, otherwise at 1. This works because the adapter's items are
		// compared as display-name strings.
		int ann = "Ann Lee".equals(contacts.getItemAtPosition(0)) ? 0 : 1;
		contacts.performItemClick(contacts.getAdapter().getView(ann, null, contacts), ann, ann);
		RecyclerView favourites = main.findViewById(R.id.fast_scroller_recycler);
		// Done only when the dialog has closed and the favourites list holds exactly one row.
		AppStartSupport.await("ann a favourite", () -> !picker.isShowing() && favourites.getAdapter().getItemCount() == 1);
		assertEquals("Ann Lee", BriaGraph.INSTANCE.getFavoritesApi().getListOfAllFavorite().get(0).getDisplayName());
	}

	/**
	 * Saves a local contact whose display name, e.g. "Ann Lee" from "Ann" and "Lee", is the text
	 * the picker lists; blockingGet returns once it is stored.
	 */
	private static void save(String first, String last, String number) {
		Contact contact = new Contact(Contact.Type.LOCAL, "");
		contact.setDisplayName(first + " " + last);
		contact.setFirstName(first);
		contact.setLastName(last);
		contact.getPhones().add(new PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, Phone.TYPE_MOBILE, number));
		BriaGraph.INSTANCE.getContactsApi().createContact(contact).blockingGet();
	}
}
