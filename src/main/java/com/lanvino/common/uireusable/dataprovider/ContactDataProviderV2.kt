/*
 * Builds the contact list cursors for a list screen: a full data set of every named contact from
 * the Android contacts provider, and a filtered data set that matches typed text against contact
 * data and merges in softphone numbers kept in the app's own ContactsDB. Both data sets are copied
 * into MatrixCursors with the FilterResult column order (id, first name, last name, data, type
 * label, photo URI, photo id), and constructDataObject reads them back into list items. Each full
 * load also rebuilds a letter index, alphabetStrings with alphabetPositions, which the list reads
 * through the two getters. Contact changes, throttled to one per second, and buddy list updates
 * call refilter, while presence changes of SIP buddies report the matching row to the single kept
 * listener. The remaining methods act on one list position: they delete a contact in the
 * background, or block on a contact lookup to check IM support and build an IM buddy key.
 */
package com.lanvino.common.uireusable.dataprovider

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.support.annotation.Size
import android.text.TextUtils

import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.contacts.ContactsSortBy
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlObserver
import com.lanvino.common.controller.contacts.buddy.SipBuddy
import com.lanvino.common.controller.contacts.local.ContactsApi
import com.lanvino.common.controller.contacts.local.data.ContactsDB
import com.lanvino.common.controller.contacts.local.provider.ContactQueries
import com.lanvino.common.controller.contacts.local.provider.ContactQueries.AllContacts
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.Server
import com.lanvino.common.controller.license.features.EFeature
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.t9.ContactDataItem

import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

class ContactDataProviderV2 @SuppressLint("RxLeakedSubscription", "RxSubscribeOnError")
constructor(context: Context,
            contactChangedObservable: Observable<Uri>,
            private val contactsApi: ContactsApi,
            iBuddyObservable: IObservable<IBuddyCtrlObserver>)
    : AbstractFilterableCursorDataProvider<IPersonListItem>(context), IContactActionDataProvider<IPersonListItem>,
        IBuddyCtrlObserver {

    /**
     * Index of the next row written by provideFullDataSet. calculateAlphabetIndexer records it as
     * the first row of a new letter, so it is read before the increment that follows each row.
     */
    private var counterSelectionsPosition = 0


    @SuppressLint("UseSparseArrays")
    override fun provideFilteredDataSet(contentResolver: ContentResolver, query: String): Cursor {
        // The ShowAllContacts setting picks between two selections, as provideFullDataSet does for
        // the full list.
        val selection =
            if (Controllers.get().settings.getBool(ESetting.ShowAllContacts))
                ContactQueries.Filter.SELECTION_NO_GROUP
            else
                ContactQueries.Filter.SELECTION

        // Each placeholder gets the same prefix pattern. Query "jo" binds "jo%", where % is the
        // SQL wildcard for any tail, so only values starting with the typed text match.
        val selectionArgs = arrayOf("$query%", "$query%", "$query%", "$query%")
        val sortOrder = ContactDataProviderV2.getSortOrderQuery()

        // Maps each contact id to its softphone numbers stored in ContactsDB for this query. With
        // no context, nothing is merged.
        val contactsIdsAndSoftphonesMap: Map<String, List<String>> =
            if (context == null)
                HashMap<String, List<String>>()
            else
                ContactsDB.get(context).getIdSoftphonePairForQuery(query)

        // For each contact id that has softphones, records whether its softphone rows were already
        // written. Entries still false after the main loop are added at the end.
        val processedContacts: MutableMap<String, Boolean> = HashMap<String, Boolean>()

        for (key in contactsIdsAndSoftphonesMap.keys) {
            processedContacts[key] = false
        }

        var resultCursor: MatrixCursor? = null

        try {
            // use closes the cursor. A null cursor, or one with no rows, leaves resultCursor null.
            contentResolver.query(ContactQueries.Filter.URI, ContactQueries.Filter.PROJECTION, selection, selectionArgs, sortOrder)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // The count is only an initial capacity. Softphone rows can make the result
                    // larger than the source cursor, and MatrixCursor grows as needed.
                    val matrixCursor = MatrixCursor(ContactQueries.FilterResult.PROJECTION, cursor.count)
                    resultCursor = matrixCursor
                    val resolvedContacts = HashSet<String>()
                    do {
                        val contactId = cursor.getString(0)
                        val contactMimeType = cursor.getString(3)
                        var contactData: String? = null
                        // A contact is listed once, with the data of its first matched row; its
                        // later rows (name, phone, email or SIP) add nothing.
                        if (resolvedContacts.contains(contactId)) {
                            // already listed
                        } else {
                            resolvedContacts.add(contactId)
                            contactData = cursor.getString(4)
                        }

                        // Softphone rows go before the contact's own row and are written once per
                        // contact. Example: contact 7 has softphones 101 and 102 and matches on a
                        // phone row, then an email row. The result is Softphone 101, Softphone
                        // 102, then the phone row, and the email row adds nothing.
                        val clonedPhones = contactsIdsAndSoftphonesMap[contactId] //cloned softphones
                        if (clonedPhones != null) {
                            if (processedContacts[contactId] == false) {
                                // здесь пихаем софтфоны, которых не было в исходной таблице
                                for (clonedPhone in clonedPhones) {
                                    resolvedContacts.add(contactId)
                                    processedContacts[contactId] = true
                                    fillRow(cursor, matrixCursor, contactId, SOFTPHONE_MIMETYPE, clonedPhone)
                                } //end clones cycle
                            } //end processed contact if
                        } // end if clone contact
                        if (contactData != null) {
                            fillRow(cursor, matrixCursor, contactId, contactMimeType, contactData)
                        }
                    } while (cursor.moveToNext())
                }
            } // end base cycle
        } catch (e: Exception) {
            // Rows written before the failure are kept, because resultCursor already points at the
            // partial result.
            Log.e(TAG, "Contacts exception", e)
        }


        // nothing matched by the query, start with an empty result
        if (resultCursor == null) {
            resultCursor = MatrixCursor(ContactQueries.FilterResult.PROJECTION, processedContacts.entries.size)
        }
        // add contacts with softphones that were not matched by the query
        for (entry in processedContacts.entries) {
            if (!entry.value) {
                try {
                    // This contact was not matched by the provider query, so its name and photo
                    // come from a separate lookup by id. CONTACT_ROW_PROJECTION puts the name,
                    // photo URI and photo id in columns 0, 1 and 2.
                    ContactDataProviderV2.getContactRow(entry.key, mContentResolver)?.use { cursor ->
                        if (cursor.moveToFirst()) {
                            val contactId = entry.key
                            val name = cursor.getString(0)
                            val clonedPhones = contactsIdsAndSoftphonesMap[contactId]
                            val photoUri = if (!TextUtils.isEmpty(cursor.getString(1))) cursor.getString(1) else ""
                            val photoId = cursor.getInt(2)

                            clonedPhones?.forEach { fillRow(resultCursor!!, contactId, SOFTPHONE_MIMETYPE, it, name, photoUri, photoId) }
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Contacts exception", e)
                }
            }
        }

        // Non-null here: it was either set inside the query block or created just above.
        return resultCursor as MatrixCursor
    }

    /**
     * Reads the name, photo URI and photo id from columns 1, 2 and 5 of a Filter.PROJECTION row.
     * An empty or null photo URI is stored as an empty string.
     */
    private fun fillRow(cursor: Cursor, result: MatrixCursor, id: String, mimetype: String, data: String) {
        val photoUri = if (TextUtils.isEmpty(cursor.getString(2))) "" else cursor.getString(2)
        val name = cursor.getString(1)
        fillRow(result, id, mimetype, data, name, photoUri, cursor.getInt(5))
    }

    /**
     * Writes one row in FilterResult order: id, first name, last name, matched data, type label,
     * photo URI, photo id. constructDataObject reads the same seven columns back by index.
     */
    private fun fillRow(result: MatrixCursor, id: String, mimetype: String, data: String, name: String, photoUri: String, photoId: Int) {
        val firstLastName = getNames(name)
        result.newRow().add(id).add(firstLastName[0]).add(firstLastName[1]).add(data).add(convertMimetypeForUi(mimetype)).add(photoUri).add(photoId)
    }

    override fun filterDataProvider(query: CharSequence) {
        filterData(query)
    }

    override fun filterDataProvider(subFilter: BuddyAvailability) {

    }

    /**
     * Only one listener is kept for item updates from onBuddyPresenceChanged, and a second attach
     * replaces the first.
     */
    override fun attachWeakListenerV2(iExtendedFilterableDataProvider: IExtendedFilterableDataProvider) {
        attachWeakListener(iExtendedFilterableDataProvider)
        iContactDataProviderListener = iExtendedFilterableDataProvider
    }

    /**
     * Clears the kept listener, whichever listener is being detached.
     */
    override fun detachWeakListenerV2(iExtendedFilterableDataProvider: IExtendedFilterableDataProvider) {
        detachWeakListener(iExtendedFilterableDataProvider)
        iContactDataProviderListener = null
    }

    override fun initializeLoadingData() {
        initialize()
    }

    /**
     * Rows here carry an empty data and type, because the full list shows whole contacts rather
     * than a matched detail.
     */
    @SuppressLint("Recycle")
    override fun provideFullDataSet(contentResolver: ContentResolver): Cursor {
        // Get contacts from the phone
        counterSelectionsPosition = 0
        // The alphabet index is rebuilt from scratch on each full load.
        alphabetPositions?.clear()
        alphabetStrings.clear()

        val projection = AllContacts.PROJECTION

        val selection =
            if (Controllers.get().settings.getBool(ESetting.ShowAllContacts))
                // Both selections require a non-empty display name. Without ShowAllContacts, the
                // contact must also be in a visible group.
                SELECTION_ALL_CONTACTS
            else
                SELECTION_IN_GROUP

        val sortOrder = ContactDataProviderV2.getSortOrderQuery()
        // Empty fallback, returned when the query gives no cursor or no rows, or fails before the
        // first row. If the query fails later, the rows read so far are returned.
        var matrixCursor = MatrixCursor(ContactQueries.FilterResult.PROJECTION, 1)

        try {
            contentResolver.query(AllContacts.CONTENT_URI, projection, selection, null, sortOrder)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    //calculate fullcursor size
                    matrixCursor = MatrixCursor(ContactQueries.FilterResult.PROJECTION, cursor.count)
                    do {
                        // Column 2 is the display name. The split names feed both the letter index
                        // and the row.
                        val firstLastName = getNames(cursor.getString(2))
                        calculateAlphabetIndexer(firstLastName)
                        // The id is stored as an Int here but as a String in the filtered set.
                        // constructDataObject reads it with getString, which a MatrixCursor
                        // answers with the value's text either way.
                        matrixCursor.newRow().add(cursor.getInt(0)).add(firstLastName[0]).add(firstLastName[1]).add("").add("").add(cursor.getString(3)).add(cursor.getInt(4))
                        counterSelectionsPosition++
                    } while (cursor.moveToNext())
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Contacts exception, it can be if contact permission not granted " + e.message)
        }

        return matrixCursor
    }

    /**
     * Example: sorted names Anna, Alex, Bob give letters [A, B] and positions [0, 2]. A letter is
     * recorded only at its first row, so under a sort order that does not follow first names, a
     * letter seen again later is not recorded again.
     */
    private fun calculateAlphabetIndexer(firstLastName: Array<String>) {
        // This needs a first name with at least one character. The full data set selects only
        // non-empty display names, but a name made only of whitespace trims to "" and is skipped.
        val alphabetString = firstLastName[0].firstOrNull()?.toUpperCase()?.toString() ?: return
        if (!alphabetStrings.contains(alphabetString)) {
            alphabetStrings.add(alphabetString)
            alphabetPositions?.add(counterSelectionsPosition)
        }
    }

    /**
     * Works for both data sets, because both use the FilterResult column order.
     */
    override fun constructDataObject(data: Cursor, position: Int): IPersonListItem {
        data.moveToPosition(position)

        val builder = ContactDataItem.createBuilder()
        builder.setId(data.getString(0)).setFirstName(data.getString(1)).setLastName(data.getString(2)).setQueryData(data.getString(3)).setQueryDataType(data.getString(4)).setImageUri(data.getString(5)).setImageId(data.getInt(6))

        return builder.build()
    }

    override fun getAlphabetStrings(): Array<String> {
        return alphabetStrings.toTypedArray()
    }

    /**
     * Returns the live list, which provideFullDataSet clears and refills on each full load.
     */
    override fun getAlphabetPositions(): ArrayList<Int>? {
        return alphabetPositions
    }

    /**
     * Strips characters at or below the space character from both ends, then splits at the first
     * plain space only. Example: "  John Ronald Smith " gives ["John", "Ronald Smith"], "Cher"
     * gives ["Cher", ""], and an empty or all-whitespace name gives ["", ""].
     */
    @Size(2)
    private fun getNames(name: String): Array<String> {
        var result = name
        var start = 0
        var end = result.length - 1
        var leadingSpacesDone = false

        // The loop first moves start past leading whitespace, then moves end back past trailing
        // whitespace. If everything is whitespace, start passes end and the result is empty.
        while (start <= end) {
            val c = result[if (!leadingSpacesDone) start else end]

            if (!leadingSpacesDone) {
                if (c.toInt() <= ' '.toInt()) {
                    start++
                } else {
                    leadingSpacesDone = true
                }
            } else {
                if (c.toInt() <= ' '.toInt()) {
                    end--
                } else {
                    break
                }
            }
        }

        result = result.subSequence(start, end + 1).toString()

        end = result.indexOf(" ")

        var firstName: String
        var lastName: String

        // After trimming, the first character is never whitespace, so end is either -1 (no space)
        // or at least 1.
        if (end > 0) {
            firstName = result.substring(0, end)
            start = end + 1
            lastName = result.substring(start)
        } else {
            firstName = result
            lastName = ""
        }

        return arrayOf(firstName, lastName)
    }


    /**
     * Turns a provider mimetype into the label shown in the list, and name matches get an empty
     * label. An unknown mimetype throws only in debug mode; otherwise it shows as "Unknown".
     */
    private fun convertMimetypeForUi(rawMimetype: String): String {
        if (rawMimetype == SOFTPHONE_MIMETYPE) {
            return "Softphone"
        } else if (rawMimetype == MIMETYPE_NAME) {
            return ""
        } else if (rawMimetype == MIMETYPE_PHONE) {
            return "Phone"
        } else if (rawMimetype == MIMETYPE_EMAIL) {
            return "Email"
        } else if (rawMimetype == MIMETYPE_SIP_ADDRESS) {
            return "Sip Address"
        } else if (ClientConfig.get().isDebugMode) {
            throw RuntimeException("Unknown mimetype: $rawMimetype")
        }

        return "Unknown"
    }

    /**
     * Deletion runs on an io thread and is not awaited, so this method returns at once and only
     * errors are logged. A position with no item, or an item with no identifier, does nothing.
     */
    override fun removeActiveItem(position: Int) {
        val contact = getItemAt(position)
        val contactId = contact?.uniqueIdentifier
        if (contactId != null) {
            val disposable = contactsApi.removeContact(contactId)
                .subscribeOn(Schedulers.io())
            disposable.subscribeBy(
                onError = {
                    Log.e(TAG, "ContactsApi error", it)
                }
            )
        }
    }

    /**
     * Every position is reported as deletable.
     */
    override fun canDeleteActiveItem(position: Int): Boolean {
        return true
    }

    override fun onBuddyListUpdated() {
        refilter()
    }

    /**
     * Only SIP buddies are handled. The displayed cursor is scanned from the top, and only the
     * first row with the buddy's contact id is reported, so a contact with several rows gets only
     * its first row refreshed. The scan moves the shared cursor, which constructDataObject
     * repositions before each read.
     */
    override fun onBuddyPresenceChanged(buddy: Buddy) {
        if (buddy !is SipBuddy) {
            return
        }
        if (mDisplayedData != null && mDisplayedData.moveToFirst()) {
            do {
                if (mDisplayedData.getString(0) == buddy.contactId) {
                    iContactDataProviderListener?.updatedItem(mDisplayedData.position)
                    break
                }
            } while (mDisplayedData.moveToNext())
        }
    }

    /**
     * Blocks the calling thread on the contact lookup. The key needs a contact, a server parsed
     * from its domain and a registered SIP buddy account for that server. If any of these is
     * missing, an empty string is returned.
     */
    override fun makeKeyForSendIm(position: Int): String {
        val contact = getItemAt(position)
        val contactId = contact?.uniqueIdentifier
        val contactObject = contactsApi.getContact()
            .byId(contactId)
            .withSoftPhones()
            .asMaybe()
            .blockingGet()
        if (contactObject != null) {
            val server = Server.tryCreateFromString(contactObject.domain)
            if (server != null) {
                val account = BriaGraph.sipBuddyAccounts.findRegisteredAccountForServer(server).value
                return if (account != null) {
                    BuddyKeyUtils.getNewBuddyKey(EAccountType.Sip,
                            ImpsUtils.getUserAtDomainForAccount(account),
                            contactObject.extensionWithDomain)
                } else ""
            }
        }
        return ""
    }

    /**
     * True only when the IMPS feature is licensed, the ImPresence setting is on and the contact
     * has a non-blank extension. The contact lookup blocks the calling thread.
     */
    override fun checkIMAvailableForContact(position: Int): Boolean {
        val checkFeature = Controllers.get().license.checkFeature(EFeature.IMPS)
        if (checkFeature &&
                Settings.get(context).getBool(ESetting.ImPresence)) {
            val contact = getItemAt(position)
            val contactId = contact?.uniqueIdentifier
            val contactObject = contactsApi.getContact()
                .byId(contactId)
                .withSoftPhones()
                .asMaybe()
                .blockingGet()
            return if (contactObject?.extension?.isNotBlank() == true) {
                true
            } else {
                false
            }
        } else {
            return false
        }
    }

    /**
     * Start row of each letter, parallel to alphabetStrings: entry i is the first row whose first
     * name starts with alphabetStrings[i].
     */
    private var alphabetPositions: ArrayList<Int>? = ArrayList(20)
    private var alphabetStrings = ArrayList<String>()
    private var iContactDataProviderListener: IExtendedFilterableDataProvider? = null

    /**
     * Runs after the fields above are set, because Kotlin runs property initializers and init
     * blocks in source order. throttleFirst passes the first change in each one-second window and
     * drops the rest, so a burst of contact edits within one second causes one refilter, run on an
     * io thread.
     */
    init {
        contactChangedObservable
            .subscribeOn(Schedulers.io())
            .throttleFirst(1, TimeUnit.SECONDS, Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe {  //it: Uri
                refilter()
            }

        iBuddyObservable.attachWeakObserver(this)
    }

    companion object {

        internal var TAG = "ContactDataProviderV2"
        private val CONTACT_ROW_PROJECTION = arrayOf(ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_URI, ContactsContract.Contacts.PHOTO_ID)

        private const val MIMETYPE_PHONE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
        private const val MIMETYPE_EMAIL = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
        private const val MIMETYPE_SIP_ADDRESS = ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE
        private const val MIMETYPE_NAME = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
        private const val SELECTION_ALL_CONTACTS = ContactsContract.Contacts.DISPLAY_NAME + " <> ''"
        private const val SELECTION_IN_GROUP = ContactsContract.Contacts.DISPLAY_NAME + " <> ''" + " AND " + ContactsContract.Contacts.IN_VISIBLE_GROUP + " = 1"
        private val CONTACT_ROW_SELECTION = String.format("%s = ?", ContactsContract.Data._ID)
        private var SOFTPHONE_MIMETYPE = ""
        /**
         * Returns null when no resolver is given. The caller owns the returned cursor and must
         * close it.
         */
        internal fun getContactRow(contactId: String, contentResolver: ContentResolver?): Cursor? {
            return contentResolver?.query(
                ContactsContract.Contacts.CONTENT_URI,
                CONTACT_ROW_PROJECTION,
                CONTACT_ROW_SELECTION, arrayOf(contactId), null)
        }
        /**
         * Chooses the provider's alternative sort key when sorting by last name, and the primary
         * key otherwise. Both data sets use it, so the filtered and full lists share one order.
         */
        internal fun getSortOrderQuery(): String {
            return if (ContactsSortBy.fromRawIntValue(Controllers.get().settings
                    .getInt(ESetting.ContactSortOrder)) == ContactsSortBy.LastName) "sort_key_alt" else "sort_key"
        }
    }
}
