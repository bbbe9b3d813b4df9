/*
 * Adds a SIP buddy from the buddies tab while Bob, with extension bob on example.com, is already
 * stored. A softphone number typed into the editor is the only address the extension picker
 * offers. Picking it sets the extension and leaves the typed number as it was. Saving a new buddy
 * under that same extension shows the buddy-already-exists prompt rather than saving directly.
 */
package com.lanvino.voip.ui.main.contacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.provider.ContactsContract;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowDialog;

/**
 * A new SIP buddy (from the buddies tab's add item, alice's SIP account taking IM & presence): the
 * extension picker offers his softphone address, and the one picked is his extension;
 * saved while another buddy has that extension, it is saved only once confirmed.
 */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationExtensionPickerTest {

	@Test
	public void theExtensionPickedIsTheBuddys() throws Exception {
		// Both the annual licence and the IM & presence feature are marked purchased before the
		// app starts.
		Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		AppStore.get().setPurchasedForTest(EBillingItem.IMPSFeature.getProductId(), true);
		AppStartSupport.startedApp();
		// Alice is registered before Bob is stored and the tab is opened, so the editor has an IM
		// account to use.
		AppStartSupport.registeredAlice();
		Contact bob = new Contact(Contact.Type.LOCAL, ""); // a SIP buddy already: bob@example.com
		bob.setDisplayName("Bob Stone");
		bob.setExtension("bob");
		bob.setDomain("example.com");
		// Bob is stored through the API first, so his extension already exists when the new buddy
		// is saved.
		BriaGraph.INSTANCE.getContactsApi().createContact(bob).blockingGet();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
		MainActivity main = BuddiesAppSupport.contactsTab(EContactsFilterType.BUDDIES);

		((Toolbar) main.findViewById(R.id.screen_toolbar)).getMenu().performIdentifierAction(R.id.mi_add_contact, 0);
		AppStartSupport.await("the editor", () -> main.findViewById(R.id.contact_edit_p_phone_add) != null);
		main.findViewById(R.id.contact_edit_p_phone_add).performClick();
		// The newly added number field is found as the last EditText inside the phones container.
		EditText softphone = lastEditText(main.findViewById(R.id.contact_edit_p_phones_container));
		softphone.setText("bob@example.com");
		TextView extension = main.findViewById(R.id.contact_edit_p_presence_extension);
		extension.performClick();

		Dialog picker = ShadowDialog.getLatestDialog();
		ListView offered = picker.findViewById(R.id.picker_list);
		// Exactly one address is offered, the softphone number that was just typed.
		assertEquals(1, offered.getCount());
		assertEquals("bob@example.com", offered.getItemAtPosition(0));
		// The click uses a row view built by the adapter, since the list is never laid out.
		offered.performItemClick(offered.getAdapter().getView(0, null, offered), 0, 0);
		// The picker must close and the extension label must show the picked address.
		AppStartSupport.await("his extension", () -> !picker.isShowing() && "bob@example.com".equals(extension.getText().toString()));
		assertEquals("bob@example.com", softphone.getText().toString()); // the editor kept what was typed

		((EditText) main.findViewById(R.id.contact_edit_p_name)).setText("Robert");
		((Toolbar) main.findViewById(R.id.screen_toolbar)).getMenu().performIdentifierAction(R.id.mi_edit_save, 0);
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.tBuddyAlreadyExists), ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
	}

	/**
	 * Searches depth-first and keeps the last EditText found, so a later descendant replaces an
	 * earlier one. It returns the view itself when it is an EditText with no EditText inside it,
	 * and null when there is none anywhere.
	 */
	private static EditText lastEditText(View view) {
		EditText last = view instanceof EditText ? (EditText) view : null;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText inner = lastEditText(((ViewGroup) view).getChildAt(i));
			if (inner != null) last = inner;
		}
		return last;
	}
}
