package com.lanvino.common.uireusable.dataprovider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.annotation.NonNull;

import com.lanvino.common.util.t9.T9ListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The dialer's quick search: the phone-book numbers (needs READ_CONTACTS), filtered by the digits
 * typed. A number matches when its digits contain the typed digits, or when a word of the contact's
 * name starts with them on the keypad's letters (2 = ABC, ..., 9 = WXYZ).
 */
public class T9DataProvider extends AbstractFilterableListDataProvider<T9ListItem> {

	/** The keypad digit of each letter a to z. */
	private static final String KEYPAD = "22233344455566677778889999";

	private final ContentResolver mContentResolver;

	public T9DataProvider(@NonNull Context context) {
		mContentResolver = context.getApplicationContext().getContentResolver();
	}

	@NonNull
	@Override
	protected List<T9ListItem> provideFullDataSet() {
		List<T9ListItem> items = new ArrayList<>();
		try (Cursor cursor = mContentResolver.query(Phone.CONTENT_URI, new String[]{Phone.DISPLAY_NAME, Phone.NUMBER},
				null, null, Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC")) {
			while (cursor != null && cursor.moveToNext()) {
				String number = cursor.getString(1);
				if (number != null) {
					String name = cursor.getString(0);
					items.add(new T9ListItem(name == null ? "" : name, number));
				}
			}
		}
		return items;
	}

	@NonNull
	@Override
	protected List<T9ListItem> provideFilteredDataSet(@NonNull List<T9ListItem> fullDataSet, @NonNull String query) {
		List<T9ListItem> matches = new ArrayList<>();
		String digits = toKeypadDigits(query);
		if (digits.isEmpty()) {
			return matches;
		}
		for (T9ListItem item : fullDataSet) {
			if (toKeypadDigits(item.getNumber()).contains(digits) || nameMatches(item.getName(), digits)) {
				matches.add(item);
			}
		}
		return matches;
	}

	private static boolean nameMatches(String name, String digits) {
		for (String word : name.split("\\s+")) {
			if (toKeypadDigits(word).startsWith(digits)) {
				return true;
			}
		}
		return false;
	}

	/** Digits stay, letters become their keypad digit, anything else is dropped. */
	private static String toKeypadDigits(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toLowerCase().toCharArray()) {
			if (c >= '0' && c <= '9') {
				sb.append(c);
			} else if (c >= 'a' && c <= 'z') {
				sb.append(KEYPAD.charAt(c - 'a'));
			}
		}
		return sb.toString();
	}
}
