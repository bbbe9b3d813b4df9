/*
 * Supplies the friend list, filtered by availability and by name, to the shared filterable list.
 * Each full reload fetches friends from the module for the current availability filter. In the
 * same pass it rebuilds an alphabet index of first letters and their positions. Module callbacks
 * refilter the list or flag one changed row to the listener attached last. Deletion goes either
 * through the buddy controller or through the module's address book, depending on the contact
 * type.
 */
package com.lanvino.common.controller.contacts.genband

import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlEvents
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.uireusable.dataprovider.AbstractFilterableListDataProvider
import com.lanvino.common.uireusable.dataprovider.FilterQueryMatcher
import com.lanvino.common.uireusable.dataprovider.IContactActionDataProvider
import com.lanvino.common.uireusable.dataprovider.IExtendedFilterableDataProvider
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.common.util.genband.FriendUtils

class GenbandFriendsDataProvider(
    val genbandContactModule: GenbandContactModule,
    val iBuddyCtrlEvents: IBuddyCtrlEvents
) :
    AbstractFilterableListDataProvider<IPersonListItem>(), IContactActionDataProvider<IPersonListItem>,
    IGenbandContactModuleObserver {

    var buddyFilterType: BuddyAvailability = BuddyAvailability.All
    /**
     * Index of the next item during an alphabet pass. It is reset by clearIndexerContent.
     */
    private var counterSelectionsPosition: Int = 0
    private var alphabetStrings = ArrayList<String>()
    /**
     * Kept parallel to alphabetStrings: entry i is the list position where letter i first appears.
     */
    private var alphabetPositions: ArrayList<Int>? = ArrayList(20)
    /**
     * Only one listener is held, so a second attach replaces the first for item updates.
     */
    private var iFriendsDataProviderListener: IExtendedFilterableDataProvider? = null

    init {
        genbandContactModule.attachWeakObserver(this)
    }

    override fun attachWeakListenerV2(iExtendedFilterableDataProvider: IExtendedFilterableDataProvider) {
        attachWeakListener(iExtendedFilterableDataProvider)
        iFriendsDataProviderListener = iExtendedFilterableDataProvider
    }

    override fun detachWeakListenerV2(iExtendedFilterableDataProvider: IExtendedFilterableDataProvider) {
        detachWeakListener(iExtendedFilterableDataProvider)
        // Cleared whatever listener is passed, even if it is not the one stored.
        iFriendsDataProviderListener = null
    }

    override fun initializeLoadingData() {
        initialize()
    }

    override fun onDirectoryContactListUpdated() {
        // not needed here
    }

    override fun provideFullDataSet(): List<IPersonListItem> {
        // Clearing first makes positions restart at 0 on each reload.
        clearIndexerContent()
        val friendDataList = genbandContactModule.getFriendList(buddyFilterType) ?: ArrayList()
        // Example: display names Anna, Alex and Bob give strings [A, B] and positions [0, 2].
        return friendDataList.also { list ->
            list.forEach { calculateAlphabetIndexer(it) }
        }
    }

    private fun calculateAlphabetIndexer(x: IPersonListItem?) {
        // A null item or a null or empty name yields the string "null" as its letter.
        val firstCharacter: Char? = x?.displayName?.firstOrNull()?.toUpperCase()
        // A letter that appears again after another letter keeps only its first position.
        if (!alphabetStrings.contains(firstCharacter.toString())) {
            alphabetStrings.add(firstCharacter.toString())
            alphabetPositions?.add(counterSelectionsPosition)
        }
        counterSelectionsPosition++
    }

    override fun filterDataProvider(subFilter: BuddyAvailability?) {
        // The stored filter is read by provideFullDataSet on the next fetch from the module.
        buddyFilterType = subFilter!!
        refilter()
    }

    override fun provideFilteredDataSet(
        fullDataSet: List<IPersonListItem>,
        query: String
    ): List<IPersonListItem> {
        val filterQueryMatcher = FilterQueryMatcher(query)

        val filteredList = ArrayList<IPersonListItem>()
        for (person in fullDataSet) {
            // Matching uses first and last name, not the displayName used for the alphabet index.
            if (filterQueryMatcher.isMatch(person.firstName, person.lastName)) {
                filteredList.add(person)
            }
        }
        return filteredList.toList()
    }

    override fun filterDataProvider(query: CharSequence?) {
        filterData(query!!)
    }

    override fun makeKeyForSendIm(position: Int): String {
        // Falls back to an empty key when the item is not a friend object or has no key.
        return FriendUtils.getFriendKey(mDisplayedData[position] as? GenbandFriendDataObject) ?: ""
    }

    override fun onFriendListUpdated() {
        refilter()
    }

    override fun onFriendPresenceChanged(genbandFriendDataObject: GenbandFriendDataObject?) {
        // Looks up the changed friend by unique identifier. Only a match found among the displayed
        // rows notifies the listener, using its row index.
        mDisplayedData.find { person ->
            person.uniqueIdentifier == genbandFriendDataObject?.uniqueIdentifier ?: false
        }?.let { person -> iFriendsDataProviderListener?.updatedItem(mDisplayedData.indexOf(person)) }
    }

    override fun checkIMAvailableForContact(position: Int): Boolean {
        // Whether IM is available depends only on the SIP account being Registered with
        // IsIMPresence set. The position is not used.
        var account = Controllers.get().accounts.getAccount(AccountsFilter.SIP)
        if (account != null && account.state === ERegistrationState.Registered) {
            if (account.getBool(EAccountSetting.IsIMPresence)) {
                return true
            }
        }
        return false
    }

    override fun getAlphabetPositions(): ArrayList<Int>? {
        return alphabetPositions
    }

    override fun getAlphabetStrings(): Array<String>? {
        return alphabetStrings.toTypedArray()
    }

    private fun clearIndexerContent() {
        alphabetStrings.clear()
        alphabetPositions?.clear()
        counterSelectionsPosition = 0
    }

    override fun removeActiveItem(position: Int) {
        // Rows that are not friend objects are ignored.
        val friend = mDisplayedData[position] as? GenbandFriendDataObject ?: return
        when (friend.type) {
            // SIP contacts are removed as buddies, found by their identifier as key. Every other
            // type is deleted from the address book through the module.
            GenbandFriendDataObject.ContactType.eSip -> iBuddyCtrlEvents.removeBuddy(
                iBuddyCtrlEvents.getBuddyByNewKey(friend.uniqueIdentifier))
            else -> genbandContactModule.deleteAddrBookEntry(friend)
        }
    }

    override fun canDeleteActiveItem(position: Int): Boolean {
        //all contact are deletable in here
        return true;
    }
}
