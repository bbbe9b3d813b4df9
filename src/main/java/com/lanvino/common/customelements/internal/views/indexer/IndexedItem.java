package com.lanvino.common.customelements.internal.views.indexer;

/**
 * A list item filed under a letter of the list's index.
 */
public interface IndexedItem {

	char getIndexLetter();
}
