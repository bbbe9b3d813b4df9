package com.lanvino.common.uireusable.dataprovider;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Locale;

/**
 * Matches a search query against the name fields of an item: every word of the query must start
 * one word of the fields, ignoring case. "jo sm" matches "John", "Smith" but not "John", "Brown".
 */
public class FilterQueryMatcher {
	private final String[] mQueryTokens;

	public FilterQueryMatcher(@NonNull String query) {
		String trimmed = query.trim().toLowerCase(Locale.getDefault());
		mQueryTokens = trimmed.isEmpty() ? new String[0] : trimmed.split("\\s+");
	}

	/**
	 * @param fields the item's texts; null fields are skipped
	 */
	public boolean isMatch(@Nullable String... fields) {
		for (String queryToken : mQueryTokens) {
			if (!startsAnyWord(queryToken, fields)) {
				return false;
			}
		}
		return true;
	}

	private static boolean startsAnyWord(String queryToken, @Nullable String[] fields) {
		if (fields == null) {
			return false;
		}
		for (String field : fields) {
			if (field == null) {
				continue;
			}
			for (String word : field.toLowerCase(Locale.getDefault()).split("\\s+")) {
				if (word.startsWith(queryToken)) {
					return true;
				}
			}
		}
		return false;
	}
}
