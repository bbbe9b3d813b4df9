/*
 * Builds and keeps the ordered list of contact tabs, each pairing a filter tag with a presence
 * matcher and a data provider. Construction registers for provisioning and settings notifications,
 * builds one of three tab layouts chosen by feature settings, then creates one buddy-request
 * provider that survives later rebuilds. Callers read the active tab and its provider, switch tabs
 * by tag and toggle tab visibility. A login rebuilds every tab, and IM setting changes recompute
 * buddy-tab visibility and push a signal through the update subject so the screen can refresh.
 * activeTab and the request provider are lateinit, so reading them before construction finishes
 * throws.
 */
package com.lanvino.common.uiframework.helpers

import android.content.Context
import android.net.Uri

import com.lanvino.common.R
import com.lanvino.common.controller.accounts.IAccountsCtrlActions
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.broadworks.BroadworksDataProvider
import com.lanvino.common.controller.contacts.buddy.BuddyComparator
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlEvents
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlObserver
import com.lanvino.common.controller.contacts.buddy.SipBuddyAccounts
import com.lanvino.common.controller.contacts.buddy.v2.BriaTeamsDataProvider
import com.lanvino.common.controller.contacts.buddy.v2.BuddyDataProvider
import com.lanvino.common.controller.contacts.buddy.v2.BuddyRequestDataProvider
import com.lanvino.common.controller.contacts.genband.FriendPresenceMatcher
import com.lanvino.common.controller.contacts.genband.GenbandDirectoryDataProvider
import com.lanvino.common.controller.contacts.genband.GenbandFriendsDataProvider
import com.lanvino.common.controller.contacts.ldap.LdapDataProvider
import com.lanvino.common.controller.contacts.local.ContactsApi
import com.lanvino.common.controller.contacts.local.favorites.FavoriteDataProvider
import com.lanvino.common.controller.contacts.local.favorites.FavoritesApi
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.presence.BuddyPresenceMatcher
import com.lanvino.common.controller.presence.ContactPresenceMatcher
import com.lanvino.common.controller.presence.FavoritePresenceMatcher
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver
import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.controller.provisioning.core.ProvisioningError
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.teams.TeamsModule
import com.lanvino.common.uireusable.dataprovider.ContactDataProviderV2
import com.lanvino.common.uireusable.dataprovider.IContactActionDataProvider
import com.lanvino.common.uireusable.datatypes.ContactTabItem
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.common.util.GlobalConstants
import com.lanvino.common.util.GlobalConstants.EContactsFilterType
import com.lanvino.common.util.IObservable

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

import java.util.ArrayList
import java.util.EnumSet

/**
 * Dependencies are handed on to the data providers and presence matchers built for each tab; the
 * provisioning observable is used only in init to register this manager, so it is not kept as a
 * property.
 */
class ContactTabManager(
    private val context: Context,
    private val iAccountsCtrlActions: IAccountsCtrlActions,
    private val iProvisioningCtrlActions: IProvisioningCtrlActions,
    iProvisioningCtrlObserver: IObservable<IProvisioningCtrlObserver>,
    private val iBuddyCtrlEvents: IBuddyCtrlEvents,
    private val iBuddyCtrlObserver: IObservable<IBuddyCtrlObserver>,
    private val favoritesApi: FavoritesApi,
    private val contactChangedObservable: Observable<Uri>,
    private val contactsApi: ContactsApi,
    private val teams: TeamsModule,
    private val buddyComparator: BuddyComparator,
    private val sipBuddyAccounts: SipBuddyAccounts,
    private val accounts: IAccounts
) : IProvisioningCtrlObserver, ISettingsObserver {

    /**
     * Values stored in subFilterType; of the three, only SUBTYPE_REQUESTS changes behaviour here,
     * by switching activeDataProvider to the buddy-request provider.
     */
    val SUBTYPE_ALL = 0
    val SUBTYPE_ONLINE = 1
    val SUBTYPE_REQUESTS = 2
    /**
     * Settings registered for notification in init; onSettingsChanged acts on FeatureImps and
     * ImPresence only, so the other four reach it without effect.
     */
    private val mObservedSettings = EnumSet.of(
        ESetting.ContactSortOrder,
        ESetting.ContactDisplayOrder,
        ESetting.FeatureImps,
        ESetting.ImPresence,
        ESetting.Sms,
        ESetting.ShowAllContacts)

    /**
     * Emits a bare Any() whenever buddy-tab visibility is recomputed; as a PublishSubject it does
     * not replay, so only subscribers attached before the change receive it.
     */
    val mUpdateTabObserver: PublishSubject<Any> = PublishSubject.create()

    /**
     * Reset to SUBTYPE_ALL by reInit and compared against SUBTYPE_REQUESTS in activeDataProvider.
     */
    var subFilterType = 0
    val updatedTabObserver: PublishSubject<Any>
        get() = mUpdateTabObserver
    /**
     * Insertion order in the initialize methods is the tab order; the property is private and
     * never reassigned, so the null checks below always pass.
     */
    private var tabList: ArrayList<ContactTabItem>? = ArrayList()
    /**
     * Assigned once in init after the tabs are built and not rebuilt by reInit, so the same
     * instance is shared across every tab rebuild.
     */
    private lateinit var mBuddyRequestDataProvider: BuddyRequestDataProvider
    /**
     * Assigned by whichever initialize method runs and changed afterwards only through
     * setActiveTab.
     */
    lateinit var activeTab: ContactTabItem
        private set

    /**
     * Clearing first keeps a rebuild from appending a second copy of every tab. Genband takes
     * precedence over FeatureX when both are on; with neither, the generic layout is built.
     */
    fun initializeTabs() {
        if (tabList != null) {
            tabList?.clear()
        }
        when {
            Settings.get(context).getBool(ESetting.FeatureGenband) -> initializeGenbandTabs()
            Settings.get(context).getBool(ESetting.FeatureX) -> initializeTeamsTabs()
            else -> initializeGenericTabs()
        }
    }

    /**
     * Reads the lateinit request provider, so it throws if called before init has assigned it.
     */
    val buddyReqestDataProvider: BuddyRequestDataProvider
        get() = mBuddyRequestDataProvider

    /**
     * Adds TEAM, CONTACTS, BUDDIES and FAVORITES in that order and makes CONTACTS, the second tab,
     * active. Only the buddies tab gets a computed visibility; the others take the ContactTabItem
     * default.
     */
    private fun initializeTeamsTabs() {
        val xTabTeams = ContactTabItem(
            GlobalConstants.EContactsFilterType.TEAM,
            R.string.tSwitchToTeamTab,
            false,
            true,
            R.string.tContactsLoading,
            R.string.tContactsEmpty,
            presenceMatcher = BuddyPresenceMatcher(context, iBuddyCtrlEvents),
            dataProvider = BriaTeamsDataProvider(iBuddyCtrlEvents, iBuddyCtrlObserver, BriaGraph.teams, buddyComparator, accounts),
            tabIcon = R.drawable.contacts_screen_tab_team,
            isEditable = false)
        if (tabList != null) {
            tabList?.add(xTabTeams)
        }
        val xTabXMPPContacts = ContactTabItem(
            GlobalConstants.EContactsFilterType.CONTACTS,
            R.string.tSwitchToContacts,
            true,
            false,
            R.string.tContactsLoading,
            R.string.tContactsEmpty,
            presenceMatcher = ContactPresenceMatcher(context, iBuddyCtrlEvents),
            dataProvider = ContactDataProviderV2(context,
                contactChangedObservable,
                contactsApi,
                iBuddyCtrlObserver),
            tabIcon = R.drawable.team_tab_contact_selector)
        if (tabList != null) {
            tabList?.add(xTabXMPPContacts)
        }
        val xTabBuddies = ContactTabItem(
            GlobalConstants.EContactsFilterType.BUDDIES,
            R.string.tSwitchToBuddies,
            false,
            true,
            R.string.tBuddiesLoading,
            R.string.tBuddiesEmpty,
            presenceMatcher = BuddyPresenceMatcher(context, iBuddyCtrlEvents),
            dataProvider = BuddyDataProvider(iBuddyCtrlEvents, iBuddyCtrlObserver, sipBuddyAccounts, buddyComparator, teams, accounts),
            isVisibility = calculateForBuddyTabVisibility(),
            tabIcon = R.drawable.team_tab_buddies_selector)
        if (tabList != null) {
            tabList?.add(xTabBuddies)
        }
        val tabFavorites = ContactTabItem(
            GlobalConstants.EContactsFilterType.FAVORITES,
            R.string.tFavorites,
            true,
            false,
            R.string.tContactsLoading,
            R.string.tFavoritesEmpty,
            false,
            FavoritePresenceMatcher(context, iBuddyCtrlEvents),
            FavoriteDataProvider(favoritesApi, iBuddyCtrlObserver),
            isFavorites = true,
            tabIcon = R.drawable.team_tab_favorite_selector,
            isEditable = true)
        if (tabList != null) {
            tabList?.add(tabFavorites)
        }
        activeTab = xTabXMPPContacts
    }

    /**
     * Adds CONTACTS, FRIENDS, DIRECTORY and FAVORITES and makes CONTACTS active. Both Genband data
     * providers dereference BriaGraph.genbandContactModule with !!, so building this layout throws
     * a NullPointerException if that module is null.
     */
    private fun initializeGenbandTabs() {
        val contactsTab = ContactTabItem(
            GlobalConstants.EContactsFilterType.CONTACTS,
            R.string.tSwitchToContacts,
            true,
            false,
            R.string.tContactsLoading,
            R.string.tContactsEmpty,
            presenceMatcher = ContactPresenceMatcher(context, iBuddyCtrlEvents),
            dataProvider = ContactDataProviderV2(context, contactChangedObservable, contactsApi, iBuddyCtrlObserver) as IContactActionDataProvider<IPersonListItem>)
        if (tabList != null) tabList?.add(contactsTab)
        val friendsTab = ContactTabItem(
            GlobalConstants.EContactsFilterType.FRIENDS,
            R.string.tFriends,
            false,
            true,
            R.string.tFriendsLoading,
            R.string.tFriendsEmpty,
            presenceMatcher = FriendPresenceMatcher(context, BriaGraph.genbandContactModule),
            dataProvider = GenbandFriendsDataProvider(BriaGraph.genbandContactModule!!, iBuddyCtrlEvents) as IContactActionDataProvider<IPersonListItem>)
        if (tabList != null) tabList?.add(friendsTab)
        // Directory visibility is fixed at build time: true only when a SIP account exists and its
        // state is Registered; a null account compares unequal and hides the tab. It changes later
        // only through setTabVisibility or a rebuild.
        val sipAccount = iAccountsCtrlActions.getAccount(AccountsFilter.SIP)
        val directoryTab = ContactTabItem(
            GlobalConstants.EContactsFilterType.DIRECTORY,
            R.string.tDirectory,
            false,
            false,
            R.string.tDirectoryLoading,
            R.string.tNoResults,
            dataProvider = GenbandDirectoryDataProvider(BriaGraph.genbandContactModule!!) as IContactActionDataProvider<IPersonListItem>,
            hasSearchFromMenu = true,
            hasRemoteContact = true,
            isFavorites = false,
            isVisibility = sipAccount?.state === ERegistrationState.Registered,
            isEditable = false)
        if (tabList != null) tabList?.add(directoryTab)
        val favoritesTab = ContactTabItem(
            GlobalConstants.EContactsFilterType.FAVORITES,
            R.string.tFavorites,
            true,
            false,
            R.string.tContactsLoading,
            R.string.tFavoritesEmpty,
            false,
            FavoritePresenceMatcher(context, iBuddyCtrlEvents),
            FavoriteDataProvider(favoritesApi, iBuddyCtrlObserver) as IContactActionDataProvider<IPersonListItem>,
            isFavorites = true,
            isEditable = true)
        if (tabList != null) tabList?.add(favoritesTab)
        activeTab = contactsTab
    }

    /**
     * Adds CONTACTS and BUDDIES, then a BROADWORKS directory when BroadWorks is fully enabled,
     * then an LDAP directory when isLdapFeature holds, and FAVORITES last, making CONTACTS active.
     * With both directories on, two tabs share the tDirectory title but carry different tags.
     */
    private fun initializeGenericTabs() {
        val contactsTab = ContactTabItem(
            GlobalConstants.EContactsFilterType.CONTACTS,
            R.string.tSwitchToContacts,
            true,
            false,
            R.string.tContactsLoading,
            R.string.tContactsEmpty,
            presenceMatcher = ContactPresenceMatcher(context, iBuddyCtrlEvents),
            dataProvider = ContactDataProviderV2(context, contactChangedObservable, contactsApi, iBuddyCtrlObserver) as IContactActionDataProvider<IPersonListItem>)
        if (tabList != null) tabList?.add(contactsTab)
        val buddiesTab = ContactTabItem(
            GlobalConstants.EContactsFilterType.BUDDIES,
            R.string.tSwitchToBuddies,
            false,
            true,
            R.string.tBuddiesLoading,
            R.string.tBuddiesEmpty,
            presenceMatcher = BuddyPresenceMatcher(context, iBuddyCtrlEvents),
            dataProvider = BuddyDataProvider(iBuddyCtrlEvents,
                iBuddyCtrlObserver,
                sipBuddyAccounts,
                buddyComparator,
                teams,
                accounts),
            isVisibility = calculateForBuddyTabVisibility())
        if (tabList != null) tabList?.add(buddiesTab)

        if (BriaGraph.broadWorksModule.isBroadworksFullEnabled) {
            // The visibility passed here is always true, because this tab is only built inside the
            // check above.
            val directoryTab = ContactTabItem(
                GlobalConstants.EContactsFilterType.BROADWORKS,
                R.string.tDirectory,
                false,
                false,
                R.string.tContactsLoading,
                R.string.tNoResults,
                dataProvider = BroadworksDataProvider(BriaGraph.broadWorksModule) as IContactActionDataProvider<IPersonListItem>,
                isVisibility = BriaGraph.broadWorksModule.isBroadworksFullEnabled,
                isEditable = false)
            if (tabList != null) tabList?.add(directoryTab)
        }

        if (isLdapFeature) {
            // As with BroadWorks, isVisibility is always true here since the tab exists only when
            // isLdapFeature holds.
            val directoryTab = ContactTabItem(
                GlobalConstants.EContactsFilterType.LDAP,
                R.string.tDirectory,
                false,
                false,
                R.string.tBuddiesLoading,
                R.string.tNoResults,
                dataProvider = LdapDataProvider(BriaGraph.ldapModule) as IContactActionDataProvider<IPersonListItem>,
                hasSearchFromMenu = true,
                hasRemoteContact = false,
                isFavorites = false,
                isVisibility = isLdapFeature,
                isEditable = false)
            if (tabList != null) tabList?.add(directoryTab)
        }
        val tabFavorites = ContactTabItem(
            GlobalConstants.EContactsFilterType.FAVORITES,
            R.string.tFavorites,
            true,
            false,
            R.string.tContactsLoading,
            R.string.tFavoritesEmpty,
            false,
            FavoritePresenceMatcher(context, iBuddyCtrlEvents),
            FavoriteDataProvider(favoritesApi, iBuddyCtrlObserver),
            isFavorites = true,
            isEditable = true)
        if (tabList != null) tabList?.add(tabFavorites)
        activeTab = contactsTab
    }

    /**
     * Example: with the active tag BUDDIES and subFilterType 2 the buddy-request provider is
     * returned; BUDDIES with 0 or 1, or CONTACTS with 2, returns the active tab's own provider.
     */
    val activeDataProvider: IContactActionDataProvider<IPersonListItem>
        get() = if ((activeTab.tagName == GlobalConstants.EContactsFilterType.BUDDIES || activeTab.tagName == GlobalConstants.EContactsFilterType.FRIENDS) &&
            subFilterType == SUBTYPE_REQUESTS) mBuddyRequestDataProvider else activeTab.dataProvider
    /**
     * Returns the live list rather than a copy, so callers see, and can alter, the manager's own
     * tabs.
     */
    val allTabList: ArrayList<ContactTabItem>?
        get() = tabList

    /**
     * Scans every tab and keeps the last match; with no match activeTab stays unchanged. Each
     * layout uses distinct tags, so at most one tab matches.
     */
    fun setActiveTab(activeTab: EContactsFilterType) {
        if (tabList != null) {
            for (curItem in tabList!!) {
                if (curItem.tagName == activeTab) {
                    this.activeTab = curItem
                }
            }
        }
    }


    /**
     * Returns the first tab with this tag, or null when the current layout has none, for example
     * FRIENDS outside the Genband layout.
     */
    fun getContactTabItem(tagName: EContactsFilterType): ContactTabItem? {
        if (tabList != null) {
            for (curItem in tabList!!) {
                if (curItem.tagName == tagName) {
                    return curItem
                }
            }
        }
        return null
    }

    /**
     * Requires both FeatureLdap and LdapEnabled, and is read fresh from Settings on each access
     * rather than cached.
     */
    private val isLdapFeature: Boolean
        private get() = Settings.get(context).getBool(ESetting.FeatureLdap) && Settings.get(context).getBool(ESetting.LdapEnabled)

    /**
     * Sets the flag on every tab with this tag; an absent tag changes nothing. No update signal is
     * emitted here, so notifying the screen is left to the caller, as onSettingsChanged does.
     */
    fun setTabVisibility(tag: EContactsFilterType, value: Boolean) {
        for (tab in allTabList!!) {
            if (tab.tagName == tag) {
                tab.isVisibility = value
            }
        }
    }

    /**
     * Builds a new list on each call: tab providers in tab order, then the buddy-request provider
     * last, so its size is the tab count plus one, for example five for the four Teams tabs.
     */
    val allDataProviders: ArrayList<IContactActionDataProvider<IPersonListItem>>
        get() {
            val tabDataList = ArrayList<IContactActionDataProvider<IPersonListItem>>()
            if (tabList != null) {
                for (curItem in tabList!!) {
                    tabDataList.add(curItem.dataProvider)
                }
            }
            tabDataList.add(mBuddyRequestDataProvider)
            return tabDataList
        }

    /**
     * Only IM feature or presence changes are handled: buddy-tab visibility is recomputed and one
     * signal is emitted. Sort or display order changes are not acted on here, and the tab set
     * itself is not rebuilt.
     */
    override fun onSettingsChanged(changedSettings: Set<ESetting>) {
        if (changedSettings.contains(ESetting.FeatureImps) ||
            changedSettings.contains(ESetting.ImPresence)) {
            setTabVisibility(GlobalConstants.EContactsFilterType.BUDDIES, calculateForBuddyTabVisibility())
            mUpdateTabObserver.onNext(Any())
        }
    }

    /**
     * Starts from the IMPS feature and enabled flags, both of which must be true. Under FeatureX
     * the tab additionally needs either an XMPP setup that is not a lone hardwired account, or a
     * SIP account with IM presence.
     */
    fun calculateForBuddyTabVisibility(): Boolean {
        //Tab's buddy list vis should be connected with imps enabled value
        var showBuddyTab =
            ImpsUtils.isImpsFeatureEnabled() &&
                    ImpsUtils.isImpsEnabled()
        if (Settings.get(context).getBool(ESetting.FeatureX)) {

            //no XMPP account, or only a single hardwired one
            val xmppAccounts = Accounts.get(context).getAccounts(AccountsFilter.XMPP)

            //SIP accounts with IM/presence enabled
            val sipIPresenseAccounts = Accounts.get(context).getAccounts(object : IAccountsFilter {
                override fun pass(account: Account): Boolean {
                    return account.type == EAccountType.Sip &&
                            account.getBool(EAccountSetting.IsIMPresence)
                }
            })
            // True only for exactly one XMPP account marked Hardwired; zero accounts, or two or
            // more, give false.
            val xmppAccountAllHardwired = xmppAccounts.size == 1 && xmppAccounts[0].getBool(EAccountSetting.Hardwired)

            // Worked cases with the base true: one hardwired XMPP account and no IM-presence SIP
            // account gives !(true) || false = false, hidden; adding one such SIP account gives
            // true, shown; two XMPP accounts give !(false || false) = true, shown regardless of
            // SIP.
            showBuddyTab = showBuddyTab &&
                    (!(xmppAccountAllHardwired || xmppAccounts.isEmpty()) || !sipIPresenseAccounts.isEmpty())
        }
        return showBuddyTab
    }

    /**
     * Only the LoggedIn state triggers a rebuild; other state changes are ignored, and no update
     * signal is emitted here.
     */
    override fun onProvisioningStateChanged() {
        if (iProvisioningCtrlActions.loginState === EProvisioningState.LoggedIn) {
            reInit()
        }
    }

    /**
     * Rebuilding resets activeTab to the layout's default tab, then the sub-filter is cleared so a
     * requests view does not carry over; the buddy-request provider is kept.
     */
    fun reInit() {
        initializeTabs()
        subFilterType = SUBTYPE_ALL
    }

    /**
     * Provisioning errors are ignored and the tabs stay as they are.
     */
    override fun onProvisioningError(error: ProvisioningError?) {}

    /**
     * Order matters: initializeTabs assigns activeTab before anything reads it, and the request
     * provider is assigned only afterwards, so nothing in tab building may touch it. The settings
     * observer is attached last, once tabs and provider both exist.
     */
    init {
        iProvisioningCtrlObserver.attachWeakObserver(this)
        initializeTabs()
        val buddyRequests = iBuddyCtrlEvents.buddyRequests
        mBuddyRequestDataProvider = BuddyRequestDataProvider(buddyRequests)
        Settings.get(context).attachWeakObserver(this, mObservedSettings)
    }
}
