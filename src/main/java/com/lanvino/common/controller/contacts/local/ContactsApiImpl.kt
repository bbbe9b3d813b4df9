/*
 * Implements the contacts API by reading and writing Android's contacts provider through the
 * content resolver, and by keeping softphones and extensions in the app's own ContactsDB. A
 * content observer, registered at construction, feeds a publish subject; ContactQuery reloads on
 * each of its emissions, and writes also emit to it after saving the app-store data. Loading a
 * contact first resolves its id, from the query's id or by looking up its number. It then reads
 * all of that contact's data rows in one cursor pass and keeps fields by MIME type, according to
 * the query's flags. Writes send one batch of provider operations and then rewrite the app-store
 * rows; destroy unregisters the observer and completes the subject.
 */
package com.lanvino.common.controller.contacts.local

import android.app.Application
import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.database.ContentObserver
import android.graphics.Bitmap
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Nickname
import android.provider.ContactsContract.CommonDataKinds.Organization
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.ContactsContract.CommonDataKinds.SipAddress
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import com.lanvino.common.controller.contacts.local.data.ContactEmailAddressData
import com.lanvino.common.controller.contacts.local.data.ContactsDB
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.SipAddressUtils
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.PublishSubject
import java.io.ByteArrayOutputStream

/**
 * ContactsApi over Android's contacts provider (through the content resolver), with the softphones
 * and SIP extensions of ContactsDB.
 */
class ContactsApiImpl(private val application: Application, private val settings: Settings) : ContactsApi {

    private val resolver: ContentResolver = application.contentResolver
    /**
     * Opened only on first use, so construction touches only the provider.
     */
    private val contactsDb: ContactsDB by lazy { ContactsDB.get(application) }
    /**
     * The subject is hot, so subscribers see only changes made after they subscribe.
     * ContactQuery.asObservable prepends its own first load for that reason.
     */
    private val changes = PublishSubject.create<Uri>()
    /**
     * With a null handler, onChange runs on whichever thread delivers the provider notification,
     * not on the main thread.
     */
    private val contentObserver = object : ContentObserver(null) {
        override fun onChange(selfChange: Boolean, uri: Uri?) {
            // Subjects need serialized calls, and the lock on changes keeps this call, the one in
            // saveSoftphonesAndExtension and onComplete in destroy from overlapping. A null uri is
            // sent as the authority uri, so subscribers always get a value.
            synchronized(changes) { changes.onNext(uri ?: ContactsContract.AUTHORITY_URI) }
        }
    }

    init {
        // With notifyForDescendants set to true, a change to any uri under the contacts authority,
        // such as one contact's data row, reaches the observer.
        resolver.registerContentObserver(ContactsContract.AUTHORITY_URI, true, contentObserver)
    }

    override fun getObservable(): Observable<Uri> = changes

    /**
     * Each call builds a new, mutable query. The loader ties it to load below, and changes becomes
     * its reload trigger.
     */
    override fun getContact(): ContactQuery = ContactQuery(ContactQuery.Loader { load(it) }, changes)

    override fun count(): Single<Int> = Single.fromCallable {
        // Only contacts with a non-empty display name are counted. Unless ShowAllContacts is on,
        // they must also be in a visible group. A null cursor counts as 0.
        val selection = ContactsContract.Contacts.DISPLAY_NAME + " <> ''" +
                if (settings.getBool(ESetting.ShowAllContacts)) "" else " AND " + ContactsContract.Contacts.IN_VISIBLE_GROUP + " = 1"
        resolver.query(ContactsContract.Contacts.CONTENT_URI, arrayOf(ContactsContract.Contacts._ID), selection, null, null)
            ?.use { it.count } ?: 0
    }

    override fun createContact(contact: Contact): Single<String> = Single.fromCallable {
        // Operation 0 inserts a raw contact with no account type or name. The provider aggregates
        // it into a contact, whose id is read back below.
        val ops = arrayListOf(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
            .withValue(RawContacts.ACCOUNT_TYPE, null)
            .withValue(RawContacts.ACCOUNT_NAME, null)
            .build())
        // Data rows point at the raw contact through a back reference to operation 0, because the
        // raw id is known only once the batch runs.
        addDataRows(ops, contact) { it.withValueBackReference(Data.RAW_CONTACT_ID, 0) }
        val results = resolver.applyBatch(ContactsContract.AUTHORITY, ops)
        // The first result belongs to the raw contact insert, and its uri ends with the new raw
        // contact id.
        val rawContactId = results[0].uri!!.lastPathSegment!!
        val contactId = resolver.query(RawContacts.CONTENT_URI, arrayOf(RawContacts.CONTACT_ID),
            RawContacts._ID + " = ?", arrayOf(rawContactId), null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
            ?: throw IllegalStateException("No contact for raw contact $rawContactId")
        // The app store is keyed by the contact id, so it is written only once that id is known.
        // If applyBatch throws, nothing reaches the app store.
        saveSoftphonesAndExtension(contactId, contact)
        contactId
    }

    override fun updateContact(contact: Contact): Single<String> = Single.fromCallable {
        val contactId = contact.id
        // Only the first raw contact of the contact is rewritten. Rows on any other raw contacts
        // aggregated into it stay as they are.
        val rawContactId = resolver.query(RawContacts.CONTENT_URI, arrayOf(RawContacts._ID),
            RawContacts.CONTACT_ID + " = ?", arrayOf(contactId), null)
            ?.use { if (it.moveToFirst()) it.getLong(0) else null }
            ?: throw NoSuchElementException("No contact $contactId")
        // Nickname is not in this list, and addDataRows writes none, so a stored nickname survives
        // the update.
        val mimeTypes = mutableListOf(StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE,
            Organization.CONTENT_ITEM_TYPE, SipAddress.CONTENT_ITEM_TYPE)
        // The stored photo stays unless a new one is set or the photo was removed.
        if (contact.photo != null || contact.photoUri.isNullOrEmpty()) mimeTypes.add(Photo.CONTENT_ITEM_TYPE)
        // The delete comes first in the same batch, so the old rows of these types are gone before
        // the new ones are inserted. Example: with six types the selection ends in "IN (?, ?, ?,
        // ?, ?, ?)", and the args are the raw id followed by the six types.
        val ops = arrayListOf(ContentProviderOperation.newDelete(Data.CONTENT_URI)
            .withSelection(Data.RAW_CONTACT_ID + " = ? AND " + Data.MIMETYPE + " IN (" + mimeTypes.joinToString { "?" } + ")",
                arrayOf(rawContactId.toString()) + mimeTypes)
            .build())
        addDataRows(ops, contact) { it.withValue(Data.RAW_CONTACT_ID, rawContactId) }
        resolver.applyBatch(ContactsContract.AUTHORITY, ops)
        saveSoftphonesAndExtension(contactId, contact)
        contactId
    }

    override fun removeContact(contactId: String): Completable = Completable.fromAction {
        // Deletes every raw contact of the contact. The app-store rows are removed even when the
        // provider deleted nothing, and the missing contact is reported only after that.
        val deleted = resolver.delete(RawContacts.CONTENT_URI, RawContacts.CONTACT_ID + " = ?", arrayOf(contactId))
        contactsDb.deleteAllSoftphones(contactId)
        contactsDb.deleteExtension(contactId)
        if (deleted == 0) throw NoSuchElementException("No contact $contactId")
    }

    fun destroy() {
        resolver.unregisterContentObserver(contentObserver)
        // Completing the subject also completes every ContactQuery.asObservable built on it.
        // Nothing is emitted after this.
        synchronized(changes) { changes.onComplete() }
    }

    /**
     * Adds one insert per data row. toRawContact sets how a row finds its raw contact: a back
     * reference on create, a fixed id on update. A structured name row is always written, even
     * when its parts are null. Phones and emails with empty values, an empty company and an empty
     * SIP address are skipped. A photo is stored as PNG bytes.
     */
    private fun addDataRows(ops: ArrayList<ContentProviderOperation>, contact: Contact,
                            toRawContact: (ContentProviderOperation.Builder) -> ContentProviderOperation.Builder) {
        fun row(mimeType: String, vararg values: Pair<String, Any?>) {
            val builder = toRawContact(ContentProviderOperation.newInsert(Data.CONTENT_URI)).withValue(Data.MIMETYPE, mimeType)
            values.forEach { (key, value) -> builder.withValue(key, value) }
            ops.add(builder.build())
        }
        row(StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME to contact.displayName,
            StructuredName.GIVEN_NAME to contact.firstName, StructuredName.FAMILY_NAME to contact.lastName)
        contact.phones.filter { it.number.isNotEmpty() }.forEach {
            row(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER to it.number, Phone.TYPE to it.subType, Phone.LABEL to it.subTypeLabel)
        }
        contact.emails.filter { !it.email.isNullOrEmpty() }.forEach {
            row(Email.CONTENT_ITEM_TYPE, Email.ADDRESS to it.email, Email.TYPE to it.type.rawType, Email.LABEL to it.label)
        }
        if (!contact.company.isNullOrEmpty()) row(Organization.CONTENT_ITEM_TYPE, Organization.COMPANY to contact.company)
        if (contact.sipAddress.isNotEmpty()) row(SipAddress.CONTENT_ITEM_TYPE, SipAddress.SIP_ADDRESS to contact.sipAddress)
        contact.photo?.let { photo ->
            val bytes = ByteArrayOutputStream().also { photo.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
            row(Photo.CONTENT_ITEM_TYPE, Photo.PHOTO to bytes)
        }
    }

    private fun saveSoftphonesAndExtension(contactId: String, contact: Contact) {
        // Softphones are replaced wholesale rather than compared, so ones removed from the contact
        // disappear. An empty extension deletes the stored one.
        contactsDb.deleteAllSoftphones(contactId)
        contact.softphones.filter { it.number.isNotEmpty() }.forEach { contactsDb.insertSoftphone(contactId, it.number) }
        if (contact.extension.isEmpty()) {
            contactsDb.deleteExtension(contactId)
        } else {
            contactsDb.insertExtension(contactId, contact.extension, contact.domain, contact.accountId)
        }
        // these live in the app's own store, written after the provider told its change: told again
        synchronized(changes) { changes.onNext(ContactsContract.AUTHORITY_URI) }
    }

    /**
     * Returns null when the query has neither an id nor a number, when the number matches nothing,
     * when the id is empty, or when the provider has no data rows for the contact.
     */
    private fun load(query: ContactQuery): Contact? {
        // When both an id and a number are set, the id wins.
        val contactId = query.id ?: query.number?.let { findIdByNumber(it) } ?: return null
        if (contactId.isEmpty()) return null
        val hasExtension = !contactsDb.getExtension(contactId).isNullOrEmpty()
        // The type follows the stored extension even when softphones are not requested.
        val contact = Contact(if (hasExtension) Contact.Type.LOCAL_AND_BUDDY else Contact.Type.LOCAL, contactId)
        var found = false
        resolver.query(Data.CONTENT_URI, DATA_PROJECTION, Data.CONTACT_ID + " = ?", arrayOf(contactId), null)?.use { c ->
            while (c.moveToNext()) {
                found = true
                // Indexes follow DATA_PROJECTION: 0 is the MIME type, 1 is DATA1, 2 is DATA2, 3 is
                // DATA3, 5 is the display name and 6 is the photo uri. The name and photo are
                // taken from the first row where they are not null.
                if (contact.displayName == null) contact.displayName = c.getString(5)
                if (contact.photoUri == null) contact.photoUri = c.getString(6)
                // DATA1 holds each kind's main value (number, address, company, nickname). A null
                // becomes empty.
                val data = c.getString(1) ?: ""
                when (c.getString(0)) {
                    StructuredName.CONTENT_ITEM_TYPE -> {
                        // For name rows, DATA2 and DATA3 are the given and family names. For phone
                        // and email rows, read below, they are the type and the label.
                        contact.firstName = c.getString(2)
                        contact.lastName = c.getString(3)
                    }
                    Phone.CONTENT_ITEM_TYPE -> if (query.phones) {
                        contact.phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, c.getInt(2), data)
                            .apply { subTypeLabel = c.getString(3) })
                    }
                    SipAddress.CONTENT_ITEM_TYPE -> if (query.phones) contact.setSipAddress(data)
                    Email.CONTENT_ITEM_TYPE -> if (query.allData) {
                        contact.emails.add(ContactEmailAddressData(data, ContactEmailAddressData.Type.fromRawType(c.getInt(2)), c.getString(3)))
                    }
                    Organization.CONTENT_ITEM_TYPE -> if (query.allData) contact.company = data
                    Nickname.CONTENT_ITEM_TYPE -> if (query.allData) contact.nickname = data
                }
            }
        }
        // found is set by any row at all. An id with no provider rows yields null even when the
        // app store has an extension for it.
        if (!found) return null
        // Softphones and the extension's number, domain and account are read only when the query
        // asked for softphones.
        if (query.softPhones) {
            contact.softphones.addAll(contactsDb.getAllSoftphones(contactId))
            contactsDb.getExtensionObject(contactId)?.let {
                contact.setExtension(it.number)
                contact.setDomain(it.domain)
                contact.setAccount(it.accountId)
            }
        }
        return contact
    }

    /**
     * A phone number (matched as the provider's phone lookup matches it), a SIP address, a
     * softphone, or an extension given as user@domain; null when none matches.
     */
    private fun findIdByNumber(number: String): String? {
        // Lookups run in order, and the first hit wins: the provider's phone lookup on the user
        // part, an exact SIP address match on the full address, the app-store softphones, then the
        // extension by user and domain.
        if (number.isBlank()) return null
        val address = SipAddressUtils.unSipify(number.trim()) ?: return null
        val user = SipAddressUtils.removeDomain(address)
        // Uri.encode escapes the user part, so characters such as '#' or '/' cannot break the
        // lookup path.
        resolver.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(user)),
            arrayOf(ContactsContract.PhoneLookup._ID), null, null, null)
            ?.use { if (it.moveToFirst()) return it.getString(0) }
        resolver.query(Data.CONTENT_URI, arrayOf(Data.CONTACT_ID),
            Data.MIMETYPE + " = ? AND " + SipAddress.SIP_ADDRESS + " = ?", arrayOf(SipAddress.CONTENT_ITEM_TYPE, address), null)
            ?.use { if (it.moveToFirst()) return it.getString(0) }
        // When several contacts share a softphone, the first id returned is used.
        contactsDb.getContactIds(address).firstOrNull()?.let { return it }
        if (address.contains('@')) {
            // The domain is everything after the first '@'. An empty id counts as no match.
            contactsDb.getContactIdForExtension(user, address.substringAfter('@'))?.takeIf { it.isNotEmpty() }?.let { return it }
        }
        return null
    }

    companion object {
        /**
         * The order of these columns fixes the indexes that load reads.
         */
        private val DATA_PROJECTION = arrayOf(Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3, Data.CONTACT_ID,
            Data.DISPLAY_NAME, Data.PHOTO_URI)
    }
}
