/*
 * Keeps the app's buddy lists in memory: SIP buddies are built from contacts that have an
 * extension, and XMPP buddies come from the XMPP roster, from vCards and from a per-owner local
 * database. Roster callbacks, vCard callbacks, account, settings, billing, migration and
 * permission events all feed these maps through this controller. Database access and most roster
 * work run on one single-thread executor, so those tasks run in submission order. Every list
 * change goes through one subject that is debounced before observers hear of it, while presence
 * changes reach observers at once. The start, ready and destroy callbacks must come in that order,
 * because later steps use fields that onStartCtrl sets.
 */
package com.lanvino.common.controller.contacts.buddy

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.text.TextUtils

import com.lanvino.common.controller.IController
import com.lanvino.common.controller.RCtrlBase
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp.EXmppRegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp_jsonproxy.EXmppProxyRegistrationState
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.billing.IBillingCtrlObserver
import com.lanvino.common.controller.buddy.XmppBuddyObservables
import com.lanvino.common.controller.contacts.buddy.repository.XmppBuddyLocalDbRepository
import com.lanvino.common.controller.contacts.buddy.repository.XmppBuddyRepository
import com.lanvino.common.controller.contacts.local.data.ContactsDB
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.SipChatParticipantKey
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.controller.im.chatroom.getUserAtDomain
import com.lanvino.common.controller.migrate.IMigrateCtrlObserver
import com.lanvino.common.controller.migrate.MigrateImport
import com.lanvino.common.controller.presence.BuddyPresence
import com.lanvino.common.controller.presence.IPresenceCtrlEvents
import com.lanvino.common.controller.presence.IPresenceCtrlObserver
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus
import com.lanvino.common.controller.provisioning.core.Provisioning
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.permission.PermissionsObservable
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.ICallable
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.Optional
import com.lanvino.common.util.SyncObservableDelegate
import com.lanvino.common.util.executeSafe
import com.lanvino.common.xmpp.BareJid
import com.lanvino.common.xmpp.XmppSubscriptionState
import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppAccountJsonApiProxy
import com.counterpath.sdk.XmppApiRoster
import com.counterpath.sdk.XmppApiVCard
import com.counterpath.sdk.XmppRoster
import com.counterpath.sdk.XmppVCard
import com.counterpath.sdk.handler.XmppRosterHandler
import com.counterpath.sdk.handler.XmppRosterJsonHandler
import com.counterpath.sdk.handler.XmppVCardHandler
import com.counterpath.sdk.pb.Xmpproster
import com.counterpath.sdk.pb.Xmppvcard

import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

import java.util.EnumSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Serves as both the controller and its own events interface, so callers that ask for the events
 * get this same instance.
 */
class BuddyController(context: Context) : RCtrlBase<IBuddyCtrlObserver, IBuddyCtrlEvents>(context),
    IBuddyCtrlEvents {

    /**
     * Subscription to contact changes, created in onStartCtrl and disposed in onDestroyCtrl.
     */
    private var mContactsObserverDisposable: Disposable? = null
    /**
     * Set in onStartCtrl; the non-null assertions used later depend on that call having happened
     * first.
     */
    private var mCtrl: IController? = null
    private var mPresenceController: IPresenceCtrlEvents? = null
    /**
     * Holds the SIP load that is running now, so a new load can cancel the old one and only the
     * newest result fills the map.
     */
    private var mLoadSipBuddiesFromDbDisposable: Disposable? = null
    /**
     * Set in onStartCtrl; the vCard handler and loadSipBuddiesFromDB read it with a non-null
     * assertion.
     */
    private var mSettings: Settings? = null

    /**
     * SIP buddies keyed by their SIP participant key; rebuilt as a whole by each finished SIP
     * load.
     */
    private val mSipBuddyMap = ConcurrentHashMap<SipChatParticipantKey, SipBuddy>()
    /**
     * XMPP buddies keyed by account identifier plus bare JID, so the same JID under two accounts
     * gives two entries.
     */
    val mXmppBuddyMap = ConcurrentHashMap<XmppChatParticipantKey, XmppBuddy>()
    /**
     * The account owner's own vCard data, keyed only by bare JID, filled when a fetched vCard
     * belongs to the account user rather than to a roster buddy.
     */
    private val mSelfInfo = ConcurrentHashMap<BareJid, XmppBuddy>()
    /**
     * Maps an SDK XMPP account handle to the handle of the vCard object made for it, so each
     * account reuses one vCard object.
     */
    private val mXmppAccountToVCardMap = ConcurrentHashMap<XmppAccount.XmppAccountHandle, Int>()

    /**
     * Read from the shared graph on every access rather than stored.
     */
    internal val accounts: IAccounts
        get() = BriaGraph.accounts

    /**
     * Assigned on the executor by initLocalXmppBuddyRepository; code that may run before that
     * checks isInitialized.
     */
    lateinit var mXmppBuddyRepository: XmppBuddyRepository

    private val mSubscriptions = CompositeDisposable()
    /**
     * Raw list-change signals; observers only see them after the debounce set up in
     * subscribeOnBuddyListChanged.
     */
    internal val buddyListChangedSubject: Subject<Any> = PublishSubject.create()

    /**
     * Notified only when the user adds an XMPP buddy and the add returns OK.
     */
    private val mUserAddedBuddyObservable = SyncObservableDelegate<ICallable>()

    /**
     * Declared above the init block on purpose: property initializers and init blocks run in
     * source order, and init already posts work to this executor.
     */
    val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

    val mBuddyRequests = BuddyRequests()

    /**
     * Opens the local XMPP buddy store for the current owner as soon as the controller is built,
     * before any start callback.
     */
    init {
        initLocalXmppBuddyRepository()
    }

    /**
     * Wires the controller to the other controllers and event sources; the settings and presence
     * fields must be set before the buddy requests start, since both are passed to it.
     */
    override fun onStartCtrl(ctrl: IController) {
        super.onStartCtrl(ctrl)
        mCtrl = ctrl
        mSettings = Settings.get(context)

        // Presence events are cached here because add, remove and acknowledge calls need them.
        mPresenceController = mCtrl!!.presenceCtrl.events
        mBuddyRequests.start(
            context,
            mSettings!!,
            mCtrl!!.licenseCtrl.events,
            Accounts.get(context),
            this,
            Provisioning.get(context)
        )
        mCtrl!!.presenceCtrl.observable.attachWeakObserver(mPresenceCtrlObserver)
        accounts.attachChangeObserver(mAccountsChangeObserver)
        accounts.attachStateObserver(mAccountsStateObserver)
        // Only ImPresence changes are of interest; they trigger a full refresh of both buddy maps.
        mSettings!!.attachWeakObserver(mSettingsObserver, EnumSet.of(ESetting.ImPresence))
        // A change of settings owner reopens the local XMPP store for the new owner.
        mSettings!!.attachWeakOwnerObserver(mSettingsOwnerObserver)
        mCtrl!!.billingCtrl.observable.attachWeakObserver(mBillingCtrlObserver)
        mCtrl!!.migrateCtrl.observable.attachWeakObserver(mMigrateCtrlObserver)

        // Any contact change, whatever its URI, reloads all SIP buddies; reads and the reload both
        // start on the IO scheduler.
        mContactsObserverDisposable = BriaGraph.contactsApi
            .observable
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe(object : Consumer<Uri> {
                override fun accept(uri: Uri) {
                    loadSipBuddiesFromDB()
                }
            }, Consumer { throwable -> Log.e(LOG_TAG, "Contacts observer error: $throwable") })
    }

    /**
     * Runs after start, so mSettings and the presence controller are set when the first SIP load
     * begins.
     */
    override fun onReadyCtrl() {
        super.onReadyCtrl()
        loadSipBuddiesFromDB()
        // Must be subscribed before list changes are expected to reach observers, because a
        // PublishSubject drops signals sent while nothing listens.
        subscribeOnBuddyListChanged()
        // Reloads SIP buddies once READ_CONTACTS is granted, since the contacts lookup in the load
        // needs that permission.
        mSubscriptions.add(
            PermissionsObservable.getObservable()
                .filter { (_, _, granted) -> granted }
                .filter { (_, permName) -> permName == Manifest.permission.READ_CONTACTS }
                .subscribe(object : Consumer<PermissionsObservable.Permission> {
                    override fun accept(permission: PermissionsObservable.Permission) {
                        val (requestCode, permName, granted) = permission
                        loadSipBuddiesFromDB()
                    }
                }, Consumer { throwable -> Log.e(LOG_TAG, "Permissions observer error: $throwable") })
        )
    }

    /**
     * Tears down in reverse: detaches observers, cancels streams, empties the buddy maps, then
     * closes the repository on the executor.
     */
    override fun onDestroyCtrl() {
        super.onDestroyCtrl()
        Log.d(LOG_TAG, "shutdown()")
        mCtrl!!.presenceCtrl.observable.detachObserver(mPresenceCtrlObserver)
        accounts.detachChangeObserver(mAccountsChangeObserver)
        accounts.detachStateObserver(mAccountsStateObserver)
        mCtrl!!.settingsCtrl.events.detachObserver(mSettingsObserver)
        mCtrl!!.billingCtrl.observable.detachObserver(mBillingCtrlObserver)
        mCtrl!!.migrateCtrl.observable.detachObserver(mMigrateCtrlObserver)

        dispose(mContactsObserverDisposable)
        dispose(mLoadSipBuddiesFromDbDisposable)

        mSipBuddyMap.clear()
        mXmppBuddyMap.clear()
        mXmppAccountToVCardMap.clear()

        mSubscriptions.dispose()

        // Closing is queued on the executor so that any repository work already queued there runs
        // before the store is closed.
        executor.executeSafe {
            if (this::mXmppBuddyRepository.isInitialized) {
                mXmppBuddyRepository.close()
            }
        }
        // shutdown lets the queued close task finish but refuses new tasks from then on.
        executor.shutdown()
    }

    override fun getEvents(): IBuddyCtrlEvents {
        return this
    }

    /**
     * Returns the one vCard object used for this SDK account, creating and remembering it on first
     * call. The handler is added only when missing, so repeated calls never register it twice. The
     * lookup and the create sit in one synchronized block, so two threads cannot each create a
     * vCard for the same account handle.
     */
    internal fun getOrCreateXmppVCard(xmppAccount: XmppAccount): XmppVCard {
        val api = XmppApiVCard.get(xmppAccount)
        if (!api.handlers.contains(mXmppVCardHandler)) {
            api.addHandler(mXmppVCardHandler)
        }
        synchronized(this) {
            val vCardId = mXmppAccountToVCardMap[xmppAccount.handle()]
            if (vCardId != null) {
                return api.getVCard(vCardId)
            }
            val ret = api.newVCard()
            mXmppAccountToVCardMap[xmppAccount.handle()] = ret.handle()
            return ret
        }
    }

    /**
     * Applies one roster snapshot on the executor: each item becomes a new XmppBuddy that replaces
     * any buddy with the same key, then vCards are requested. Own vCard comes first, from the
     * account's address with domain. Example: an item with subscription None gets Blocked presence
     * and no vCard fetch; one the user is subscribed to gets Offline presence and a fetch.
     * Observers get one new-buddy notice per item and one list update at the end.
     */
    private fun updateBuddyList(items: List<Xmpproster.RosterItem>, account: Account?, xmppAccount: XmppAccount) {
        executor.executeSafe {
            // Each roster state is applied to the in-memory map, also when buddies were already
            // loaded from this path or from the local DB.

            if (stackManager == null) {
                return@executeSafe
            }

            // Without an account there is no identifier to build keys from, so the whole snapshot
            // is dropped.
            val privateAccount =
                account ?: return@executeSafe

            val xmppApiVCard = getOrCreateXmppVCard(xmppAccount)
            xmppApiVCard.fetchVCard(ImpsUtils.getAddressWithDomain(privateAccount))

            for (item in items) {
                val jid = BareJid.from(item.address)
                // Items whose address is not a valid bare JID are skipped; the rest of the list is
                // still applied.
                if (jid == null) {
                    CrashInDebug.with(LOG_TAG, "Could not create bare jid: " + item.address)
                    continue
                }
                val address = jid.rawValue
                val key = XmppChatParticipantKey(privateAccount.identifier, jid)
                val buddy = XmppBuddy(key)
                buddy.setSubscription(XmppSubscriptionState.fromSdkValue(item.subscription))
                buddy.setImAddress(address)
                buddy.setDisplayName(item.displayName)

                // Starts every buddy as Offline or Blocked; real presence arrives later through
                // the presence observer.
                val presence =
                    if (buddy.userIsSubscribedToThisBuddy()) EPresenceStatus.Offline else EPresenceStatus.Blocked
                buddy.setPresence(BuddyPresence(presence, ""))
                mXmppBuddyMap[buddy.key] = buddy

                if (!TextUtils.isEmpty(address) && buddy.subscription != XmppSubscriptionState.None) {
                    xmppApiVCard.fetchVCard(address)
                }

                XmppBuddyObservables.notifyNewBuddy(buddy)
            }
            fireOnBuddyListUpdated()
        }
    }

    /**
     * Answers an incoming subscription request and always returns true, also when the roster is
     * missing. On Accept, an existing buddy keeps its own display name and its roster item is
     * updated; otherwise a new roster item is added with the request's name, and in both cases a
     * subscription back is sent. On Block the local buddy is removed first, which also
     * unsubscribes and removes its roster item, and then the request is rejected.
     */
    override fun acknowledgeSubscriptionRequest(
        request: BuddyRequest,
        response: IBuddyRequest.EXmppResponseType
    ): Boolean {
        Log.d(LOG_TAG, "acknowledgeSubscriptionRequest $request $response")
        val roster = ImpsUtils.getXmppRoster(request.accountNickname)
        if (roster != null) {
            val accountNickname = request.accountNickname
            val uri = request.uri
            var displayName = request.displayName
            val account = accounts.getAccountByNickname(accountNickname)
            val jid = BareJid.from(uri)
            var buddy: XmppBuddy? = null
            // The buddy stays null when either the account or the JID cannot be resolved, which
            // sends Accept down the add path.
            if (account != null && jid != null) {
                buddy = mXmppBuddyMap[XmppChatParticipantKey(account.identifier, jid)]
            }

            when (response) {
                IBuddyRequest.EXmppResponseType.Accept -> {
                    roster.acceptSubscriptionRequest(uri)
                    if (buddy != null) {
                        displayName = buddy.displayName
                        updateXmppRoster(accountNickname, uri, displayName)
                    } else {
                        addXmppRoster(accountNickname, uri, displayName)
                    }

                    mPresenceController!!.xmppSubscribe(accountNickname, uri, displayName)
                }
                IBuddyRequest.EXmppResponseType.Block -> {
                    if (buddy != null) {
                        removeBuddy(buddy)
                    }
                    roster.rejectSubscriptionRequest(uri)
                }
                else -> {
                }
            }
        } else {
            Log.e(LOG_TAG, "acknowledgeSubscriptionRequest - unexpected case, xmppRoaster is null!")
        }
        return true
    }

    /**
     * Public entry point that also tells user-added observers, but only for an OK result; failures
     * are returned without notifying.
     */
    override fun addXmppBuddy(account: Account, remoteAddr: String, displayName: String): AddNewXmppBuddyResult {
        Log.d(LOG_TAG, "addNewBuddy($account, $remoteAddr, $displayName")
        val result = addNewXmppBuddyWithName(account, remoteAddr, displayName)
        if (result == AddNewXmppBuddyResult.OK) {
            mUserAddedBuddyObservable.notifyObservers { it.call() }
        }
        return result
    }

    /**
     * Checks run in order: account present, account registered, address completed with the account
     * domain, JID valid, buddy not yet known. Example: remote address "bob" with domain setting
     * "host" becomes "bob@host". When the domain is empty the bare text is kept and passed on to
     * JID parsing.
     */
    private fun addNewXmppBuddyWithName(
        account: Account?,
        remoteAddrNotValidated: String,
        displayName: String?
    ): AddNewXmppBuddyResult {
        var remoteAddrValidated = remoteAddrNotValidated
        if (account == null) return AddNewXmppBuddyResult.AccountNotFound
        if (account.state != ERegistrationState.Registered) return AddNewXmppBuddyResult.AccountNotRegistered

        // Trims spaces and control characters at both ends; a null name becomes an empty string.
        val resultDisplayName = (displayName ?: "").trim { it <= ' ' }

        if (!remoteAddrValidated.contains("@")) {
            val domain = account.getStr(EAccountSetting.Domain)
            if (!TextUtils.isEmpty(domain)) {
                remoteAddrValidated =
                    String.format("%s@%s", remoteAddrValidated, domain)
            } else {
                Log.e(LOG_TAG, "addNewXmppBuddyWithName - unexpected case, domain for: $remoteAddrValidated is NULL!")
            }
        }

        val jid = BareJid.from(remoteAddrValidated)
        if (jid == null) {
            CrashInDebug.with(LOG_TAG, "Bad jid: $remoteAddrValidated")
            return AddNewXmppBuddyResult.InvalidJid
        }
        val key = XmppChatParticipantKey(account.identifier, jid)
        if (mXmppBuddyMap[key] != null) return AddNewXmppBuddyResult.BuddyAlreadyExists

        // The roster item is added before the pending-request check, so it exists on both paths
        // below.
        addXmppRoster(account.nickname, remoteAddrValidated, resultDisplayName)

        // If this contact already asked to subscribe, accepting that request completes the add and
        // no separate subscribe is sent.
        for (br in mBuddyRequests.buddyRequestsList) {
            if (TextUtils.equals(br.accountNickname, account.nickname) &&
                TextUtils.equals(br.uri, remoteAddrValidated)
            ) {
                mBuddyRequests.handleXmppResponse(br, IBuddyRequest.EXmppResponseType.Accept)
                return AddNewXmppBuddyResult.OK
            }
        }

        // The result depends only on whether the subscribe call succeeds; the roster add above is
        // not checked.
        return if (!mPresenceController!!.xmppSubscribe(account.nickname, remoteAddrValidated, resultDisplayName)) {
            AddNewXmppBuddyResult.OtherError
        } else {
            AddNewXmppBuddyResult.OK
        }
    }

    /**
     * Dispatches on the runtime type: the smart-cast call picks the XMPP overload, and the named
     * argument picks the SIP overload.
     */
    override fun removeBuddy(buddy: Buddy) {
        if (buddy is XmppBuddy) {
            removeBuddy(buddy)
        } else if (buddy is SipBuddy) {
            removeBuddy(sipBuddy = buddy)
        } else {
            CrashInDebug.with(LOG_TAG, "Buddy: $buddy")
        }
    }

    /**
     * Cancels the buddy's SIP presence subscriptions, drops it from memory and deletes its
     * extension from the contacts database by contact id; a null buddy does nothing beyond the
     * debug report.
     */
    fun removeBuddy(sipBuddy: SipBuddy?) {
        if (sipBuddy == null) {
            CrashInDebug.with(LOG_TAG, "Sip buddy is null.")
            return
        }
        mPresenceController!!.cancelAllSipSubscriptions(sipBuddy.key)
        mSipBuddyMap.remove(sipBuddy.key)
        ContactsDB.get(context).deleteExtension(sipBuddy.contactId)
        fireOnBuddyListUpdated()
    }

    /**
     * Unsubscribes presence first; the buddy leaves the map only when its roster exists, yet a
     * list update is fired in both cases.
     */
    override fun removeBuddy(xmppBuddy: XmppBuddy) {
        val account = accounts.getAccount(xmppBuddy.key.accountIdentifier)
        if (account == null) {
            CrashInDebug.with(LOG_TAG, "Account not found: " + xmppBuddy.key.accountIdentifier)
            return
        }

        mPresenceController!!.xmppUnsubscribe(account.nickname, xmppBuddy.key.jid.rawValue)
        val roster = ImpsUtils.getXmppRoster(account.nickname)
        if (roster != null) {
            roster.removeRosterItem(xmppBuddy.key.jid.rawValue)
            mXmppBuddyMap.remove(xmppBuddy.key)
        } else {
            Log.e(LOG_TAG, "removeBuddy xmpp 1 - xmppRoaster is null!")
        }
        fireOnBuddyListUpdated()
    }

    /**
     * Renames the roster item only; the in-memory buddy object is not changed here. containsValue
     * scans every value, so a buddy not held by the map is rejected, and accounts that are missing
     * or not registered return quietly.
     */
    override fun editBuddyName(buddy: XmppBuddy?, displayName: String) {
        if (buddy == null) {
            CrashInDebug.with(LOG_TAG, "buddy must not be null")
            return
        }

        if (mXmppBuddyMap.containsValue(buddy)) {
            val account = accounts.getAccount(buddy.key.accountIdentifier)

            // Only update display name if registered (account exists).
            if (account == null || account.state != ERegistrationState.Registered) return

            updateXmppRoster(account.nickname, buddy.imAddress!!, displayName)
        } else {
            CrashInDebug.with(LOG_TAG, "buddy " + buddy.imAddress + " not in map.")
            return
        }
        fireOnBuddyListUpdated()
    }

    /**
     * Returns a new list, XMPP buddies first and then SIP buddies, so later map changes do not
     * affect it.
     */
    override fun getAllBuddies(): Collection<Buddy> {
        val buddies = ArrayList<Buddy>()
        buddies.addAll(mXmppBuddyMap.values)
        buddies.addAll(mSipBuddyMap.values)
        return buddies
    }

    /**
     * Returns the map's live values view rather than a copy.
     */
    override fun getXmppBuddies(): Iterable<XmppBuddy> {
        return mXmppBuddyMap.values
    }

    override fun getSipBuddies(): Iterable<SipBuddy> {
        return mSipBuddyMap.values
    }

    /**
     * Parses a buddy key into its type and parts. For XMPP it finds the XMPP account whose
     * user@domain matches, then looks in the buddy map and falls back to the self-info map by JID,
     * so an owner's own key can also resolve. For SIP it builds a SIP key from the address.
     * Unparseable keys or unknown accounts give null.
     */
    override fun getBuddyByNewKey(newBuddyKey: String): Buddy? {
        val buddyClass: Class<out Buddy>?
        buddyClass = BuddyKeyUtils.getBuddyClassFromBuddyKey(newBuddyKey)
        if (buddyClass == XmppBuddy::class.java) {
            val accountUserDomain = BuddyKeyUtils.getAccountFromNewBuddyKey(newBuddyKey)
            val account = accounts.accounts.filter { it.type == EAccountType.Xmpp }.find {
                it.getUserAtDomain() == accountUserDomain
            }
            if (account != null) {
                val imAddress = BuddyKeyUtils.getImAdressFromNewBuddyKey(newBuddyKey)
                val jid = BareJid.from(imAddress)
                if (jid != null) {
                    return mXmppBuddyMap.get(XmppChatParticipantKey(account.identifier, jid))
                        ?: mSelfInfo[jid]
                } else {
                    CrashInDebug.with(LOG_TAG, "Could not create bare jid for: " + imAddress!!)
                }
            } else {
                Log.w(LOG_TAG, "Could not find account for: $accountUserDomain")
            }
        } else if (buddyClass == SipBuddy::class.java) {
            val address = BuddyKeyUtils.getImAdressFromNewBuddyKey(newBuddyKey)
            val key = SipChatParticipantKey.tryCreateFromString(address)
            if (key != null) {
                return mSipBuddyMap[key]
            } else {
                CrashInDebug.with(LOG_TAG, "Could not create sip key for: " + address!!)
            }
        } else {
            CrashInDebug.with(LOG_TAG, "Unknown buddy type: $buddyClass key: $newBuddyKey")
        }

        return null
    }

    /**
     * An empty id returns missing at once; otherwise the first SIP buddy with an equal contact id
     * is returned.
     */
    override fun getSipBuddyByContactId(contactId: String): Optional<SipBuddy> {
        if (TextUtils.isEmpty(contactId)) {
            return Optional.missing()
        }
        return Optional.fromNullable(mSipBuddyMap.values.firstOrNull { TextUtils.equals(it.contactId, contactId) })
    }

    /**
     * Matches names after trimming both sides and ignoring case, e.g. " Alice " matches "alice";
     * buddies with empty names are skipped, and if several match, the map's iteration order
     * decides which is returned.
     */
    override fun getXmppBuddyByDisplayName(displayName: String): XmppBuddy? {
        if (TextUtils.isEmpty(displayName)) {
            return null
        }
        val name = displayName.trim { it <= ' ' }
        return mXmppBuddyMap.values.firstOrNull {
            val buddyDisplayName = it.displayName
            !TextUtils.isEmpty(buddyDisplayName) && name.equals(buddyDisplayName.trim { c -> c <= ' ' }, true)
        }
    }

    /**
     * Builds the account's own bare JID and looks it up among self infos; a null account or an
     * invalid JID gives null.
     */
    override fun getSelfInfo(account: Account?): Buddy? {
        account?.let {
            val userAtDomain = ImpsUtils.getUserAtDomainForAccount(account)
            BareJid.from(userAtDomain)?.let { jid -> return mSelfInfo[jid] }
        }
        return null
    }

    override fun getSelfInfos(): Collection<XmppBuddy> {
        return mSelfInfo.values
    }

    /**
     * Counts entries in both buddy maps; self-info entries are not counted.
     */
    override fun getNumberOfContactsWithPresence(): Int {
        return mXmppBuddyMap.size + mSipBuddyMap.size
    }

    override fun getXmppRosterErrorEventObservable(): Observable<String> {
        return mXmppRosterErrorEventSubject
    }

    /**
     * Handles only the Xmpp and XmppProxy channels, and casts the state to that channel's state
     * type. Handlers are attached on Created (direct) or Registered (proxy), and detached on
     * Deleted or Unregistered. Any state other than Registered marks that account's buddies
     * Unknown.
     */
    private val mAccountsStateObserver = object : IAccountsStateObserver {
        override fun onChannelStateChanged(
            account: Account,
            id: AbstractRegistrationManager.RegistrationChannelId,
            state: IRegistrationChannelState
        ) {
            if (id.channel === ERegistrationChannel.Xmpp || id.channel === ERegistrationChannel.XmppProxy) {
                if (id.channel === ERegistrationChannel.Xmpp) {
                    val newXmppState = state as EXmppRegistrationState
                    if (newXmppState === EXmppRegistrationState.Created) {
                        registerXmppHandlers(account, account.sdkXmppAccount)
                    } else if (newXmppState === EXmppRegistrationState.Deleted) {
                        unregisterXmppHandlers(account, account.sdkXmppAccount)
                    }
                    if (newXmppState !== EXmppRegistrationState.Registered) {
                        setXmppBuddyPresenceToUnknown(account)
                    }
                } else {
                    val newXmppProxyState = state as EXmppProxyRegistrationState
                    if (newXmppProxyState === EXmppProxyRegistrationState.Registered) {
                        registerXmppHandlers(account, account.sdkXmppAccount)
                    } else if (newXmppProxyState === EXmppProxyRegistrationState.Unregistered) {
                        unregisterXmppHandlers(account, account.sdkXmppAccount)
                    }
                    if (newXmppProxyState !== EXmppProxyRegistrationState.Registered) {
                        setXmppBuddyPresenceToUnknown(account)
                    }
                }
            }
        }

        override fun onStateChanged(account: Account, newState: ERegistrationState) {
        }
    }

    /**
     * Removed XMPP accounts lose their in-memory buddies, added ones load theirs from the local
     * store, and any update prunes buddies whose account is no longer among the current XMPP
     * accounts.
     */
    private val mAccountsChangeObserver = object : IAccountsChangeObserver {
        override fun onAccountsChanged(changes: AccountsChangeInfo) {
            if (!changes.getRemovedAccounts().isEmpty()) {
                for (acc in changes.getRemovedAccounts()) {
                    if (acc.type === EAccountType.Xmpp) {
                        removeXmppBuddiesTiedToAccount(acc)
                    }
                }
            }

            if (!changes.getAddedAccounts().isEmpty()) {
                for (acc in changes.getAddedAccounts()) {
                    if (acc.type === EAccountType.Xmpp) {
                        loadXmppBuddiesTiedToAccount(acc)
                    }
                }
            }

            if (changes.hasUpdatedAccounts()) {
                pruneXmppBuddies(accounts.getAccounts(AccountsFilter.XMPP))
            }
        }
    }

    /**
     * Presence for keys not in the maps is ignored, so presence never creates a buddy.
     */
    private val mPresenceCtrlObserver = object : IPresenceCtrlObserver {
        override fun onRemoteSipEndPresenceChanged(sipKey: SipChatParticipantKey, presence: BuddyPresence) {
            val sipBuddy = mSipBuddyMap[sipKey]
            if (sipBuddy != null) {
                sipBuddy.setPresence(presence)
                fireOnBuddyPresenceChanged(sipBuddy)
            }
        }

        override fun onRemoteXmppEndPresenceChanged(xmppKey: XmppChatParticipantKey, presence: BuddyPresence) {
            val buddy = mXmppBuddyMap[xmppKey]
            if (buddy != null) {
                buddy.setPresence(presence)
                fireOnBuddyPresenceChanged(buddy)
            }
        }
    }

    /**
     * Read by getXmppRosterErrorEventObservable; no events are pushed into it by the code here.
     */
    val mXmppRosterErrorEventSubject: PublishSubject<String> = PublishSubject.create()

    private val mSettingsObserver = object : ISettingsObserver {
        override fun onSettingsChanged(set: Set<ESetting>) {
            if (set.contains(ESetting.ImPresence)) {
                refreshBuddyStuff()
            }
        }
    }

    /**
     * Switches the local store when the settings owner changes, so buddies stored for one owner
     * are read only while that owner is active.
     */
    private val mSettingsOwnerObserver = object : ISettingsOwnerObserver {
        override fun onOwnerChanged() {
            initLocalXmppBuddyRepository()
        }
    }

    private val mBillingCtrlObserver = object : IBillingCtrlObserver {
        override fun onInitialisationFinished() {
            //do nothing
        }

        override fun onSubscriptionStateChanged() {
            //do nothing
        }

        // Only a change to the IMPS feature purchase rebuilds the buddy maps; exceptions are
        // logged and not passed on.
        override fun onItemPurchasedStateChange(item: EBillingItem, purchased: Boolean) {
            try {
                Log.v(LOG_TAG, "onItemPurchasedStateChange")
                if (item == EBillingItem.IMPSFeature) {
                    Log.v(LOG_TAG, "IMPS")
                    refreshBuddyStuff()
                }
            } catch (e: Exception) {
                Log.v(LOG_TAG, "e: $e")
            }
        }

        override fun onBillingNotificationPending() {
            //do nothing
        }
    }

    /**
     * A successful import may bring new contacts, so the SIP buddies are read again.
     */
    private val mMigrateCtrlObserver = object : IMigrateCtrlObserver {
        override fun onImportStateChanged(state: MigrateImport.EMigrateImportState) {
            if (state == MigrateImport.EMigrateImportState.ImportSuccess) {
                loadSipBuddiesFromDB()
            }
        }
    }

    /**
     * Turns a fetched vCard into a VCard and a scaled avatar and attaches them to a known buddy or
     * to self info. It does nothing when the stack manager is missing, when IM presence is off,
     * when no account matches the SDK account, or when the JID is invalid.
     */
    private val mXmppVCardHandler = object : XmppVCardHandler {
        override fun onVCardFetched(xmppVcard: XmppVCard, evt: Xmppvcard.XmppVCardEvents.VCardFetchedEvent) {
            if (stackManager == null) {
                Log.e(LOG_TAG, "onVCardFetched - after shutdown")
                return
            }
            if (!mSettings!!.getBool(ESetting.ImPresence)) {
                Log.e(LOG_TAG, "onVCardFetched - global IMPS disabled")
                return
            }
            val account = accounts.getAccount(AccountsFilter.FROM_SDK_XMPP_ACCOUNT(xmppVcard.api.account))
            if (account == null) {
                Log.d(LOG_TAG, "onVCardFetched - acc is null or not registered, skip operation")
                return
            }
            Log.d(LOG_TAG, "onVCardFetched - jid: " + evt.jid + ", acc: " + account.nickname)

            val vcardDetail = evt.detail
            // A null formatted name becomes an empty string, so the splits below never see null.
            val formattedName =
                if (vcardDetail.formattedname != null) vcardDetail.formattedname.trim { it <= ' ' } else ""

            // Fall back to splitting the formatted name when the name parts are missing
            var firstName = vcardDetail.name.given
            // Example: formatted name "Ada King Lovelace" with empty name parts gives first name
            // "Ada" and last name "King Lovelace"; a name with no space becomes the first name and
            // leaves the last name empty.
            if (TextUtils.isEmpty(firstName)) {
                firstName = if (!formattedName.contains(" ")) {
                    formattedName
                } else {
                    formattedName.substring(0, formattedName.indexOf(" "))
                }
            }
            var lastName = vcardDetail.name.family
            if (TextUtils.isEmpty(lastName)) {
                if (formattedName.contains(" ")) {
                    lastName = formattedName.substring(formattedName.indexOf(" ") + 1, formattedName.length)
                }
            }

            var photoBytes: ByteArray? = null
            if (vcardDetail.photo != null) {
                photoBytes = vcardDetail.photo.binval
            }

            val vCard = VCard(
                firstName,
                vcardDetail.name.middle,
                lastName,
                formattedName,
                vcardDetail.organization.name,
                transformPhoneNumbers(vcardDetail.telephoneListList),
                vcardDetail.nano.cpsoftphone,
                transformEmails(vcardDetail.emailListList),
                vcardDetail.url,
                vcardDetail.cpCollab,
                photoBytes
            )
            val avatar = decodeAndScaleAvatar(photoBytes)

            val jid = BareJid.from(evt.jid)
            if (jid == null) {
                CrashInDebug.with(LOG_TAG, "Could not create bare jid: " + evt.jid)
                return
            }
            val key = XmppChatParticipantKey(account.identifier, jid)
            // Known buddies get the new avatar and vCard, and the local store is updated only when
            // the stored copy differs.
            if (mXmppBuddyMap.containsKey(key)) {
                val buddy = mXmppBuddyMap[key]!!
                buddy.setAvatar(avatar)
                buddy.setVCard(vCard)
                updateRecordInLocalDBIfNeeded(buddy)
            } else if (evt.jid.contains(account.getStr(EAccountSetting.UserName))) {
                // vCard of the account owner
                val selfBuddy = XmppBuddy(key)
                selfBuddy.setImAddress(ImpsUtils.getAddressWithDomain(account))
                selfBuddy.setDisplayName(vCard.formattedName)
                selfBuddy.setPresence(BuddyPresence(EPresenceStatus.Offline, ""))
                selfBuddy.setAvatar(avatar)
                selfBuddy.setVCard(vCard)
                mSelfInfo[jid] = selfBuddy
            }
            // Fired on both paths, and also when the JID matched neither of them.
            fireOnBuddyListUpdated()
        }

        override fun onVCardOperationResult(
            vcard: XmppVCard,
            msg: Xmppvcard.XmppVCardEvents.VCardOperationResultEvent
        ) {
            Log.d(LOG_TAG, "onVCardOperationResult")
        }

        override fun onError(vcard: XmppVCard, msg: Xmppvcard.XmppVCardEvents.ErrorEvent) {
            Log.d(LOG_TAG, "onError")
        }
    }

    private val mXmppRosterHandler: XmppRosterHandler = BuddyRosterHandler(this)

    /**
     * Receives roster snapshots for proxy accounts from the cloud phone; each state is applied
     * only when its handle maps to an account whose SDK account has that same handle.
     */
    private val mXmppRosterJsonHandler = object : XmppRosterJsonHandler() {
        override fun onRosterState(xmppRosterStateEvent: Xmpproster.XmppRosterJsonEvents.XmppRosterStateEvent) {
            Log.d(LOG_TAG, "onRosterState")
            for (state in xmppRosterStateEvent.xmppRosterStates) {
                val accountHandle = state.xmppAccountHandle
                val account = accounts.getAccount(AccountsFilter.FROM_SDK_XMPP_ACCOUNT(accountHandle))
                val xmppAccount = account?.sdkXmppAccount
                if (xmppAccount != null && accountHandle == xmppAccount.handle().get()) {
                    // Creates the roster wrapper for the account on its first snapshot, so later
                    // roster calls by nickname can find it.
                    if (ImpsUtils.getXmppRoster(account.nickname) == null) {
                        ImpsUtils.createXmppRoster(
                            account.nickname,
                            XmppApiRoster.get(xmppAccount),
                            state.xmppRosterHandle
                        )
                    }
                    val items = state.rosterItems
                    Log.d(LOG_TAG, "Roster item count = " + items.size)
                    updateBuddyList(items, account, xmppAccount)
                } else if (xmppAccount == null) {
                    Log.d(LOG_TAG, "No sdk xmpp account for the saved handle $accountHandle")
                } else {
                    Log.d(
                        LOG_TAG,
                        "Account handles do not match, accountHandle = " + accountHandle +
                                " xmppAcc.handle().get() = " + xmppAccount.handle().get()
                    )
                }
            }
        }

        override fun onRosterItems(xmppRosterItemsEvent: Xmpproster.XmppRosterJsonEvents.XmppRosterItemsEvent) {
        }
    }

    /**
     * Runs on the executor and writes the buddy when it is not yet stored or when it differs in
     * the fields the local store compares, so presence-only changes cause no write.
     */
    private fun updateRecordInLocalDBIfNeeded(buddy: XmppBuddy) {
        executor.executeSafe {
            val buddyInDb = mXmppBuddyRepository.getBuddy(buddy.key)
            if (buddyInDb == null) {
                // new buddy created
                mXmppBuddyRepository.putBuddy(buddy)
            } else {
                if (!buddiesAreEqualForPurposesOfLocalDb(buddy, buddyInDb)) {
                    mXmppBuddyRepository.putBuddy(buddy)
                }
            }
        }
    }

    /**
     * Drops in-memory XMPP buddies whose account identifier is not in the given list. The
     * ConcurrentHashMap values iterator allows removal during the loop, and observers are told
     * only if something was removed.
     */
    private fun pruneXmppBuddies(xmppAccounts: List<Account>) {
        val xmppAccountIds = xmppAccounts.map { it.identifier }.toSet()

        var deletedFromMap = false
        val iter = mXmppBuddyMap.values.iterator()
        while (iter.hasNext()) {
            val buddy = iter.next()
            if (!xmppAccountIds.contains(buddy.key.accountIdentifier)) {
                iter.remove()
                deletedFromMap = true
            }
        }

        if (deletedFromMap) {
            fireOnBuddyListUpdated()
        }
    }

    /**
     * Runs on the executor and skips buddies already Unknown, so each buddy gets at most one
     * presence notice per call.
     */
    private fun setXmppBuddyPresenceToUnknown(account: Account) {
        executor.executeSafe {
            getXmppBuddies().filter { it.key.accountIdentifier == account.identifier }
                .filter { it.presence.status != EPresenceStatus.Unknown }
                .forEach { buddy ->
                    buddy.setPresence(BuddyPresence(EPresenceStatus.Unknown, ""))
                    fireOnBuddyPresenceChanged(buddy)
                }
        }
    }

    /**
     * Delete any buddies in db that aren't in mXmppBuddyMap for the account.
     * @param account The XMPP account we want to prune.
     */
    internal fun pruneLocalXmppDb(account: Account) {
        // Example: store holds keys A, B, C for the account and memory holds A and C, so only B is
        // deleted; keys of other accounts are never touched.
        executor.executeSafe {
            val allBuddiesInDb = mXmppBuddyRepository.getAllBuddies(listOf(account.identifier))
                .map { buddy ->
                    buddy.key
                }
            val allBuddyKeysInMemory = getXmppBuddies().filter { buddy ->
                buddy.key.accountIdentifier == account.identifier
            }.map { buddy ->
                buddy.key
            }
            val buddyKeysToDelete = allBuddiesInDb - allBuddyKeysInMemory
            mXmppBuddyRepository.deleteBuddies(buddyKeysToDelete)
        }
    }

    /**
     * Runs on the executor so it cannot overlap other repository work; it closes any previous
     * store before opening the one for the current owner. Stored buddies for every current XMPP
     * account are put into memory, replacing entries with the same key, and a list update follows.
     */
    private fun initLocalXmppBuddyRepository() {
        executor.executeSafe {
            if (this::mXmppBuddyRepository.isInitialized) {
                mXmppBuddyRepository.close()
            }
            Log.d(LOG_TAG, "Creating mXmppBuddyRepository for owner: ${Settings.get(context).owner}")
            mXmppBuddyRepository = XmppBuddyLocalDbRepository(context, Settings.get(context).owner)
            for (buddy in mXmppBuddyRepository.getAllBuddies(accounts.getAccounts(AccountsFilter.XMPP)
                .map { account ->
                    account.identifier
                })
            ) {
                mXmppBuddyMap[buddy.key] = buddy
            }
            fireOnBuddyListUpdated()
        }
    }

    /**
     * Both branches empty both maps. When IM presence is off a list update is fired right away;
     * when it is on only SIP buddies are reloaded here, and that load fires the update.
     */
    private fun refreshBuddyStuff() {
        Log.d(LOG_TAG, "onSettingsChanged()")
        if (!mSettings!!.getBool(ESetting.ImPresence)) {
            mSipBuddyMap.clear()
            mXmppBuddyMap.clear()
            fireOnBuddyListUpdated()
        } else {
            mSipBuddyMap.clear()
            mXmppBuddyMap.clear()
            loadSipBuddiesFromDB()
        }
    }

    /**
     * The account must not be null here. Each handler is added only when absent, so repeated
     * Created or Registered states do not register twice. A missing roster or vCard API is only
     * logged.
     */
    private fun registerXmppHandlers(account: Account, xmppAccount: XmppAccount?) {
        Log.d(LOG_TAG, "registerXmppHandlers")
        val xmppApiRoster = XmppApiRoster.get(xmppAccount!!)
        val xmppApiVCard = XmppApiVCard.get(xmppAccount)
        if (xmppApiRoster != null) {
            if (!xmppApiRoster.handlers.contains(mXmppRosterHandler)) {
                xmppApiRoster.addHandler(mXmppRosterHandler)
            }
        } else {
            Log.e(LOG_TAG, "Unable to retrieve xmppApiRoster for account - " + xmppAccount.handle().get())
        }

        if (xmppApiVCard != null) {
            if (!xmppApiVCard.handlers.contains(mXmppVCardHandler)) {
                xmppApiVCard.addHandler(mXmppVCardHandler)
            }
        } else {
            Log.e(LOG_TAG, "Unable to retrieve xmppApiVCard for account - " + xmppAccount.handle().get())
        }
        // The cloud agent reports the rosters of push (proxy) accounts as roster states.
        val phone = BriaGraph.cloudServicesManager.cloudXmppPhone
        // The JSON roster handler sits on the cloud phone, not on the account, and is added only
        // for proxy accounts.
        if (xmppAccount is XmppAccountJsonApiProxy && !XmppApiRoster.getJsonHandlers(phone).contains(mXmppRosterJsonHandler)) {
            XmppApiRoster.addHandler(phone, mXmppRosterJsonHandler)
        }
    }

    /**
     * Removes the same handlers that registerXmppHandlers adds; a null account is logged and
     * skipped.
     */
    private fun unregisterXmppHandlers(account: Account, xmppAccount: XmppAccount?) {
        Log.d(LOG_TAG, "unregisterXmppHandlers")
        if (xmppAccount == null) {
            Log.w(LOG_TAG, "no xmppAccount")
            return
        }

        val xmppApiRoster = XmppApiRoster.get(xmppAccount)
        if (xmppApiRoster != null) {
            if (xmppApiRoster.handlers.contains(mXmppRosterHandler)) {
                xmppApiRoster.removeHandler(mXmppRosterHandler)
            }
        }
        val xmppApiVCard = XmppApiVCard.get(xmppAccount)
        if (xmppApiVCard != null) {
            if (xmppApiVCard.handlers.contains(mXmppVCardHandler)) {
                xmppApiVCard.removeHandler(mXmppVCardHandler)
            }
        }
        if (xmppAccount is XmppAccountJsonApiProxy) XmppApiRoster.removeHandler(mXmppRosterJsonHandler)
    }

    /**
     * @param account Must be an Xmpp account type.
     */
    private fun loadXmppBuddiesTiedToAccount(account: Account) {
        // The type check runs on the calling thread, before any work is queued.
        if (account.type != EAccountType.Xmpp) {
            CrashInDebug.with(LOG_TAG, "acc $account is not XMPP type")
            return
        }

        // Merges stored buddies into memory, replacing entries with the same key, and leaves other
        // accounts' buddies alone.
        executor.executeSafe {
            Log.d(LOG_TAG, "Loading XMPP buddies for account: " + account.identifier)
            for (buddy in mXmppBuddyRepository.getAllBuddies(listOf(account.identifier))) {
                mXmppBuddyMap[buddy.key] = buddy
            }
            fireOnBuddyListUpdated()
        }
    }

    /**
     * Removes in-memory buddies of this account only; the local store is not changed, so they can
     * be loaded again later.
     */
    private fun removeXmppBuddiesTiedToAccount(account: Account) {
        if (account.type != EAccountType.Xmpp) {
            CrashInDebug.with(LOG_TAG, "acc $account is not XMPP type")
            return
        }

        var deletedFromMap = false
        val iter = mXmppBuddyMap.values.iterator()
        while (iter.hasNext()) {
            val buddy = iter.next()
            if (TextUtils.equals(buddy.key.accountIdentifier, account.identifier)) {
                iter.remove()
                deletedFromMap = true
            }
        }

        if (deletedFromMap) {
            fireOnBuddyListUpdated()
        }
    }

    /**
     * Synchronized so that two callers cannot both start a load; disposing the previous load first
     * means an older, slower load can never overwrite a newer one.
     */
    @Synchronized
    private fun loadSipBuddiesFromDB() {
        Log.d(LOG_TAG, "loadSipBuddiesFromDB called")
        dispose(mLoadSipBuddiesFromDbDisposable)
        // With IM presence off the map is emptied and no load runs; no list update is fired on
        // this path.
        if (!mSettings!!.getBool(ESetting.ImPresence)) {
            mSipBuddyMap.clear()
            return
        }
        // The database read runs on the IO scheduler; mapping and the final map update run on the
        // computation scheduler.
        mLoadSipBuddiesFromDbDisposable = Observable.just(1)
            .observeOn(Schedulers.io())
            .map {
                Log.d(LOG_TAG, "Get all extensions.")
                val contactsDb = ContactsDB.get(context)
                contactsDb.allExtensionsData
            }
            .observeOn(Schedulers.computation())
            // Get all the SIP contacts with an extension id and map associate the
            // contact id for all contacts.
            .flatMapIterable { it }
            .flatMapMaybe { extensionData ->
                Maybe.fromCallable {
                    // Example: extension number "100" with domain "pbx" gives the key text
                    // "100@pbx"; text that gives no key yields an empty Maybe, so that extension
                    // is dropped.
                    SipChatParticipantKey.tryCreateFromString("${extensionData.number}@${extensionData.domain}")
                        ?.let { key -> Pair(key, extensionData.contactId) }
                }
            }
            .flatMapMaybe { (key, contactId) ->
                BriaGraph.contactsApi.getContact().byId(contactId).asMaybe().map { contact -> Pair(key, contact) }
            }
            // Convert to contact with a pre-fetched photo.
            .flatMapMaybe { (first, second) ->
                val key = first
                val basicContact = second
                // A missing photo becomes an empty Optional instead of dropping the contact.
                basicContact.getPhotoAsMaybe(context)
                    .map { Optional.fromNullable(it) }
                    .defaultIfEmpty(Optional.missing())
                    .map { photo -> Triple(key, basicContact, photo) }
            }
            .map { (first, second, third) ->
                val key = first
                val contact = second
                val photoOptional = third
                // Reuses the existing buddy object for a known key, so its current presence is
                // kept across reloads.
                val buddy = mSipBuddyMap[key] ?: SipBuddy(key)
                buddy.setContactId(contact.id)
                buddy.setImAddress(buddy.key.formattedAsEmailAddress)
                buddy.setFirstName(contact.firstName)
                buddy.setLastName(contact.lastName)
                buddy.setDisplayName(contact.displayName)
                buddy.setAvatar(photoOptional.asNullable())
                buddy
            }
            .toList()
            .subscribe({ sipBuddies ->
                dispose(mLoadSipBuddiesFromDbDisposable)
                // The map is swapped only after the whole list is ready, so readers never see a
                // half-built list from this load.
                mSipBuddyMap.clear()

                for (sipBuddy in sipBuddies.filterNotNull()) {
                    mSipBuddyMap[sipBuddy.key] = sipBuddy
                }
                // Presence subscriptions are set to exactly the loaded key set, which also drops
                // subscriptions for buddies that no longer exist.
                updateSipSubscriptions(mPresenceController!!, mSipBuddyMap.values)
                fireOnBuddyListUpdated()
            }, { throwable -> Log.e(LOG_TAG, "loadSipBuddiesFromDB error: $throwable") })
    }

    /**
     * Adds with an empty group list and an empty nickname when none is given; if the account has
     * no roster, nothing happens.
     */
    private fun addXmppRoster(accId: String, jid: String, buddyNickName: String?) {
        val nickName = buddyNickName ?: ""
        val roster = ImpsUtils.getXmppRoster(accId)
        roster?.addRosterItem(jid, nickName, ArrayList())
    }

    /**
     * Same defaults as addXmppRoster; a missing roster makes the update a silent no-op.
     */
    private fun updateXmppRoster(accountNickname: String, jid: String, buddyNickName: String?) {
        val nickName = buddyNickName ?: ""
        val roster = ImpsUtils.getXmppRoster(accountNickname)
        roster?.updateRosterItem(jid, nickName, ArrayList())
    }

    /**
     * Only signals a change; observers hear of it after the debounce, so many calls in quick
     * succession give one onBuddyListUpdated.
     */
    internal fun fireOnBuddyListUpdated() {
        Log.inDebug(LOG_TAG, "fireOnBuddyListUpdated: internally")
        buddyListChangedSubject.onNext(Any())
    }

    private fun subscribeOnBuddyListChanged() {
        // Waits until 300 ms pass without a new signal and then emits the last one; the
        // subscription is kept in mSubscriptions so onDestroyCtrl disposes it.
        buddyListChangedSubject.debounce(300, TimeUnit.MILLISECONDS)
            .distinctUntilChanged()
            .subscribe(object : Observer<Any> {
                override fun onSubscribe(d: Disposable) {
                    mSubscriptions.add(d)
                }

                override fun onNext(t: Any) {
                    Log.d(LOG_TAG, "fireOnBuddyListUpdated: ")
                    notifyObserver { it.onBuddyListUpdated() }
                }

                override fun onError(e: Throwable) {}

                override fun onComplete() {}
            })
    }

    /**
     * Notifies observers at once, without the debounce used for list updates.
     */
    private fun fireOnBuddyPresenceChanged(buddy: Buddy) {
        notifyObserver { it.onBuddyPresenceChanged(buddy) }
    }

    override fun getUserAddedBuddyObservable(): IObservable<ICallable> {
        return mUserAddedBuddyObservable
    }

    override fun getBuddyRequests(): BuddyRequests {
        return mBuddyRequests
    }

    companion object {
        internal var LOG_TAG = "BuddyController"

        /**
         * A LinkedHashSet keeps the types in the order the flags are checked here, and a phone
         * with no flags set gets an empty set.
         */
        private fun collectPhoneTypes(phone: Xmppvcard.XmppVCardDetail.Telephone): Set<VCardPhoneNumber.Type> {
            val result = LinkedHashSet<VCardPhoneNumber.Type>()
            if (phone.fax) {
                result.add(VCardPhoneNumber.Type.Fax)
            }
            if (phone.pager) {
                result.add(VCardPhoneNumber.Type.PagerVCard)
            }
            if (phone.cell) {
                result.add(VCardPhoneNumber.Type.Cell)
            }
            if (phone.video) {
                result.add(VCardPhoneNumber.Type.Video)
            }
            if (phone.bbs) {
                result.add(VCardPhoneNumber.Type.Bbs)
            }
            if (phone.modem) {
                result.add(VCardPhoneNumber.Type.Modem)
            }
            if (phone.isdn) {
                result.add(VCardPhoneNumber.Type.Isdn)
            }
            if (phone.pcs) {
                result.add(VCardPhoneNumber.Type.Pcs)
            }
            if (phone.home) {
                result.add(VCardPhoneNumber.Type.Home)
            }
            if (phone.work) {
                result.add(VCardPhoneNumber.Type.Work)
            }
            if (phone.voice) {
                result.add(VCardPhoneNumber.Type.Voice)
            }
            return result
        }

        /**
         * Drops entries whose number is null or blank, keeps each one's types and preference flag,
         * then returns them in the order VCard.sortPhones gives.
         */
        fun transformPhoneNumbers(sdkPhoneNumbers: List<Xmppvcard.XmppVCardDetail.Telephone>): List<VCardPhoneNumber> {
            val phoneNumbers = sdkPhoneNumbers.asSequence()
                .filter { it.number?.isNotBlank() == true }
                .map { sdkPhoneNumber ->
                    VCardPhoneNumber(
                        sdkPhoneNumber.number,
                        collectPhoneTypes(sdkPhoneNumber),
                        sdkPhoneNumber.pref
                    )
                }
                .toList()
            return VCard.sortPhones(phoneNumbers)
        }

        /**
         * Drops entries whose address is null or blank, then returns them in the order
         * VCard.sortEmails gives.
         */
        fun transformEmails(sdkEmails: List<Xmppvcard.XmppVCardDetail.Email>): List<VCardEmail> {
            val emails = sdkEmails.asSequence()
                .filter { it.userid?.isNotBlank() == true }
                .map { sdkEmail -> VCardEmail(sdkEmail.userid, collectEmailTypes(sdkEmail), sdkEmail.pref) }
                .toList()
            return VCard.sortEmails(emails)
        }

        private fun collectEmailTypes(email: Xmppvcard.XmppVCardDetail.Email): Set<VCardEmail.Type> {
            val result = LinkedHashSet<VCardEmail.Type>()
            if (email.home) {
                result.add(VCardEmail.Type.Home)
            }
            if (email.work) {
                result.add(VCardEmail.Type.Work)
            }
            if (email.internet) {
                result.add(VCardEmail.Type.Internet)
            }
            if (email.x400) {
                result.add(VCardEmail.Type.X400)
            }
            return result
        }

        /**
         * Finds the smallest whole factor that brings both sides to at most 96 pixels, rounding
         * each division up. Example: 200x300 gives ws 3 and hs 4, so the scale is 4, and a 96x96
         * image keeps scale 1.
         */
        private fun getScale(w: Int, h: Int): Int {
            var scale = 1

            if (h > 96 || w > 96) {
                val hs = h / 96 + if (h % 96 > 0) 1 else 0// roundup(src/dest)
                val ws = w / 96 + if (w % 96 > 0) 1 else 0
                scale = if (hs > ws) hs else ws
                Log.i(LOG_TAG, "xmpp avatar dimensions are too large w:$w, h:$h; new scale$scale")
            }
            return scale
        }

        /**
         * Decodes in two passes: the first reads only the bounds, the second decodes at the sample
         * size those bounds give. Null or empty input returns null, and exceptions are reported
         * and turn into null.
         */
        fun decodeAndScaleAvatar(avatarBytes: ByteArray?): Bitmap? {
            if (avatarBytes == null) return null
            if (avatarBytes.isEmpty()) return null

            return try {
                // First decode with inJustDecodeBounds=true to check dimensions
                val o = BitmapFactory.Options()
                o.inJustDecodeBounds = true
                // With inJustDecodeBounds set this call returns no bitmap and only fills outWidth
                // and outHeight in the options.
                BitmapFactory.decodeByteArray(avatarBytes, 0, avatarBytes.size, o)

                val o2 = BitmapFactory.Options()
                o2.inSampleSize = getScale(o.outWidth, o.outHeight)
                BitmapFactory.decodeByteArray(avatarBytes, 0, avatarBytes.size, o2)
            } catch (e: Exception) {
                CrashInDebug.with(LOG_TAG, e)
                null
            }
        }

        /**
         * Passes the keys as a set, so the presence controller gets each SIP key once.
         */
        fun updateSipSubscriptions(presenceController: IPresenceCtrlEvents, sipBuddies: Collection<SipBuddy>) {
            presenceController.updateSipSubscriptions(sipBuddies.map { sipBuddy ->
                sipBuddy.key
            }.toSet())
        }

        /**
         * It doesn't consider the presence as equal for equality
         */
        fun buddiesAreEqualForPurposesOfLocalDb(buddy: XmppBuddy, buddyInDb: XmppBuddy): Boolean {
            // relations
            val keysAreEqual = buddy.key == buddyInDb.key
            // Different keys are reported and treated as unequal, which makes the caller write the
            // buddy.
            if (!keysAreEqual) {
                CrashInDebug.with(LOG_TAG, "Unexpected comparison: ${buddy.key} <> ${buddyInDb.key}")
                return false
            }

            //properties: careful with null comparisons!
            return buddy.displayName == buddyInDb.displayName &&
                    buddy.imAddress == buddyInDb.imAddress &&
                    buddy.vCard == buddyInDb.vCard
        }
    }
}
