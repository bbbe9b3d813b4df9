package com.lanvino.common.uiframework.lists.recycler;

import android.support.annotation.NonNull;

import com.lanvino.common.util.Optional;

/**
 * A selected row: the item's identifier, and its position while it is known.
 */
class RecyclerSelectedItem {
    @NonNull
    private final String mIdentifier;
    @NonNull
    private final Optional<Integer> mIndex;

    RecyclerSelectedItem(@NonNull String identifier, @NonNull Optional<Integer> index) {
        mIdentifier = identifier;
        mIndex = index;
    }

    @NonNull
    String getIdentifier() {
        return mIdentifier;
    }

    @NonNull
    Optional<Integer> getIndex() {
        return mIndex;
    }
}
