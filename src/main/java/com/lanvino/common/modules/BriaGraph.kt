/*
 * Builds and holds the app's shared object graph: one Kotlin object exposes each service as a
 * property that constructs its value on first read and keeps it for the life of the process. Most
 * entries hand a file-level factory to recordExecutionTime, which runs it, times it and files a
 * record under the calling thread's name. dumpInstrumentationToLog later prints those records as a
 * per-thread bar chart of construction costs. Objects can push a teardown callback through
 * registerForShutdown, and shutdown runs those callbacks newest first. initialize must run before
 * anything reads application.
 */
package com.lanvino.common.modules

import android.annotation.SuppressLint
import android.app.Application
import android.content.ContentResolver
import android.support.v4.app.NotificationManagerCompat

import com.lanvino.common.airtimesharing.AccountBalanceModule
import com.lanvino.common.analytics.StartupAnalytics
import com.lanvino.common.buddy.BuddyFinderByNumberOrName
import com.lanvino.common.controller.accounts.IAccountsCtrlActions
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver
import com.lanvino.common.controller.accounts.core.cloudconnector.CloudServicesManager
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp_jsonproxy.XmppProxyAccounts
import com.lanvino.common.controller.broadworks.BroadworksModule
import com.lanvino.common.controller.callhead.CallHeadController
import com.lanvino.common.controller.calllog.CallLogApi
import com.lanvino.common.controller.contacts.ContactsSortBy
import com.lanvino.common.controller.contacts.buddy.BuddyComparator
import com.lanvino.common.controller.contacts.buddy.BuddyRequests
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlEvents
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlObserver
import com.lanvino.common.controller.contacts.buddy.SipBuddyAccounts
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatter
import com.lanvino.common.controller.contacts.genband.GenbandContactModule
import com.lanvino.common.controller.contacts.ldap.LdapModule
import com.lanvino.common.controller.contacts.local.ContactsApi
import com.lanvino.common.controller.contacts.local.favorites.FavoritesApi
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventAggregator
import com.lanvino.common.controller.coordinatedevents.ICoordinatedEventAggregatorListenerSide
import com.lanvino.common.controller.coordinatedevents.ICoordinatedEventAggregatorPublishSide
import com.lanvino.common.controller.im.DraftInstantMessages
import com.lanvino.common.controller.im.IImCtrlEvents
import com.lanvino.common.controller.im.adapter.ImListAdapterMentionsHelper
import com.lanvino.common.controller.im.chatroom.ChatRoomApi
import com.lanvino.common.controller.im.roomdb.ChatRoomRepo
import com.lanvino.common.controller.license.ILicenseCtrlActions
import com.lanvino.common.controller.phone.IPhoneCtrlEvents
import com.lanvino.common.controller.presence.IPresenceCtrlEvents
import com.lanvino.common.controller.presence.IPresenceCtrlObserver
import com.lanvino.common.controller.presence.OwnPresenceRepository
import com.lanvino.common.controller.presence.PresenceStatusChangeEnabledProvider
import com.lanvino.common.controller.presence.PresenceStatuses
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.controller.video.IVideoCtrlEvents
import com.lanvino.common.crashlytics.ICrashlytics
import com.lanvino.common.modules.android.AndroidSoundInfo
import com.lanvino.common.modules.android.AppLifetimeReceivers
import com.lanvino.common.modules.android.IDeviceInteractivityChanged
import com.lanvino.common.modules.android.LivingActivitiesTracker
import com.lanvino.common.modules.android.ScreenOnOffReceiver
import com.lanvino.common.modules.store.GoodReviewDriver
import com.lanvino.common.network.NetworkModule
import com.lanvino.common.notification.NotificationsHandler
import com.lanvino.common.permission.PermissionChecker
import com.lanvino.common.teams.TeamsModule
import com.lanvino.common.uiframework.activities.Orion
import com.lanvino.common.uiframework.branding.AbstractCustomizerFactory
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.helpers.BriaShortcutManager
import com.lanvino.common.uiframework.presenters.PresenterManager
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider
import com.lanvino.common.util.BrandedStrings
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.DeviceFeatures
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.phone.PhoneNumberUtils
import com.lanvino.common.util.phone.SingleTouchToCallHelper
import com.lanvino.common.util.rx.AccountRegistrationStateTracker
import com.lanvino.common.xmpp.XmppRosterEventAggregator
import com.lanvino.common.xmpp.XmppVCardEventAggregator

import java.util.ArrayDeque
import java.util.Deque
import java.util.concurrent.CopyOnWriteArrayList
import java.util.regex.Pattern

/**
 * One factory per graph entry; each entry's property runs its initializer once.
 */
private val settingsInitializer = SettingsProvider
private val androidSoundInfoInitializer = AndroidSoundInfoProvider
private val screenOnOffReceiverInitializer = ScreenOnOffReceiverProvider
private val deviceInteractivityObservableInitializer = DeviceInteractivityObservableProvider
private val appLifetimeReceiversInitializer = AppLifetimeReceiversProvider
private val livingActivitiesTrackerInitializer = LivingActivitiesTrackerProvider
private val networkModuleInitializer = NetworkModuleProvider
private val shortcutManagerInitializer = BriaGraphShortcutManagerFactory
private val orionInitializer = BriaGraphOrionFactory
private val goodReviewDriverInitializer = BriaGraphGoodReviewDriverFactory
private val cpcCallingSchemesPatternInitializer = CpcCallingSchemesPatternProvider
private val notificationManagerInitializer = NotificationManagerProvider
private val notificationsHandlerInitializer = NotificationsHandlerProvider
private val presenceStatusesInitializer = PresenceStatusesProvider
private val presenceDataProviderInitializer = PresenceDataProviderProvider
private val accountsControllerInitializer = AccountsControllerProvider
private val accountsInitializer = AccountsProvider
private val videoControllerInitializer = BriaGraphVideoController
private val accountsObservableInitializer = AccountsObservableProvider
private val licenseControllerInitializer = LicenseControllerProvider
private val presenceControllerInitializer = PresenceControllerProvider
private val presenceObservableInitializer = BriaGraphPresenceObservableFactory
private val callLogApiInitializer = CallLogApiProvider
private val contactsApiInitializer = ContactsApiProvider
private val favoritesApiInitializer = BriaGraphFavoritesApiFactory
private val buddyCtrlInitializer = BuddyCtrlProvider
private val buddyObservableInitializer = BuddyObservableProvider
private val imCtrlInitializer = ImCtrlProvider
private val phoneCtrlInitializer = PhoneCtrlProvider
private val crashlyticsInitializer = CrashlyticsProvider
private val teamsInitializer = TeamsProvider
private val permissionCheckerInitializer = PermissionCheckerProvider
private val coordinatedEventAggregatorInitializer = CoordinatedEventAggregatorProvider
private val contentResolverInitializer = ContentResolverProvider
private val ldapModuleInitializer = BriaGraphLdapModuleFactory
private val genbandContactModuleInitializer = BriaGraphGenbandContactModuleFactory
private val broadWorksModuleInitializer = BroadWorksModuleProvider
private val singleTouchToCallHelperInitializer = BriaGraphSingleTouchToCallHelperFactory
private val imListAdapterMentionsHelperInitializer = BriaGraphImListAdapterMentionsHelperFactory
private val xmppBuddyNameFormatterInitializer = BriaGraphXmppBuddyNameFormatter
private val buddyFinderByNumberOrNameInitializer = BuddyFinderByNumberOrNameProvider
private val ownPresenceRepositoryInitializer = BriaGraphOwnPresenceRepositoryFactory
private val buddyRequestsInitializer = BuddyRequestsProvider
private val sipBuddyAccountsInitializer = BriaGraphSipBuddyAccountsFactory
private val presenceStatusChangeEnabledProviderInitializer = BriaGraphPresenceStatusChangeEnabledProviderFactory
private val accountRegistrationStateTrackerInitializer = AccountRegistrationStateTrackerProvider
private val draftInstantMessagesInitializer = DraftInstantMessagesProvider
private val presenterManagerInitializer = BriaGraphPresenterManagerFactory
private val abstractCustomizerFactoryInitializer = AbstractCustomizerFactoryProvider
private val coloringInitializer = ColoringProvider
private val chatRoomRepoInitializer = ChatRoomRepoProvider
private val chatRoomApiInitializer = ChatRoomApiProvider
private val callHeadsInitializer = CallHeadsProvider
private val deviceFeaturesInitializer = DeviceFeaturesProvider
private val phoneNumberUtilsInitializer = BriaGraphPhoneNumberUtilsFactory
private val cloudServicesManagerInitializer = CloudServicesManagerProvider
private val startupAnalyticsInitializer = BriaGraphStartupAnalyticsFactory
private val accountBalanceModuleInitializer = AccountBalanceModuleProvider
private val brandedStringsInitializer = BrandedStringsProvider
private val xmppProxyAccountsInitializer = BriaGraphXmppProxyAccounts
private val xmppRosterEventAggregatorInitializer = BriaGraphXmppRosterEventAggregator
private val xmppVCardEventAggregatorInitializer = BriaGraphXmppVCardEventAggregator

/**
 * Silences lint's API-level check for the whole object, so calls made in these property bodies are
 * not flagged against the minimum SDK.
 */
@SuppressLint("NewApi")
object BriaGraph {

    /**
     * Tag used both for shutdown error reports and for the instrumentation dump.
     */
    private const val LOG_TAG = "BriaGraph"

    /**
     * Set by initialize; because it is lateinit with no default, reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var application: Application

    /**
     * Teardown callbacks in LIFO order: push adds at the head and shutdown pops from the head, so
     * the most recently registered object is torn down first.
     */
    private val stack: Deque<() -> Unit> = ArrayDeque()

    /**
     * One entry per thread name, each holding that thread's records in the order their
     * initializers started; copy-on-write lists let the dump iterate while other threads may still
     * be adding.
     */
    private val timeRecordsByThread: CopyOnWriteArrayList<Pair<String, CopyOnWriteArrayList<TimeRecord>>> =
            CopyOnWriteArrayList()

    /**
     * Kotlin's default lazy mode is synchronized, so when several threads read an entry for the
     * first time, the initializer runs once and the others wait for its result. If the initializer
     * throws, nothing is cached and the next read runs it again.
     */
    private fun <T> singleton(initializer: () -> T): Lazy<T> = lazy { initializer() }


    //region FRAMEWORK SUPPORT
    val settings: Settings by singleton {
        // buddyComparator reads settings on every access, so reading that getter also forces this
        // entry to be built.
        recordExecutionTime(settingsInitializer)
    }

    /**
     * Wraps the typed callback in a no-argument closure that captures obj, pushes it and returns
     * obj unchanged, so a caller can register from inside the expression that builds the object.
     * Registering the same object twice pushes two callbacks, and both run at shutdown.
     */
    internal fun <T> registerForShutdown(obj: T, callback: (T) -> Unit): T {
        val noArgCallback = { callback(obj) }
        stack.push(noArgCallback)
        return obj
    }

    fun shutdown() {
        // Loops until the stack is empty rather than walking a snapshot, so a callback that
        // registers another callback during shutdown still gets that one run. Afterwards the stack
        // is empty, so a second call does nothing unless new callbacks were pushed; the cached
        // lazy values are not cleared.
        while (stack.isNotEmpty()) {
            val cb = stack.pop()
            try {
                cb()
            } catch (e: Throwable) {
                CrashInDebug.with(LOG_TAG, e)
            }
        }
    }

    //endregion


    //region ANDROID FRAMEWORK
    val androidSoundInfo: AndroidSoundInfo by singleton {
        recordExecutionTime(androidSoundInfoInitializer)
    }

    val screenOnOffReceiver: ScreenOnOffReceiver by singleton {
        recordExecutionTime(screenOnOffReceiverInitializer)
    }

    val deviceInteractivityObservable: IObservable<IDeviceInteractivityChanged> by singleton {
        recordExecutionTime(deviceInteractivityObservableInitializer)
    }

    val appLifetimeReceivers: AppLifetimeReceivers by singleton {
        recordExecutionTime(appLifetimeReceiversInitializer)
    }

    val livingActivitiesTracker: LivingActivitiesTracker by singleton {
        recordExecutionTime(livingActivitiesTrackerInitializer)
    }

    val networkModule: NetworkModule by singleton {
        recordExecutionTime(networkModuleInitializer)
    }

    /**
     * Nullable entry declared with lazy directly. If the factory returns null, that null is
     * cached, the factory is not run again, and the time record is filed under the name null.
     */
    val shortcutManager: BriaShortcutManager? by lazy {
        recordExecutionTime(shortcutManagerInitializer)
    }

    val orion: Orion by singleton {
        recordExecutionTime(orionInitializer)
    }
    //endregion


    //region BRIA INTERNALS
    val goodReviewDriver: GoodReviewDriver by singleton {
        recordExecutionTime(goodReviewDriverInitializer)
    }

    val cpcCallingSchemesPattern: Pattern by singleton {
        recordExecutionTime(cpcCallingSchemesPatternInitializer)
    }

    val notificationManager: NotificationManagerCompat by singleton {
        recordExecutionTime(notificationManagerInitializer)
    }

    val notificationsHandler: NotificationsHandler by singleton {
        recordExecutionTime(notificationsHandlerInitializer)
    }

    val presenceStatuses: PresenceStatuses by singleton {
        recordExecutionTime(presenceStatusesInitializer)
    }

    val presenceDataProvider: ISimpleDataProvider<EPresenceStatus> by singleton {
        recordExecutionTime(presenceDataProviderInitializer)
    }
    //endregion


    //region CONTOLLERS
    val accountsController: IAccountsCtrlActions by singleton {
        recordExecutionTime(accountsControllerInitializer)
    }

    /**
     * No declared type: the property takes whatever type the factory's result has.
     */
    val accounts by singleton {
        recordExecutionTime(accountsInitializer)
    }

    val videoController: IVideoCtrlEvents by singleton {
        recordExecutionTime(videoControllerInitializer)
    }

    val accountsObservable: IObservable<IAccountsCtrlObserver> by singleton {
        recordExecutionTime(accountsObservableInitializer)
    }

    val licenseController: ILicenseCtrlActions by singleton {
        recordExecutionTime(licenseControllerInitializer)
    }

    val presenceController: IPresenceCtrlEvents by singleton {
        recordExecutionTime(presenceControllerInitializer)
    }

    val presenceObservable: IObservable<IPresenceCtrlObserver> by singleton {
        recordExecutionTime(presenceObservableInitializer)
    }

    val callLogApi: CallLogApi by singleton {
        recordExecutionTime(callLogApiInitializer)
    }

    val contactsApi: ContactsApi by singleton {
        recordExecutionTime(contactsApiInitializer)
    }

    val favoritesApi: FavoritesApi by singleton {
        recordExecutionTime(favoritesApiInitializer)
    }

    val buddyCtrl: IBuddyCtrlEvents by singleton {
        recordExecutionTime(buddyCtrlInitializer)
    }

    val buddyObservable: IObservable<IBuddyCtrlObserver> by singleton {
        recordExecutionTime(buddyObservableInitializer)
    }

    val imCtrl: IImCtrlEvents by singleton {
        recordExecutionTime(imCtrlInitializer)
    }

    val phoneCtrl: IPhoneCtrlEvents by singleton {
        recordExecutionTime(phoneCtrlInitializer)
    }
    //endregion


    //region UTILITY

    val crashlytics: ICrashlytics by singleton {
        recordExecutionTime(crashlyticsInitializer)
    }

    val teams: TeamsModule by singleton {
        recordExecutionTime(teamsInitializer)
    }

    val permissionChecker: PermissionChecker by singleton {
        recordExecutionTime(permissionCheckerInitializer)
    }

    /**
     * Kept private so callers reach the single aggregator only through the two interface views
     * below, and both views return this same instance.
     */
    private val coordinatedEventAggregator: CoordinatedEventAggregator by singleton {
        recordExecutionTime(coordinatedEventAggregatorInitializer)
    }

    val coordinatedEventAggregatorPublishSide: ICoordinatedEventAggregatorPublishSide
        get() = coordinatedEventAggregator

    val coordinatedEventAggregatorListenerSide: ICoordinatedEventAggregatorListenerSide
        get() = coordinatedEventAggregator

    val contentResolver: ContentResolver by singleton {
        recordExecutionTime(contentResolverInitializer)
    }

    /**
     * As with shortcutManager, a null result is kept for the rest of the process.
     */
    val ldapModule: LdapModule? by lazy {
        recordExecutionTime(ldapModuleInitializer)
    }

    val genbandContactModule: GenbandContactModule? by lazy {
        recordExecutionTime(genbandContactModuleInitializer)
    }

    val broadWorksModule: BroadworksModule by singleton {
        recordExecutionTime(broadWorksModuleInitializer)
    }

    val singleTouchToCallHelper: SingleTouchToCallHelper by singleton {
        recordExecutionTime(singleTouchToCallHelperInitializer)
    }

    val imListAdapterMentionsHelper: ImListAdapterMentionsHelper by singleton {
        recordExecutionTime(imListAdapterMentionsHelperInitializer)
    }

    val xmppBuddyNameFormatter: XmppBuddyNameFormatter by singleton {
        recordExecutionTime(xmppBuddyNameFormatterInitializer)
    }

    /**
     * A getter, not a cached entry: each read builds a new comparator from the current
     * ContactSortOrder setting, so a change to that setting takes effect on the next read.
     */
    val buddyComparator: BuddyComparator
        get() = BuddyComparator(ContactsSortBy.fromRawIntValue(settings.getInt(ESetting.ContactSortOrder)))

    val buddyFinderByNumberOrName: BuddyFinderByNumberOrName by singleton {
        recordExecutionTime(buddyFinderByNumberOrNameInitializer)
    }

    val ownPresenceRepository: OwnPresenceRepository by singleton {
        recordExecutionTime(ownPresenceRepositoryInitializer)
    }

    val buddyRequests: BuddyRequests by singleton {
        recordExecutionTime(buddyRequestsInitializer)
    }

    val sipBuddyAccounts: SipBuddyAccounts by singleton {
        recordExecutionTime(sipBuddyAccountsInitializer)
    }

    val presenceStatusChangeEnabledProvider: PresenceStatusChangeEnabledProvider by singleton {
        recordExecutionTime(presenceStatusChangeEnabledProviderInitializer)
    }

    val accountRegistrationStateTracker: AccountRegistrationStateTracker by singleton {
        recordExecutionTime(accountRegistrationStateTrackerInitializer)
    }

    val draftInstantMessages: DraftInstantMessages by singleton {
        recordExecutionTime(draftInstantMessagesInitializer)
    }

    val presenterManager: PresenterManager by singleton {
        recordExecutionTime(presenterManagerInitializer)
    }

    val abstractCustomizerFactory: AbstractCustomizerFactory by singleton {
        recordExecutionTime(abstractCustomizerFactoryInitializer)
    }

    val coloring: Coloring by singleton {
        recordExecutionTime(coloringInitializer)
    }

    val chatRoomRepo: ChatRoomRepo by singleton {
        recordExecutionTime(chatRoomRepoInitializer)
    }

    val chatRoomApi: ChatRoomApi by singleton {
        recordExecutionTime(chatRoomApiInitializer)
    }

    val callHeads: CallHeadController by singleton {
        recordExecutionTime(callHeadsInitializer)
    }

    val deviceFeatures: DeviceFeatures by singleton {
        recordExecutionTime(deviceFeaturesInitializer)
    }

    val phoneNumberUtils: PhoneNumberUtils by singleton {
        recordExecutionTime(phoneNumberUtilsInitializer)
    }

    val cloudServicesManager: CloudServicesManager by singleton {
        recordExecutionTime(cloudServicesManagerInitializer)
    }

    val startupAnalytics: StartupAnalytics by singleton {
        recordExecutionTime(startupAnalyticsInitializer)
    }

    /**
     * Nullable like ldapModule; a null from the factory is cached and never retried.
     */
    val accountBalanceModule: AccountBalanceModule? by lazy {
        recordExecutionTime(accountBalanceModuleInitializer)
    }

    val brandedStrings: BrandedStrings by singleton {
        recordExecutionTime(brandedStringsInitializer)
    }

    val xmppProxyAccounts: XmppProxyAccounts by singleton {
        recordExecutionTime(xmppProxyAccountsInitializer)
    }

    val xmppRosterEventAggregator: XmppRosterEventAggregator by singleton {
        recordExecutionTime(xmppRosterEventAggregatorInitializer)
    }

    val xmppVCardEventAggregator: XmppVCardEventAggregator by singleton {
        recordExecutionTime(xmppVCardEventAggregatorInitializer)
    }
    //endregion


    val a: A by singleton {
        // Built directly, without recordExecutionTime, so neither this entry nor bDependsOnA
        // appears in the instrumentation dump.
        A()
    }

    val bDependsOnA: BDependsOnA by singleton {
        // Reading a here builds A first if it was not yet built, so the first access to
        // bDependsOnA can construct two objects in dependency order, and both entries then share
        // one A.
        BDependsOnA(a)
    }


    /**
     * Only stores the Application and builds no entries, since each property is built on its first
     * read.
     */
    fun initialize(application: Application) {
        BriaGraph.application = application
    }

    /**
     * Mutable so a record can be added before its initializer runs and filled in afterwards.
     */
    private data class TimeRecord(var className: String = "", var millisSpent: Long = 0)

    private fun addTimeRecord(): TimeRecord {
        /**
         * Records are grouped by thread name, so threads that share a name also share one list.
         */
        val threadName = Thread.currentThread().name
        var performanceRecords = timeRecordsByThread.firstOrNull { it.first == threadName }
        if (performanceRecords == null) {
            performanceRecords = (threadName to CopyOnWriteArrayList())
            timeRecordsByThread.add(performanceRecords)
        }
        /**
         * Added before the initializer runs, so if that initializer reads another entry, the outer
         * record comes before the nested one in the list.
         */
        val timeRecord = TimeRecord()
        performanceRecords.second.add(timeRecord)
        return timeRecord
    }

    internal fun <T> recordExecutionTime(initializer: () -> T): T {
        // Times are inclusive. An outer factory that takes 30 ms, 20 of them spent building a
        // nested entry, records 30 and the nested one records 20. If the initializer throws, the
        // record keeps its default values and the exception propagates to the lazy property.
        val timeRecord = addTimeRecord()

        // Wall-clock milliseconds, so a clock change during the call skews this one value.
        val start = System.currentTimeMillis()
        val result: T = initializer()
        val end = System.currentTimeMillis()

        // This uses the runtime class of the result, not the declared property type. An
        // implementation class shows up under its own name. The optional entries may build nothing.
        timeRecord.className = if (result == null) "null" else (result as Any)::class.java.simpleName
        timeRecord.millisSpent = end - start

        return result
    }

    @Suppress("unused")
    internal fun dumpInstrumentationToLog() {
        // Flattens every thread's records only to find the longest time; the printout below still
        // goes thread by thread.
        val all = timeRecordsByThread.map { it.second }
                .fold(mutableListOf<TimeRecord>()) { accumulator, timeRecords ->
                    accumulator.addAll(timeRecords)
                    accumulator
                }

        // With no records, maxOrNull gives null and max falls back to 0, so the normalizer is 1.0
        // and only the headers are printed.
        val max = all.map { it.millisSpent }.maxOrNull() ?: 0L
        // Target width in characters for the longest bar.
        val aim = 140

        // scales the longest bar down to the aimed width
        val normalizer = when {
            // Example: a max of 700 ms gives 140 / 700 = 0.2, so a 350 ms record draws 70 '#'
            // characters. With a max of 100 ms nothing is scaled, and a 100 ms record draws 100.
            max < aim -> 1.0
            else -> aim.toDouble() / max
        }

        with(StringBuilder()) {
            appendLine().append("Dumping init stats").appendLine()
            appendLine()

            // Each cell ends in a tab so that the name and time columns line up in the log.
            val leftColumn = { text: String -> "$text\t" }
            val mid = { text: String -> "$text\t" }
            // toInt truncates, so at a scale of 0.2 a 4 ms record (0.8) draws no bar.
            val right = { millis: Long -> "#".repeat((millis * normalizer).toInt()) }
            appendLine()
            append(leftColumn("class name")).append(mid("ms")).appendLine()
            // Each thread block starts with the thread name on its own line, then one row per
            // record in start order, then a blank line.
            timeRecordsByThread.forEach {
                append(it.first).appendLine()
                it.second.forEach {
                    append(leftColumn(it.className)).append(mid("${it.millisSpent}"))
                            .append(right(it.millisSpent))
                            .appendLine()
                }
                appendLine()
            }

            // Logged as a single debug message holding the whole table.
            Log.d(LOG_TAG, toString())
        }
    }

    /**
     * shutdown invokes shutdownCallback if one has been set and does nothing otherwise.
     */
    class A {
        var shutdownCallback: (() -> Unit)? = null
        fun shutdown() {
            shutdownCallback?.invoke()
        }
    }

    /**
     * Holds the A it was given; through the graph entry that is the same instance as BriaGraph.a.
     * Like A, its shutdown is a no-op until shutdownCallback is set.
     */
    class BDependsOnA(val a: A) {
        var shutdownCallback: (() -> Unit)? = null

        fun shutdown() {
            shutdownCallback?.invoke()
        }
    }

}
