package com.lanvino.voip.ui.main.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contacts.local.Contact;
import com.lanvino.common.controller.contacts.local.FakeContactsProvider;
import com.lanvino.common.controller.contacts.local.data.PhoneNumber;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.voip.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The contact editor of the started app (own JVM, see pom): adding a contact to the phone book and editing it. */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationContactEditTest {

	/**
	 * A new contact without a number is refused; with one it is saved, and the phone book holds its name and number.
	 * Edited (fields, phones, a photo from the gallery) it is updated; a change discarded on leaving is not kept.
	 * A new contact with the extension of an existing SIP buddy is saved only once confirmed.
	 */
	@Test
	public void newContactNeedsANumberThenIsSavedEditedWithAPhotoChangesDiscardedAndDuplicatesConfirmed() throws Exception {
		Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
		AppStartSupport.startedApp();
		List<PresenterEvent> events = new ArrayList<>();
		ContactEditPresenter presenter = AppStartSupport.subscribed(new ContactEditPresenter(), events);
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

		// edited: another family name and company, her number replaced, a photo from the gallery
		Bundle edit = new Bundle();
		edit.putString(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_EDIT);
		edit.putString("CONTACT_ID", contact.getId());
		edit.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.CONTACTS);
		ContactEditPresenter editor = AppStartSupport.subscribed(new ContactEditPresenter(), events);
		editor.start(edit);
		editor.updateFamilyName("Stone");
		editor.updateCompany("Acme");
		editor.addPhone();
		editor.updatePhoneNumber(1, "5559999");
		editor.removePhone(0);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		editor.requestPhotoPermission((short) 210);
		assertEquals(ContactEditPresenter.Events.SHOW_GALLERY_OPTIONS, events.get(events.size() - 1).getType());
		File picked = new File(app.getCacheDir(), "picked.png");
		try (FileOutputStream out = new FileOutputStream(picked)) {
			Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		editor.onActivityResult(null, 210, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		events.clear();
		editor.handleSaveContact(false);
		AppStartSupport.await("contact updated", () -> events.stream().anyMatch(e -> e.getType() == ContactEditPresenter.Events.CONTACT_SAVED));
		Contact edited = BriaGraph.INSTANCE.getContactsApi().getContact().byId(contact.getId()).withAllData().asMaybe().blockingGet();
		assertEquals("Ann Stone", edited.getDisplayName());
		assertEquals("Acme", edited.getCompany());
		assertEquals("5559999", edited.getPhones().get(0).getNumber());
		assertEquals(1, edited.getPhones().size());
		try (Cursor photo = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{Photo.PHOTO},
				ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
				new String[]{contact.getId(), Photo.CONTENT_ITEM_TYPE}, null)) {
			assertTrue(photo.moveToFirst());
			assertEquals(20, BitmapFactory.decodeByteArray(photo.getBlob(0), 0, photo.getBlob(0).length).getWidth()); // cropped square
		}

		// a change left with the back key asks first; discarded, the contact stays as it was
		ContactEditPresenter discarded = AppStartSupport.subscribed(new ContactEditPresenter(), events);
		discarded.start(edit);
		discarded.updateGivenName("Zoe");
		discarded.handleDismissContactBackKey();
		assertEquals(ContactEditPresenter.Events.SHOW_DISCARD_CHANGES_DIALOG, events.get(events.size() - 1).getType());
		discarded.forceDismissContact();
		assertEquals(ContactEditPresenter.Events.CONTACT_DISMISSED_BACK, events.get(events.size() - 1).getType());
		assertEquals("Ann Stone", BriaGraph.INSTANCE.getContactsApi().getContact().byId(contact.getId()).asMaybe().blockingGet().getDisplayName());

		// the duplicate rule: a contact taking the presence extension of an existing SIP buddy asks first
		Controllers.get().settings.set(ESetting.ImPresence, true);
		Contact bob = new Contact(Contact.Type.LOCAL, "");
		bob.setDisplayName("Bob Stone");
		bob.getPhones().add(new PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, Phone.TYPE_MOBILE, "5550001"));
		bob.setExtension("bob");
		bob.setDomain("example.com");
		BriaGraph.INSTANCE.getContactsApi().createContact(bob).blockingGet();
		AppStartSupport.await("Bob a SIP buddy", () -> Controllers.get().buddy.getSipBuddies().iterator().hasNext());
		ContactEditPresenter duplicate = AppStartSupport.subscribed(new ContactEditPresenter(), events);
		duplicate.start(add);
		duplicate.updateGivenName("Rob");
		duplicate.addPhone();
		duplicate.updatePhoneNumber(0, "5550002");
		duplicate.updatePresenceExtension("bob@example.com");
		events.clear();
		duplicate.handleSaveContact(false);
		assertEquals(ContactEditPresenter.Events.SHOW_BUDDY_ALREADY_EXISTS_DIALOG, events.get(events.size() - 1).getType());
		duplicate.handleSaveContact(true); // saved anyway once confirmed
		AppStartSupport.await("Rob saved", () -> events.stream().anyMatch(e -> e.getType() == ContactEditPresenter.Events.CONTACT_SAVED));
	}
}
