package com.lanvino.voip.ui.main.dialer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.BriaApplication;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.outside.store.AppStore;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The dialer's quick search in the started, licensed app (a JVM of its own, see pom): digits typed on
 * the main screen's keypad list the phone book's entries that match by number or by the keypad
 * letters of a name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp") // a phone with room for the list under the keypad
public class BriaApplicationDialerQuickSearchTest {

	/** The phone book: its numbers with their contacts' names. */
	public static class PhoneBook extends ContentProvider {
		@Override
		public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(new String[]{Phone.DISPLAY_NAME, Phone.NUMBER});
			cursor.addRow(new Object[]{"Alice Moore", "+1 604 555 0100"});
			cursor.addRow(new Object[]{"Bob Smith", "+1 604 555 0199"});
			cursor.addRow(new Object[]{"Carol Dane", "+1 778 262 0142"});
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(@NonNull Uri uri) {
			return null;
		}

		@Override
		public Uri insert(@NonNull Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Test
	public void typedDigitsMatchNumbersAndNameLetters() throws Exception {
		BriaApplication app = AppStartSupport.startedApp();
		AppStartSupport.createStartedService(app);
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
		ProviderInfo info = new ProviderInfo();
		info.authority = ContactsContract.AUTHORITY;
		Robolectric.buildContentProvider(PhoneBook.class).create(info);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		RecyclerView matches = main.findViewById(R.id.template_multi_state_recycler_view);

		// 262: the number of Carol, and "Bob" on the keypad letters
		for (int key : new int[]{R.id.dialer_button_2, R.id.dialer_button_6, R.id.dialer_button_2}) main.findViewById(key).performClick();
		AppStartSupport.await("the matches", () -> texts(matches, 0).contains("+1 604 555 0199") && texts(matches, 1).contains("+1 778 262 0142"));
		assertEquals(2, matches.getAdapter().getItemCount());

		main.findViewById(R.id.dialer_button_7).performClick();
		AppStartSupport.await("no match", () -> matches.getAdapter().getItemCount() == 0);
	}

	/** The texts the list's row at the position shows, once it is laid out ("" before). */
	private static String texts(RecyclerView list, int position) {
		RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
		return row == null ? "" : texts(row.itemView);
	}

	private static String texts(View view) {
		StringBuilder texts = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "|" : "");
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts.toString();
	}
}
