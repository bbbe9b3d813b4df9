package com.lanvino.voip.ui.main.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Bundle;
import android.provider.ContactsContract;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.contacts.local.Contact;
import com.lanvino.common.controller.contacts.local.FakeContactsProvider;
import com.lanvino.common.controller.contacts.local.data.PhoneNumber;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.voip.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The contact editor of the started app (own JVM, see pom): adding a contact to the phone book. */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationContactEditTest {

	/** A new contact without a number is refused; with one it is saved, and the phone book holds its name and number. */
	@Test
	public void newContactNeedsANumberThenIsSaved() {
		Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
		AppStartSupport.startedApp();
		List<PresenterEvent> events = new ArrayList<>();
		ContactEditPresenter presenter = new ContactEditPresenter();
		presenter.onCreate();
		presenter.subscribe(new AbstractScreen<ContactEditPresenter>() {
			@Override
			public Class<? extends ContactEditPresenter> getPresenterClass() {
				return ContactEditPresenter.class;
			}

			@Override
			public void onPresenterEvent(PresenterEvent event) {
				events.add(event);
			}
		});
		Bundle add = new Bundle();
		add.putString(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_ADD);
		add.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.CONTACTS);
		presenter.start(add);
		presenter.updateGivenName("Ann");
		presenter.updateFamilyName("Lee");

		presenter.handleSaveContact(false);
		PresenterEvent refused = events.get(events.size() - 1);
		assertEquals(ContactEditPresenter.Events.SHOW_ERROR, refused.getType());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.tSaveContactErrorNoPhoneNumber), refused.getData());

		presenter.addPhone();
		presenter.updatePhoneNumber(0, "5551234");
		presenter.handleSaveContact(false);
		AppStartSupport.await("contact saved", () -> events.stream().anyMatch(e -> e.getType() == ContactEditPresenter.Events.CONTACT_SAVED));

		Bundle saved = (Bundle) events.stream().filter(e -> e.getType() == ContactEditPresenter.Events.CONTACT_SAVED).findFirst().get().getData();
		Contact contact = BriaGraph.INSTANCE.getContactsApi().getContact().byId(saved.getString("CONTACT_ID")).withAllData().asMaybe().blockingGet();
		assertNotNull(contact);
		assertEquals("Ann Lee", contact.getDisplayName());
		List<String> numbers = new ArrayList<>();
		for (PhoneNumber phone : contact.getPhones()) {
			numbers.add(phone.getNumber());
		}
		assertEquals(List.of("5551234"), numbers);
	}
}
