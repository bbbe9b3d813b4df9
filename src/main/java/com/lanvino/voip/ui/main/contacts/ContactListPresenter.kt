/*
 * Runs the contacts screen: it turns the view's picks into bundles and events the view acts on. It
 * also relays data-provider callbacks and starts favorite calls. onCreate builds the
 * ContactTabManager, which owns the tabs, the active tab, the sub-filter and every data provider.
 * Most members read through that manager, so nothing else may be called before onCreate. The view
 * reports the chosen tab and row through changedFilterTab and setActiveItemPosition. Active-item
 * methods read the row at mActiveItemPosition from the active provider. Buddy-request and
 * tab-update observers are attached in onCreate and released in onDestroy.
 */
package com.lanvino.voip.ui.main.contacts

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.TextUtils

import com.lanvino.common.analytics.BIAnalytics
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.contacts.buddy.BuddyComparator
import com.lanvino.common.controller.contacts.buddy.BuddyRequest
import com.lanvino.common.controller.contacts.buddy.BuddyRequests
import com.lanvino.common.controller.contacts.buddy.SipBuddy
import com.lanvino.common.controller.contacts.buddy.SipBuddyAccounts
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.favorites.FavoriteDataItem
import com.lanvino.common.controller.presence.IBuddyRequestNumberObserver
import com.lanvino.common.controller.presence.IPresenceMatcher
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.network.INetworkObserver
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.teams.TeamsModule
import com.lanvino.common.uiframework.helpers.ContactTabManager
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.dataprovider.IContactActionDataProvider
import com.lanvino.common.uireusable.dataprovider.IExtendedFilterableDataProvider
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider
import com.lanvino.common.uireusable.datatypes.ContactTabItem
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.common.util.GlobalConstants.EContactsFilterType
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.Participant
import com.lanvino.voip.R

import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList

/**
 * Registers itself as an accounts state observer from onCreate until onDestroy. Both of its
 * callbacks at the end of the class have empty bodies, so subclasses must override them to react.
 */
open class ContactListPresenter : AbstractPresenter(), IAccountsStateObserver {

    /**
     * Sent to the view through firePresenterEvent. ITEM_UPDATED and REMOVED_ACTIVE_ITEM carry a
     * row position. The screen, dialog and IM events carry a Bundle or an item.
     */
    enum class Events : IPresenterEventTypeEnum {
        FILTER_TYPE_CHANGED,
        LIST_UPDATED, ITEM_UPDATED, REMOVED_ACTIVE_ITEM,
        SHOW_TOAST,
        FAVORITE_CALL_OPTION_DIALOG,
        SHOW_CONTACT_EDIT_SCREEN, SHOW_BUDDY_EDIT_SCREEN,
        SHOW_UNDO_ACTION_FOR_REMOVE,
        SETUP_VISIBILITY,
        SETUP_SPINER,
        REINIT_TABS,
        SHOW_DETAILS_SCREEN,
        SHOW_IM_CONVERSATION
    }

    /**
     * Assigned only in onCreate. Reading it earlier, through any getter below, throws
     * UninitializedPropertyAccessException.
     */
    protected open lateinit var mContactTabManager: ContactTabManager
    /**
     * Disposed in onDestroy. logContactsCount also disposes it before resubscribing, so only one
     * count query is live at a time.
     */
    private var mLogContactsCountDisposable: Disposable? = null
    private var mLogFavoritesCountDisposable: Disposable? = null
    /**
     * Holds the REINIT_TABS subscription made in onCreate and disposed in onDestroy.
     */
    private var mUpdatedTabObserver : Disposable? = null

    /**
     * Index of the row the view last selected in the active provider. It stays UNKNOWN_ID (-1)
     * until setActiveItemPosition runs. Every active-item method reads it without a range check.
     */
    protected var mActiveItemPosition: Int = UNKNOWN_ID

    /**
     * Each access reads BriaGraph afresh rather than caching the instance; the four getters below
     * do the same.
     */
    private val buddyRequests: BuddyRequests
        get() {
            return BriaGraph.buddyRequests
        }

    private val teams: TeamsModule
        get() {
            return BriaGraph.teams
        }

    private val buddyComparator: BuddyComparator
        get() {
            return BriaGraph.buddyComparator
        }

    private val sipBuddyAccounts: SipBuddyAccounts
        get() {
            return BriaGraph.sipBuddyAccounts
        }

    private val accounts: IAccounts
        get() {
            return BriaGraph.accounts
        }

    /**
     * Returns the search text stored on the active tab, so each tab keeps its own last query.
     */
    val searchQuery: String get() {
        return mContactTabManager.activeTab.lastSearchString
    }

    /**
     * Attached to the active tab's provider and to the buddy request provider in
     * setupDataProviderSubscription. Because this field holds a strong reference, the weakly
     * attached listener stays alive as long as the presenter does.
     */
    private val iExtendedFilterableDataProviderListener = object : IExtendedFilterableDataProvider {

        override fun onDataLoading() {
        }

        // isEmpty is not used. The view rechecks emptiness through isDataProviderEmpty after
        // SETUP_VISIBILITY. The spinner is rebuilt only while the buddies tab shows requests.
        override fun onDataLoaded(isEmpty: Boolean) {
            firePresenterEvent(Events.LIST_UPDATED)
            firePresenterEvent(Events.SETUP_VISIBILITY)
            if (isRequestSubFilter) {
                firePresenterEvent(Events.SETUP_SPINER)
            }
        }

        // The position goes out as the first event argument, with 0 as the second.
        override fun updatedItem(position: Int?) {
            firePresenterEvent(Events.ITEM_UPDATED, position, 0)
        }

        override fun removedItem(position: Int?) {
            firePresenterEvent(Events.REMOVED_ACTIVE_ITEM, position, 0)
        }

        override fun addedItem() {

        }
    }

    /////////////////////////////////////////LIFECYCLE///////////////////////////////////////////

    @SuppressLint("RxSubscribeOnError")
    override fun onCreate() {
        super.onCreate()

        // Built here, before any observer is attached, because every observer callback below goes
        // through the manager.
        mContactTabManager = ContactTabManager(context,
                mControllers.accounts,
                mControllers.provisioning,
                mObservables.provisioning,
                mControllers.buddy,
                mObservables.buddy,
                BriaGraph.favoritesApi,
                BriaGraph.contactsApi.observable,
                BriaGraph.contactsApi,
                teams,
                buddyComparator,
                sipBuddyAccounts,
                accounts)
        // The observer is attached weakly. The mBuddyRequestNumberObserver field keeps it
        // reachable until onDestroy detaches it.
        buddyRequests.buddyRequestNumberObservable.attachWeakObserver(mBuddyRequestNumberObserver)
        mControllers.accounts.attachStateObserver(this)

        // Each tab-list change from the manager asks the view to rebuild its tabs.
        mUpdatedTabObserver = mContactTabManager.updatedTabObserver.subscribe ({
            firePresenterEvent(Events.REINIT_TABS)
        })

        // Both counts are reported to analytics once per onCreate; each runs on the io scheduler.
        logContactsCount()
        logFavoritesCount()
    }

    /**
     * Undoes onCreate: both observers are detached and the three subscriptions disposed.
     */
    override fun onDestroy() {
        super.onDestroy()
        buddyRequests.buddyRequestNumberObservable.detachObserver(mBuddyRequestNumberObserver)
        mControllers.accounts.detachStateObserver(this)
        mLogContactsCountDisposable?.dispose()
        mLogFavoritesCountDisposable?.dispose()
        mUpdatedTabObserver?.dispose()
    }

    open val allTabs: ArrayList<ContactTabItem> get() {
        // Throws if the manager has no tab list yet.
        return mContactTabManager.allTabList!!
    }

    val dataProvider: IContactActionDataProvider<*>? get() {
        return mContactTabManager.activeDataProvider
    }

    val isDataProviderLoading: Boolean get() {
        // Reads the loading flag through IFilterableDataProvider, so the active provider must
        // implement that interface.
        return (mContactTabManager.activeDataProvider as IFilterableDataProvider<*>).isDataLoading
    }

    val isDataProviderEmpty: Boolean get() {
        return mContactTabManager.activeDataProvider.itemsCount == 0
    }

    open fun viewDetailsScreen() {
        // On the favorites tab a tap starts the call flow instead of opening details.
        if (mContactTabManager.activeTab.tagName === EContactsFilterType.FAVORITES) {
            handleFavoriteView()
        } else {
            showDetailsScreen()
        }
    }

    /** True when the buddies tab shows the requests sub-filter. */
    open val isRequestSubFilter: Boolean get() {
        return (mContactTabManager.subFilterType == mContactTabManager.SUBTYPE_REQUESTS
                && mContactTabManager.activeTab.tagName === EContactsFilterType.BUDDIES)
    }

    protected open fun showDetailsScreen() {
        firePresenterEvent(Events.SHOW_DETAILS_SCREEN, getActiveItemData())
    }

    /**
     * Returns "-1" when the active person's identifier is null or empty. For example, an
     * identifier of "" yields "-1", while "42" yields "42".
     */
    protected fun getActivePersonId(): String {
        return if (!TextUtils.isEmpty(getActivePerson().uniqueIdentifier)) getActivePerson().uniqueIdentifier else (-1).toString()
    }

    protected fun getActivePerson(): IPersonListItem {
        // The cast requires every row of the active provider to be an IPersonListItem.
        // mActiveItemPosition must also be a valid row.
        return mContactTabManager.activeDataProvider.getItemAt(mActiveItemPosition) as IPersonListItem
    }

    /**
     * Fills keys that depend on the active tab; CONTACT_TYPE is always added last. In the buddies
     * requests sub-filter, the bundle gets the BuddyRequest from the request provider at the
     * active position. It also gets the person from the active provider at that same position. A
     * buddy that is neither XMPP nor SIP adds only CONTACT_TYPE.
     */
    open fun getActiveItemData(): Bundle {
        val bundle = Bundle()
        when (mContactTabManager.activeTab.tagName) {
            EContactsFilterType.BUDDIES -> {
                if (isRequestSubFilter) {
                    bundle.putSerializable("REQUEST_BUDDY_ID",
                            mContactTabManager.buddyReqestDataProvider.getItemAt(mActiveItemPosition) as BuddyRequest)
                }
                val person = getActivePerson()
                when (person) {
                    is XmppBuddy -> {
                        bundle.putString("CONTACT_SUB_TYPE", "XMPP")
                        bundle.putString("KEY_BUDDY_ID", person.uniqueIdentifier)
                    }
                    is SipBuddy -> {
                        bundle.putString("CONTACT_SUB_TYPE", "SIP")
                        bundle.putString("CONTACT_ID", person.contactId)
                    }
                }
            }
            EContactsFilterType.CONTACTS -> {
                bundle.putString("CONTACT_ID", getActivePersonId())
            }
            EContactsFilterType.FAVORITES -> {
                bundle.putSerializable(FAVORITE_DATA_ID, getActivePerson() as FavoriteDataItem)
            }
            EContactsFilterType.LDAP -> {
                // LDAP rows have no identifier here, so the row position itself is sent as
                // CONTACT_ID.
                bundle.putString("CONTACT_ID", mActiveItemPosition.toString())
            }
            else -> {
            }
        }
        bundle.putSerializable("CONTACT_TYPE", mContactTabManager.activeTab.tagName)
        return bundle
    }

    fun handleFavoriteView() {
        // ACTION_TYPE_NONE and any unknown action both fall through to the number lookup; only
        // ACTION_TYPE_CALL dials at once.
        val favoriteDataItem = getActivePerson() as FavoriteDataItem
        // 0 asks which number to call, 1 calls the preferred address directly
        when (favoriteDataItem.preferredAction) {
            FavoriteDataItem.ACTION_TYPE_NONE -> {
                // Runs through offloadLightWork because scheduleFavoriteCallOptionsPopup performs
                // a blocking phone-number load.
                offloadLightWork(Runnable {
                    scheduleFavoriteCallOptionsPopup(favoriteDataItem)
                })
            }
            FavoriteDataItem.ACTION_TYPE_CALL -> {
                // A favorite set to call directly must have a preferred address, or this throws.
                val phoneNumber = favoriteDataItem.preferredAddress!!
                directlyCallFavorite(favoriteDataItem, phoneNumber)
            }
            else -> {
                offloadLightWork(Runnable {
                    scheduleFavoriteCallOptionsPopup(favoriteDataItem)
                })
            }
        }
    }

    /**
     * Branches on how many numbers the blocking load returns. Zero shows a toast and one number is
     * dialed at once. With two or more, the favorite and its numbers go to the view in a dialog
     * bundle under KEY_FAVORITE_ITEM and KEY_FAVORITE_NUMBERS.
     */
    private fun scheduleFavoriteCallOptionsPopup(favorite: FavoriteDataItem) {
        val favoritesApi = BriaGraph.favoritesApi
        val fromProvider = favoritesApi.loadPhoneNumbersBlocking(favorite)
        if (fromProvider.isEmpty()) {
            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tFavoriteNoNumbers))
        } else if (fromProvider.size == 1) {
            // With exactly one entry, its secondaryText is the number to dial and must be
            // non-null.
            val phoneNumber = fromProvider[0].secondaryText!!
            directlyCallFavorite(favorite, phoneNumber)
        } else {
            // Sized for the two entries put below.
            val favoriteCallOptionDialogBundle = Bundle(2)
            favoriteCallOptionDialogBundle.putParcelable(KEY_FAVORITE_ITEM, favorite)
            favoriteCallOptionDialogBundle.putParcelableArrayList(KEY_FAVORITE_NUMBERS, fromProvider)
            firePresenterEvent(Events.FAVORITE_CALL_OPTION_DIALOG, favoriteCallOptionDialogBundle)
        }
    }

    /**
     * Passes the dialog's choice through to the favorites API. With rememberChoice set, the API
     * can store the number for later taps.
     */
    fun updateFavoriteCallChoice(favorite: FavoriteDataItem, number: String?,
                                 rememberChoice: Boolean) {
        BriaGraph.favoritesApi.updateFavoriteCallChoice(favorite, number, rememberChoice)
    }

    /**
     * The click is reported before dialing, so analytics count attempts even when the call fails.
     * A false return from phone.call shows the phone controller's last error as a toast.
     */
    fun directlyCallFavorite(favorite: FavoriteDataItem, number: String) {
        val analytics = BIAnalytics.get()
        analytics.reportUIClick("dial-from-Favorites-listing")

        val phone = mControllers.phone
        val callStarted = phone.call(number, null, favorite.name, CallData.ECallType.Generic)
        if (!callStarted) {
            firePresenterEvent(Events.SHOW_TOAST, mControllers.phone.lastError.description)
        }
    }

    fun changedFilterTab(activeTab: EContactsFilterType) {
        // The tab must change first, so the subscription below attaches to the new tab's provider.
        setActiveTab(activeTab)

        // attach listener for DataProvider
        setupDataProviderSubscription()
        firePresenterEvent(Events.FILTER_TYPE_CHANGED)
    }

    /**
     * Detaches the listener from every provider first, so a tab left behind stops firing events.
     * It then attaches to the active tab's provider and starts its load. The request provider is
     * always attached, so request changes still reach the view on any tab.
     */
    fun setupDataProviderSubscription() {
        mContactTabManager.allDataProviders.forEach { dataProvider ->
            dataProvider.detachWeakListenerV2(iExtendedFilterableDataProviderListener)
        }
        mContactTabManager.allTabList?.forEach { item: ContactTabItem ->
            if (item.tagName === mContactTabManager.activeTab.tagName) {
                item.dataProvider.attachWeakListenerV2(iExtendedFilterableDataProviderListener)
                item.dataProvider.initializeLoadingData()
            }
        }

        mContactTabManager.buddyReqestDataProvider.attachWeakListenerV2(iExtendedFilterableDataProviderListener)
    }

    val loadingString: String get() {
        return resources.getString(mContactTabManager.activeTab.loadingStringId)
    }

    val errorDataString: String get() {
        // A tab with remote contacts shows the no-internet message while offline, instead of its
        // own error text.
        if (mContactTabManager.activeTab.hasRemoteContact &&
                !isNetworkConnected) {
            return resources.getString(R.string.tNoInternetConnection)
        } else {
            return resources.getString(mContactTabManager.activeTab.errorDataStringId)
        }
    }

    fun setActiveTab(activeTab: EContactsFilterType) {
        mContactTabManager.setActiveTab(activeTab)
    }

    val activeTab: ContactTabItem get() {
        return mContactTabManager.activeTab
    }

    fun setActiveItemPosition(position: Int) {
        mActiveItemPosition = position
    }

    /**
     * XMPP buddies open the buddy editor. Every other row opens the contact editor with
     * SCREEN_ACTION set to ACTION_EDIT.
     */
    fun viewEditScreen() {
        val contactDetails = getActiveItemData()
        if (getActivePerson() is XmppBuddy) {
            firePresenterEvent(Events.SHOW_BUDDY_EDIT_SCREEN, contactDetails)
        } else {
            contactDetails.putString("SCREEN_ACTION", "ACTION_EDIT")
            firePresenterEvent(Events.SHOW_CONTACT_EDIT_SCREEN, contactDetails)
        }
    }

    open fun deleteActiveItem() {
        mContactTabManager.activeDataProvider.removeActiveItem(mActiveItemPosition)
    }

    /**
     * The favorite ID is the active person ID parsed as an Int. The undo event carries the stored
     * item before removal, so the view can hand it back to undoFavoriteRemove. The list row is
     * removed only on the favorites tab, but the stored favorite is removed on any tab.
     */
    open fun deleteActiveItemFromFavorite() {
        val favoritesApi = BriaGraph.favoritesApi
        val favoriteId = getActivePersonId().toInt()
        val favoriteDataItem = favoritesApi.getFavorite(favoriteId) as FavoriteDataItem

        firePresenterEvent(Events.SHOW_UNDO_ACTION_FOR_REMOVE, favoriteDataItem)
        when (mContactTabManager.activeTab.tagName) {
            EContactsFilterType.FAVORITES -> mContactTabManager.activeDataProvider.removeActiveItem(mActiveItemPosition)
            else -> {
            }
        }
        BriaGraph.favoritesApi.removeFavorite(favoriteId)
    }

    /**
     * Re-adds the item saved by the undo event from deleteActiveItemFromFavorite.
     */
    fun undoFavoriteRemove(favorite: FavoriteDataItem) {
        BriaGraph.favoritesApi.addFavorite(favorite)
    }

    val isContactFavorite: Boolean get() {
        // Looks up by getActivePersonId, so a row without an identifier is checked as "-1".
        return BriaGraph.favoritesApi.isContactFavorite(getActivePersonId())
    }

    val presenceMatcher: IPresenceMatcher? get() {
        return mContactTabManager.activeTab.presenceMatcher
    }

    /**
     * Only stores the text on the active tab; filtering happens in initSearch.
     */
    fun setSearchQuery(searchString: String) {
        mContactTabManager.activeTab.lastSearchString = searchString
    }

    fun initSearch(queryForSearch: String) {
        mContactTabManager.activeDataProvider.filterDataProvider(queryForSearch)
    }

    /**
     * ALL and ONLINE refilter the active provider by availability. The view is told to rebuild
     * only when leaving requests or selecting another sub-filter. For example, requests to online
     * refilters and fires FILTER_TYPE_CHANGED, but all to online only refilters.
     */
    fun setSubFilterType(position: Int) {
        val oldSubFilterType = mContactTabManager.subFilterType

        mContactTabManager.subFilterType = position
        when (position) {
            mContactTabManager.SUBTYPE_ALL, mContactTabManager.SUBTYPE_ONLINE -> {
                mContactTabManager.activeDataProvider.filterDataProvider(switcherAvailabiity(position))

                if (oldSubFilterType == mContactTabManager.SUBTYPE_REQUESTS) {
                    firePresenterEvent(Events.FILTER_TYPE_CHANGED)
                }
            }
            else ->
                firePresenterEvent(Events.FILTER_TYPE_CHANGED)
        }
    }

    /**
     * Any position other than the two known sub-filters maps to All.
     */
    fun switcherAvailabiity(position: Int): BuddyAvailability {
        if (position == mContactTabManager.SUBTYPE_ALL) {
            return BuddyAvailability.All
        } else if (position == mContactTabManager.SUBTYPE_ONLINE) {
            return BuddyAvailability.Online
        }
        return BuddyAvailability.All
    }

    val subFilterType: Int get() {
        return mContactTabManager.subFilterType
    }

    /**
     * Read from the requests themselves: the provider's rows lag a new request until its load is
     * published, and a spinner built in that gap would drop the requests view.
     */
    open val isRequestAvailable: Boolean get() {
        return buddyRequests.buddyRequestsList.isNotEmpty()
    }

    private val mBuddyRequestNumberObserver = object : IBuddyRequestNumberObserver {
        override fun onBuddyRequestNumberChanged(newRequestCount: Int, allRequestsCount: Int) {
            handleBuddyRequestNumberChanged(newRequestCount, allRequestsCount)
        }
    }

    /**
     * Only newRequestCount decides. A count above 0 switches to the buddies tab with the requests
     * sub-filter, and no event is fired here.
     */
    protected open fun handleBuddyRequestNumberChanged(newRequestCount: Int, allRequestsCount: Int) {
        if (newRequestCount > 0) {
            mContactTabManager.setActiveTab(EContactsFilterType.BUDDIES)
            mContactTabManager.subFilterType = mContactTabManager.SUBTYPE_REQUESTS
        }
    }

    fun areRequestsButtonsVisible(): Boolean {
        val requestSubFilter = isRequestSubFilter
        // True only from two requests upward, so the accept-all and decline-all buttons stay
        // hidden for a single request.
        val amountOfRequest = mContactTabManager.buddyReqestDataProvider.itemsCount > 1
        return requestSubFilter && amountOfRequest
    }

    fun acceptAllBuddyRequests() {
        buddyRequests.acceptAllBuddyRequests()
    }

    fun declineAllBuddyRequests() {
        buddyRequests.declineAllBuddyRequests()
    }

    /**
     * Lists the accounts that match AccountsFilter.ACTIVE_IM_NO_HARDWIRED.
     */
    val allBuddyAddableAccounts: MutableList<Account> get() {
        return mControllers.accounts.getAccounts(AccountsFilter.ACTIVE_IM_NO_HARDWIRED)
    }

    val isPresenceStatusOffline: Boolean get() {
        // A missing presence counts as not offline.
        return if (mControllers.presence.presence != null) {
            val status = mControllers.presence.presence!!
            status.isStatusOffline
        } else {
            false
        }
    }

    /**
     * Looks up the contact with a blocking call. An empty result adds nothing, and a null display
     * name becomes an empty string. The success toast appears only when addFavorite returns true.
     */
    fun addContactToFavorite() {
        val contact = BriaGraph.contactsApi.contact.byId(getActivePersonId()).asMaybe().blockingGet()
        contact?.let {
            val id = it.intId
            val name = it.displayName ?: ""
            val photoUri = it.photoUri
            val favorite = FavoriteDataItem.builder(id, name)
                .setImageUri(photoUri)
                .build()
            val favoritesApi = BriaGraph.favoritesApi
            if (favoritesApi.addFavorite(favorite)) {
                firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tFavoriteAddSuccess))
            }
        }
    }

    fun clearAllFavorites(): Boolean {
        return BriaGraph.favoritesApi.clearAllFavorites()
    }

    /**
     * LDAP
     */
    open fun closeDirectoryProcess() =
            BriaGraph.ldapModule?.disconnect()

    /**
     * Both LDAP calls evaluate to null when there is no LDAP module.
     */
    open fun startDirectoryProcess() =
            BriaGraph.ldapModule?.connect()


    val isNetworkConnected: Boolean
        get() {
            // Any connection type other than NONE counts as connected.
            return BriaGraph.networkModule.connectionType !== INetworkObserver.ENetworkType.NONE
        }

    fun canSendImActiveItem(): Boolean {
        // Both checks pass mActiveItemPosition to the active provider, which decides for that row.
        return mContactTabManager.activeDataProvider.checkIMAvailableForContact(mActiveItemPosition)
    }

    fun canDeleteActiveItem(): Boolean {
        return mContactTabManager.activeDataProvider.canDeleteActiveItem(mActiveItemPosition)
    }

    /**
     * Builds a one-element BUDDY_IDS list from the provider's key for the active row. The key is
     * parsed as a Participant to choose CONVERSATION_TYPE.
     */
    fun sendIm() {
        val bundle = Bundle()
        val selectedContactsBuddyId = ArrayList<String>()
        val buddyId = mContactTabManager.activeDataProvider.makeKeyForSendIm(mActiveItemPosition)
        selectedContactsBuddyId.add(buddyId)
        bundle.putStringArrayList("BUDDY_IDS", selectedContactsBuddyId)
        val participantType = Participant(buddyId).type
        // 2 for a SIP participant, 1 otherwise
        val conversationType = if (participantType == Participant.EParticipantType.SIP) 2 else 1
        bundle.putInt("CONVERSATION_TYPE", conversationType)
        Log.d(TAG, "Conversation type: ${bundle.getInt("CONVERSATION_TYPE")}")
        firePresenterEvent(Events.SHOW_IM_CONVERSATION, bundle)
    }

    /**
     * There is no observeOn, so the log and analytics callbacks are not moved to the main thread.
     * A failed count is only logged.
     */
    private fun logContactsCount() {
        mLogContactsCountDisposable?.dispose()
        mLogContactsCountDisposable =
            BriaGraph.contactsApi.count()
                .subscribeOn(Schedulers.io())
                .subscribeBy(
                    onError = {
                        Log.e(TAG, "Get contacts count error", it)
                    },
                    onSuccess = {
                        Log.i(TAG, "Contacts count: $it")
                        val analytics = BIAnalytics.get()
                        analytics.reportContactsCount(it)
                    }
                )
    }

    /**
     * Mirrors logContactsCount for the favorites store, with its own disposable.
     */
    private fun logFavoritesCount() {
        mLogFavoritesCountDisposable?.dispose()
        mLogFavoritesCountDisposable =
            BriaGraph.favoritesApi.count()
                .subscribeOn(Schedulers.io())
                .subscribeBy(
                    onError = {
                        Log.e(TAG, "Get favorites count error", it)
                    },
                    onSuccess = {
                        Log.i(TAG, "Favorites count: $it")
                        val analytics = BIAnalytics.get()
                        analytics.reportFavoritesCount(it)
                    }
                )
    }

    /**
     * Both callbacks are empty, so account registration changes do not update this screen.
     */
    override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {}

    override fun onStateChanged(account: Account, state: ERegistrationState) {}

    companion object {
        private const val TAG = "ContactListPresenter"
        /**
         * Bundle keys shared with the view. FAVORITE_DATA_ID is used by getActiveItemData, and the
         * two KEY_FAVORITE entries by the call-option dialog.
         */
        const val FAVORITE_DATA_ID = "FAVORITE_DATA_ID"
        /**
         * Initial value of mActiveItemPosition before the view picks a row.
         */
        const val UNKNOWN_ID = -1

        const val KEY_FAVORITE_ITEM = "KEY_FAVORITE_ITEM"

        const val KEY_FAVORITE_NUMBERS = "KEY_FAVORITE_NUMBERS"

    }
}
