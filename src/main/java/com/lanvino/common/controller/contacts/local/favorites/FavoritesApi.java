/*
 * Contract for storing and querying favorite contacts, with registered listeners. Most writes
 * report success as a boolean and come in single-item and array forms. Counting and one address
 * lookup are offered as RxJava Single values, and loadPhoneNumbersBlocking and isContactFavorite
 * run synchronously. destroy ends use of the instance.
 */
package com.lanvino.common.controller.contacts.local.favorites;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.uiframework.lists.array.ArrayListItem;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

public interface FavoritesApi {
    void addListener(@NonNull FavoritesApiListener listener);

    void removeListener(@NonNull FavoritesApiListener listener);

    List<FavoriteDataItem> getListOfAllFavorite();

    /**
     * Overload that takes an address string, with the same parameter type as the address-based
     * favorite checks below.
     */
    List<FavoriteDataItem> getListOfAllFavorite(String newAppPrefAddress);

    boolean addFavorite(@NonNull FavoriteDataItem favorite);

    boolean addFavorites(@NonNull FavoriteDataItem[] favorites);

    boolean updateFavorite(@NonNull FavoriteDataItem favorite);

    boolean updateFavorites(@NonNull FavoriteDataItem[] newEntries);

    boolean removeFavorite(@NonNull FavoriteDataItem favorite);

    boolean removeFavorite(int id);

    boolean removeFavorites(@NonNull FavoriteDataItem[] favorites);

    boolean clearAllFavorites();

    @Nullable
    FavoriteDataItem getFavorite(int id);

    @NonNull
    Single<Integer> count();

    /**
     * Asynchronous counterpart to isContactFavorite; it emits a FavoriteDataItem instead of a
     * boolean.
     */
    Single<FavoriteDataItem> calculateIsContactFavorite(String newAppPrefAddress);

    boolean isContactFavorite(String newAppPrefAddress);

    ArrayList<ArrayListItem> loadPhoneNumbersBlocking(@NonNull FavoriteDataItem dataItem);

    void updateFavoriteCallChoice(@NonNull FavoriteDataItem favoriteDataItem, @Nullable String preferredAddress, boolean callChoice);

    void destroy();
}
