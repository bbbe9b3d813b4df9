/*
 * Runs an account's XMPP push-notification registration as a state machine driven from the
 * registration thread. Register and unregister attach a weak observer to the shared cloud services
 * manager and, if the cloud is not yet connected, wait in a named state. The observer's callbacks
 * are queued back to the registration thread as StateChange actions, and stateChangeAction resumes
 * the step that matches the waiting state. Registration goes through four steps in order: the
 * cloud connection, a push device handle, an endpoint id, then a stored cloud account handle.
 * stateChangeTimeout turns any state still waiting into a failure or Unregistered.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.xmpp_push

import android.content.Context
import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.AccountData
import com.lanvino.common.controller.accounts.core.cloudconnector.CloudServicesManager
import com.lanvino.common.controller.accounts.core.registration.actions.ERegistrationAction
import com.lanvino.common.controller.accounts.core.registration.actions.IRegistrationAction
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelObserver
import com.lanvino.common.controller.accounts.core.registration.channels.RegistrationChannelError
import com.lanvino.common.controller.accounts.core.utils.AccountsLog
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.util.Log
import com.counterpath.sdk.android.SipPhoneAndroid
import java.util.EnumSet

/**
 * The context and cloudServicesManager are kept as properties; the other constructor arguments go
 * only to the base class, and the account data is read back through its reference.
 */
class XmppPushRegistrationChannelImpl(private val context: Context, sipPhoneAndroid: SipPhoneAndroid, accountData: AccountData, observer: IRegistrationChannelObserver, id: String, private val cloudServicesManager: CloudServicesManager) : AbstractRegistrationChannel(context, sipPhoneAndroid, accountData, observer, id) {
    /**
     * This handle is created on the first registration step that has the cloud available, and it
     * is never reset to null. Later registrations reuse it, and unregistering only logs an error
     * while it is still null.
     */
    private var xmppPushRegistrationHandle: Long? = null

    init {
        // Starting in Unregistered makes mState non-null, so createAction always notifies. It also
        // gives typedState a value it can cast.
        mState = EXmppPushRegistrationState.Unregistered
    }

    /**
     * The account data is read from the base reference on every use, and the !! throws if that
     * reference yields null.
     */
    private val accountData: AccountData
        get() = mAccountDataRef.get()!!

    override fun getChannel(): ERegistrationChannel {
        return ERegistrationChannel.XmppPush
    }

    override fun getGlobalSettings(): Set<ESetting> {
        return globalSettingsSet
    }

    override fun createAction(action: IRegistrationAction) {
        // Trigger state change at the end of createAction
        if (null != mState) {
            notifyStateChange()
        }
    }

    override fun registerAction(action: IRegistrationAction) {
        // The observer is attached before the connection check. If the cloud connects later,
        // CloudConnected then resumes the registration. Staying attached also lets
        // EndpointIdArrived reach the channel while it waits for the endpoint id.
        cloudServicesManager.attachWeakObserverAndConnect(cloudServicesObserver)

        if (!cloudServicesManager.isConnected()) {
            AccountsLog.d(TAG, "Waiting for cloud.")
            setState(EXmppPushRegistrationState.RegisteringWaitingOnCloudConnector, null)
            return
        }
        cloudAvailableRegistrationStep()
    }

    private fun cloudAvailableRegistrationStep() {
        if (xmppPushRegistrationHandle == null) {
            AccountsLog.d(TAG, "Creating xmppPushRegistrationHandle. Account: " + accountData.identifier)
            // The !! throws if the manager holds no push notification auth token when the device
            // is created.
            xmppPushRegistrationHandle = cloudServicesManager.xmppAgentManager.CreatePushNotificationDevice(cloudServicesManager.pushNotificationAuthToken!!)
        }

        // Without an endpoint id the channel waits. The EndpointIdArrived event, or the timeout,
        // moves it on from here.
        if (cloudServicesManager.endpointId == null) {
            AccountsLog.d(TAG, "Waiting for endpoint id. " + accountData.identifier)
            setState(EXmppPushRegistrationState.RegisteringWaitingOnEndpointId, null)
            return
        }
        endpointIdAvailableRegistrationStep()
    }

    private fun endpointIdAvailableRegistrationStep() {
        val cloudAccountHandle = accountData.getInt(EAccountSetting.XmppPushAccountHandle)

        // -1 means no cloud account handle is stored, so registration fails and the observer is
        // detached.
        if (cloudAccountHandle == -1) {
            AccountsLog.d(TAG, "Cloud account was never created. Account: " + accountData.identifier)
            setState(EXmppPushRegistrationState.RegistrationFailed, channelError(context.getString(R.string.tXmppPushCloudFailure)))
            cloudServicesManager.detachWeakObserver(cloudServicesObserver)
            return
        }
        AccountsLog.d(TAG, "Registering for push notifications. " + accountData.identifier)
        cloudServicesManager.xmppAgentManager.RegisterForPushNotifications(xmppPushRegistrationHandle!!, cloudAccountHandle, cloudServicesManager.endpointId, "")
        // Registered is set as soon as the call returns, without any confirmation from the cloud.
        // Detaching the observer makes this channel ignore later cloud events.
        setState(EXmppPushRegistrationState.Registered, null)
        cloudServicesManager.detachWeakObserver(cloudServicesObserver)
    }

    override fun unregisterAction(action: IRegistrationAction) {
        cloudServicesManager.attachWeakObserverAndConnect(cloudServicesObserver)
        // Unlike registerAction, the waiting state is set before the connection check. The
        // immediate path and the later CloudConnected path both end in
        // cloudAvailableUnregistrationStep.
        setState(EXmppPushRegistrationState.UnregisteringWaitingOnCloudConnector, null)

        if (!cloudServicesManager.isConnected()) {
            return
        }
        cloudAvailableUnregistrationStep()
    }

    private fun cloudAvailableUnregistrationStep() {
        if (xmppPushRegistrationHandle != null) {
            AccountsLog.d(TAG, "Unregistering push notifications. Account: " + accountData.identifier)
            cloudServicesManager.xmppAgentManager.UnregisterForPushNotifications(xmppPushRegistrationHandle!!)
            AccountsLog.d(TAG, "Unregistered push notifications. Account: " + accountData.identifier)
        } else {
            Log.e(TAG, "xmppPushRegistrationHandle does not exist.")
        }
        // The state ends in Unregistered whether or not a handle existed.
        setState(EXmppPushRegistrationState.Unregistered, null)
        cloudServicesManager.detachWeakObserver(cloudServicesObserver)
    }

    override fun destroyAction(action: IRegistrationAction) {
        // The state is forced to Unregistered without running the unregistration step, and then
        // the base class handles the rest of destruction.
        setState(EXmppPushRegistrationState.Unregistered, null)
        super.destroyAction(action)
    }

    override fun deleteAction(action: IRegistrationAction) {
        /* Not implemented */
    }

    /** Set of account settings related to this channel  */
    override fun getAccountSettings(): Set<EAccountSetting> {
        return EnumSet.of(EAccountSetting.UsePushNotifications, EAccountSetting.XmppPushAccountHandle)
    }

    override fun stateChangeAction(action: IRegistrationAction) {
        // The cast assumes the action is one of this class's StateChange objects; any other type
        // throws ClassCastException.
        val stateChange = action as StateChange
        when (stateChange) {
            StateChange.CloudConnected -> {
                // Each event acts only when the current state is waiting for it, so a late event
                // is ignored. For example, CloudConnected arriving in Registered does nothing.
                if (typedState == EXmppPushRegistrationState.RegisteringWaitingOnCloudConnector) {
                    cloudAvailableRegistrationStep()
                }
                if (typedState == EXmppPushRegistrationState.UnregisteringWaitingOnCloudConnector) {
                    cloudAvailableUnregistrationStep()
                }
            }
            StateChange.CloudConnectionFailed -> {
                if (typedState == EXmppPushRegistrationState.RegisteringWaitingOnCloudConnector) {
                    setState(EXmppPushRegistrationState.RegistrationFailed, channelError(context.getString(R.string.tXmppPushCloudFailure)))
                    cloudServicesManager.detachWeakObserver(cloudServicesObserver)
                }
                if (typedState == EXmppPushRegistrationState.UnregisteringWaitingOnCloudConnector) {
                    // A failed cloud connection during unregistration still ends in Unregistered,
                    // but it reports the cloud failure error.
                    setState(EXmppPushRegistrationState.Unregistered, channelError(context.getString(R.string.tXmppPushCloudFailure)))
                    cloudServicesManager.detachWeakObserver(cloudServicesObserver)
                }
            }
            StateChange.EndpointIdArrived -> {
                if (typedState == EXmppPushRegistrationState.RegisteringWaitingOnEndpointId) {
                    endpointIdAvailableRegistrationStep()
                }
            }
        }
    }

    override fun stateChangeTimeout() {
        // Settled states ignore the timeout. Each waiting state becomes RegistrationFailed, or
        // Unregistered for unregistration, and the observer is detached.
        when (typedState) {
            EXmppPushRegistrationState.Registered, EXmppPushRegistrationState.Unregistered, EXmppPushRegistrationState.RegistrationFailed -> {
            }
            EXmppPushRegistrationState.RegisteringWaitingOnCloudConnector -> {
                setState(EXmppPushRegistrationState.RegistrationFailed, channelError(context.getString(R.string.tXmppPushCloudFailure)))
                cloudServicesManager.detachWeakObserver(cloudServicesObserver)
            }
            EXmppPushRegistrationState.RegisteringWaitingOnEndpointId -> {
                AccountsLog.e(TAG, "Endpoint has not arrived.")
                setState(EXmppPushRegistrationState.RegistrationFailed, channelError(context.getString(R.string.tXmppPushCloudFailure)))
                cloudServicesManager.detachWeakObserver(cloudServicesObserver)
            }
            EXmppPushRegistrationState.UnregisteringWaitingOnCloudConnector -> {
                setState(EXmppPushRegistrationState.Unregistered, null)
                cloudServicesManager.detachWeakObserver(cloudServicesObserver)
            }
        }
    }

    private val typedState: EXmppPushRegistrationState
        get() = state as EXmppPushRegistrationState

    private fun channelError(error: String): RegistrationChannelError {
        // Every error from this channel uses code 1; only the message differs.
        return RegistrationChannelError(channel, 1, error)
    }

    /**
     * The callbacks only queue events. The actual work runs later in stateChangeAction on the
     * registration thread, so state is read and changed from that thread's actions.
     */
    private val cloudServicesObserver = object : CloudServicesManager.ICloudServicesObserver {
        override fun onConnected() {
            AccountsLog.d(TAG, "onConnected")
            mRegistrationThread.put(StateChange.CloudConnected)
        }

        override fun onConnectionFailure() {
            AccountsLog.d(TAG, "onConnectionFailure")
            mRegistrationThread.put(StateChange.CloudConnectionFailed)
        }

        override fun endpointIdArrived() {
            AccountsLog.d(TAG, "endpointIdArrived")
            mRegistrationThread.put(StateChange.EndpointIdArrived)
        }
    }

    /** Cloud events queued to the registration thread */
    private sealed class StateChange : IRegistrationAction {
        /**
         * All three events report the same StateChange action type, and stateChangeAction tells
         * them apart by their object identity.
         */
        override fun getAction(): ERegistrationAction {
            return ERegistrationAction.StateChange
        }

        object CloudConnected : StateChange()
        object CloudConnectionFailed : StateChange()
        object EndpointIdArrived : StateChange()
    }

    /**
     * The channel declares no global settings, so getGlobalSettings returns this empty set.
     */
    companion object {
        private const val TAG = "XmppPushRegistrationChannelImpl"
        /** Set of global settings related to this channel  */
        val globalSettingsSet: Set<ESetting> = EnumSet.noneOf(ESetting::class.java)
    }
}
