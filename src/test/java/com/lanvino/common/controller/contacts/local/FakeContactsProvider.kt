/*
 * Keeps contacts for tests in an in-memory SQLite database, with raw contacts and their data rows
 * in tables that are read through views. view_data joins each data row to its raw contact and
 * names it from that raw contact's structured-name row. view_sorted adds sort keys, and
 * view_contacts reduces the rows to one per contact. query picks a table or view by the URI's
 * first path segment, while insert and delete write to the table that segment names and then
 * notify the URI's observers.
 */
package com.lanvino.common.controller.contacts.local

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.ContactsContract.CommonDataKinds.StructuredName

/**
 * Test stand-in for Android's contacts provider: raw contacts (one contact each) and their data
 * rows in an in-memory SQLite database, with the views, the phone lookup ContactsApiImpl reads and
 * a contact's photo (contacts/#/photo).
 */
class FakeContactsProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("create table raw_contacts (_id integer primary key autoincrement, contact_id integer, account_type text, account_name text)")
        db.execSQL("create table data (_id integer primary key autoincrement, raw_contact_id integer, mimetype text, data1 text, data2 text, data3 text, data15 blob)")
        // Photo and group columns are constants, so each row reads as visible with no photo URI.
        // Because this is an inner join, a raw contact without data rows appears in none of the
        // views.
        db.execSQL("create view view_data as select d.*, r.contact_id as contact_id, " +
                "(select n.data1 from data n where n.raw_contact_id = d.raw_contact_id and n.mimetype = '${StructuredName.CONTENT_ITEM_TYPE}') as display_name, " +
                "null as photo_uri, 0 as photo_id, 1 as in_visible_group from data d join raw_contacts r on r._id = d.raw_contact_id")
        db.execSQL("create view view_sorted as select *, display_name as sort_key, display_name as sort_key_alt from view_data")
        db.execSQL("create view view_contacts as select distinct contact_id as _id, contact_id as lookup, display_name, photo_uri, photo_id, " +
                "sort_key, sort_key_alt, 1 as in_visible_group from view_sorted")
        return true
    }

    /**
     * phone_lookup/<number> matches the last segment against the data1 of phone rows, and
     * contacts/7/photo reads the photo row of contact 7. Any other first segment, such as data,
     * reads view_sorted.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor =
        when (uri.pathSegments[0]) {
            "phone_lookup" -> db.rawQuery("select distinct contact_id as _id from view_data where mimetype = ? and data1 = ?",
                    arrayOf(Phone.CONTENT_ITEM_TYPE, uri.lastPathSegment))
            "raw_contacts" -> db.query("raw_contacts", projection, selection, args, null, null, sortOrder)
            "contacts" -> if (uri.lastPathSegment == "photo") db.query("view_data", projection, "contact_id = ? and mimetype = ?",
                    arrayOf(uri.pathSegments[1], Photo.CONTENT_ITEM_TYPE), null, null, null)
                else db.query("view_contacts", projection, selection, args, null, null, sortOrder)
            else -> db.query("view_sorted", projection, selection, args, null, null, sortOrder)
        }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = db.insert(uri.pathSegments[0], null, values)
        // Setting contact_id to the new _id makes each raw contact its own contact, so raw contact
        // 1 becomes contact 1.
        if (uri.pathSegments[0] == "raw_contacts") db.execSQL("update raw_contacts set contact_id = _id where _id = $id")
        context!!.contentResolver.notifyChange(uri, null)
        return ContentUris.withAppendedId(uri, id)
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        val count = db.delete(uri.pathSegments[0], selection, args)
        // Data rows whose raw contact is gone are dropped, so deleting a raw contact deletes its
        // data too.
        db.execSQL("delete from data where raw_contact_id not in (select _id from raw_contacts)")
        context!!.contentResolver.notifyChange(uri, null)
        return count
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    override fun getType(uri: Uri): String? = null
}
