/*
 * Keeps the SIP account's personal address book (the friend list) and global directory search
 * results in step with a SOPI client, and tells IGenbandContactModuleObserver listeners when
 * either changes. SIP registration channel events drive the client's lifecycle: Created builds the
 * client, Registered attaches this module as handler and subscribes, and Unregistered or Deleted
 * clear both lists. An address book update event rebuilds mFriendsList, starts presence for buddy
 * entries, then appends the buddy controller's SIP buddies on a computation thread. Presence
 * events from the presence controller are copied onto matching friends. mFriendsList is touched by
 * SDK callbacks, Rx computation threads and UI callers, so most access takes the module's monitor.
 */
package com.lanvino.common.controller.contacts.genband

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import com.lanvino.common.controller.accounts.IAccountsCtrlActions
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannelData
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.accounts.core.registration.channels.sip.ESipRegistrationState
import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlEvents
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlObserver
import com.lanvino.common.controller.im.SipChatParticipantKey
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.controller.presence.BuddyPresence
import com.lanvino.common.controller.presence.IPresenceCtrlEvents
import com.lanvino.common.controller.presence.IPresenceCtrlObserver
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.network.INetworkObserver
import com.lanvino.common.network.NetworkModule
import com.lanvino.common.sdkwrapper.PresenceWatcherSubsClient
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.util.INotificationAction
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate
import com.lanvino.common.util.Utils
import com.counterpath.sdk.SipAccount
import com.counterpath.sdk.SipGenbandSopiApi
import com.counterpath.sdk.SipPresenceCfgApi
import com.counterpath.sdk.handler.SipGenbandSopiHandler
import com.counterpath.sdk.pb.Genbandsopi
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

/**
 * Serves at once as account-state observer, SOPI handler, network observer and buddy observer, and
 * is itself observable. The init block attaches it to all of these sources, so destroy() is the
 * call that detaches it again.
 */
class GenbandContactModule(
    val context: Context,
    val accountCtrlActions: IAccountsCtrlActions,
    val mIPresenceCtrl: IPresenceCtrlEvents,
    val mIPresenceCtrlObserver: IObservable<IPresenceCtrlObserver>,
    val mBuddyCtrl: IBuddyCtrlEvents,
    val mNetworkModule: NetworkModule,
    val mBuddyObserver: IObservable<IBuddyCtrlObserver>,
    val mSipStackManager: SipStackManager) :
    IAccountsStateObserver,
    SipGenbandSopiHandler,
    IObservable<IGenbandContactModuleObserver>,
    INetworkObserver,
    IBuddyCtrlObserver {

    internal val TAG = GenbandContactModule::class.java.simpleName

    //Genband Contact Data object list of Friend items to be stored and retrieved
    internal var mFriendsList: ArrayList<GenbandFriendDataObject>? = null
    /**
     * Last directory search result, sorted. Its contents are replaced in place by
     * onGlobalAddressBookSearchResult and cleared on an empty search string, on network loss and
     * on registration loss. getGenbandDirectoryList hands out this same object, so holders see
     * those changes.
     */
    private var mDirectorySearchData: ArrayList<GenbandFriendDataObject>? = null
    private var mPresenceWatcherSubs: PresenceWatcherSubsClient? = null
    /**
     * Re-read from the account's personal address book setting on each Registered event. Only when
     * it is true does the module subscribe the SOPI handle and set the presence model.
     */
    private var mFriendsEnabled: Boolean = false
    /**
     * This class only ever sets it to true, in initSubscription, when the account has a non-blank
     * presence list URI. Once it is true, a friend's existing presence is kept on subscription
     * instead of being reset to Offline.
     */
    var PRESENCE_LIST_ENABLED: Boolean = false
    /**
     * Handle returned by createClient. It starts at 0 and becomes -1 after destroy(); isSopiDetach
     * treats -1 as detached.
     */
    internal var mSopiHandle: Int = 0
    /**
     * Null until the SIP channel reaches Created. While it is null, subscribing, searching and all
     * address book edits return early.
     */
    internal var mSopiApi: SipGenbandSopiApi? = null
    /**
     * These three fields hold only the latest subscription of each kind, so that destroy() can
     * dispose it. A new call overwrites the previous value.
     */
    private var updateFriendsListWithSipBuddy: Disposable? = null
    private var deleteAddressBookDisposable: Disposable? = null
    private var modifyAddressBookDisposable: Disposable? = null
    /**
     * Only InProgress makes isDirectoryDataLoading() true. A search result, an error event, a
     * missing SOPI API or an empty search string sets this to Finished.
     */
    private var directoryStatusProcess: SearchingStatusProcess = SearchingStatusProcess.Uninitialised

    private enum class SearchingStatusProcess {
        Uninitialised,
        InProgress,
        Finished
    }

    /**
     * Kept in a field because presence registration in init is weak, so the listener must stay
     * reachable for as long as the module is.
     */
    private val mPresenceCtrlObserver = object : IPresenceCtrlObserver {
        override fun onRemoteXmppEndPresenceChanged(remoteAddr: XmppChatParticipantKey?, presence: BuddyPresence) {

        }

        // Parses each friend's softphone into a SIP key and compares it with the remote key. Only
        // buddies take the new presence, and each match fires its own notification, so two friends
        // sharing an address both update.
        override fun onRemoteSipEndPresenceChanged(remoteAddr: SipChatParticipantKey?, presence: BuddyPresence) {
            if (remoteAddr == null || remoteAddr.username.isEmpty() || mFriendsList!!.isEmpty()) {
                return
            }
            // Locks the module rather than this anonymous object, so the loop cannot interleave
            // with the @Synchronized methods that edit or replace mFriendsList.
            synchronized(this@GenbandContactModule) {
                for (friend in mFriendsList!!) {
                    if (remoteAddr == SipChatParticipantKey.tryCreateFromString(friend.softphone) && friend.isBuddy){
                        friend.presence = presence
                        fireOnFriendPresenceChanged(friend)
                    }
                }
            }
        }

    }

    /**
     * The module attaches itself to the accounts controller here and detaches in destroy(). The
     * network, buddy and presence observers are attached weakly.
     */
    init {
        accountCtrlActions.attachStateObserver(this)
        mPresenceWatcherSubs = PresenceWatcherSubsClient.getInstance(mSipStackManager, accountCtrlActions, mBuddyCtrl.buddyRequests)
        // Both lists exist before the network, buddy and presence observers attach, because their
        // callbacks dereference mFriendsList with !!.
        mFriendsList = ArrayList()
        mDirectorySearchData = ArrayList()
        mNetworkModule.attachWeakObserver(this)
        mBuddyObserver.attachWeakObserver(this)
        mIPresenceCtrlObserver.attachWeakObserver(mPresenceCtrlObserver)
    }

    @Synchronized
    fun getFriendList(buddyAvailability: BuddyAvailability): ArrayList<GenbandFriendDataObject>? {
        // Online builds a new list of friends whose presence reports online. A friend with null
        // presence is left out. Example: friends A (Online), B (Offline) and C (no presence) yield
        // [A].
        if (buddyAvailability == BuddyAvailability.Online) {
            return mFriendsList!!.filterTo(ArrayList()) { it.presence?.isStatusOnline == true }
        } else {
            if (!mFriendsList!!.isEmpty())
                // Any other availability sorts the live list in place and returns a copy of it, so
                // callers can iterate it while the module changes its own list.
                mFriendsList!!.sort()
            return ArrayList(mFriendsList!!)
        }
    }

    /**
     * Delegates with All, so it returns a sorted copy.
     */
    fun getFriendList(): ArrayList<GenbandFriendDataObject>? {
        return getFriendList(BuddyAvailability.All)
    }

    /**
     * Frees the SOPI client and sets the handle to -1, so later address book edits stop at
     * isSopiDetach. It disposes any pending Rx work and detaches from all four sources. The friend
     * and directory lists keep their contents.
     */
    fun destroy() {
        mSopiApi?.destroy(mSopiHandle)
        mSopiApi = null
        mSopiHandle = -1
        updateFriendsListWithSipBuddy?.dispose()
        deleteAddressBookDisposable?.dispose()
        modifyAddressBookDisposable?.dispose()

        accountCtrlActions.detachStateObserver(this)
        mNetworkModule.detachObserver(this)
        mBuddyObserver.detachObserver((this))
        mIPresenceCtrlObserver.detachObserver(mPresenceCtrlObserver)
    }

    @SuppressLint("RxLeakedSubscription", "RxSubscribeOnError")

    override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {
        // Reacts only to the SIP channel of SIP accounts. The cast below relies on that channel
        // reporting ESipRegistrationState values.
        if (account.getType() == EAccountType.Sip && channel.channel == ERegistrationChannel.Sip) {
            val sipAccount = account.getChannelData(ERegistrationChannel.Sip).get(ERegistrationChannelData.SdkAccount) as SipAccount
            // Created must come before Registered: a Registered event that arrives while mSopiApi
            // is still null does nothing. Deleted unsubscribes and clears. Unregistered only
            // clears, so the client and its handler remain for the next registration.
            when (state as ESipRegistrationState) {
                ESipRegistrationState.Registered -> subsribeSopiApi(sipAccount, account)
                ESipRegistrationState.Created -> setupConfigurationSopiApi(sipAccount, account)
                ESipRegistrationState.Deleted -> {
                    unSubsribeSopiApi()
                    clearAllCollections()
                }
                ESipRegistrationState.Unregistered -> {
                    clearAllCollections()
                }
                else -> {}
            }
        }
    }

    /**
     * Removes the handler only if it is attached, so a second call does not try to remove it
     * again. It then unsubscribes the handle. The client itself stays until destroy().
     */
    fun unSubsribeSopiApi() {
        if (mSopiApi != null) {
            if (mSopiApi!!.handlers.contains(this)) {
                mSopiApi?.removeHandler((this))
            }
            mSopiApi?.unsubscribe(mSopiHandle)
        }
    }

    fun subsribeSopiApi(sipAccount: SipAccount, account: Account) {
        if (mSopiApi == null) {
            return
        }
        mFriendsEnabled = account.getBool(EAccountSetting.GenbandAccEnablePersonalAddressBook)
        // The contains check means repeated Registered events add this handler only once.
        if (mSopiApi != null && !mSopiApi!!.handlers.contains(this)) {
            mSopiApi?.addHandler(this)
        }
        if (mFriendsEnabled) {
            mSopiApi?.subscribe(mSopiHandle, sipAccount.handle())
            val presenceApi = SipPresenceCfgApi.get(mSipStackManager!!.getSipPhone())
            presenceApi?.setSipPresenceModel(1)
        }
    }

    fun setupConfigurationSopiApi(sipAccount: SipAccount, account: Account) {
        mSopiApi = SipGenbandSopiApi.get(mSipStackManager?.getSipPhone())
        mSopiApi?.setSubscriptionHandler(sipAccount.handle())
        val clientSettings = Genbandsopi.GenbandSopiClientSettings()
        clientSettings.setUsername(account.getStr(EAccountSetting.UserName) + "@" + account.getStr(EAccountSetting.Domain))
        clientSettings.setPassword(account.getStr(EAccountSetting.Password))
        // The HTTP user agent setting is passed only for this one brand name. Other brands leave
        // it unset on the client.
        if (Utils.Build.getBrandName(context) == "GENBAND-BTSpain") {
            clientSettings.setUserAgent(Settings.get(context).getStr(ESetting.HttpUserAgent))
        }
        clientSettings.setServerUrl(account.getStr(EAccountSetting.GenbandAccSopiServer))
        clientSettings.ignoreCertValidation(account.getBool(EAccountSetting.GenbandAccIgnoreSopiCertVerify))
        mSopiHandle = mSopiApi?.createClient(clientSettings)!!
    }

    @SuppressLint("RxSubscribeOnError")
    @Synchronized
    override fun onPersonalAddressBookUpdated(sopApi: SipGenbandSopiApi?, evt: Genbandsopi.GenbandSopiEvents.PersonalAddressBookUpdated?): Int {
        // Each event replaces the whole friend list. The old list object is emptied first, then a
        // new one converted from the event is assigned. Buddy entries then get presence
        // subscriptions, and SIP buddies are appended asynchronously, all under this method's
        // lock.
        mFriendsList!!.clear()
        val addressEntriesList = evt?.addressBookUpdatedEvent?.addressEntriesList
        mFriendsList = GenbandContactDataConversion.getDataObjectList(addressEntriesList, account.getStr(EAccountSetting.UserName) + "@" + account.getStr(EAccountSetting.Domain), true)
        subscribeGdoList(mFriendsList)
        updateFriendsListWithSipBuddies(false)
        return 0
    }

    @SuppressLint("RxSubscribeOnError")
    fun updateFriendsListWithSipBuddies(shouldBeRemoveSipBuddies: Boolean) {
        updateFriendsListWithSipBuddy = Completable.fromRunnable{
            synchronized(this@GenbandContactModule) {
                if (account.getState() == ERegistrationState.Registered) {
                    if (shouldBeRemoveSipBuddies) {
                        mFriendsList!!.removeAll(mFriendsList!!.filter { it.type == GenbandFriendDataObject.ContactType.eSip })
                    }
                    for (persistentBuddy in mBuddyCtrl.allBuddies) {
                        val gdo = GenbandContactDataConversion.getDataObject(persistentBuddy)
                        mFriendsList!!.add(gdo)
                    }
                    fireOnFriendListUpdated()
                }
            }
        }.subscribeOn(Schedulers.computation())
            .subscribe(Action { }, Consumer {
                Log.e(TAG, "updateFriendsListWithSipBuddies error: " + it.message)
                fireOnFriendListUpdated()
            })
    }

    /**
     * A presence list URI decides the effect. With no URI (a real end), presence is cleared and a
     * SIP unsubscribe is sent if the softphone parses. With a URI, no unsubscribe is sent, and
     * presence is cleared only when dueToBG is false. Every SIP contact ends with isSubscribed
     * false.
     */
    internal fun endSubscription(gContactDo: GenbandFriendDataObject, dueToBG: Boolean) {
        if (gContactDo.type === GenbandFriendDataObject.ContactType.eXmpp) { // XMPP addresses should not be managed here
            return
        }

        val realEndSub = TextUtils.isEmpty(account.getStr(EAccountSetting.GenbandPresenceListUri))
        Log.d(TAG, "endSubscription - realEndSub:" + realEndSub + ", addr:" + gContactDo.softphone)

        if (realEndSub || !dueToBG) {
            gContactDo.presence = null
        }
        gContactDo.isSubscribed = false

        val friendChatParticipantKey = SipChatParticipantKey.tryCreateFromString(gContactDo.softphone)
        if (realEndSub && friendChatParticipantKey != null) {
            mIPresenceCtrl!!.sipUnsubscribe(account.getNickname(), friendChatParticipantKey)
        }
    }

    @Synchronized
    private fun subscribeGdoList(gContactToSubscribeList: ArrayList<GenbandFriendDataObject>?) {
        if (gContactToSubscribeList == null || gContactToSubscribeList.isEmpty()) {
            return
        }
        for (gContactDo in gContactToSubscribeList) {
            if (gContactDo.type === GenbandFriendDataObject.ContactType.eXmpp) { // XMPP addresses should not be managed here
                continue
            }
            if (gContactDo.isBuddy && !gContactDo.isSubscribed) {
                initSubscription(gContactDo)
            }
        }
        fireOnFriendListUpdated()
    }

    /**
     * Returns 0 when already subscribed, in presence list mode, for a non-buddy, or after an
     * exception. It returns -1 when the account is not Registered, and 1 after a real subscribe
     * attempt, whether or not it succeeded. Example: a registered buddy with no URI gets Offline
     * presence and then sipSubscribe. On success it is marked subscribed; on failure its presence
     * is nulled. Both cases return 1.
     */
    internal fun initSubscription(gContactDo: GenbandFriendDataObject): Int {
        if (gContactDo.isSubscribed) {
            Log.d(TAG, "Already subscribed - " + gContactDo.displayName)
            return 0
        }
        // Reads the account once, because each access to the property repeats the lookup.
        val account = account
        if (account.getState() !== ERegistrationState.Registered) {
            Log.w(TAG, "initSubscription - account not registered")
            return -1
        }
        val presenceListUri = account.getStr(EAccountSetting.GenbandPresenceListUri)
        Log.d(TAG, "initSubscription - presenceListUri:$presenceListUri, addr:${gContactDo.softphone}, buddy:${gContactDo.isBuddy}, subscribed:${gContactDo.isSubscribed}")
        var realSubscription = true
        // Trimming makes a whitespace-only URI count as blank, so "  " still leads to a real
        // subscription.
        if (presenceListUri != null && presenceListUri.trim { it <= ' ' } != "") {
            PRESENCE_LIST_ENABLED = true
            realSubscription = false
        }

        var isSubscriptionSucces = 0
        if (gContactDo.isBuddy && !gContactDo.isSubscribed) {
            try {
                // In presence list mode, an existing presence is kept. Otherwise the friend always
                // restarts as Offline with an empty note.
                if (!PRESENCE_LIST_ENABLED || gContactDo.presence == null) {
                    gContactDo.presence = BuddyPresence(EPresenceStatus.Offline, "")
                }
                // In presence list mode, no per-contact subscribe is sent; only the flag is set.
                if (!realSubscription) {
                    gContactDo.isSubscribed = true
                    return 0
                }
                val friendChatParticipantKey = SipChatParticipantKey.tryCreateFromString(gContactDo.softphone)
                if (friendChatParticipantKey != null && mIPresenceCtrl!!.sipSubscribe(account, friendChatParticipantKey)) {
                    gContactDo.isSubscribed = true
                } else {
                    gContactDo.presence = null
                    gContactDo.isSubscribed = false
                }
                isSubscriptionSucces = 1
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return isSubscriptionSucces
    }

    /**
     * Requires a SIP account to exist. The !! throws otherwise, and every access repeats the
     * lookup.
     */
    val account: Account
        get() = accountCtrlActions.getAccount(AccountsFilter.SIP)!!

    private val m_observableAdapter = SyncObservableDelegate<IGenbandContactModuleObserver>()

    override fun attachWeakObserver(observer: IGenbandContactModuleObserver) {
        m_observableAdapter.attachWeakObserver(observer)
    }

    override fun detachObserver(observer: IGenbandContactModuleObserver) {
        m_observableAdapter.detachObserver(observer)
    }

    private fun notifyObserver(notification: INotificationAction<IGenbandContactModuleObserver>) {
        m_observableAdapter.notifyObservers(notification)
    }

    /**
     * findLast returns the later of any duplicate entries.
     */
    @Synchronized
    fun getFriendContactByFriendKey(friendKey: String): GenbandFriendDataObject? {
        if (mFriendsList!!.isEmpty() || TextUtils.isEmpty(friendKey)) {
            return null
        }
        return mFriendsList!!.findLast { it.uniqueIdentifier.equals(friendKey) }
    }

    /**
     * SIP buddies are appended after address book entries. So when both share a softphone address,
     * the SIP buddy entry is the one returned.
     */
    @Synchronized
    fun getFriendContactByPrimaryAddress(address: String): GenbandFriendDataObject? {
        return if (mFriendsList!!.isEmpty() || TextUtils.isEmpty(address)) {
            null
        } else mFriendsList!!.findLast { it.softphone.equals(address) }
    }

    /**
     * These SOPI events are not used by this module and return 0 without acting.
     */
    override fun onGetAuthorizedUsers(sopApi: SipGenbandSopiApi?, evt: Genbandsopi.GenbandSopiEvents.GetAuthorizedUsers?): Int {
        return 0
    }

    override fun onGetBannedUsers(sopApi: SipGenbandSopiApi?, evt: Genbandsopi.GenbandSopiEvents.GetBannedUsers?): Int {
        return 0
    }

    override fun onGetPoliteBlockedUsers(sopApi: SipGenbandSopiApi?, evt: Genbandsopi.GenbandSopiEvents.GetPoliteBlockedUsers?): Int {
        return 0
    }

    override fun onPersonalAddressBookGroupsUpdated(sopApi: SipGenbandSopiApi?, evt: Genbandsopi.GenbandSopiEvents.PersonalAddressBookGroupsUpdated?): Int {
        return 0
    }



    /**
     * Runs without the module lock. Results are converted, sorted and copied into the existing
     * list object, so references handed out earlier stay valid. It marks the search Finished and
     * returns the number of rows.
     */
    override fun onGlobalAddressBookSearchResult(sipApi: SipGenbandSopiApi?, evt: Genbandsopi.GenbandSopiEvents.GlobalAddressBookSearchResult?): Int {
        mDirectorySearchData?.clear()
        val userName = account.getStr(EAccountSetting.UserName) + "@" + account.getStr(EAccountSetting.Domain)
        val addressEntriesList = evt?.searchGlobalAddressBookResultEvent?.addressBookEntryList
        val listDo: ArrayList<GenbandFriendDataObject> = GenbandContactDataConversion.getDataObjectList(addressEntriesList, userName, false)
        listDo.sort()
        for (row in listDo) {
            mDirectorySearchData?.add(row)
        }
        directoryStatusProcess = SearchingStatusProcess.Finished
        fireOnDirectorySearchListUpdated()
        return mDirectorySearchData!!.size
    }

    /**
     * Returns null only for a null or empty list. A position outside 0 to size-1 throws
     * IndexOutOfBoundsException.
     */
    fun getDirectoryContactByIndexPosition(position: Int): GenbandFriendDataObject? {
        return if (mDirectorySearchData.isNullOrEmpty()) null else mDirectorySearchData!![position]
    }

    /**
     * True before the first Created event, because mSopiApi is null, and after destroy(), because
     * the handle is -1.
     */
    private fun isSopiDetach(): Boolean {
        return (mSopiHandle == -1 || mSopiApi == null)
    }

    /**
     * The outer lock only covers scheduling. The server delete and the local removal run later on
     * a computation thread, and the removal takes the lock again. On any exception the full
     * address book is re-requested, and its update event rebuilds the list.
     */
    @Synchronized
    @SuppressLint("RxSubscribeOnError")
    fun deleteAddrBookEntry(genbandFriendDataObject: GenbandFriendDataObject) {
        if (isSopiDetach()) {
            return
        }
        deleteAddressBookDisposable = Completable.fromRunnable {
            try {
                Log.d(TAG, "deleteAddrBookEntry " + genbandFriendDataObject.nickName)
                val nickName = genbandFriendDataObject.nickName
                mSopiApi?.deleteAddressBookEntry(mSopiHandle, nickName)
                synchronized(this@GenbandContactModule) { mFriendsList!!.remove(genbandFriendDataObject) }
            } catch (e: Exception) {
                Log.e(TAG, "deleteAddrBookEntry error: " + e.message)
                mSopiApi?.requestAddressBook(mSopiHandle)
            }
        }.subscribeOn(Schedulers.computation())
            .subscribe()
    }

    @Synchronized
    fun addAddressBookEntry(gContactDo: GenbandFriendDataObject) {
        try {
            if (isSopiDetach()) {
                return
            }
            if (TextUtils.isEmpty(gContactDo.nickName)) {
                val fullName = StringBuilder()
                if (gContactDo.firstName != null) {
                    fullName.append(gContactDo.firstName).append(" ")
                }
                if (gContactDo.lastName != null) {
                    fullName.append(gContactDo.lastName)
                }
                gContactDo.nickName = fullName.toString().trim { it <= ' ' }
            }
            if (TextUtils.isEmpty(gContactDo.softphone)) {
                if (!TextUtils.isEmpty(gContactDo.homePhoneNumber)) {
                    gContactDo.softphone = gContactDo.homePhoneNumber
                } else if (!TextUtils.isEmpty(gContactDo.businessPhoneNumber)) {
                    gContactDo.softphone = gContactDo.businessPhoneNumber
                } else if (!TextUtils.isEmpty(gContactDo.mobile)) {
                    gContactDo.softphone = gContactDo.mobile
                }
            } else {
                val bShowUriDomain = Settings.get(context).getBool(ESetting.ShowUriDomain)
                if (bShowUriDomain && !gContactDo.softphone.contains("@")) {
                    gContactDo.softphone = gContactDo.softphone + "@" + account.getStr(EAccountSetting.Domain)
                }
            }
            gContactDo.type = GenbandFriendDataObject.ContactType.ePab
            val addressBookEntry = GenbandContactDataConversion.getAddressBookEntry(gContactDo)
            mSopiApi?.addAddressBookEntry(mSopiHandle, addressBookEntry)
        } catch (e: Exception) {
            Log.e(TAG, "addAddrBookEntry error: $e")
            mSopiApi?.requestAddressBook(mSopiHandle)
        }

    }

    /**
     * nickName goes to the server as its own argument next to the new entry, so it may differ from
     * the object's nickname. Locally, every entry with the same uniqueIdentifier is removed and
     * the new object is appended at the end. Its subscription is then started or ended outside the
     * lock, depending on isBuddy.
     */
    @Synchronized
    @SuppressLint("RxSubscribeOnError")
    fun modifyAddrBookEntry(nickName: String?, genbandFriendDataObject: GenbandFriendDataObject) {
        if (isSopiDetach() || TextUtils.isEmpty(nickName)) {
            Log.e(TAG, "modifyAddrBookEntry error, no genband account")
            return
        }
        modifyAddressBookDisposable = Completable.fromRunnable {
            try {
                Log.d(TAG, "modifyAddrBookEntry " + genbandFriendDataObject.nickName)
                val addressBookEntry = GenbandContactDataConversion.getAddressBookEntry(genbandFriendDataObject)
                mSopiApi?.updateAddressBookEntry(mSopiHandle, nickName, addressBookEntry)
                synchronized(this@GenbandContactModule) {
                    mFriendsList?.let { friends ->
                        friends.removeAll { it.uniqueIdentifier == genbandFriendDataObject.uniqueIdentifier }
                        friends.add(genbandFriendDataObject)
                    }
                }
                if (genbandFriendDataObject.isBuddy) {
                    initSubscription(genbandFriendDataObject)
                } else {
                    endSubscription(genbandFriendDataObject, false)
                }
            } catch (e: Exception) {
                Log.e(TAG, "modifyAddrBookEntry error: " + e.message)
                mSopiApi?.requestAddressBook(mSopiHandle)
            }
        }.subscribeOn(Schedulers.computation())
            .subscribe()
    }

    /**
     * Returns the live list, not a copy as getFriendList does.
     */
    fun getGenbandDirectoryList(): ArrayList<GenbandFriendDataObject>? {
        return mDirectorySearchData
    }

    fun isDirectoryDataLoading(): Boolean {
        return directoryStatusProcess === SearchingStatusProcess.InProgress
    }


    /**
     * An empty string clears the results. A missing SOPI API keeps the previous results but still
     * ends loading. Otherwise the search is marked InProgress until
     * onGlobalAddressBookSearchResult or onError sets Finished.
     */
    fun setDirectorySearchString(searchString: String) {
        if (TextUtils.isEmpty(searchString)) {
            directoryStatusProcess = SearchingStatusProcess.Finished
            mDirectorySearchData?.clear()
            fireOnDirectorySearchListUpdated()
            return
        }
        if (mSopiApi == null) {
            directoryStatusProcess = SearchingStatusProcess.Finished
            fireOnDirectorySearchListUpdated()
            return
        }
        directoryStatusProcess = SearchingStatusProcess.InProgress
        mSopiApi?.searchGlobalDirectory(mSopiHandle, searchString, 100)
    }

    /**
     * Fires only the friend list notification. onNetworkDisconnected adds the directory one
     * itself.
     */
    @Synchronized
    private fun clearAllCollections() {
        mDirectorySearchData?.clear()
        mFriendsList?.clear()
        fireOnFriendListUpdated()
    }

    @SuppressLint("RxSubscribeOnError", "RxLeakedSubscription", "CheckResult")
    fun calculateIsAlreadyFriend(softphone: String): Single<GenbandFriendDataObject> {
        return Observable.fromIterable(synchronized(this) { ArrayList(mFriendsList!!) })
            .filter { it.softphone.equals(softphone, ignoreCase = true) }
            .firstOrError()
            .subscribeOn(Schedulers.computation())
    }

    override fun onNetworkConnected(conType: INetworkObserver.ENetworkType, cellType: INetworkObserver.EMobileType) {}

    override fun onNetworkDisconnected() {
        clearAllCollections()
        fireOnDirectorySearchListUpdated()
    }

    /**
     * Passes true so that the SIP entries from the previous buddy list are replaced instead of
     * added to.
     */
    override fun onBuddyListUpdated() {
        updateFriendsListWithSipBuddies(true)
    }

    override fun onBuddyPresenceChanged(buddy: Buddy) {}

    /**
     * Any SOPI error ends an in-progress directory search, whatever request caused it. Address
     * book errors do nothing else here.
     */
    override fun onError(se: SipGenbandSopiApi?, evt: Genbandsopi.GenbandSopiEvents.onErrorEvent?): Int {
        if (directoryStatusProcess === SearchingStatusProcess.InProgress) {
            directoryStatusProcess = SearchingStatusProcess.Finished
            fireOnDirectorySearchListUpdated()
        }
        return 0
    }

    /**
     * Registration is handled through onChannelStateChanged instead.
     */
    override fun onStateChanged(account: Account, state: ERegistrationState) {
    }

    private fun fireOnDirectorySearchListUpdated() {
        notifyObserver(INotificationAction { it.onDirectoryContactListUpdated() })
    }

    private fun fireOnFriendListUpdated() {
        notifyObserver(INotificationAction { it.onFriendListUpdated() })
    }

    /**
     * The notification carries the friend object held in mFriendsList. From the presence callback,
     * it fires while the module lock is held.
     */
    private fun fireOnFriendPresenceChanged(genbandFriendDataObject: GenbandFriendDataObject) {
        notifyObserver(INotificationAction { it.onFriendPresenceChanged(genbandFriendDataObject) })
    }

}
