/*
 * Builds the list of buddies shown for a team. It filters the buddy controller's buddies by the
 * chosen availability and by team membership, sorts them, and fills an alphabet index while doing
 * so. A text query then narrows that full set by first and last name. Buddy-list and presence
 * events from the observed controller cause a refilter or a single-row update for the attached
 * listener. The class also answers per-row questions used by contact actions, such as delete
 * permission and the key for sending an IM.
 */
package com.lanvino.common.controller.contacts.buddy.v2

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.buddy.accept
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.BuddyComparator
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlEvents
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlObserver
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.teams.TeamsModule
import com.lanvino.common.uireusable.dataprovider.AbstractFilterableListDataProvider
import com.lanvino.common.uireusable.dataprovider.FilterQueryMatcher
import com.lanvino.common.uireusable.dataprovider.IContactActionDataProvider
import com.lanvino.common.uireusable.dataprovider.IExtendedFilterableDataProvider
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.common.util.IObservable

class BriaTeamsDataProvider internal constructor(
    private val buddyCtrl: IBuddyCtrlEvents,
    private val buddyCtrlObservable: IObservable<IBuddyCtrlObserver>,
    private val teamsModule: TeamsModule,
    private val buddyComparator: BuddyComparator,
    private val accounts: IAccounts
) : AbstractFilterableListDataProvider<IPersonListItem>(), IContactActionDataProvider<IPersonListItem>, IBuddyCtrlObserver {

    /**
     * Read on every rebuild of the full data set, so changing it only takes effect after a
     * refilter.
     */
    var buddyFilterType: BuddyAvailability = BuddyAvailability.All
    private var iBuddyTeamsDataProviderListener: IExtendedFilterableDataProvider? = null
    /**
     * Parallel to alphabetPositions: entry i is a section letter and alphabetPositions[i] is the
     * index of its first item.
     */
    private val alphabetStrings: ArrayList<String> = ArrayList<String>()
    private val alphabetPositions = ArrayList<Int>(20)
    private var counterSelectionsPosition: Int = 0

    init {
        // Registers for buddy events so that list updates and presence changes reach this
        // provider.
        buddyCtrlObservable.attachWeakObserver(this)
    }

    override fun provideFullDataSet(): List<IPersonListItem> {
        // The indexer is rebuilt from scratch on each call, because calculateAlphabetIndexer only
        // appends and keeps counting.
        clearIndexerContent()
        return buddyCtrl.allBuddies
            .filter { buddy: Buddy -> accept(buddyFilterType, buddy) }
            .filter { buddy: Buddy -> teamsModule.isBuddyFromTeam(buddy) }
            .sortedWith(buddyComparator)
            .onEach { calculateAlphabetIndexer(it) }
    }

    override fun provideFilteredDataSet(
        fullDataSet: List<IPersonListItem>,
        query: String
    ): MutableList<IPersonListItem> {
        // An empty or non-matching query is handled by FilterQueryMatcher; each item is tested on
        // first and last name only.
        val matcher = FilterQueryMatcher(query)
        return fullDataSet.filter {
            matcher.isMatch(
                it.firstName,
                it.lastName
            )
        }.toMutableList()
    }

    override fun getAlphabetStrings(): Array<String> {
        return alphabetStrings.toTypedArray()
    }

    override fun checkIMAvailableForContact(position: Int): Boolean {
        return true
    }

    override fun removeActiveItem(position: Int) {
        throw NotImplementedError("An operation is not implemented: not implemented")
    }

    override fun canDeleteActiveItem(position: Int): Boolean {
        val item: IPersonListItem? = getItemAt(position)
        if (item == null) {
            return false
        }

        // XMPP buddies can be deleted only while their account is registered; a missing account
        // gives false, and other item types give true.
        if (item is XmppBuddy) {
            var key = item.getKey()
            var account: Account? = accounts.getAccount(key.accountIdentifier)
            return account?.state == ERegistrationState.Registered
        }

        return true
    }

    override fun attachWeakListenerV2(iExtendedFilterableDataProvider: IExtendedFilterableDataProvider) {
        attachWeakListener(iExtendedFilterableDataProvider);
        // The listener is kept here as well, so that presence changes can report a single updated
        // row.
        this.iBuddyTeamsDataProviderListener = iExtendedFilterableDataProvider
    }

    override fun detachWeakListenerV2(iExtendedFilterableDataProvider: IExtendedFilterableDataProvider) {
        detachWeakListener(iExtendedFilterableDataProvider)
        // Clears the stored listener whatever argument was passed.
        this.iBuddyTeamsDataProviderListener = null;
    }

    override fun initializeLoadingData() {
        initialize();
    }

    override fun filterDataProvider(query: CharSequence) {
        filterData(query);
    }

    override fun filterDataProvider(subFilter: BuddyAvailability) {
        // Set before refilter so the rebuilt full set uses the new availability filter.
        buddyFilterType = subFilter
        refilter()
    }

    override fun makeKeyForSendIm(position: Int): String {
        var item: IPersonListItem? = getItemAt(position)
        // Returns an empty string when there is no item at that position.
        return item?.uniqueIdentifier ?: ""
    }

    override fun getAlphabetPositions(): java.util.ArrayList<Int> {
        return alphabetPositions
    }

    override fun onBuddyListUpdated() {
        refilter()
    }

    override fun onBuddyPresenceChanged(buddy: Buddy) {
        // The lookup is in the displayed (filtered) list, so the reported index matches what the
        // UI shows, and a buddy hidden by the filter sends no update.
        val item = (mDisplayedData.firstOrNull {
            it.uniqueIdentifier == buddy.uniqueIdentifier ?: false
        })
        if (item != null) {
            iBuddyTeamsDataProviderListener?.updatedItem(mDisplayedData.indexOf(item));
        }
    }

    private fun calculateAlphabetIndexer(x: IPersonListItem) {
        val itemChar = x.displayName.firstOrNull()?.uppercaseChar().toString()

        if (!alphabetStrings.contains(itemChar)) {
            alphabetStrings.add(itemChar)
            // Because the list is already sorted, the first occurrence of a letter marks the start
            // of its section. For example, the names Adam, Anna and Bob give the letters A and B
            // at positions 0 and 2.
            alphabetPositions += counterSelectionsPosition
        }
        // The counter advances for every item, so it always equals the item's index in the sorted
        // full set.
        counterSelectionsPosition++
    }

    private fun clearIndexerContent() {
        alphabetStrings.clear()
        alphabetPositions.clear()
        counterSelectionsPosition = 0
    }
}
