/*
 * Connects an LDAP directory module to the shared filterable contact list. The provider observes
 * the module weakly. A new query is passed to the module. When the module reports an updated
 * directory list, the provider refilters against the module's current list. LDAP entries can't be
 * deleted or messaged, and no alphabet index is offered.
 */
package com.lanvino.common.controller.contacts.ldap

import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.uireusable.dataprovider.AbstractFilterableListDataProvider
import com.lanvino.common.uireusable.dataprovider.IContactActionDataProvider
import com.lanvino.common.uireusable.dataprovider.IExtendedFilterableDataProvider
import com.lanvino.common.uireusable.datatypes.IPersonListItem

class LdapDataProvider(
    val ldapModule: LdapModule?
) : AbstractFilterableListDataProvider<IPersonListItem>(), IContactActionDataProvider<IPersonListItem>,
    ILdapModuleObserver {

    init {
        // With a null module nothing is attached, so onDirectoryListUpdated is never called and
        // both list methods return an empty list.
        ldapModule?.attachWeakObserver(this)
    }

    override fun onDirectoryListUpdated() {
        refilter()
    }

    override fun filterDataProvider(subFilter: BuddyAvailability?) {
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
        // If the query repeats the last search and rows are already displayed, the rows are only
        // refiltered locally and the loading flag is cleared. Any other query starts a new module
        // search, whose result arrives through onDirectoryListUpdated. A null module makes this
        // comparison fail, so the next two lines run only when a module is present.
        if (query.toString() == ldapModule?.lastSearchedQuery() && mDisplayedData.isNotEmpty()) {
            filterData(query)
            ldapModule.setDataLoading(false)
        } else {
            ldapModule?.setDirectorySearchString(query.toString())
        }
    }

    override fun provideFullDataSet(): List<IPersonListItem> {
        return ldapModule?.ldapList ?: emptyList()
    }

    override fun provideFilteredDataSet(fullDataSet: MutableList<IPersonListItem>, query: String): List<IPersonListItem> {
        // The query isn't applied here. The filtered set is the module's whole current list, the
        // same as the full data set.
        return ldapModule?.ldapList ?: emptyList()
    }

    override fun isDataLoading(): Boolean {
        return ldapModule?.isDataLoading ?: throw NullPointerException()
    }

    override fun removeActiveItem(position: Int) {
        // LDAP contacts can't be removed
    }

    override fun canDeleteActiveItem(position: Int): Boolean {
        return false
    }

    override fun checkIMAvailableForContact(position: Int): Boolean {
        return false
    }

    override fun makeKeyForSendIm(position: Int): String {
        return ""
    }

    override fun getAlphabetPositions(): ArrayList<Int>? {
        return null
    }

    override fun getAlphabetStrings(): Array<String>? {
        return null
    }
}
