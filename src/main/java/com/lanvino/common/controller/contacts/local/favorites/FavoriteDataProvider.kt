/*
 * Supplies favorites to the shared filterable list and keeps them current. Any favorite change
 * from the API, or a buddy list update, triggers a refilter. A SIP buddy's presence change only
 * notifies the listener about the one matching row. Building the full data set also rebuilds an
 * alphabet index of first letters and their starting positions, which the index getters return.
 */
package com.lanvino.common.controller.contacts.local.favorites

import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlObserver
import com.lanvino.common.controller.contacts.buddy.SipBuddy
import com.lanvino.common.uireusable.dataprovider.AbstractFilterableListDataProvider
import com.lanvino.common.uireusable.dataprovider.IContactActionDataProvider
import com.lanvino.common.uireusable.dataprovider.IExtendedFilterableDataProvider
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.common.util.IObservable

class FavoriteDataProvider(private val mFavoritesApi: FavoritesApi, iBuddyObservable: IObservable<IBuddyCtrlObserver>) : AbstractFilterableListDataProvider<IPersonListItem>(),
                                                        FavoritesApiListener,
                                                        IContactActionDataProvider<IPersonListItem>,
                                                        IBuddyCtrlObserver {
    private val alphabetStrings = ArrayList<String>()
    private var counterSelectionsPosition = 0
    private var alphabetPositions: ArrayList<Int>? = ArrayList(20)
    private var iFavorireDataProviderListener: IExtendedFilterableDataProvider? = null

    companion object {
        private const val TAG = "FavoriteDataProviderV2"
    }

    init {
        mFavoritesApi.addListener(this)
        iBuddyObservable.attachWeakObserver(this)
    }

    override fun initializeLoadingData() {
        initialize()
    }

    override fun provideFullDataSet(): MutableList<IPersonListItem> {
        clearIndexerContent()
        val listOfFavorites = ArrayList<IPersonListItem>()
        mFavoritesApi.listOfAllFavorite.forEach {
            // Entries must be non-null, since a null one throws here. Each item goes to the
            // indexer in list order, so the recorded positions match indexes in the returned list.
            listOfFavorites.add(it!!)
            calculateAlphabetIndexer(it)
        }
        return listOfFavorites
    }

    override fun provideFilteredDataSet(fullDataSet: MutableList<IPersonListItem>, query: String): MutableList<IPersonListItem> {
        // The API does the matching. The alphabet index is not rebuilt here, so it keeps
        // describing the full list.
        return mFavoritesApi.getListOfAllFavorite(query).toMutableList()
    }

    override fun filterDataProvider(query: CharSequence) {
        filterData(query)
    }

    override fun filterDataProvider(subFilter: BuddyAvailability) {
        // nothing to do
    }

    override fun onFavoriteUpdated(favorite: FavoriteDataItem) {
        refilter()
    }

    override fun onFavoriteAdded(favorite: FavoriteDataItem) {
        refilter()
    }

    override fun onFavoriteRemoved(favorite: FavoriteDataItem) {
        refilter()
    }

    override fun onFavoritesCleared() {
        refilter()
    }

    override fun removeActiveItem(position: Int) {
        // An item that isn't a FavoriteDataItem is looked up in the API by its identifier parsed
        // as an int. A null or empty key becomes -1, and a non-numeric key throws
        // NumberFormatException. If no favorite is found, nothing is removed.
        var favorite = getItemAt(position) as? FavoriteDataItem?
        if (favorite == null) {
            val key = getItemAt(position)?.uniqueIdentifier
            favorite = mFavoritesApi.getFavorite(if (key.isNullOrEmpty()) -1 else key.toInt())
        }

        favorite?.let {
            mFavoritesApi.removeFavorite(it)
        }
    }

    override fun canDeleteActiveItem(position: Int): Boolean {
        return true
    }

    override fun checkIMAvailableForContact(position: Int): Boolean {
        return false
    }

    override fun makeKeyForSendIm(position: Int): String {
        return ""
    }

    override fun attachWeakListenerV2(iExtendedFilterableDataProvider: IExtendedFilterableDataProvider) {
        attachWeakListener(iExtendedFilterableDataProvider)
        // Besides the weak registration, the latest listener is kept for per-row presence updates.
        // Detaching any listener clears it.
        iFavorireDataProviderListener = iExtendedFilterableDataProvider
    }

    override fun detachWeakListenerV2(iExtendedFilterableDataProvider: IExtendedFilterableDataProvider) {
        detachWeakListener(iExtendedFilterableDataProvider)
        iFavorireDataProviderListener = null
    }

    override fun onBuddyListUpdated() {
        refilter()
    }

    override fun onBuddyPresenceChanged(buddy: Buddy) {
        // Only SIP buddies are matched against favorites.
        if (buddy !is SipBuddy) {
            return
        }

        var foundFavorite: IPersonListItem? = null
        for (t in this.mDisplayedData) {
            if (t.uniqueIdentifier == (buddy.contactId ?: false)) {
                foundFavorite = t
                break
            }
        }

        if (foundFavorite != null) {
            // Only the matched row's index is reported, for example 3 when the buddy's contact is
            // the fourth displayed favorite.
            iFavorireDataProviderListener?.updatedItem(mDisplayedData.indexOf(foundFavorite))
        }

    }

    /**
     * For each new uppercase first letter, this records the position of the first item carrying
     * it. For example, fed "anna", "Alex", "Bob" in order, it gives strings [A, B] and positions
     * [0, 2]. A later "Amy" adds nothing, so items must arrive grouped by letter for the index to
     * match the list.
     */
    fun calculateAlphabetIndexer(x: IPersonListItem?) {
        // A null or empty display name gives the letter "null".
        val firstCharacter = x?.displayName?.firstOrNull()?.let { Character.toUpperCase(it) }
        val strCharacter = firstCharacter.toString()
        if (!alphabetStrings.contains(strCharacter)) {
            alphabetStrings.add(strCharacter)
            alphabetPositions?.add(counterSelectionsPosition)
        }
        counterSelectionsPosition++
    }

    private fun clearIndexerContent() {
        alphabetStrings.clear()
        alphabetPositions?.clear()
        counterSelectionsPosition = 0
    }

    override fun getAlphabetPositions(): ArrayList<Int>? {
        return alphabetPositions
    }

    override fun getAlphabetStrings(): Array<String>? {
        return alphabetStrings.toTypedArray()
    }
}
