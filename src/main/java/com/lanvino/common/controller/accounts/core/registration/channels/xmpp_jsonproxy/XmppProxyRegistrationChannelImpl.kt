/*
 * Registers an XMPP account that lives in a cloud service reached through JSON proxy objects, as
 * one channel of the account registration framework. Callbacks from the cloud connector and the
 * SDK handlers never act directly: each wraps its event in a StateChange and puts it on the
 * registration thread, and stateChangeAction dispatches it there, so all state changes happen on
 * that thread. Registration is a fixed chain. It connects to the cloud, requests all account
 * states and ensures the account, requests roster states and ensures the roster, and requests
 * vCard states and ensures the vCard. It then requests account states again and enables the
 * account if it is not registered. Each step sets a waiting state before it sends its request, and
 * the handler for the reply acts only when the channel is in the matching waiting state. The
 * account handle saved in the account settings links the local account data to the cloud account
 * across runs.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.xmpp_jsonproxy

import android.content.Context
import android.text.TextUtils

import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.AccountData
import com.lanvino.common.controller.accounts.core.cloudconnector.CloudServicesManager
import com.lanvino.common.controller.accounts.core.registration.actions.ERegistrationAction
import com.lanvino.common.controller.accounts.core.registration.actions.IRegistrationAction
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.ChannelUtils
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannelData
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelError
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelObserver
import com.lanvino.common.controller.accounts.core.registration.channels.RegistrationChannelError
import com.lanvino.common.controller.accounts.core.utils.AccountsLog
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.network.INetworkObserver
import com.lanvino.common.network.NetworkModule
import com.lanvino.common.sdkwrapper.decodeAccountStatus
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.BrandedStrings
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.dumpToString
import com.lanvino.common.xmpp.XmppAccountSdkObjects
import com.lanvino.common.xmpp.XmppRosterEventAggregator
import com.lanvino.common.xmpp.XmppVCardEventAggregator
import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppAccountJsonApiProxy
import com.counterpath.sdk.XmppApiRoster
import com.counterpath.sdk.XmppApiVCard
import com.counterpath.sdk.XmppRosterJsonProxy
import com.counterpath.sdk.XmppVCardJsonProxy
import com.counterpath.sdk.android.SipPhoneAndroid
import com.counterpath.sdk.handler.XmppAccountHandler
import com.counterpath.sdk.handler.XmppAccountJsonApiHandler
import com.counterpath.sdk.handler.XmppRosterJsonHandler
import com.counterpath.sdk.handler.XmppVCardJsonHandler
import com.counterpath.sdk.pb.Xmpp
import com.counterpath.sdk.pb.Xmpproster
import com.counterpath.sdk.pb.Xmppvcard

import java.util.EnumSet

/**
 * Channel state lives in the base class and is read here through typedState. Context and account
 * data are held by the base class through references and read through the non-null getters below,
 * so they must still be alive whenever an action runs.
 */
class XmppProxyRegistrationChannelImpl
        (
        context: Context,
        sipPhoneAndroid: SipPhoneAndroid,
        accountData: AccountData,
        observer: IRegistrationChannelObserver,
        id: String,
        private val mSettings: ISettingsReader<ESetting>,
        private val mNetworkModule: NetworkModule,
        private val cloudServicesManager: CloudServicesManager,
        private val brandedStrings: BrandedStrings,
        xmppRosterEventAggregator: XmppRosterEventAggregator,
        xmppVCardEventAggregator: XmppVCardEventAggregator
) : AbstractRegistrationChannel(context, sipPhoneAndroid, accountData, observer, id) {
    // The local proxy for the cloud account. It stays null until ensureAccount creates or
    // re-attaches it, and only deleteAction clears it again. ensureRoster and ensureVCard read it
    // with !! and rely on ensureAccount having run first.
    private var mSdkAccount: XmppAccount? = null
    // Holds the account, roster and vCard objects so that other code can reach them through
    // getData. The chain fills it step by step, and destroyAction tears it down.
    private val xmppAccountSdkObjects = XmppAccountSdkObjects(accountData.getIdentifier(), xmppRosterEventAggregator, xmppVCardEventAggregator)

    // Added to each SDK account that ensureAccount creates or re-creates, and removed before that
    // account is destroyed, so status events come from the account currently held in mSdkAccount.
    private val xmppAccountHandler = object : XmppAccountHandler.XmppAccountHandlerAdapter() {
        override fun onAccountStatusChangedEvent(xmppAccount: XmppAccount,
                                                 msg: Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent) {
            AccountsLog.d(TAG, "onAccountStatusChangedEvent - " + msg.accountStatus + " " + msg + " " + msg.errorStatusCode + " handle = " + xmppAccount.handle())
            // Status changes drive the last step of both registration and unregistration.
            // handleAccountStatus reads them on the registration thread.
            mRegistrationThread.put(StateChange.AccountStatus(msg))
        }

        // Errors and licensing errors are only logged and leave the channel state unchanged, so a
        // failure surfaces only through a status event or a timeout.
        override fun onError(account: XmppAccount, msg: Xmpp.XmppAccountEvents.XmppErrorEvent) {
            AccountsLog.e(TAG, "onError, " + dumpToString(msg))
        }

        override fun onLicensingError(account: XmppAccount, msg: Xmpp.XmppAccountEvents.XmppLicensingErrorEvent) {
            AccountsLog.e(TAG, "onLicensingError, " + dumpToString(msg))
        }
    }

    // Added to the cloud phone in cloudServicesObserver.onConnected. It receives the replies to
    // requestStateAllAccounts, which a registration sends twice: once to find the account and once
    // to read its status.
    private val xmppAccountJsonApiHandler = object : XmppAccountJsonApiHandler() {
        override fun onAccountStateEvent(connectionHandle: Int, msg: Xmpp.XmppAccountJsonApiEvents.XmppAccountStateEvent) {
            AccountsLog.d(TAG, "onAccountStateEvent connectionHandle: " + connectionHandle + ", stateEvent: " + dumpToString(msg))
            // Both kinds of reply look the same, so handleCloudAccountState uses the channel state
            // to tell which request this one answers.
            mRegistrationThread.put(StateChange.CloudAccountState(msg))
        }
    }

    // Only the roster state reply matters for registration; roster item events are ignored by this
    // channel.
    private val xmppRosterJsonHandler = object : XmppRosterJsonHandler() {
        override fun onRosterState(msg: Xmpproster.XmppRosterJsonEvents.XmppRosterStateEvent) {
            AccountsLog.d(TAG, dumpToString(msg))
            mRegistrationThread.put(StateChange.XmppRosterStateEvent(msg))
        }

        override fun onRosterItems(msg: Xmpproster.XmppRosterJsonEvents.XmppRosterItemsEvent) {}
    }

    // Receives the reply to requestAllVCardState sent from ensureRoster.
    private val xmppVCardJsonHandler = object : XmppVCardJsonHandler() {
        override fun onVCardState(msg: Xmppvcard.XmppVCardJsonEvents.XmppVCardStateEvent) {
            AccountsLog.d(TAG, dumpToString(msg))
            mRegistrationThread.put(StateChange.XmppVCardStateEvent(msg))
        }
    }

    // Attached to the cloud connector as a weak observer in registerAction, and detached when
    // unregistration completes or times out.
    private val cloudServicesObserver = object : CloudServicesManager.ICloudServicesObserver {
        override fun onConnected() {
            AccountsLog.d(TAG, "onConnected")
            val xmppAccountJsonApiHandlers = XmppAccount.getXmppAccountJsonApiHandlers(cloudServicesManager.cloudXmppPhone!!)
            // A null handler list counts as not containing the handler. The contains checks stop a
            // handler from being added twice when onConnected runs both from the connector and
            // from registerAction, or again on a later registration.
            if (xmppAccountJsonApiHandlers == null || !xmppAccountJsonApiHandlers.contains(xmppAccountJsonApiHandler)) {
                XmppAccount.addXmppAccountJsonApiHandler(cloudServicesManager.cloudXmppPhone!!, xmppAccountJsonApiHandler)
            }
            if (!XmppApiRoster.getJsonHandlers(cloudServicesManager.cloudXmppPhone!!).contains(xmppRosterJsonHandler)) {
                XmppApiRoster.addHandler(cloudServicesManager.cloudXmppPhone!!, xmppRosterJsonHandler)
            }
            if (!XmppApiVCard.getJsonHandlers(cloudServicesManager.cloudXmppPhone!!).contains(xmppVCardJsonHandler)) {
                XmppApiVCard.addJsonHandler(cloudServicesManager.cloudXmppPhone!!, xmppVCardJsonHandler)
            }
            // Queued only after the handlers are in place, so the account state request sent by
            // handleCloudConnected has a handler ready for its reply.
            mRegistrationThread.put(StateChange.CloudConnected)
        }

        override fun onConnectionFailure() {
            AccountsLog.d(TAG, "onConnectionFailure")
            // handleCloudConnectionFailure turns this into a cloud connection error on the
            // registration thread.
            mRegistrationThread.put(StateChange.CloudConnectionFailure)
        }

        // The endpoint id is not used by this channel.
        override fun endpointIdArrived() {}
    }

    init {
        // Every state this channel sets must be an EXmppProxyRegistrationState, because typedState
        // casts the base state to that type.
        mState = EXmppProxyRegistrationState.Unregistered
    }

    // Throws if the referenced AccountData has been released; every action assumes it is still
    // alive.
    private val accountData: AccountData
        get() = mAccountDataRef.get()!!

    private val context: Context
        get() = mContextRef.get()!!

    override fun getChannel(): ERegistrationChannel {
        return ERegistrationChannel.XmppProxy
    }

    // The base map gains the SDK account and the SDK object holder. The SdkAccount entry is null
    // until ensureAccount has run.
    override fun getData(): Map<ERegistrationChannelData, Any> {
        val data = super.getData()
        data.put(ERegistrationChannelData.SdkAccount, mSdkAccount)
        data.put(ERegistrationChannelData.XmppSdkObjects, xmppAccountSdkObjects)
        return data
    }

    override fun getAccountSettings(): Set<EAccountSetting> {
        return EnumSet.of(
                EAccountSetting.UserName,
                EAccountSetting.Domain,
                EAccountSetting.Password,
                EAccountSetting.VerifyTlsCert,
                EAccountSetting.OutProxy,
                EAccountSetting.XmppResource,
                EAccountSetting.XmppKeepalive,
                EAccountSetting.XmppKeepAliveUsePing,
                EAccountSetting.XmppPriority,
                EAccountSetting.IpVersionTypeWifi,
                EAccountSetting.IpVersionTypeMobile,
                EAccountSetting.Disable3gCallAcc,
                EAccountSetting.CertPublicKeysRequired,
                EAccountSetting.CertPublicKeysAccepted,
                EAccountSetting.UsePushNotifications
        )
    }

    // Returns the shared companion set, so every instance hands out the same object.
    override fun getGlobalSettings(): Set<ESetting> {
        return globalSettingsSet
    }

    override fun createAction(action: IRegistrationAction?) {
        // Only logs the handle kept from an earlier run and resets the state. The cloud account
        // itself is looked up later, during the registration chain.
        AccountsLog.d(TAG, "Saved handle = " + accountData.getInt(EAccountSetting.XmppPushAccountHandle))
        setState(EXmppProxyRegistrationState.Unregistered, null)
    }

    override fun deleteAction(action: IRegistrationAction) {
        // Resetting the saved handle means a later ensureAccount does not re-attach to the old
        // cloud account through this handle.
        accountData.set(EAccountSetting.XmppPushAccountHandle, NON_EXISTENT_ACCOUNT_HANDLE)
        setState(EXmppProxyRegistrationState.Unregistered, null)
        // The handler is removed before destroy so that the dying account no longer queues status
        // events for this channel.
        if (mSdkAccount != null) {
            mSdkAccount!!.removeHandler(xmppAccountHandler)
            mSdkAccount!!.destroy()
            XmppAccount.removeAccount(mSdkAccount)
            mSdkAccount = null
        }
    }

    override fun registerAction(action: IRegistrationAction?) {
        AccountsLog.d(TAG, "Registering " + accountData.identifier)
        // With IM presence turned off, registration fails at once with the IM-disabled message and
        // no cloud request is sent.
        if (!mSettings.getBool(ESetting.ImPresence)) {
            setState(EXmppProxyRegistrationState.RegistrationFailedCloudConnectionError, channelError(context.getString(R.string.tIMDisabled)))
            return
        }
        val connectionType = mNetworkModule.connectionType
        // Mobile data counts as allowed only when both the global Allow3gCall setting and the
        // account's own check agree. ensureAccount uses the same rule for the network restriction.
        val isMobileDataUsageAllowed = mSettings.getBool(ESetting.Allow3gCall) && accountData.isMobileDataAllowed(mSettings)
        AccountsLog.d(TAG, "Current Network Type: $connectionType, Mobile Data Usage: $isMobileDataUsageAllowed")
        // For example, MOBILE with Allow3gCall off is denied. WIFI is never denied here, whatever
        // the settings say.
        val isMobileNetworkDenied = connectionType == INetworkObserver.ENetworkType.MOBILE && !isMobileDataUsageAllowed
        // Having no network is checked first, then a forbidden mobile network. Each case fails
        // with its own message.
        if (connectionType == INetworkObserver.ENetworkType.NONE) {
            setState(EXmppProxyRegistrationState.RegistrationFailedCloudConnectionError, channelError(context.getString(R.string.tThereIsNoDataChannel)))
            return
        } else if (isMobileNetworkDenied) {
            setState(EXmppProxyRegistrationState.RegistrationFailedCloudConnectionError, channelError(context.getString(brandedStrings.cellDataConnectionIsNotEnabled)))
            return
        }
        // Must be set before connecting, because handleCloudConnected moves on only from this
        // state. A timeout in this state becomes a cloud connection error.
        setState(EXmppProxyRegistrationState.RegisteringWaitingOnCloudConnector, null)
        // Connecting may already be done (by the push channel). In that case the connected callback
        // may not come, so it is run here: it adds this channel's handlers, then the query starts.
        cloudServicesManager.attachWeakObserverAndConnect(cloudServicesObserver)
        // When the connector is not connected yet, its own later onConnected carries the chain on.
        if (!cloudServicesManager.isConnected()) {
            return
        }
        cloudServicesObserver.onConnected()
    }

    // Starts the chain. The reply reaches handleCloudAccountState, which sees
    // RegisteringWaitingOnCloudAccountExistence and calls ensureAccount.
    private fun cloudAvailableRequestAccountInfos() {
        AccountsLog.d(TAG, "Cloud is available. Account: " + accountData.identifier)
        setState(EXmppProxyRegistrationState.RegisteringWaitingOnCloudAccountExistence, null)
        XmppAccountJsonApiProxy.requestStateAllAccounts(cloudServicesManager.cloudXmppPhone!!.handle())
    }

    private fun ensureAccount(stateEvent: Xmpp.XmppAccountJsonApiEvents.XmppAccountStateEvent) {
        // Picks the cloud state whose account handle equals the saved handle. A null list or no
        // match both mean the account must be created.
        val savedAccountState = stateEvent.xmppAccountStateList?.firstOrNull {
            it.account == accountData.getInt(EAccountSetting.XmppPushAccountHandle)
        }
        if (savedAccountState == null) {
            AccountsLog.d(TAG, "no account in the cloud, we must create it. Account: " + accountData.identifier)
            // A local proxy left from before is torn down, with its handler removed, before it is
            // replaced by the new one.
            if (mSdkAccount != null) {
                mSdkAccount!!.removeHandler(xmppAccountHandler)
                mSdkAccount!!.destroy()
                XmppAccount.removeAccount(mSdkAccount)
            }
            val setting = ChannelUtils.mapXmppAccountSettings(accountData, AndroidUtils.isWifiConnected(context))
            // The new handle is saved at once, so the next lookup finds this cloud account and
            // takes the re-attach branch.
            this.mSdkAccount = XmppAccountJsonApiProxy.create(cloudServicesManager.cloudXmppPhone, setting) as XmppAccount
            xmppAccountSdkObjects.setXmppAccount(mSdkAccount!!)
            accountData.set(EAccountSetting.XmppPushAccountHandle, mSdkAccount!!.handle().get())
            mSdkAccount!!.addHandler(xmppAccountHandler)
            // For example, Allow3gCall true with mobile data allowed gives false, meaning no
            // restriction; if either one is false, the result is true.
            val disable3GCall = !(mSettings.getBool(ESetting.Allow3gCall) && accountData.isMobileDataAllowed(mSettings))
            // restrict the mobile network when mobile data is not allowed
            mSdkAccount!!.setNetworkRestriction(2, disable3GCall)
            // Settings and the restriction are applied before enable, so the account is enabled
            // with them already in place.
            mSdkAccount!!.ApplySettings()
            mSdkAccount!!.enable()
        } else if (mSdkAccount == null) {
            AccountsLog.d(TAG, "Account exists in the cloud matching the saved handle. Re-creating local instance. Account: " + accountData.identifier)
            mSdkAccount = XmppAccountJsonApiProxy.create(cloudServicesManager.cloudXmppPhone, savedAccountState.accountSettings, savedAccountState.account) as XmppAccount
            mSdkAccount!!.addHandler(xmppAccountHandler)
            xmppAccountSdkObjects.setXmppAccount(mSdkAccount!!)
        } else {
            AccountsLog.d(TAG, "Account exists in the cloud. Local instance exists. Account: " + accountData.identifier)
        }
        // All three branches go on to the roster step.
        setState(EXmppProxyRegistrationState.RegisteringWaitingOnCloudRosterExistence, null)
        XmppRosterJsonProxy.requestAllRosterState(cloudServicesManager.cloudXmppPhone!!.handle())
    }

    private fun ensureRoster(eventData: Xmpproster.XmppRosterJsonEvents.XmppRosterStateEvent) {
        // The roster is matched by the current account's handle. mSdkAccount is set by
        // ensureAccount before this waiting state is entered.
        val rosterState = eventData.xmppRosterStates.firstOrNull {
            it.xmppAccountHandle == mSdkAccount!!.handle().get()
        }
        // A missing cloud roster is created empty. An existing one is re-attached by its handle
        // and its items are replayed into the holder; when both exist, only the items are
        // refreshed.
        if (rosterState == null) {
            AccountsLog.d(TAG, "Roster does not exist in the cloud. Account: " + accountData.identifier)
            val roster = XmppApiRoster.get(mSdkAccount).createRoster()
            xmppAccountSdkObjects.setXmppRoster(roster)
        } else if (xmppAccountSdkObjects.xmppRoster == null) {
            AccountsLog.d(TAG, "Roster exists in the cloud, but locally it is not present. Account: " + accountData.identifier)
            val roster = XmppApiRoster.get(mSdkAccount).getRoster(rosterState.xmppRosterHandle)
            xmppAccountSdkObjects.setXmppRoster(roster)
            xmppAccountSdkObjects.onRosterState(rosterState.rosterItems)
        } else {
            AccountsLog.d(TAG, "Roster exists in the cloud, and is locally present. Account: " + accountData.identifier)
            xmppAccountSdkObjects.onRosterState(rosterState.rosterItems)
        }
        // All branches go on to the vCard step.
        setState(EXmppProxyRegistrationState.RegisteringWaitingOnCloudVCardExistence, null)
        XmppVCardJsonProxy.requestAllVCardState(cloudServicesManager.cloudXmppPhone!!.handle())
    }

    private fun ensureVCard(eventData: Xmppvcard.XmppVCardJsonEvents.XmppVCardStateEvent) {
        // The vCard is matched by account handle, as in ensureRoster. Unlike the roster, no vCard
        // content is replayed into the holder.
        val vCardState = eventData.xmppVCardStateInfos.firstOrNull {
            it.xmppAccountHandle == mSdkAccount!!.handle().get()
        }
        if (vCardState == null) {
            AccountsLog.d(TAG, "VCard does not exist in the cloud. Account: " + accountData.identifier)
            val card = XmppApiVCard.get(mSdkAccount).newVCard()
            xmppAccountSdkObjects.setXmppVCard(card)
        } else if (xmppAccountSdkObjects.xmppVCard == null) {
            AccountsLog.d(TAG, "VCard exists in the cloud, but locally it is not present. Account: " + accountData.identifier)
            val card = XmppApiVCard.get(mSdkAccount).getVCard(vCardState.xmppVCardHandle)
            xmppAccountSdkObjects.setXmppVCard(card)
        } else {
            AccountsLog.d(TAG, "VCard exists in the cloud, and is locally present. Account: " + accountData.identifier)
        }
        // Account states are requested a second time, now to read the status of the account the
        // earlier steps made sure of.
        setState(EXmppProxyRegistrationState.RegisteringWaitingForCloudAccountState, null)
        XmppAccountJsonApiProxy.requestStateAllAccounts(cloudServicesManager.cloudXmppPhone!!.handle())
    }

    private fun registerCloudAccountIfNeeded(stateEvent: Xmpp.XmppAccountJsonApiEvents.XmppAccountStateEvent) {
        val savedAccountState = stateEvent.xmppAccountStateList?.firstOrNull {
            it.account == accountData.getInt(EAccountSetting.XmppPushAccountHandle)
        }
        // Either missing case is treated as a hard failure: CrashInDebug flags it, and the channel
        // moves to registration failed without sending another request.
        if (savedAccountState == null) {
            CrashInDebug.with(TAG, "State not found for " + accountData.identifier)
            setState(EXmppProxyRegistrationState.RegistrationFailedCloudAccountRegistrationFailed, null)
            return
        } else if (mSdkAccount == null) {
            CrashInDebug.with(TAG, "SDK account not created for " + accountData.identifier)
            setState(EXmppProxyRegistrationState.RegistrationFailedCloudAccountRegistrationFailed, null)
            return
        }
        // A null result means the status is still changing, so the channel waits for an account
        // status event. Registered ends the chain, and any other terminal status leads to enable
        // followed by the same wait.
        val state = mapSdkStateToTerminalChannelState(savedAccountState.accountStatus)
        if (state == null) {
            AccountsLog.d(TAG, "Cloud account is transitioning: "
                    + decodeAccountStatus(savedAccountState.accountStatus)
                    + " Account: " + accountData.identifier)
            setState(EXmppProxyRegistrationState.RegisteringWaitingForCloudAccountRegisteredStatus, null)
        } else if (state === EXmppProxyRegistrationState.Registered) {
            AccountsLog.d(TAG, "Cloud account is registered. Account: " + accountData.identifier)
            setState(EXmppProxyRegistrationState.Registered, null)
        } else {
            AccountsLog.d(TAG, "Cloud account status: " + decodeAccountStatus(savedAccountState.accountStatus) + " Account: " + accountData.identifier + ". Try to register.")
            setState(EXmppProxyRegistrationState.RegisteringWaitingForCloudAccountRegisteredStatus, null)
            mSdkAccount!!.enable()
        }
    }

    // Both account-state requests get the same reply type, so the channel state picks the step.
    // The existence check leads to ensureAccount and the final check to
    // registerCloudAccountIfNeeded; any other state only logs a warning.
    private fun handleCloudAccountState(eventData: Xmpp.XmppAccountJsonApiEvents.XmppAccountStateEvent) {
        AccountsLog.d(TAG, "Incoming cloud account state. Channel state: " + typedState)
        when (typedState) {
            EXmppProxyRegistrationState.RegistrationFailedCloudConnectionError,
            EXmppProxyRegistrationState.RegistrationFailedCloudAccountRegistrationFailed,
            EXmppProxyRegistrationState.RegisteringWaitingOnCloudConnector,

            EXmppProxyRegistrationState.RegisteringWaitingOnCloudRosterExistence,
            EXmppProxyRegistrationState.RegisteringWaitingOnCloudVCardExistence,
            EXmppProxyRegistrationState.RegisteringWaitingForCloudAccountRegisteredStatus,
            EXmppProxyRegistrationState.Registered,
            EXmppProxyRegistrationState.UnregisteringWaitingForAccountStatus,
            EXmppProxyRegistrationState.Unregistered
            -> {
                AccountsLog.w(TAG, "Unexpected channel state: " + typedState)
            }
            EXmppProxyRegistrationState.RegisteringWaitingOnCloudAccountExistence -> {
                ensureAccount(eventData)
            }
            EXmppProxyRegistrationState.RegisteringWaitingForCloudAccountState -> {
                registerCloudAccountIfNeeded(eventData)
            }
        }
    }

    override fun unregisterAction(action: IRegistrationAction) {
        // If the account setting is still enabled, the cloud account is not disabled and only this
        // channel goes to Unregistered. If it is disabled and a proxy exists, the cloud account is
        // disabled and the channel waits for a status event or the timeout to finish.
        if (accountData.getBool(EAccountSetting.Enabled)) {
            setState(EXmppProxyRegistrationState.Unregistered, null)
            cloudServicesManager.detachWeakObserver(cloudServicesObserver)
        } else if (mSdkAccount != null) {
            setState(EXmppProxyRegistrationState.UnregisteringWaitingForAccountStatus, null)
            mSdkAccount!!.disable()
        } else {
            setState(EXmppProxyRegistrationState.Unregistered, null)
            cloudServicesManager.detachWeakObserver(cloudServicesObserver)
        }
    }

    override fun destroyAction(action: IRegistrationAction) {
        // The SDK object holder is destroyed before the base class runs its own destroy work.
        xmppAccountSdkObjects.destroy()
        super.destroyAction(action)
    }

    override fun stateChangeAction(action: IRegistrationAction) {
        // Runs on the registration thread for each queued StateChange. The cast assumes only this
        // class's StateChange objects arrive as state change actions.
        val stateChange = action as StateChange
        when (stateChange) {
            StateChange.CloudConnected -> handleCloudConnected()
            StateChange.CloudConnectionFailure -> handleCloudConnectionFailure()
            is StateChange.CloudAccountState -> handleCloudAccountState(stateChange.eventData)
            is StateChange.AccountStatus -> handleAccountStatus(stateChange.eventData)
            is StateChange.XmppRosterStateEvent -> handleXmppRosterStateEvent(stateChange.eventData)
            is StateChange.XmppVCardStateEvent -> handleXmppVCardStateEvent(stateChange.eventData)
        }
    }

    private fun handleCloudConnected() {
        // While waiting on the connector, a connection starts the chain. After an earlier
        // connection failure, a new connection calls register() to start over; other states ignore
        // it.
        if (typedState == EXmppProxyRegistrationState.RegisteringWaitingOnCloudConnector) {
            cloudAvailableRequestAccountInfos()
        }
        if (typedState == EXmppProxyRegistrationState.RegistrationFailedCloudConnectionError) {
            register()
        }
    }

    private fun handleXmppRosterStateEvent(eventData: Xmpproster.XmppRosterJsonEvents.XmppRosterStateEvent) {
        // Roster replies count only in the roster waiting state. A late or duplicate reply in any
        // other state is logged and dropped.
        when (typedState) {
            EXmppProxyRegistrationState.RegistrationFailedCloudConnectionError,
            EXmppProxyRegistrationState.RegistrationFailedCloudAccountRegistrationFailed,
            EXmppProxyRegistrationState.RegisteringWaitingOnCloudConnector,

            EXmppProxyRegistrationState.RegisteringWaitingOnCloudAccountExistence,
            EXmppProxyRegistrationState.RegisteringWaitingOnCloudVCardExistence,
            EXmppProxyRegistrationState.RegisteringWaitingForCloudAccountState,
            EXmppProxyRegistrationState.RegisteringWaitingForCloudAccountRegisteredStatus,
            EXmppProxyRegistrationState.Registered,
            EXmppProxyRegistrationState.UnregisteringWaitingForAccountStatus,
            EXmppProxyRegistrationState.Unregistered -> {
                AccountsLog.w(TAG, "Unexpected channel state: " + typedState)
            }
            EXmppProxyRegistrationState.RegisteringWaitingOnCloudRosterExistence -> {
                ensureRoster(eventData)
            }
        }
    }

    private fun handleXmppVCardStateEvent(eventData: Xmppvcard.XmppVCardJsonEvents.XmppVCardStateEvent) {
        // vCard replies count only in the vCard waiting state; any other state logs and drops
        // them.
        when (typedState) {
            EXmppProxyRegistrationState.RegistrationFailedCloudConnectionError,
            EXmppProxyRegistrationState.RegistrationFailedCloudAccountRegistrationFailed,
            EXmppProxyRegistrationState.RegisteringWaitingOnCloudConnector,

            EXmppProxyRegistrationState.RegisteringWaitingOnCloudAccountExistence,
            EXmppProxyRegistrationState.RegisteringWaitingOnCloudRosterExistence,
            EXmppProxyRegistrationState.RegisteringWaitingForCloudAccountState,
            EXmppProxyRegistrationState.RegisteringWaitingForCloudAccountRegisteredStatus,
            EXmppProxyRegistrationState.Registered,
            EXmppProxyRegistrationState.UnregisteringWaitingForAccountStatus,
            EXmppProxyRegistrationState.Unregistered -> {
                AccountsLog.w(TAG, "Unexpected channel state: " + typedState)
            }
            EXmppProxyRegistrationState.RegisteringWaitingOnCloudVCardExistence -> {
                ensureVCard(eventData)
            }
        }
    }

    private fun handleAccountStatus(msg: Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent) {
        AccountsLog.d(TAG, typedState.toString() + ", " + decodeAccountStatus(msg.accountStatus) + ", " + accountData.identifier + ", " + dumpToString(msg))
        // Every branch that acts returns early on a transitional status, so the channel keeps
        // waiting until a terminal status or the timeout arrives.
        when (typedState) {
            EXmppProxyRegistrationState.RegisteringWaitingForCloudAccountRegisteredStatus -> {
                val state = mapSdkStateToTerminalChannelState(msg.accountStatus) ?: return
                // For example, status 1 gives Registered. Status 2 gives registration failed,
                // carrying the text for errorStatusCode when that text is not empty.
                val error = ChannelUtils.getXmppErrorDescription(context, msg.errorStatusCode, "")
                setState(state, if (!TextUtils.isEmpty(error)) RegistrationChannelError(ERegistrationChannel.XmppProxy, msg.errorStatusCode, error) else null)
            }
            EXmppProxyRegistrationState.UnregisteringWaitingForAccountStatus -> {
                val state = mapSdkStateToTerminalChannelState(msg.accountStatus) ?: return
                setState(state, null)
                // Unregistration is complete, so the connector observer is released.
                cloudServicesManager.detachWeakObserver(cloudServicesObserver)
            }
            EXmppProxyRegistrationState.Registered -> {
                // Once settled, later status events keep the channel in step with the cloud
                // account; for example, status 3 moves Registered to Unregistered.
                val state = mapSdkStateToTerminalChannelState(msg.accountStatus) ?: return
                setState(state, null)
            }
            EXmppProxyRegistrationState.RegistrationFailedCloudAccountRegistrationFailed -> {
                val state = mapSdkStateToTerminalChannelState(msg.accountStatus) ?: return
                setState(state, null)
            }

            EXmppProxyRegistrationState.RegisteringWaitingOnCloudConnector,
            EXmppProxyRegistrationState.RegisteringWaitingOnCloudAccountExistence,
            EXmppProxyRegistrationState.RegisteringWaitingOnCloudRosterExistence,
            EXmppProxyRegistrationState.RegisteringWaitingOnCloudVCardExistence,
            EXmppProxyRegistrationState.RegisteringWaitingForCloudAccountState,
            EXmppProxyRegistrationState.RegistrationFailedCloudConnectionError,
            EXmppProxyRegistrationState.Unregistered -> {
                AccountsLog.w(TAG, "Unexpected channel state: " + typedState)
            }
        }
    }

    // Maps the SDK's numeric account status to a resting channel state. 1 maps to Registered, 2 to
    // registration failed and 3 to Unregistered, while 4 to 7 give null, meaning still in
    // progress. Any other value is flagged by CrashInDebug and treated as failed.
    private fun mapSdkStateToTerminalChannelState(sdkState: Int): EXmppProxyRegistrationState? {
        when (sdkState) {
            // transitional statuses
            4, 5, 6, 7 ->
                return null
            1 ->
                return EXmppProxyRegistrationState.Registered
            2 ->
                return EXmppProxyRegistrationState.RegistrationFailedCloudAccountRegistrationFailed
            3 ->
                return EXmppProxyRegistrationState.Unregistered
            else -> {
                CrashInDebug.with(TAG, "Unknown status: " + sdkState)
                return EXmppProxyRegistrationState.RegistrationFailedCloudAccountRegistrationFailed

            }
        }
    }

    override fun stateChangeTimeout() {
        // Resting states ignore a timeout. A timeout during any cloud request step becomes a cloud
        // connection error, which handleCloudConnected can later turn into a new attempt.
        when (typedState) {
            EXmppProxyRegistrationState.RegistrationFailedCloudConnectionError,
            EXmppProxyRegistrationState.RegistrationFailedCloudAccountRegistrationFailed,
            EXmppProxyRegistrationState.Registered,
            EXmppProxyRegistrationState.Unregistered -> {
            }
            EXmppProxyRegistrationState.RegisteringWaitingOnCloudConnector -> {
                setState(EXmppProxyRegistrationState.RegistrationFailedCloudConnectionError, channelError(context.getString(R.string.tXmppPushCloudFailure)))
            }

            EXmppProxyRegistrationState.RegisteringWaitingOnCloudAccountExistence,
            EXmppProxyRegistrationState.RegisteringWaitingOnCloudRosterExistence,
            EXmppProxyRegistrationState.RegisteringWaitingOnCloudVCardExistence,
            EXmppProxyRegistrationState.RegisteringWaitingForCloudAccountState -> {
                setState(EXmppProxyRegistrationState.RegistrationFailedCloudConnectionError, channelError(context.getString(R.string.tXmppPushCloudFailure)))
            }
            // The account was enabled but no terminal status came, so registration ends as failed.
            EXmppProxyRegistrationState.RegisteringWaitingForCloudAccountRegisteredStatus -> {
                AccountsLog.e(TAG, "SDK account status failed to arrive.")
                setState(EXmppProxyRegistrationState.RegistrationFailedCloudAccountRegistrationFailed, null)
            }
            // Disable was sent but no terminal status came. The channel still ends Unregistered
            // and releases the connector observer.
            EXmppProxyRegistrationState.UnregisteringWaitingForAccountStatus -> {
                AccountsLog.e(TAG, "SDK account state failed to arrive.")
                setState(EXmppProxyRegistrationState.Unregistered, null)
                cloudServicesManager.detachWeakObserver(cloudServicesObserver)
            }
        }
    }

    private fun handleCloudConnectionFailure() {
        setState(EXmppProxyRegistrationState.RegistrationFailedCloudConnectionError, channelError(context.getString(R.string.tXmppPushCloudFailure)))
    }

    // Every channel error built here uses code 1 with the given message. Errors carrying SDK
    // status codes are built in handleAccountStatus instead.
    private fun channelError(error: String): IRegistrationChannelError {
        return RegistrationChannelError(channel, 1, error)
    }

    // Throws ClassCastException if the base state holds any other type.
    private val typedState: EXmppProxyRegistrationState
        get() = state as EXmppProxyRegistrationState

    // Every event the channel reacts to is wrapped in one of these and queued as a StateChange
    // action, so the when in stateChangeAction must handle every subtype.
    private sealed class StateChange: IRegistrationAction {
        override fun getAction(): ERegistrationAction {
            return ERegistrationAction.StateChange
        }

        /**
         * The two connection outcomes carry no data, so they are singletons matched by identity.
         */
        object CloudConnected: StateChange()
        object CloudConnectionFailure: StateChange()
        class CloudAccountState(val eventData: Xmpp.XmppAccountJsonApiEvents.XmppAccountStateEvent):
                StateChange()
        class XmppRosterStateEvent(val eventData: Xmpproster.XmppRosterJsonEvents.XmppRosterStateEvent):
                StateChange()
        class XmppVCardStateEvent(val eventData: Xmppvcard.XmppVCardJsonEvents.XmppVCardStateEvent):
                StateChange()
        class AccountStatus(val eventData: Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent):
                StateChange()
    }

    companion object {
        /**
         * Written to XmppPushAccountHandle when the account is deleted, marking that no cloud
         * account belongs to it.
         */
        const val NON_EXISTENT_ACCOUNT_HANDLE = -1
        private const val TAG = "XmppProxyRegistrationChannelImpl"

        /**
         * The global settings this channel declares; all instances share this one set.
         */
        val globalSettingsSet: Set<ESetting> = EnumSet.of(ESetting.ImPresence,
                ESetting.FeaturePush,
                ESetting.GcmRegistrationId,
                ESetting.AuthenticationServerBaseUrl,
                ESetting.OrchestrationServerBaseUrl,
                ESetting.Region,
                ESetting.AuthServerPublicKey)
    }
}
