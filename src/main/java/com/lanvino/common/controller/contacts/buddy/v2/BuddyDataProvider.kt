/*
 * Supplies the contact list's buddy rows and acts on them. It takes every buddy from the buddy
 * controller, drops team buddies and those outside the current availability filter, sorts them,
 * and builds an alphabet index as it goes. The index is cleared and rebuilt on every full-data
 * build and is not rebuilt for text queries, so its positions refer to the unqueried list. The
 * provider observes the buddy controller and refilters on list updates, and on presence changes
 * while the Online filter is active. Removal, IM checks and delete checks branch on whether an
 * item is a SIP or an XMPP buddy.
 */
package com.lanvino.common.controller.contacts.buddy.v2

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.buddy.accept
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.BuddyComparator
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlEvents
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlObserver
import com.lanvino.common.controller.contacts.buddy.SipBuddy
import com.lanvino.common.controller.contacts.buddy.SipBuddyAccounts
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.teams.TeamsModule
import com.lanvino.common.uireusable.dataprovider.AbstractFilterableListDataProvider
import com.lanvino.common.uireusable.dataprovider.FilterQueryMatcher
import com.lanvino.common.uireusable.dataprovider.IContactActionDataProvider
import com.lanvino.common.uireusable.dataprovider.IExtendedFilterableDataProvider
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log

import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class BuddyDataProvider constructor(
        private val buddyCtrl: IBuddyCtrlEvents,
        private val buddyObservable: IObservable<IBuddyCtrlObserver>,
        private val sipBuddyAccounts: SipBuddyAccounts,
        private val buddyComparator: BuddyComparator,
        private val teams: TeamsModule,
        private val accounts: IAccounts
) : AbstractFilterableListDataProvider<IPersonListItem>(), IBuddyCtrlObserver, IContactActionDataProvider<IPersonListItem> {

    private val TAG = "BuddyDataProvider"
    /**
     * Stored alongside the base class's listener registration so that presence changes can notify
     * a single row; cleared on detach.
     */
    private var iBuddyDataProviderListener: IExtendedFilterableDataProvider? = null
    /**
     * Read by provideFullDataSet; filterDataProvider(BuddyAvailability) changes it and refilters.
     */
    var buddyFilterType = BuddyAvailability.All
    private val alphabetStrings = ArrayList<String>()
    /**
     * Parallel to alphabetStrings: entry i is the list position of the first item whose initial is
     * alphabetStrings[i].
     */
    private var alphabetPositions: ArrayList<Int>? = ArrayList(20)
    /**
     * Number of items indexed since the last clear, which is the position the next item will take.
     */
    private var counterSelectionsPosition = 0

    init {
        buddyObservable.attachWeakObserver(this)
    }

    override fun initializeLoadingData() {
        initialize()
    }

    override fun provideFullDataSet(): List<IPersonListItem> {
        // calculateAlphabetIndexer only appends, so without this clear entries from earlier builds
        // would pile up.
        clearIndexerContent()
        // Example: if the sorted names are alice, Bob, bea, Carl, the index becomes strings [A, B,
        // C] and positions [0, 1, 3]; bea adds nothing because B is already present.
        return buddyCtrl.allBuddies
                .filter { !teams.isBuddyFromTeam(it) }
                .filter { accept(buddyFilterType, it) }
                .sortedWith(buddyComparator)
                .onEach { calculateAlphabetIndexer(it) }
                .toList()
    }

    /**
     * Records the list position of the first item for each upper-cased initial letter.
     */
    fun calculateAlphabetIndexer(x: IPersonListItem?) {
        // A null item, null display name or empty display name gives a null character, which is
        // stored as the string "null".
        val alphabetCharacter = x?.displayName?.firstOrNull()?.uppercaseChar()
        // Only the first item with a given initial is recorded, and the counter still advances for
        // every item.
        if (!alphabetStrings.contains(alphabetCharacter.toString())) {
            alphabetStrings.add(alphabetCharacter.toString())
            alphabetPositions?.add(counterSelectionsPosition)
        }
        counterSelectionsPosition++
    }

    override fun provideFilteredDataSet(fullDataSet: List<IPersonListItem>, query: String): List<IPersonListItem> {
        // Every item is cast to Buddy, so a non-Buddy item would throw. The match uses first name,
        // last name and IM address, not the display name.
        FilterQueryMatcher(query).also { qm ->
            return fullDataSet.filter { buddy ->
                buddy as Buddy
                qm.isMatch(buddy.firstName, buddy.lastName, buddy.imAddress)
            }.toMutableList()
        }
    }

    override fun removeActiveItem(position: Int) {
        // Items that are not a Buddy are ignored. SIP buddies are deleted through the contacts API
        // on the IO scheduler, with errors only logged; other buddies go to the buddy controller.
        if (itemsCount >= position) {
            (getItemAt(position) as? Buddy)?.let {
                when (it) {
                    is SipBuddy ->
                        BriaGraph.contactsApi.removeContact(it.contactId)
                            .subscribeOn(Schedulers.io())
                            .subscribeBy(onError = { e -> Log.e(TAG, "ContactsApi error", e) })
                    else -> buddyCtrl.removeBuddy(it)
                }
            }
        }
    }

    override fun onBuddyListUpdated() {
        refilter()
    }

    override fun onBuddyPresenceChanged(buddy: Buddy) {
        // Rows are matched by uniqueIdentifier, and only a displayed row is notified. Under the
        // Online filter, a presence change can add or remove the buddy, so the whole list is
        // refiltered.
        val i = mDisplayedData.indexOfFirst { it.uniqueIdentifier == buddy.uniqueIdentifier }
        if (i >= 0) iBuddyDataProviderListener?.updatedItem(i)
        if (buddyFilterType == BuddyAvailability.Online) refilter()
    }

    override fun attachWeakListenerV2(iExtendedFilterableDataProvider: IExtendedFilterableDataProvider) {
        attachWeakListener(iExtendedFilterableDataProvider)
        iBuddyDataProviderListener = iExtendedFilterableDataProvider
    }

    override fun detachWeakListenerV2(iExtendedFilterableDataProvider: IExtendedFilterableDataProvider) {
        detachWeakListener(iExtendedFilterableDataProvider)
        // Clears the stored listener whichever listener is passed.
        iBuddyDataProviderListener = null
    }

    override fun filterDataProvider(query: CharSequence) {
        filterData(query)
    }

    override fun filterDataProvider(buddyAvailability: BuddyAvailability) {
        buddyFilterType = buddyAvailability
        refilter()
    }

    /**
     * Returns an empty key when there is no item at the position.
     */
    override fun makeKeyForSendIm(position: Int) = getItemAt(position)?.uniqueIdentifier ?: ""
    
    override fun checkIMAvailableForContact(position: Int): Boolean {
        // XMPP buddies always allow IM. SIP buddies allow it only when a registered account exists
        // for their server. Any other item type throws.
        return when (val item = getItemAt(position)) {
            null -> false
            is XmppBuddy -> true
            is SipBuddy -> sipBuddyAccounts
                .findRegisteredAccountForServer(item.key.server)
                .hasValue
            else -> throw RuntimeException("Unexpected buddy type")
        }
    }

    override fun getAlphabetPositions() : ArrayList<Int>? {
        // Returns the live field, while getAlphabetStrings returns a fresh array copy.
        return alphabetPositions
    }

    override fun getAlphabetStrings(): Array<String> {
        return alphabetStrings.toTypedArray()
    }

    private fun clearIndexerContent() {
        alphabetStrings.clear()
        alphabetPositions?.clear()
        counterSelectionsPosition = 0
    }

    override fun canDeleteActiveItem(position: Int): Boolean {
        // An XMPP buddy is deletable only if its account is Registered; a missing account gives a
        // null state and so false. SIP and other buddies are always deletable.
        return when (val item = getItemAt(position)) {
            null -> false
            is XmppBuddy -> {
                val acc = accounts.getAccount(item.key.accountIdentifier)
                acc?.state == ERegistrationState.Registered
            }
            else -> true
        }
    }
}
