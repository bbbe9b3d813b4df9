/*
 * Runs the call log tab against a fake phone book: FakeContactsProvider is registered for the
 * contacts authority before the app starts, and contacts permissions are granted to the started
 * app. Ann is added, then three missed calls with dates 3, 2 and 1 are stored. The rows come out
 * newest first: 5551234 (Ann's number) at 0, 5550000 at 1 and 5559999 at 2. Row 0's contact button
 * opens Ann's contact, row 2's "add to existing" opens the editor on the contact picked from the
 * phone book, and row 1's "add contact" opens a new one. The editor's numbers are read back from
 * its phone rows.
 */
package com.lanvino.voip.ui.main.calllog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.calllog.db.CallLogEntity;
import com.lanvino.common.controller.calllog.db.CallType;
import com.lanvino.common.controller.contacts.local.FakeContactsProvider;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.outside.store.AppStore;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Call log entries and the phone book on the licensed started app (own JVM, see pom), through the
 * call log tab: Ann Lee's number and two unknown ones. A known caller's contact button opens the
 * contact; an unknown number opens the contact editor on a contact chosen from the phone book with
 * the number added, another on a new contact with it.
 */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationCallLogContactTest {

	@Test
	public void aKnownCallersContactOpensAndUnknownNumbersOpenTheEditorOnAChosenOrNewContact() throws Exception {
		// The provider is registered before the app starts so that contact lookups reach the fake.
		Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
		shadowOf(AppStartSupport.startedApp()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		CallLogAppSupport.ann();
		// The dates 3, 2 and 1 fix the row order: position 0 is the newest.
		BriaGraph.INSTANCE.getCallLogApi().put(call("5551234", 3), call("5550000", 2), call("5559999", 1)).blockingGet();
		MainActivity main = CallLogAppSupport.historyTab();
		// Row 0 shows Ann's name only once her number has been matched to the phone book.
		AppStartSupport.await("Ann's row", () -> "Ann Lee".equals(name(main, 0)));

		CallLogAppSupport.row(main, 0).findViewById(R.id.calllog_group_item_contact).performClick();
		AppStartSupport.await("Ann's details", () -> main.findViewById(R.id.contact_display_screen_name) != null
				&& "Ann Lee".equals(((TextView) main.findViewById(R.id.contact_display_screen_name)).getText().toString()));
		main.onBackPressed();

		CallLogAppSupport.choose(main, 2, R.string.tAddToExistingContact);
		AppStartSupport.await("the contact picker", () -> ShadowDialog.getLatestDialog() != null);
		ListView contacts = ShadowDialog.getLatestDialog().findViewById(R.id.picker_list);
		AppStartSupport.await("the phone book's contacts", () -> contacts.getCount() == 1);
		// The item click is given a view built by the adapter for position 0, with id 0.
		contacts.performItemClick(contacts.getAdapter().getView(0, null, contacts), 0, 0);
		AppStartSupport.await("Ann's contact with the number added", () -> editedNumbers(main).size() == 2);
		// Ann's existing number comes first and the added 5559999 follows it.
		assertEquals(List.of("5551234", "5559999"), editedNumbers(main));
		main.onBackPressed(); // the change discarded
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// Row 1 is 5550000, an unknown number, so the new contact holds just that number.
		CallLogAppSupport.choose(main, 1, R.string.tAddContact);
		AppStartSupport.await("a new contact with the number", () -> editedNumbers(main).size() == 1);
		assertEquals(List.of("5550000"), editedNumbers(main));
	}

	/**
	 * Builds a missed-call entry in which only the number and the date vary; the date sets the row
	 * order.
	 */
	private static CallLogEntity call(String number, long date) {
		return new CallLogEntity(0, number, CallType.MISSED, date, 0, "", -1, "", "", "", "", "", "", false, "", false);
	}

	/**
	 * Reads the name text of the given row, which shows Ann Lee once the number has been matched.
	 */
	private static String name(MainActivity main, int position) {
		return ((TextView) CallLogAppSupport.row(main, position).findViewById(R.id.calllog_group_item_name)).getText().toString();
	}

	/** The numbers the contact editor on show holds (none without an editor). */
	private static List<String> editedNumbers(MainActivity main) {
		List<String> numbers = new ArrayList<>();
		ViewGroup rows = main.findViewById(R.id.contact_edit_p_phones_container);
		// With no editor on screen the container is null and the list stays empty, so the size
		// checks in the awaits keep polling until the editor appears.
		for (int i = 0; rows != null && i < rows.getChildCount(); i++) {
			numbers.add(((EditText) rows.getChildAt(i).findViewById(R.id.contacts_edit_item_etNumber)).getText().toString());
		}
		return numbers;
	}
}
