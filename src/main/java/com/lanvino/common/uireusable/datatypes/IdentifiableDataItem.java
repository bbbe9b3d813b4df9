package com.lanvino.common.uireusable.datatypes;

import android.support.annotation.NonNull;

/**
 * A list item with an identifier that stays the same while its position changes.
 */
public interface IdentifiableDataItem {
	@NonNull
	String getUniqueIdentifier();
}
