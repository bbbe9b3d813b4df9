/*
 * Walks the contact editor from the contacts tab. It tries saving a new contact without a name and
 * then without a number, each refused with its own toast, and then saves it with both. The saved
 * contact's id, found by its number, is used for every later lookup. The contact is then edited
 * from its details: a new family name, a company, its number replaced, and a gallery photo
 * delivered as an activity result. The stored fields and the photo's cropped size are asserted.
 * Finally an edit is discarded through the confirmation dialog and the stored name is checked to
 * be unchanged.
 */
package com.lanvino.voip.ui.main.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static com.lanvino.voip.ui.main.contacts.BuddiesAppSupport.details;
import static com.lanvino.voip.ui.main.contacts.BuddiesAppSupport.popup;
import static com.lanvino.voip.ui.main.contacts.BuddiesAppSupport.press;
import static com.lanvino.voip.ui.main.contacts.BuddiesAppSupport.row;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** The contact editor of the started app (own JVM, see pom), from the contacts tab: a contact added to the phone book and edited. */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationContactEditTest {

	/**
	 * Returns the view with the given id, typed as an EditText through the generic findViewById.
	 */
	private static EditText field(MainActivity main, int id) {
		return main.findViewById(id);
	}

	/**
	 * The tab's add item opens the editor: saved without a name, then without a number, it is refused; with
	 * both it is saved and listed. Edited from its details (family name, company, number, a photo from the
	 * gallery) it is updated; a change discarded is not kept.
	 */
	@Test
	public void newContactIsRefusedWithoutNameOrNumberThenSavedAndEditedWithAGalleryPhoto() throws Exception {
		Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		Application app = AppStartSupport.startedApp();
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		MainActivity main = BuddiesAppSupport.contactsTab(EContactsFilterType.CONTACTS);

		press(main, R.id.mi_add_contact);
		// An empty editor is refused for its name first.
		press(main, R.id.mi_edit_save);
		assertEquals(app.getString(R.string.tSaveContactFailedName), ShadowToast.getTextOfLatestToast());
		field(main, R.id.contact_edit_p_name).setText("Ann");
		field(main, R.id.contact_edit_p_last_name).setText("Lee");
		// With a name but no phone, the editor refuses for the missing number, so the name check
		// comes before the number check.
		press(main, R.id.mi_edit_save);
		assertEquals(app.getString(R.string.tSaveContactErrorNoPhoneNumber), ShadowToast.getTextOfLatestToast());
		main.findViewById(R.id.contact_edit_p_phone_add).performClick();
		ViewGroup phones = main.findViewById(R.id.contact_edit_p_phones_container);
		((EditText) phones.getChildAt(0).findViewById(R.id.contacts_edit_item_etNumber)).setText("5551234");
		press(main, R.id.mi_edit_save);
		// This waits for the list to return with Ann in the first row; the first name line shows
		// only "Ann".
		AppStartSupport.await("Ann listed", () -> main.findViewById(R.id.contacts_list_screen_tabs) != null
				&& "Ann".equals(((TextView) row(main, 0).findViewById(R.id.person_item_name1)).getText().toString()));
		// The id is taken now, because the number is replaced later and can no longer be used to
		// find the contact.
		String id = BriaGraph.INSTANCE.getContactsApi().getContact().byNumber("5551234").asMaybe().blockingGet().getId();

		// edited from her details: another family name and company, her number replaced, a photo from the gallery
		row(main, 0).performClick();
		details(main, "Ann Lee");
		press(main, R.id.miContactDetailsEdit);
		field(main, R.id.contact_edit_p_last_name).setText("Stone");
		field(main, R.id.contact_edit_p_company).setText("Acme");
		// The phones container is looked up again, because the editor opened from the details is a
		// new view.
		phones = main.findViewById(R.id.contact_edit_p_phones_container);
		((EditText) phones.getChildAt(0).findViewById(R.id.contacts_edit_item_etNumber)).setText("5559999");
		main.findViewById(R.id.contact_edit_p_contact_image).performClick();
		popup(main, R.string.tChooseFromGallery);
		// The started activity is a wrapper whose EXTRA_INTENT carries the actual ACTION_PICK
		// request.
		IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, ((Intent) picker.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		// A 40 by 20 PNG written to the cache directory stands for the image picked from the
		// gallery.
		File picked = new File(app.getCacheDir(), "picked.png");
		try (FileOutputStream out = new FileOutputStream(picked)) {
			Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The pick result is fed back through the same request intent, carrying the file URI as
		// its data.
		shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		press(main, R.id.mi_edit_save);
		details(main, "Ann Stone");
		// withAllData is needed to load the company and the phones, not just the name.
		Contact edited = BriaGraph.INSTANCE.getContactsApi().getContact().byId(id).withAllData().asMaybe().blockingGet();
		assertEquals("Ann Stone", edited.getDisplayName());
		assertEquals("Acme", edited.getCompany());
		assertEquals("5559999", edited.getPhones().get(0).getNumber());
		// Exactly one phone means the number was replaced in place.
		assertEquals(1, edited.getPhones().size());
		byte[] photo = BuddiesAppSupport.storedPhoto(id);
		assertNotNull(photo);
		// A 40 by 20 image cropped square to its shorter side is 20 wide.
		assertEquals(20, BitmapFactory.decodeByteArray(photo, 0, photo.length).getWidth()); // cropped square

		// a change discarded: the editor asks first, and the contact stays as it was
		press(main, R.id.miContactDetailsEdit);
		field(main, R.id.contact_edit_p_name).setText("Zoe");
		// Discarding asks for confirmation, and the positive button accepts it.
		press(main, R.id.mi_edit_discard);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		details(main, "Ann Stone");
		// The stored name is still "Ann Stone", so the typed "Zoe" was not kept.
		assertEquals("Ann Stone", BriaGraph.INSTANCE.getContactsApi().getContact().byId(id).asMaybe().blockingGet().getDisplayName());
	}
}
