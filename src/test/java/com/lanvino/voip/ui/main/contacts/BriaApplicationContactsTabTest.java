/*
 * Runs the contacts tab end to end over two contacts stored with a mobile number and an e-mail
 * derived from the name. Settings are changed first so that a single touch on a number places a
 * call with no prompt. A registered SIP account is required before any call is placed. The test
 * adds Ann as a favourite from a row's menu, removes her, and undoes the removal. From her details
 * it sends an e-mail intent and calls her, then calls her again from the favourites tab. Bob is
 * found by part of his number, made a favourite from his details, and deleted after confirmation.
 * Favourite counts and call counts are checked after each step.
 */
package com.lanvino.voip.ui.main.contacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static com.lanvino.voip.ui.main.contacts.BuddiesAppSupport.details;
import static com.lanvino.voip.ui.main.contacts.BuddiesAppSupport.popup;
import static com.lanvino.voip.ui.main.contacts.BuddiesAppSupport.press;
import static com.lanvino.voip.ui.main.contacts.BuddiesAppSupport.row;

import android.Manifest;
import android.content.DialogInterface;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.contacts.local.Contact;
import com.lanvino.common.controller.contacts.local.ContactsApi;
import com.lanvino.common.controller.contacts.local.FakeContactsProvider;
import com.lanvino.common.controller.contacts.local.data.ContactEmailAddressData;
import com.lanvino.common.controller.contacts.local.data.PhoneNumber;
import com.lanvino.common.controller.settings.ESetting;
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
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The contacts tab on the licensed started app (own JVM, see pom), over a phone book the test
 * fills: the list and its search, a favourite added from a row's menu, removed and undone and
 * called from the favourites tab, and from a contact's details an e-mail, a call, the favourite
 * toggled and the contact deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationContactsTabTest {

	private static void save(ContactsApi contacts, String name, String number) {
		Contact contact = new Contact(Contact.Type.LOCAL, "");
		contact.setDisplayName(name);
		contact.getPhones().add(new PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, Phone.TYPE_MOBILE, number));
		contact.getEmails().add(new ContactEmailAddressData(name.toLowerCase().replace(' ', '.') + "@example.com"));
		contacts.createContact(contact).blockingGet();
	}

	/**
	 * Counts every stored favourite, as read through the favourites API.
	 */
	private static int favourites() {
		return BriaGraph.INSTANCE.getFavoritesApi().getListOfAllFavorite().size();
	}

	@Test
	public void contactsAreListedSearchedMadeFavouriteCalledMailedAndDeleted() throws Exception {
		Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		AppStartSupport.startedApp();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
		Controllers controllers = Controllers.get();
		controllers.settings.set(ESetting.VideoEnabled, false); // a touch on a number calls it, without asking about video
		controllers.settings.set(ESetting.SingleTouchtoCall, true);
		controllers.settings.set(ESetting.FeatureConfirmDialing, false);
		// A SIP account is created so that calls have an account to go out on; the test waits for
		// it to register below.
		Account alice = controllers.accounts.createAccount(AppStartSupport.sipTemplate("alice")).account;
		ContactsApi contacts = BriaGraph.INSTANCE.getContactsApi();
		save(contacts, "Ann Lee", "5551234");
		save(contacts, "Bob Stone", "5559999");
		AppStartSupport.await("registered", () -> alice.getState() == ERegistrationState.Registered);

		MainActivity main = BuddiesAppSupport.contactsTab(EContactsFilterType.CONTACTS);
		RecyclerView list = main.findViewById(R.id.fast_scroller_recycler);
		AppStartSupport.await("both listed", () -> list.getAdapter().getItemCount() == 2);
		row(main, 0).performLongClick(); // Ann, sorted first
		popup(main, R.string.tAddToFavorites);
		// Each menu action updates the stored favourites at once, so the count is read directly
		// after it.
		assertEquals(1, favourites());
		row(main, 0).performLongClick();
		popup(main, R.string.tRemoveFromFavorites);
		assertEquals(0, favourites());
		((ViewGroup) main.findViewById(R.id.screen_undo_action)).getChildAt(1).performClick();
		assertEquals(1, favourites());

		// her details: an e-mail, and a touch on her number calls it
		row(main, 0).performClick();
		details(main, "Ann Lee");
		main.findViewById(R.id.contact_display_screen_email).performClick();
		// The e-mail intent's data is a mailto URI, whose scheme-specific part is the address
		// itself.
		assertEquals("ann.lee@example.com", shadowOf(main).getNextStartedActivity().getData().getSchemeSpecificPart());
		ViewGroup phones = main.findViewById(R.id.contact_display_screen_phones);
		AppStartSupport.await("her number shown", () -> phones.getChildCount() > 0);
		phones.getChildAt(0).performClick();
		// With single touch and no dialing confirmation, one tap makes exactly one call.
		AppStartSupport.await("called at once", () -> controllers.phone.getCallCount() == 1);

		// her favourite called from the favourites tab: her only number
		main.onBackPressed();
		BuddiesAppSupport.selectTab(main, EContactsFilterType.FAVORITES);
		AppStartSupport.await("her favourite", () -> list.getAdapter().getItemCount() == 1);
		row(main, 0).performClick();
		AppStartSupport.await("the favourite called", () -> controllers.phone.getCallCount() == 2);
		// Index 1 is the second call, placed from the favourites tab to her only number.
		assertEquals("5551234", controllers.phone.getCallListCopy().get(1).getRemoteUser());

		// Bob found by his number: made a favourite from his details, then deleted there
		BuddiesAppSupport.selectTab(main, EContactsFilterType.CONTACTS);
		press(main, R.id.mi_search);
		((EditText) ((ViewGroup) main.findViewById(R.id.contacts_list_screen_search_view)).getChildAt(0)).setText("5559");
		AppStartSupport.await("Bob found by his number", () -> {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // the search waits for typing to rest
			return list.getAdapter().getItemCount() == 1;
		});
		row(main, 0).performClick();
		details(main, "Bob Stone");
		press(main, R.id.miContactDetailsFavorite);
		// Two favourites are now stored: Ann's and Bob's.
		assertEquals(2, favourites());
		press(main, R.id.miContactDetailsDelete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The number no longer resolves once the delete has finished.
		AppStartSupport.await("Bob deleted", () -> contacts.getContact().byNumber("5559999").asMaybe().blockingGet() == null);
		AppStartSupport.await("the list again", () -> main.findViewById(R.id.contacts_list_screen_tabs) != null);
	}
}
