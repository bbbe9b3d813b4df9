/*
 * Adapts the BroadWorks contact list held by BroadworksModule into a filterable list data
 * provider. It registers as a weak observer of the module when constructed, and each contact-list
 * update triggers a refilter. Whenever the full data set is requested, it rebuilds the alphabet
 * index by walking the module's list in order, recording each first-letter key and where it first
 * appears. Filtering matches the query against first and last names.
 */
package com.lanvino.common.controller.broadworks

import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.uireusable.dataprovider.AbstractFilterableListDataProvider
import com.lanvino.common.uireusable.dataprovider.FilterQueryMatcher
import com.lanvino.common.uireusable.dataprovider.IContactActionDataProvider
import com.lanvino.common.uireusable.dataprovider.IExtendedFilterableDataProvider
import com.lanvino.common.uireusable.datatypes.IPersonListItem

class BroadworksDataProvider(val broadworksModule: BroadworksModule) : AbstractFilterableListDataProvider<IPersonListItem>(),
    IContactActionDataProvider<IPersonListItem>, IBroadworksObserver {
    /**
     * Index of the next item to be indexed in the current full list; reset to 0 by
     * clearIndexerContent.
     */
    private var counterSelectionsPosition = 0
    private var iBuddyDataProviderListener: IExtendedFilterableDataProvider? = null
    private val alphabetStrings: ArrayList<String> = ArrayList()
    /**
     * Parallel to alphabetStrings: entry i is the list index where key i first appears, e.g.
     * "Anna", "Adam", "Bob" give keys [A, B] and positions [0, 2].
     */
    private var alphabetPositions: ArrayList<Int>? = ArrayList(20)


    init {
        broadworksModule.attachWeakObserver( this )
    }

    override fun initializeLoadingData() {
        initialize()
    }

    override fun provideFullDataSet(): MutableList<IPersonListItem> {
        // The index is cleared before it is rebuilt because calculateAlphabetIndexer only appends;
        // without this the position counter would continue from the previous list's size.
        clearIndexerContent()
        val list = broadworksModule.getFullData()
        list.forEach {
            calculateAlphabetIndexer(it)
        }
        return list as MutableList<IPersonListItem>
    }

    /**
     * Adds the upper-cased first letter of the item's display name to alphabetStrings (if not yet present)
     * and stores the current position in alphabetPositions.
     */
    fun calculateAlphabetIndexer(x: IPersonListItem?) {
        // A null item or empty display name turns into the key "null", so such items share one
        // "null" section.
        var key = x?.displayName?.firstOrNull()?.uppercaseChar().toString()
        // Only the first occurrence of a key is recorded, so items with that letter later in the
        // list fall under the earlier position.
        if (!alphabetStrings.contains(key)) {
            alphabetStrings.add(key)
            alphabetPositions?.add(counterSelectionsPosition)
        }
        counterSelectionsPosition++
    }

    override fun provideFilteredDataSet(fullDataSet: List<IPersonListItem>, query: String): MutableList<IPersonListItem> {
        val matcher = FilterQueryMatcher(query)
        val filtered = fullDataSet.filter { item: IPersonListItem ->
            matcher.isMatch(item.firstName, item.lastName)
        }
        return filtered.toMutableList()
    }

    /**
     * The base-class registration happens first, and the listener is also kept as the single
     * extended listener; a later attach replaces it.
     */
    override fun attachWeakListenerV2(iExtendedFilterableDataProvider: IExtendedFilterableDataProvider) {
        attachWeakListener(iExtendedFilterableDataProvider)
        iBuddyDataProviderListener = iExtendedFilterableDataProvider
    }

    override fun detachWeakListenerV2(iExtendedFilterableDataProvider: IExtendedFilterableDataProvider) {
        detachWeakListener(iExtendedFilterableDataProvider)
        // The stored listener is cleared whichever listener is passed in.
        iBuddyDataProviderListener = null
    }

    override fun filterDataProvider(buddyAvailability: BuddyAvailability) {
        // not supported
    }

    override fun filterDataProvider(query: CharSequence) {
        filterData(query)
    }

    override fun removeActiveItem(position: Int) {

    }

    override fun canDeleteActiveItem(position: Int): Boolean {
        return false
    }

    override fun checkIMAvailableForContact(position: Int): Boolean {
        return true
    }

    override fun makeKeyForSendIm(position: Int): String {
        // An empty string is returned when no item exists at the position.
        return getItemAt(position)?.uniqueIdentifier ?: ""
    }

    override fun getAlphabetPositions(): ArrayList<Int>? {
        return alphabetPositions
    }

    override fun getAlphabetStrings(): Array<String> {
        return alphabetStrings.toTypedArray()
    }

    private fun clearIndexerContent() {
        alphabetStrings?.clear()
        alphabetPositions?.clear()
        counterSelectionsPosition = 0
    }

    override fun onBWContactListUpdated() {
        refilter()
    }


}
