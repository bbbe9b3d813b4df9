/*
 * Manages one cloud connector session from construction to destroy. It gets credentials, either
 * saved in settings or newly registered through AddUser, then sets the connection settings,
 * requests the XMPP agent and push notification services, and connects. Status events from the
 * connector drive the rest. On Connected it stores the auth token, fetches a phone for each listed
 * service and registers a push device, and that registration's success supplies endpointId.
 * Observers are held weakly in two lists: active ones start a connection on attach and on network
 * reconnect, while passive ones only receive notifications.
 */
package com.lanvino.common.controller.accounts.core.cloudconnector

import com.lanvino.common.controller.accounts.core.utils.AccountsLog
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.network.INetworkObserver
import com.lanvino.common.network.NetworkModule
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.dumpToString
import com.counterpath.sdk.CpCloudConnectorApi
import com.counterpath.sdk.CpXmppAgentApi
import com.counterpath.sdk.SipPhone
import com.counterpath.sdk.XmppPushNotificationApi
import com.counterpath.sdk.android.SipPhoneAndroid
import com.counterpath.sdk.handler.CloudConnectorHandler
import com.counterpath.sdk.handler.PushNotificationHandler
import com.counterpath.sdk.pb.CloudConnector
import com.counterpath.sdk.pb.CloudConnector.ServiceConnectionStatus.*
import com.counterpath.sdk.pb.PushNotification
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.io.File
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * Shares one connector handle across connecting, AddUser, disconnecting and destroy. Every use
 * unwraps cloudConnectorHandle with !!, which relies on init having created the handle.
 */
class CloudServicesManager(
    private val mSettings: ISettings<ESetting>,
    private val mSipPhoneAndroid: SipPhoneAndroid,
    networkModule: NetworkModule
) {

    companion object {
        private const val TAG = "CloudServicesManager"
        /**
         * File.separatorChar is '/' on Android, so this is "/addUser", appended to the
         * AuthenticationServerBaseUrl setting in addUser.
         */
        internal val PUSH_SERVICES_ADD_USER_PATH = "${File.separatorChar}addUser"
        private val PUSH_SERVICES_ORCH_SRV_PATH = "${File.separatorChar}jsonApi"
        /**
         * Appended to AuthenticationServerBaseUrl, while the jsonApi path above is appended to
         * OrchestrationServerBaseUrl; both are passed to SetConnectionSettings.
         */
        private val PUSH_SERVICES_AUTH_SRV_PATH = "${File.separatorChar}login_v1"
    }

    /**
     * Assigned on the first Connected event that lists the push service, and cleared only in
     * destroy.
     */
    var cloudPushPhone: SipPhone? = null
        private set

    var cloudXmppPhone: SipPhone? = null
        private set

    private var mAddUserDisposable: Disposable? = null

    /**
     * Replaced on every Connected event with the token carried by that event.
     */
    var pushNotificationAuthToken: PushNotification.AuthToken? = null
        private set

    /**
     * Starts Disconnected and is overwritten by each status event. connectToServices sets it to
     * Connecting before the connector reports anything, so a second call made before the first
     * event arrives does nothing.
     */
    private var cloudServiceStatus = ServiceConnectionStatus_Disconnected

    /**
     * Entries are weak references, so an observer that is garbage collected yields null and is
     * skipped. Copy-on-write lists let attach and detach run while another thread iterates.
     */
    private val activeObservers = CopyOnWriteArrayList<WeakReference<ICloudServicesObserver>>()
    private val passiveObservers = CopyOnWriteArrayList<WeakReference<ICloudServicesObserver>>()

    /**
     * -1 means no push device exists for this session. It is set back to -1 when registration
     * fails, so the next Connected event creates and registers a new device.
     */
    private var mEndpointHandle: Long = -1
    var endpointId: String? = ""
        private set

    /**
     * Read from settings on every access, so a changed region applies to the next connector call.
     */
    private val regionCode: String?
        get() = mSettings.getStr(ESetting.Region)
    /**
     * Both service ids come from the main phone, not from the cloud phones, and are fetched once
     * on first use.
     */
    private val xmppAgentServiceId: String by lazy { CpXmppAgentApi.get(mSipPhoneAndroid).GetServiceId() }
    private val pushNotificationServiceId: String by lazy { XmppPushNotificationApi.get(mSipPhoneAndroid).GetServiceId() }
    /**
     * Throws while cloudPushPhone is null, so read it only after the push phone has been obtained.
     */
    val pushNotificationEndpointManager: XmppPushNotificationApi
        get() = XmppPushNotificationApi.get(cloudPushPhone!!)
    private val cloudConnectorApi: CpCloudConnectorApi by lazy { CpCloudConnectorApi.get(mSipPhoneAndroid) }
    val xmppAgentManager: CpXmppAgentApi
        get() = CpXmppAgentApi.get(cloudXmppPhone!!)
    /**
     * The subject does not replay past events, so addUser subscribes to it before issuing AddUser.
     */
    private val cloudConnectorOnAddUserResponseSubject = PublishSubject.create<CloudConnector.OnAddUserResponse>()

    /**
     * Forwards only AddUser responses into the subject; status changes are handled by
     * cloudConnectorHandler.
     */
    private val cloudConnectorSubjectsHandler = object : CloudConnectorHandler {
        override fun onAddUserResponse(client: CpCloudConnectorApi, evt: CloudConnector.OnAddUserResponse) {
            cloudConnectorOnAddUserResponseSubject.onNext(evt)
        }

        override fun onServiceConnectionStatusChanged(client: CpCloudConnectorApi, evt: CloudConnector.OnServiceConnectionStatusChanged) {
        }
    }

    /**
     * A regained network reconnects only when at least one active observer entry exists; passive
     * observers never cause a connection.
     */
    private val networkObserver: INetworkObserver = object : INetworkObserver {
        override fun onNetworkConnected(conType: INetworkObserver.ENetworkType, cellType: INetworkObserver.EMobileType) {
            if (activeObservers.any()) {
                obtainCredentialsAndConnectToCloudServices()
            }
        }

        override fun onNetworkDisconnected() {
        }
    }

    private val cloudConnectorHandler = object : CloudConnectorHandler.CloudConnectorHandlerAdapter() {

        override fun onServiceConnectionStatusChanged(cpCloudConnectorApi: CpCloudConnectorApi, evt: CloudConnector.OnServiceConnectionStatusChanged) {
            Log.d(TAG, "onServiceConnectionStatusChanged: " + dumpToString(evt))

            // The status is stored before any observer is notified, so isConnected already reports
            // Connected inside an onConnected callback.
            evt.serviceConnectionStatusEvent
                .connectionStatus
                .let { status ->
                    cloudServiceStatus = status
                    status.let {
                        AccountsLog.d(TAG, "evt Status = $status")
                        if (status == ServiceConnectionStatus_Connected) {
                            pushNotificationAuthToken = evt.serviceConnectionStatusEvent.authToken


                            evt.serviceConnectionStatusEvent.serviceDescriptions.map { it.service }.let { serviceList ->
                                if (serviceList.contains(xmppAgentServiceId) && cloudXmppPhone == null) {
                                    cloudXmppPhone = cloudConnectorApi.GetPhoneForService(cloudConnectorHandle!!, regionCode, xmppAgentServiceId)
                                    if (cloudXmppPhone == null) {
                                        CrashInDebug.with(TAG, "Unable to retrieve phone for service - $xmppAgentServiceId")
                                    }
                                }
                            }

                            evt.serviceConnectionStatusEvent.serviceDescriptions.map { it.service }.let { serviceList ->
                                if (serviceList.contains(pushNotificationServiceId)) {

                                    if (cloudPushPhone == null) {
                                        cloudPushPhone = cloudConnectorApi.GetPhoneForService(cloudConnectorHandle!!, regionCode, pushNotificationServiceId)
                                        if (cloudPushPhone == null) {
                                            CrashInDebug.with(TAG, "Unable to retrieve phone for service - $pushNotificationServiceId")
                                        }
                                    }

                                    // A device is created only when no handle is held, so repeated
                                    // Connected events do not register twice unless the last
                                    // registration failed.
                                    if (cloudPushPhone != null && mEndpointHandle == -1L) {
                                        mEndpointHandle = pushNotificationEndpointManager.CreateDevice()
                                        AccountsLog.d(TAG, "Endpoint handle = $mEndpointHandle")

                                        val pushToken = mSettings.getStr(ESetting.GcmRegistrationId)
                                        AccountsLog.d(TAG, "Registering with push token = $pushToken")
                                        // The handler is attached before RegisterDevice, so a
                                        // registration result cannot arrive with nobody listening.
                                        pushNotificationEndpointManager.addHandler(pushNotificationEndpointHandler)
                                        pushNotificationEndpointManager.RegisterDevice(mEndpointHandle, 20, pushToken, "")
                                    }
                                }
                            }
                        }
                    }
                }

            // Only Connected and the two failure states reach observers; transitional and
            // disconnected states are silent.
            when (evt.serviceConnectionStatusEvent.connectionStatus) {
                ServiceConnectionStatus_Connecting,
                ServiceConnectionStatus_Authenticating,
                ServiceConnectionStatus_Disconnected,
                ServiceConnectionStatus_Disconnecting -> Unit
                ServiceConnectionStatus_Connected -> {
                    notifyObservers { it.onConnected() }
                }
                ServiceConnectionStatus_ConnFailure,
                ServiceConnectionStatus_AuthFailure -> {
                    notifyObservers { it.onConnectionFailure() }
                }
            }
        }
    }

    private val pushNotificationEndpointHandler = object : PushNotificationHandler {

        override fun onPushRegistrationSuccess(api: XmppPushNotificationApi, evt: PushNotification.PushNotificationEvents.PushRegistrationSuccessEvent) {

            // Removed on the first result, so the re-registration after a failure adds it again
            // without stacking duplicates.
            pushNotificationEndpointManager.removeHandler(this)

            AccountsLog.d(TAG, "onPushRegistrationSuccess handle = ${evt.endpointHandle} Id = ${evt.endpointId}")
            endpointId = evt.endpointId
            notifyObservers {
                it.endpointIdArrived()
            }
        }

        override fun onPushRegistrationFailure(api: XmppPushNotificationApi, evt: PushNotification.PushNotificationEvents.PushRegistrationFailureEvent) {

            pushNotificationEndpointManager.removeHandler(this)

            AccountsLog.d(TAG, "onPushRegistrationFailure handle = ${evt.endpointHandle}")
            mEndpointHandle = -1L
        }
    }

    /**
     * Kotlin runs property initializers and init blocks in source order. This declaration must
     * stay above init, or its null initializer would overwrite the handle created there.
     */
    private var cloudConnectorHandle: Int? = null

    /**
     * The connector is created and both handlers attached before the network observer is
     * registered, so a reconnect callback always finds a live handle.
     */
    init {
        cloudConnectorHandle = cloudConnectorApi.CreateCloudConnector()
        cloudConnectorApi.addHandler(cloudConnectorSubjectsHandler)
        cloudConnectorApi.addHandler(cloudConnectorHandler)

        networkModule.attachWeakObserver(networkObserver)
    }

    /**
     * Deferred so that settings are read and fresh credentials generated on each subscription, not
     * when the Single is built.
     */
    private fun addUser(): Single<AddUserResult> {

        return Single.defer {
            AccountsLog.d(TAG, "adduser")

            val serverBasePath = mSettings.getStr(ESetting.AuthenticationServerBaseUrl)

            // A missing URL or public key gives SetupError at once, without contacting the server.
            if (serverBasePath.isNullOrEmpty()) {
                CrashInDebug.with(TAG, "AuthenticationServerBaseUrl missing.")
                Single.just(AddUserResult.Fail.SetupError)
            } else {
                val serverPublicKey = mSettings.getStr(ESetting.AuthServerPublicKey)

                if (serverPublicKey.isNullOrEmpty()) {
                    CrashInDebug.with(TAG, "AuthServerPublicKey missing.")
                    Single.just(AddUserResult.Fail.SetupError)
                } else {
                    // Random UUIDs serve as username and password, and are written to settings
                    // only after the server accepts them.
                    val username = UUID.randomUUID().toString()
                    val pass = UUID.randomUUID().toString()

                    // Takes the first AddUser response after this point. If none arrives within
                    // 5000 ms the fallback emits Timeout, and cache makes every subscriber see
                    // that single result.
                    val addUserResponseSingle = cloudConnectorOnAddUserResponseSubject
                        .map {
                            val addUserResponseEvent = it.addUserResponseEvent
                            if (!addUserResponseEvent.isSuccess) {
                                AccountsLog.d(TAG, "onAddUserResponse - Failure ${addUserResponseEvent.errorDetails}")
                                // A failed AddUser destroys the connector handle and a new
                                // connector takes its place, so later calls use a live handle.
                                cloudConnectorApi.DestroyCloudConnector(cloudConnectorHandle!!)
                                cloudConnectorHandle = cloudConnectorApi.CreateCloudConnector()
                                AddUserResult.Fail.RemoteError(addUserResponseEvent.errorDetails)
                            } else {
                                AccountsLog.d(TAG, "onAddUserResponse - Successful")
                                mSettings.set(ESetting.CloudUserName, username)
                                mSettings.set(ESetting.CloudPassword, pass)
                                AddUserResult.Success(Credentials(username, pass))
                            }
                        }
                        .timeout(5000L, TimeUnit.MILLISECONDS, Schedulers.computation(), Observable.just(AddUserResult.Fail.Timeout))
                        .firstOrError()
                        .cache()
                    // This subscription starts listening before AddUser is sent, so a fast
                    // response is captured and later replayed by cache to the caller's
                    // subscription.
                    addUserResponseSingle.subscribe({}, {})

                    cloudConnectorApi.AddUser(cloudConnectorHandle!!, username, pass, serverBasePath + PUSH_SERVICES_ADD_USER_PATH, serverPublicKey)

                    addUserResponseSingle
                }
            }
        }
    }

    /**
     * Returns null when no username is stored, which triggers AddUser. A stored username with no
     * password yields an empty password.
     */
    private fun getSavedCredentials(): Credentials? {
        val username = mSettings.getStr(ESetting.CloudUserName)
        return if (username.isNullOrEmpty()) {
            AccountsLog.d(TAG, "No saved credentials.")
            null
        } else {
            AccountsLog.d(TAG, "Found saved credentials.")
            Credentials(username, mSettings.getStr(ESetting.CloudPassword) ?: "")
        }
    }

    private fun obtainCredentialsAndConnectToCloudServices() {
        AccountsLog.d(TAG, "connectToCloudServices")

        // While an AddUser is still pending a further connect attempt returns at once, so two
        // overlapping connect attempts cannot both register a user.
        if (mAddUserDisposable?.isDisposed == false) return
        // Saved credentials skip AddUser entirely; only the first run, or one with cleared
        // settings, registers a new user.
        getSavedCredentials()?.let {
            connectToServices(it)
        } ?: run {
            // Each outcome is routed here: Timeout rebuilds the connector, Success connects, and
            // both error kinds report failure to observers. An error from the stream itself is
            // only logged.
            mAddUserDisposable = addUser().subscribe(
                { result ->
                    mAddUserDisposable?.dispose()
                    when(result) {
                        is AddUserResult.Fail.Timeout -> addUserTimedOut()
                        is AddUserResult.Success -> {
                            AccountsLog.d(TAG, "Credentials created, connecting to the cloud.")
                            connectToServices(result.credentials)
                        }
                        AddUserResult.Fail.SetupError -> {
                            AccountsLog.e(TAG, "AddUser error - configuration error.")
                            notifyObservers {
                                it.onConnectionFailure()
                            }
                        }
                        is AddUserResult.Fail.RemoteError -> {
                            AccountsLog.e(TAG, "AddUser error - ${result.errorDetails}")
                            notifyObservers {
                                it.onConnectionFailure()
                            }
                        }
                    }
                },
                { error ->
                    AccountsLog.e(TAG, "AddUser failed - ${error.message}")
                }
            )
        }
    }

    /**
     * Ends this manager: phones, handlers and the connector are released, and nothing here creates
     * a new connector afterwards.
     */
    fun destroy() {
        AccountsLog.d(TAG, "destroy")

        // pushNotificationEndpointManager uses cloudPushPhone!!, so the push handler is removed
        // only when the push phone was obtained.
        if (cloudPushPhone != null) pushNotificationEndpointManager.removeHandler(pushNotificationEndpointHandler)

        // The XMPP phone reference is dropped without being ended, while the push phone is ended
        // below.
        cloudXmppPhone = null
        cloudPushPhone?.end()
        cloudPushPhone = null

        AccountsLog.d(TAG, "cloudDisconnect - Disconnect services")
        // Services are disconnected before the handlers are removed and the connector destroyed,
        // since both calls need the still-valid handle.
        disconnectServices()
        cloudConnectorApi.removeHandler(cloudConnectorHandler)
        cloudConnectorApi.removeHandler(cloudConnectorSubjectsHandler)
        cloudConnectorApi.DestroyCloudConnector(cloudConnectorHandle!!)

        AccountsLog.d(TAG, "destroy done...")
    }

    /**
     * The connector is destroyed and replaced by a new one with both handlers attached again, so
     * this manager keeps receiving status and AddUser events after a timeout.
     */
    private fun addUserTimedOut() {
        AccountsLog.e(TAG, "Timed out trying to addUser")
        cloudConnectorApi.removeHandler(cloudConnectorHandler)
        cloudConnectorApi.removeHandler(cloudConnectorSubjectsHandler)
        cloudConnectorApi.DestroyCloudConnector(cloudConnectorHandle!!)
        cloudConnectorHandle = cloudConnectorApi.CreateCloudConnector()
        cloudConnectorApi.addHandler(cloudConnectorSubjectsHandler)
        cloudConnectorApi.addHandler(cloudConnectorHandler)
        notifyObservers {
            it.onConnectionFailure()
        }
    }

    /**
     * Connects only from a failed or disconnected state. For example, if status is Connecting
     * because an earlier call is waiting for its first event, this call returns without touching
     * the connector.
     */
    private fun connectToServices(credentials: Credentials) {

        when (cloudServiceStatus) {
            ServiceConnectionStatus_Connecting,
            ServiceConnectionStatus_Authenticating,
            ServiceConnectionStatus_Connected -> Unit
            ServiceConnectionStatus_AuthFailure,
            ServiceConnectionStatus_ConnFailure,
            ServiceConnectionStatus_Disconnected,
            ServiceConnectionStatus_Disconnecting -> {

                cloudServiceStatus = ServiceConnectionStatus_Connecting

                val authServer = mSettings.getStr(ESetting.AuthenticationServerBaseUrl) + PUSH_SERVICES_AUTH_SRV_PATH
                val orchestrationServer = mSettings.getStr(ESetting.OrchestrationServerBaseUrl) + PUSH_SERVICES_ORCH_SRV_PATH
                AccountsLog.d(TAG, "SetConnectionSettings: regionCode $regionCode, auth $authServer, orch $orchestrationServer")
                // The order matters: settings first, then both service requests, then
                // ConnectToServices, so the connect includes both services.
                cloudConnectorApi.SetConnectionSettings(cloudConnectorHandle!!, credentials.username, credentials.password, regionCode, authServer, orchestrationServer)
                cloudConnectorApi.RequestService(cloudConnectorHandle!!, regionCode, xmppAgentServiceId)
                cloudConnectorApi.RequestService(cloudConnectorHandle!!, regionCode, pushNotificationServiceId)
                cloudConnectorApi.ConnectToServices(cloudConnectorHandle!!)
            }
        }
    }

    /**
     * Leaves the connector handle and the cloud phones in place, so a later connectToServices can
     * reuse them.
     */
    private fun disconnectServices() {
        cloudConnectorApi.DisconnectService(cloudConnectorHandle!!, regionCode, xmppAgentServiceId)
        cloudConnectorApi.DisconnectService(cloudConnectorHandle!!, regionCode, pushNotificationServiceId)
    }

    /**
     * Observers are compared by identity, so attaching the same object twice keeps one entry. The
     * connect attempt runs on every call, and its own guards stop duplicate work.
     */
    fun attachWeakObserverAndConnect(observer: ICloudServicesObserver) {
        if (activeObservers.none { it.get() === observer }) {
            activeObservers.add(WeakReference(observer))
        }
        obtainCredentialsAndConnectToCloudServices()
    }

    /**
     * A passive observer hears connection and endpoint events but never starts a connection.
     */
    fun attachWeakObserverButDoNotConnect(observer: ICloudServicesObserver) {
        if (passiveObservers.none { it.get() === observer }) {
            passiveObservers.add(WeakReference(observer))
        }
    }

    fun detachWeakObserver(observer: ICloudServicesObserver) {
        // Detaching also removes entries whose observers have been garbage collected.
        activeObservers.removeAll { it.get() == null || it.get() === observer }
        passiveObservers.removeAll { it.get() == null || it.get() === observer }
        // When no active observer remains, both services are disconnected even if passive
        // observers are still attached.
        if (activeObservers.isEmpty()) {
            disconnectServices()
        }
    }

    /**
     * Active observers are called first, then passive ones. Collected references are dropped from
     * the combined copy before any callback runs.
     */
    private fun notifyObservers(action: (observer: ICloudServicesObserver) -> Unit) {
        (activeObservers + passiveObservers)
            .mapNotNull { it.get() }
            .forEach {
                action(it)
            }
    }

    /**
     * Reflects the last known status, including the Connecting value set locally by
     * connectToServices.
     */
    fun isConnected(): Boolean {
        return cloudServiceStatus == ServiceConnectionStatus_Connected
    }

    /**
     * onConnected and onConnectionFailure follow connector status and AddUser outcomes;
     * endpointIdArrived follows a successful push registration.
     */
    interface ICloudServicesObserver {
        fun onConnected()
        fun onConnectionFailure()
        fun endpointIdArrived()
    }

    /**
     * Sealed, so the when in obtainCredentialsAndConnectToCloudServices has to cover Success and
     * each Fail kind.
     */
    private sealed class AddUserResult {
        data class Success(val credentials: Credentials) : AddUserResult()

        sealed class Fail : AddUserResult() {
            data class RemoteError(val errorDetails: String) : Fail()
            object SetupError : Fail()
            object Timeout : Fail()
        }
    }

    /**
     * Built from settings or from a successful AddUser and passed unchanged to
     * SetConnectionSettings.
     */
    private data class Credentials(
        val username: String,
        var password: String
    )
}
