package com.lanvino.common.controller.contacts.local.provider

import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.SipAddress
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data

/**
 * The contacts-provider queries behind the contacts list (ContactDataProviderV2).
 */
object ContactQueries {

    /** The whole list: one row per contact (id, lookup key, name, photo URI, photo id). */
    object AllContacts {
        @JvmField
        val CONTENT_URI = ContactsContract.Contacts.CONTENT_URI

        @JvmField
        val PROJECTION = arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY,
                ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_URI, ContactsContract.Contacts.PHOTO_ID)
    }

    /**
     * A search: the data rows whose name has a word, or whose phone number, e-mail or SIP address,
     * starts with the query (a pattern such as "q%" bound to the four placeholders in that order).
     * Columns: contact id, name, photo URI, mime type, matched data, photo id.
     */
    object Filter {
        @JvmField
        val URI = Data.CONTENT_URI

        @JvmField
        val PROJECTION = arrayOf(Data.CONTACT_ID, Data.DISPLAY_NAME, Data.PHOTO_URI, Data.MIMETYPE, Data.DATA1, Data.PHOTO_ID)

        private const val MATCH = "(" +
                "(" + Data.MIMETYPE + " = '" + StructuredName.CONTENT_ITEM_TYPE + "' AND (' ' || " + Data.DISPLAY_NAME + ") LIKE ('% ' || ?)) OR " +
                "(" + Data.MIMETYPE + " = '" + Phone.CONTENT_ITEM_TYPE + "' AND " + Phone.NUMBER + " LIKE ?) OR " +
                "(" + Data.MIMETYPE + " = '" + Email.CONTENT_ITEM_TYPE + "' AND " + Email.ADDRESS + " LIKE ?) OR " +
                "(" + Data.MIMETYPE + " = '" + SipAddress.CONTENT_ITEM_TYPE + "' AND " + SipAddress.SIP_ADDRESS + " LIKE ?))"

        /** Every contact (ESetting.ShowAllContacts). */
        const val SELECTION_NO_GROUP = MATCH

        /** Only contacts in visible groups. */
        const val SELECTION = MATCH + " AND " + Data.IN_VISIBLE_GROUP + " = 1"
    }

    /** Rows of the list's result cursor, read by position: id, first name, last name, data, data type, photo URI, photo id. */
    object FilterResult {
        @JvmField
        val PROJECTION = arrayOf("_id", "first_name", "last_name", "data", "data_type", "photo_uri", "photo_id")
    }
}
