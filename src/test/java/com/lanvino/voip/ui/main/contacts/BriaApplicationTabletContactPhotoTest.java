package com.lanvino.voip.ui.main.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.lanvino.voip.ui.main.contacts.BuddiesAppSupport.press;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.contacts.local.Contact;
import com.lanvino.common.controller.contacts.local.FakeContactsProvider;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.GlobalConstants.EContactsFilterType;
import com.lanvino.outside.store.AppStore;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;


/** The contact editor of the started app on a tablet (own JVM, see pom), where it opens over the contacts list in a dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp")
public class BriaApplicationTabletContactPhotoTest {

	/**
	 * After a contact saved from the editor's dialog the main screen keeps its tabs and header; a photo picked from the
	 * gallery (which covers the app: its activity stopped and started) in the next editor's dialog reaches that editor and
	 * is saved with its contact.
	 */
	@Test
	public void aGalleryPhotoPickedInTheEditorsDialogIsSavedWithTheContact() throws Exception {
		Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		Application app = AppStartSupport.startedApp();
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		ActivityController<MainActivity> screen = BuddiesAppSupport.contactsTabScreen(EContactsFilterType.CONTACTS);
		MainActivity main = screen.get();
		save(newContact(main, "Bea", "5550001")); // the main screen stays: its tabs and header
		assertTrue(main.findViewById(R.id.main_tab_contacts) != null && main.findViewById(R.id.main_coordinator_tablet_header).isShown());

		Dialog editor = newContact(main, "Ann", "5551234");
		editor.findViewById(R.id.contact_edit_p_contact_image).performClick();
		BuddiesAppSupport.pickFromGallery(screen);
		save(editor);

		Contact ann = BriaGraph.INSTANCE.getContactsApi().getContact().byNumber("5551234").asMaybe().blockingGet();
		byte[] photo = BuddiesAppSupport.storedPhoto(ann.getId());
		assertNotNull(photo);
		assertEquals(30, BitmapFactory.decodeByteArray(photo, 0, photo.length).getWidth());
	}

	/** The tab's add item, and the name and number typed in the editor's dialog it opens. */
	private static Dialog newContact(MainActivity main, String name, String number) {
		press(main, R.id.mi_add_contact);
		Dialog editor = ShadowDialog.getLatestDialog();
		((EditText) editor.findViewById(R.id.contact_edit_p_name)).setText(name);
		editor.findViewById(R.id.contact_edit_p_phone_add).performClick();
		ViewGroup phones = editor.findViewById(R.id.contact_edit_p_phones_container);
		((EditText) phones.getChildAt(0).findViewById(R.id.contacts_edit_item_etNumber)).setText(number);
		return editor;
	}

	private static void save(Dialog editor) {
		((Toolbar) editor.findViewById(R.id.screen_toolbar)).getMenu().performIdentifierAction(R.id.mi_edit_save, 0);
		AppStartSupport.await("the editor closed", () -> !editor.isShowing());
	}
}
