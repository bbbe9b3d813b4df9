/*
 * Keeps favorites in their own SQLite table, keyed by the contact id, and tells registered
 * listeners after each write that succeeds. Reads go through query and read, and return items
 * sorted by name regardless of case. The numbers offered for calling a favorite are loaded from
 * the contacts API on the calling thread. destroy drops the listeners and closes the database.
 */
package com.lanvino.common.controller.contacts.local.favorites

import android.app.Application
import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.lanvino.common.controller.contacts.local.ContactsApi
import com.lanvino.common.uiframework.lists.array.ArrayListItem
import io.reactivex.Single
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Favorites kept in their own SQLite table, keyed by the contact id; the numbers to call come
 * from the contacts API.
 */
class FavoritesApiImpl(private val application: Application, private val contactsApi: ContactsApi) : FavoritesApi {

    /**
     * The copy-on-write list lets a listener add or remove itself while a notification loop is
     * running over the list.
     */
    private val listeners = CopyOnWriteArrayList<FavoritesApiListener>()
    /**
     * SQLiteOpenHelper opens or creates the file only on the first readableDatabase or
     * writableDatabase access.
     */
    private val db = Db(application)

    override fun addListener(listener: FavoritesApiListener) {
        listeners.addIfAbsent(listener)
    }

    override fun removeListener(listener: FavoritesApiListener) {
        listeners.remove(listener)
    }

    override fun getListOfAllFavorite(): List<FavoriteDataItem> = query(null, null)

    /** Favorites whose name contains the text or whose preferred address starts with it. */
    override fun getListOfAllFavorite(newAppPrefAddress: String): List<FavoriteDataItem> =
        query("$COLUMN_NAME LIKE ? OR $COLUMN_PREFERRED_ADDRESS LIKE ?", arrayOf("%$newAppPrefAddress%", "$newAppPrefAddress%"))

    override fun addFavorite(favorite: FavoriteDataItem): Boolean {
        // insert returns -1 on failure, for example when the id is already present as the primary
        // key. In that case no listener is told.
        if (db.writableDatabase.insert(TABLE, null, values(favorite)) == -1L) return false
        listeners.forEach { it.onFavoriteAdded(favorite) }
        return true
    }

    /**
     * map runs every insert before all checks the results, so one failure does not skip the rest.
     * The result is true only when each insert succeeded, and it is true for an empty array.
     */
    override fun addFavorites(favorites: Array<FavoriteDataItem>): Boolean =
        favorites.map { addFavorite(it) }.all { it }

    override fun updateFavorite(favorite: FavoriteDataItem): Boolean {
        // Rows are matched by id; 0 updated rows means there is no such favorite.
        if (db.writableDatabase.update(TABLE, values(favorite), "$COLUMN_ID = ?", arrayOf(favorite.id.toString())) == 0) return false
        listeners.forEach { it.onFavoriteUpdated(favorite) }
        return true
    }

    override fun updateFavorites(newEntries: Array<FavoriteDataItem>): Boolean =
        newEntries.map { updateFavorite(it) }.all { it }

    override fun removeFavorite(favorite: FavoriteDataItem): Boolean {
        if (db.writableDatabase.delete(TABLE, "$COLUMN_ID = ?", arrayOf(favorite.id.toString())) == 0) return false
        listeners.forEach { it.onFavoriteRemoved(favorite) }
        return true
    }

    /**
     * The row is read first, so listeners get the full stored item; an unknown id gives false.
     */
    override fun removeFavorite(id: Int): Boolean = getFavorite(id)?.let { removeFavorite(it) } ?: false

    override fun removeFavorites(favorites: Array<FavoriteDataItem>): Boolean =
        favorites.map { removeFavorite(it) }.all { it }

    override fun clearAllFavorites(): Boolean {
        // Listeners are told even when the table was already empty, and this always returns true.
        db.writableDatabase.delete(TABLE, null, null)
        listeners.forEach { it.onFavoritesCleared() }
        return true
    }

    /**
     * The id is the contact id, as the byId call in loadPhoneNumbersBlocking shows.
     */
    override fun getFavorite(id: Int): FavoriteDataItem? = query("$COLUMN_ID = ?", arrayOf(id.toString())).firstOrNull()

    override fun count(): Single<Int> = Single.fromCallable { DatabaseUtils.queryNumEntries(db.readableDatabase, TABLE).toInt() }

    /** Emits the favorite of the contact with this id; fails with NoSuchElementException when there is none. */
    override fun calculateIsContactFavorite(newAppPrefAddress: String): Single<FavoriteDataItem> =
        Single.fromCallable { newAppPrefAddress.toIntOrNull()?.let { getFavorite(it) } ?: throw NoSuchElementException(newAppPrefAddress) }

    /** Whether the contact with this id is a favorite. */
    override fun isContactFavorite(newAppPrefAddress: String): Boolean =
        newAppPrefAddress.toIntOrNull()?.let { getFavorite(it) } != null

    /** The favorite contact's numbers, each as (type label, number). */
    override fun loadPhoneNumbersBlocking(dataItem: FavoriteDataItem): ArrayList<ArrayListItem> {
        // Blocks the caller until the provider has been read. If the contact no longer exists, an
        // empty list is returned.
        val contact = contactsApi.contact.byId(dataItem.id.toString()).withPhones().withSoftPhones().asMaybe().blockingGet()
            ?: return ArrayList()
        // Each entry's label comes from getSubTypeString, so a softphone reads "Softphone".
        return contact.allPhoneNumbers.filter { it.number.isNotEmpty() }
            .mapTo(ArrayList()) { ArrayListItem(it.getSubTypeString(application), it.number) }
    }

    /** Remembers the number to call this favorite with, or forgets it when the choice is not kept. */
    override fun updateFavoriteCallChoice(favoriteDataItem: FavoriteDataItem, preferredAddress: String?, callChoice: Boolean) {
        favoriteDataItem.preferredAddress = if (callChoice) preferredAddress else null
        favoriteDataItem.preferredAction = if (callChoice) FavoriteDataItem.ACTION_TYPE_CALL else FavoriteDataItem.ACTION_TYPE_NONE
        // The update's result is ignored. If there is no stored row, only the passed item changes.
        updateFavorite(favoriteDataItem)
    }

    override fun destroy() {
        listeners.clear()
        db.close()
    }

    /**
     * Null columns select every column, and use closes the cursor after read.
     */
    private fun query(selection: String?, args: Array<String>?): List<FavoriteDataItem> =
        db.readableDatabase.query(TABLE, null, selection, args, null, null, "$COLUMN_NAME COLLATE NOCASE").use { read(it) }

    private fun read(c: Cursor): List<FavoriteDataItem> {
        // The capacity comes from count, which runs the query once up front.
        val list = ArrayList<FavoriteDataItem>(c.count)
        while (c.moveToNext()) {
            // Columns are found by name, because the query selects them all.
            list.add(FavoriteDataItem.builder(c.getInt(c.getColumnIndexOrThrow(COLUMN_ID)), c.getString(c.getColumnIndexOrThrow(COLUMN_NAME)))
                .setPreferredAddress(c.getString(c.getColumnIndexOrThrow(COLUMN_PREFERRED_ADDRESS)))
                .setPreferredAction(c.getInt(c.getColumnIndexOrThrow(COLUMN_PREFERRED_ACTION)))
                .setImageUri(c.getString(c.getColumnIndexOrThrow(COLUMN_IMAGE_URI)))
                .build())
        }
        return list
    }

    private fun values(favorite: FavoriteDataItem) = ContentValues().apply {
        put(COLUMN_ID, favorite.id)
        put(COLUMN_NAME, favorite.name)
        put(COLUMN_PREFERRED_ADDRESS, favorite.preferredAddress)
        put(COLUMN_PREFERRED_ACTION, favorite.preferredAction)
        put(COLUMN_IMAGE_URI, favorite.imageUri)
    }

    /** The Favorites table, columns as FavoriteDataItem maps them. */
    private class Db(application: Application) : SQLiteOpenHelper(application, "favorites.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            // _id as integer primary key stores the favorite's given id as the row id.
            // preferred_action defaults to 0.
            db.execSQL("create table $TABLE ($COLUMN_ID integer primary key, $COLUMN_NAME text not null, " +
                    "$COLUMN_PREFERRED_ADDRESS text, $COLUMN_PREFERRED_ACTION integer not null default 0, $COLUMN_IMAGE_URI text)")
        }

        /**
         * The schema has only version 1, so there are no upgrade steps.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    private companion object {
        const val TABLE = "Favorites"
        const val COLUMN_ID = "_id"
        const val COLUMN_NAME = "name"
        const val COLUMN_PREFERRED_ADDRESS = "preferred_address"
        const val COLUMN_PREFERRED_ACTION = "preferred_action"
        const val COLUMN_IMAGE_URI = "image_uri"
    }
}
