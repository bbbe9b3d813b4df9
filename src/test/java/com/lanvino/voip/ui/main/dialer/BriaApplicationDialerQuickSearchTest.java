package com.lanvino.voip.ui.main.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.annotation.NonNull;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider;
import com.lanvino.common.util.t9.T9ListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The dialer's quick search in the started app (a JVM of its own, see pom): typing digits filters
 * the phone book by number or by the keypad letters of a name, and the dialer screen hears of it.
 */
@RunWith(RobolectricTestRunner.class)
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
	public void typedDigitsMatchNumbersAndNameLetters() {
		AppStartSupport.startedApp();
		ProviderInfo info = new ProviderInfo();
		info.authority = ContactsContract.AUTHORITY;
		Robolectric.buildContentProvider(PhoneBook.class).create(info);

		List<PresenterEvent> events = new ArrayList<>();
		DialerPresenter presenter = AppStartSupport.subscribed(new DialerPresenter(), events);
		IFilterableDataProvider<T9ListItem> matches = presenter.getQuickSearchDataProvider();

		// 262: the number of Carol, and "Bob" on the keypad letters
		matches.filterData("262");
		AppStartSupport.await("the matches", () -> events.stream().anyMatch(e -> e.getType() == DialerPresenter.Events.DATA_LOADED));
		assertEquals(2, matches.getItemsCount());
		assertEquals("+1 604 555 0199", matches.getItemAt(0).getNumber());
		assertEquals("+1 778 262 0142", matches.getItemAt(1).getNumber());

		events.clear();
		matches.filterData("2627");
		AppStartSupport.await("no match", () -> events.stream().anyMatch(e -> e.getType() == DialerPresenter.Events.DATA_LOADED));
		assertTrue(presenter.getQuickSearchDataProvider().isEmpty());
		assertFalse(presenter.isQuickSearchDataPresent());
	}
}
