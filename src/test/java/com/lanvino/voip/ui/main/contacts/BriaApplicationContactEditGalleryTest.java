/*
 * Checks that a new contact being typed into the editor survives the activity being stopped and
 * started while the gallery covers it. It also checks that the contact is then saved with the
 * picked photo. The ActivityController is kept so the gallery step can drive the activity's
 * lifecycle. Once saved, the contact is looked up by number to check its display name and that a
 * photo is stored.
 */
package com.lanvino.voip.ui.main.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static com.lanvino.voip.ui.main.contacts.BuddiesAppSupport.press;

import android.Manifest;
import android.app.Application;
import android.provider.ContactsContract;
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


/** The contact editor of the started app on a phone (own JVM, see pom), while the gallery covers the app. */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationContactEditGalleryTest {

	/** What was typed in a new contact stays while the gallery covers the app (its activity stopped and started), and is saved with the photo picked. */
	@Test
	public void typedFieldsStayWhileTheGalleryCoversTheApp() throws Exception {
		// The fake provider is registered under the contacts authority, so phone book reads and
		// writes land in it.
		Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
		// The annual licence is marked purchased before the app starts.
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		Application app = AppStartSupport.startedApp();
		// Storage read permission is granted for the gallery image, beside the contact
		// permissions.
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		// The controller, not just the activity, is needed so the gallery pick can stop and
		// restart the activity.
		ActivityController<MainActivity> screen = BuddiesAppSupport.contactsTabScreen(EContactsFilterType.CONTACTS);
		MainActivity main = screen.get();

		press(main, R.id.mi_add_contact);
		((EditText) main.findViewById(R.id.contact_edit_p_name)).setText("Ann");
		((EditText) main.findViewById(R.id.contact_edit_p_last_name)).setText("Lee");
		// Adding a phone row first makes child 0 of the phones container the new number field.
		main.findViewById(R.id.contact_edit_p_phone_add).performClick();
		ViewGroup phones = main.findViewById(R.id.contact_edit_p_phones_container);
		((EditText) phones.getChildAt(0).findViewById(R.id.contacts_edit_item_etNumber)).setText("5551234");
		main.findViewById(R.id.contact_edit_p_contact_image).performClick();
		// The picker is handed the controller, so it can take the activity through the
		// covered-by-gallery lifecycle.
		BuddiesAppSupport.pickFromGallery(screen);
		// The family name is read back after the lifecycle round trip; if the editor had been
		// rebuilt empty, this assertion would fail.
		assertEquals("Lee", ((EditText) main.findViewById(R.id.contact_edit_p_last_name)).getText().toString());
		press(main, R.id.mi_edit_save);

		// Saving is asynchronous, so this polls until a contact with the number exists and then
		// fetches it once more for its fields.
		AppStartSupport.await("Ann saved", () -> BriaGraph.INSTANCE.getContactsApi().getContact().byNumber("5551234").asMaybe().blockingGet() != null);
		Contact ann = BriaGraph.INSTANCE.getContactsApi().getContact().byNumber("5551234").asMaybe().blockingGet();
		// The first and family names are joined into the display name, with Ann and Lee giving
		// "Ann Lee".
		assertEquals("Ann Lee", ann.getDisplayName());
		assertNotNull(BuddiesAppSupport.storedPhoto(ann.getId()));
	}
}
