/*
 * Adapts the module's directory search results to the shared filterable list. It registers itself
 * as a weak observer of the module when constructed, and refilters whenever the module reports a
 * directory update. Search text is handed to the module and not matched locally, so the full and
 * filtered data sets are the same module list. Alphabet indexing, deletion and IM are all switched
 * off for directory entries.
 */
package com.lanvino.common.controller.contacts.genband

import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.uireusable.dataprovider.AbstractFilterableListDataProvider
import com.lanvino.common.uireusable.dataprovider.IContactActionDataProvider
import com.lanvino.common.uireusable.dataprovider.IExtendedFilterableDataProvider
import com.lanvino.common.uireusable.datatypes.IPersonListItem

class GenbandDirectoryDataProvider(
    val genbandContactModule: GenbandContactModule
) : AbstractFilterableListDataProvider<IPersonListItem>(), IContactActionDataProvider<IPersonListItem>,
    IGenbandContactModuleObserver {

    init {
        // Registering in init means each instance starts receiving module callbacks as soon as it
        // is constructed.
        genbandContactModule.attachWeakObserver(this)
    }

    override fun attachWeakListenerV2(iExtendedFilterableDataProvider: IExtendedFilterableDataProvider) {
        attachWeakListener(iExtendedFilterableDataProvider)
    }

    override fun detachWeakListenerV2(iExtendedFilterableDataProvider: IExtendedFilterableDataProvider) {
        detachWeakListener(iExtendedFilterableDataProvider)
    }

    override fun initializeLoadingData() {
        initialize()
    }

    override fun filterDataProvider(query: CharSequence) {
        // Only the module receives the query. This provider never compares names itself.
        genbandContactModule.setDirectorySearchString(query.toString())
    }

    /**
     * Availability sub-filters are ignored, so directory results never depend on presence.
     */
    override fun filterDataProvider(subFilter: BuddyAvailability?) {
        //no filter for directory so nothing todo
    }

    /**
     * Returning null for both alphabet methods means directory lists get no letter index.
     */
    override fun getAlphabetPositions(): ArrayList<Int>? {
        return null
    }

    override fun getAlphabetStrings(): Array<String>? {
        return null
    }

    override fun provideFullDataSet(): List<IPersonListItem> {
        return genbandContactModule.getGenbandDirectoryList()!!
    }

    override fun provideFilteredDataSet(fullDataSet: List<IPersonListItem>, query: String): List<IPersonListItem> {
        //the contact module applies the search string, so just send whole list
        return genbandContactModule.getGenbandDirectoryList()!!
    }

    override fun isDataLoading(): Boolean {
        return genbandContactModule.isDirectoryDataLoading()
    }

    override fun canDeleteActiveItem(position: Int): Boolean {
       return false
    }

    override fun removeActiveItem(position: Int) {
        //no single item deletion here
    }

    override fun makeKeyForSendIm(position: Int): String {
        // An empty key together with the false result below means sending an IM is never offered
        // from the directory.
        return ""
    }

    override fun checkIMAvailableForContact(position: Int): Boolean {
        return false
    }

    override fun onFriendListUpdated() {
        //not needed here
    }

    override fun onFriendPresenceChanged(genbandFriendDataObject: GenbandFriendDataObject?) {
        //not needed here
    }

    override fun onDirectoryContactListUpdated() {
        // The only module event that reloads this list.
        refilter()
    }
}
