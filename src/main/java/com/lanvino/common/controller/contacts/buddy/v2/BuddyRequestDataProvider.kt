/*
 * Exposes pending buddy requests as a list data provider with no filtering, alphabet index or item
 * actions. The full data set is the request list held by BuddyRequests, and any text query returns
 * that list unchanged. Whenever the request-count observable fires, the provider refilters, which
 * reloads the list from buddyRequests. The action and index methods are fixed stubs that return
 * false, an empty string or null, and the filter and remove methods do nothing.
 */
package com.lanvino.common.controller.contacts.buddy.v2

import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.contacts.buddy.BuddyRequests
import com.lanvino.common.controller.presence.IBuddyRequestNumberObserver
import com.lanvino.common.uireusable.dataprovider.AbstractFilterableListDataProvider
import com.lanvino.common.uireusable.dataprovider.IContactActionDataProvider
import com.lanvino.common.uireusable.dataprovider.IExtendedFilterableDataProvider
import com.lanvino.common.uireusable.datatypes.IPersonListItem

class BuddyRequestDataProvider (private val buddyRequests: BuddyRequests) : AbstractFilterableListDataProvider<IPersonListItem>(), IContactActionDataProvider<IPersonListItem> {

    private val mBuddyRequestNumberObserver = object : IBuddyRequestNumberObserver {
        // Both counts are ignored; any change simply triggers a refilter.
        override fun onBuddyRequestNumberChanged(newRequestCount: Int,allRequestsCount: Int) {
            refilter()
        }
    }

    init {
        buddyRequests.buddyRequestNumberObservable.attachWeakObserver(mBuddyRequestNumberObserver)
    }

    override fun provideFullDataSet(): List<IPersonListItem> {
        // Hands back the list object held by buddyRequests, without copying or sorting it.
        return buddyRequests.buddyRequestsList
    }

    override fun provideFilteredDataSet(fullDataSet: MutableList<IPersonListItem>, query: String): MutableList<IPersonListItem> {
        // The query is ignored, so every request stays visible.
        return fullDataSet
    }

    override fun initializeLoadingData() {
        initialize()
    }

    override fun attachWeakListenerV2(iExtendedFilterableDataProvider: IExtendedFilterableDataProvider) {
        attachWeakListener(iExtendedFilterableDataProvider)
    }

    override fun detachWeakListenerV2(iExtendedFilterableDataProvider: IExtendedFilterableDataProvider) {
        detachWeakListener(iExtendedFilterableDataProvider)
    }

    /**
     * Requests cannot be removed here, so canDeleteActiveItem reports false.
     */
    override fun removeActiveItem(position: Int) {}
    override fun makeKeyForSendIm(position: Int): String {
        return ""
    }
    override fun canDeleteActiveItem(position: Int)  = false
    override fun checkIMAvailableForContact(position: Int) = false
    /**
     * Returns null rather than an empty list, unlike the buddy provider.
     */
    override fun getAlphabetPositions(): ArrayList<Int>? {
        return null
    }
    override fun getAlphabetStrings(): Array<String>? {
        return null
    }

    override fun filterDataProvider(query: CharSequence) {}
    /**
     * The availability sub-filter has no effect on requests.
     */
    override fun filterDataProvider(subFilter: BuddyAvailability?) {}
}
