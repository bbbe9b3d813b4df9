package com.lanvino.common.controller.contacts.local.favorites;

import android.support.annotation.NonNull;

/**
 * Told of every change that FavoritesApi makes, on the thread that made it.
 */
public interface FavoritesApiListener {
    void onFavoriteUpdated(@NonNull FavoriteDataItem favorite);

    void onFavoriteAdded(@NonNull FavoriteDataItem favorite);

    void onFavoriteRemoved(@NonNull FavoriteDataItem favorite);

    void onFavoritesCleared();
}
