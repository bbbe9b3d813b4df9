package com.lanvino.voip.ui.main.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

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
import com.lanvino.common.controller.contacts.local.favorites.FavoriteDataItem;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.util.GlobalConstants.EContactsFilterType;
import com.lanvino.outside.store.AppStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The contacts tab on the licensed started app (own JVM, see pom), over a phone book the test
 * fills: the list and its search, a favourite added, removed and undone, and from a contact's
 * details a call (asked, confirmed in the dialer, or placed at once), the favourite called, an
 * e-mail and its deletion.
 */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationContactsTabTest {

	private final List<PresenterEvent> mEvents = new ArrayList<>();

	private PresenterEvent last() {
		return mEvents.get(mEvents.size() - 1);
	}

	private static String save(ContactsApi contacts, String name, String number) {
		Contact contact = new Contact(Contact.Type.LOCAL, "");
		contact.setDisplayName(name);
		contact.getPhones().add(new PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, Phone.TYPE_MOBILE, number));
		contact.getEmails().add(new ContactEmailAddressData(name.toLowerCase().replace(' ', '.') + "@example.com"));
		return contacts.createContact(contact).blockingGet();
	}

	@Test
	public void contactsAreListedSearchedMadeFavouriteCalledMailedAndDeleted() {
		Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
		AppStartSupport.startedApp();
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		Controllers controllers = Controllers.get();
		AccountTemplate template = new AccountTemplate("test", EAccountType.Sip, EAccTemplateType.Generic);
		template.set(EAccountSetting.UserName, "alice");
		template.set(EAccountSetting.Domain, "example.com");
		Account alice = controllers.accounts.createAccount(template).account;
		ContactsApi contacts = BriaGraph.INSTANCE.getContactsApi();
		String ann = save(contacts, "Ann Lee", "5551234");
		save(contacts, "Bob Stone", "5559999");

		ContactListPresenter list = AppStartSupport.subscribed(new ContactListPresenter(), mEvents);
		list.changedFilterTab(EContactsFilterType.CONTACTS);
		AppStartSupport.await("both listed", () -> list.getDataProvider().getItemsCount() == 2);
		list.initSearch("5551"); // matches her phone row only
		AppStartSupport.await("Ann found by her number", () -> list.getDataProvider().getItemsCount() == 1);
		list.setActiveItemPosition(0);
		list.addContactToFavorite();
		assertTrue(list.isContactFavorite());
		list.deleteActiveItemFromFavorite();
		assertFalse(list.isContactFavorite());
		list.undoFavoriteRemove((FavoriteDataItem) last().getData());
		assertTrue(list.isContactFavorite());
		list.viewDetailsScreen();
		Bundle details = (Bundle) last().getData();
		assertEquals(ann, details.getString("CONTACT_ID"));

		ContactDisplayPresenter display = AppStartSupport.subscribed(new ContactDisplayPresenter(), mEvents);
		display.start(details);
		AppStartSupport.await("the details", () -> !display.isLoading());
		AppStartSupport.await("registered", () -> alice.getState() == ERegistrationState.Registered);
		display.phoneSelected(0);
		assertEquals(ContactDisplayPresenter.Events.PHONE_SELECT, last().getType()); // asks how to call it
		assertEquals("5551234", ((PhoneNumber) ((Bundle) last().getData()).getParcelable("KEY_PHONE_NUMBER")).getNumber());
		controllers.settings.set(ESetting.VideoEnabled, false); // else it asks whether to call with video
		controllers.settings.set(ESetting.SingleTouchtoCall, true);
		controllers.settings.set(ESetting.FeatureConfirmDialing, true);
		display.phoneSelected(0);
		assertEquals(ContactDisplayPresenter.Events.SHOW_DIALER, last().getType()); // to confirm in the dialer
		assertEquals("5551234", ((Bundle) last().getData()).getString("KEY_DIAL_NUMBER"));
		controllers.settings.set(ESetting.FeatureConfirmDialing, false);
		display.phoneSelected(0);
		AppStartSupport.await("called at once", () -> controllers.phone.getCallCount() == 1);
		list.changedFilterTab(EContactsFilterType.FAVORITES);
		AppStartSupport.await("her favourite", () -> list.getDataProvider().getItemsCount() == 1);
		list.setActiveItemPosition(0);
		list.handleFavoriteView(); // her only number is called
		AppStartSupport.await("the favourite called", () -> controllers.phone.getCallCount() == 2);
		assertEquals("5551234", controllers.phone.getCallListCopy().get(1).getRemoteUser());
		display.sendEmail();
		assertEquals("ann.lee@example.com", ((Intent) last().getData()).getData().getSchemeSpecificPart());

		display.handleDeleteContact();
		AppStartSupport.await("gone up", () -> mEvents.stream().anyMatch(e -> e.getType() == ContactDisplayPresenter.Events.GO_UP));
		assertEquals(null, contacts.getContact().byId(ann).asMaybe().blockingGet());
	}
}
