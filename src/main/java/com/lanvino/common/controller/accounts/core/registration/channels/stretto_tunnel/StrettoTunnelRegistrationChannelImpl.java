/*
 * Runs a SIP account through the SDK over a tunnel opened by push, and moves through
 * EStrettoTunnelRegistrationState as the account reports back. The tunnel URL and session id are
 * read only in createAction, so they have to be set before it; later changes don't reach an
 * account already made. createAction builds the SDK account once, registerAction enables it,
 * unregisterAction disables it and deleteAction removes it. SDK status events arrive on
 * mSipAccountHandler, are queued as state-change actions and are mapped in stateChangeAction;
 * stateChangeTimeout ends a Registering or Unregistering that takes too long. getData exposes the
 * SDK account, which CallMonitor uses to follow its calls.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.stretto_tunnel;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.registration.actions.IRegistrationAction;
import com.lanvino.common.controller.accounts.core.registration.actions.StateChangeRegistrationAction;
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.ChannelUtils;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannelData;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelObserver;
import com.lanvino.common.controller.accounts.core.registration.channels.RegistrationChannelError;
import com.lanvino.common.controller.accounts.core.registration.channels.sip.ESipRegistrationState;
import com.lanvino.common.controller.accounts.core.utils.AccountsLog;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.util.AndroidUtils;
import com.counterpath.sdk.SipAccount;
import com.counterpath.sdk.SipAccountApi;
import com.counterpath.sdk.android.SipPhoneAndroid;
import com.counterpath.sdk.handler.SipAccountHandler;
import com.counterpath.sdk.pb.Account;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * A SIP registration through a tunnel that the push service opened for one incoming call (or for a
 * push test), named by the tunnel's session id. Its settings are fixed for its short life: no
 * setting change rebuilds it.
 */
public class StrettoTunnelRegistrationChannelImpl extends AbstractRegistrationChannel {

    private static final String TAG = "StrettoTunnelRegistrationChannelImpl";
    /**
     * Key under which a status event travels in a StateChangeRegistrationAction's data map;
     * stateChangeAction reads it back with the same key.
     */
    private static final String SDK_MSG_KEY = "sdk_message";
    /** SDK tunnel type of the Stretto tunnel. */
    private static final int TUNNEL_TYPE_STRETTO = 1;

    /**
     * Empty, so no global setting is tied to this channel; getAccountSettings likewise returns an
     * empty set.
     */
    public static final Set<ESetting> GlobalSettings = Collections.unmodifiableSet(EnumSet.noneOf(ESetting.class));

    private String mTunnelUrl;
    private String mSessionId;
    private boolean mTestTunnel;
    /**
     * Null until createAction and again after deleteAction; createAction, registerAction,
     * unregisterAction and deleteAction all test for null to tell whether an account exists.
     */
    private SipAccount mSdkAccount;

    private final SipAccountHandler mSipAccountHandler = new SipAccountHandler.SipAccountHandlerAdapter() {
        @Override
        public void onSipAccountStatusChangedEvent(SipAccount account, Account.AccountEvents.AccountStatusChangedEvent event) {
            AccountsLog.d(TAG, "status from SDK - session: " + mSessionId
                    + " status: " + ChannelUtils.getSdkAccountStatusStr(event.getAccountStatus()));
            // The handler only logs and queues the event; the channel state changes later in
            // stateChangeAction, not here in the SDK callback.
            mRegistrationThread.put(new StateChangeRegistrationAction(Collections.singletonMap(SDK_MSG_KEY, event)));
        }
    };

    public StrettoTunnelRegistrationChannelImpl(@NonNull Context context,
                                                @NonNull SipPhoneAndroid sipPhoneAndroid,
                                                @NonNull AccountData accountData,
                                                @NonNull IRegistrationChannelObserver observer,
                                                String id) {
        super(context, sipPhoneAndroid, accountData, observer, id);
        // A new channel starts Unregistered, with no SDK account yet.
        mState = EStrettoTunnelRegistrationState.Unregistered;
    }

    public void setStrettoTunnelUrl(String tunnelUrl) {
        mTunnelUrl = tunnelUrl;
    }

    public void setSessionId(String sessionId) {
        mSessionId = sessionId;
    }

    /**
     * A test tunnel only shows that a push reached the device; it is not used for a call.
     */
    public void setTestTunnel(boolean testTunnel) {
        mTestTunnel = testTunnel;
    }

    @Override
    public ERegistrationChannel getChannel() {
        return ERegistrationChannel.StrettoTunnel;
    }

    @NonNull
    @Override
    public Set<ESetting> getGlobalSettings() {
        return GlobalSettings;
    }

    @NonNull
    @Override
    public Set<EAccountSetting> getAccountSettings() {
        return EnumSet.noneOf(EAccountSetting.class);
    }

    @NonNull
    @Override
    public Map<ERegistrationChannelData, Object> getData() {
        Map<ERegistrationChannelData, Object> data = super.getData();
        // Adds the SDK account to the base data; the value is null before createAction and after
        // deleteAction, which CallMonitor treats as no account to follow.
        data.put(ERegistrationChannelData.SdkAccount, mSdkAccount);
        return data;
    }

    @Override
    protected void createAction(IRegistrationAction action) {
        // A second create keeps the account already made, so creating again can't change the
        // tunnel URL or session id.
        if (mSdkAccount != null) {
            return;
        }
        AccountData accountData = mAccountDataRef.get();
        // Builds ordinary SIP settings from the account data and app settings, with the current
        // Wi-Fi state and the stored password; the tunnel config below is then added on top of
        // them.
        Account.AccountSettings settings = ChannelUtils.mapSipAccountSettings(mContextRef.get(), accountData,
                Settings.get(mContextRef.get()), AndroidUtils.isWifiConnected(mContextRef.get()), false, null,
                accountData.getStr(EAccountSetting.Password));
        // Points the account at the Stretto tunnel named by the session id at the given URL.
        Account.TunnelConfig tunnel = new Account.TunnelConfig();
        tunnel.setTunnelType(TUNNEL_TYPE_STRETTO);
        tunnel.setStrettoTunnelSessionID(mSessionId);
        tunnel.setStrettoTunnelURL(mTunnelUrl);
        settings.setTunnelConfig(tunnel);

        AccountsLog.d(TAG, "createAction - session: " + mSessionId + " test: " + mTestTunnel);
        // The account is created, configured and applied before the handler is added; nothing is
        // enabled here, so registration waits for registerAction.
        mSdkAccount = SipAccountApi.get(mSipPhoneAndroidRef.get()).newAccount(settings);
        mSdkAccount.configureDefaultAccountSettings(settings);
        mSdkAccount.applySettings();
        mSdkAccount.addHandler(mSipAccountHandler);
    }

    @Override
    protected void registerAction(IRegistrationAction action) {
        // Register before create has no account to enable, so it fails at once with error code -1
        // instead of waiting for the SDK.
        if (mSdkAccount == null) {
            setState(EStrettoTunnelRegistrationState.RegistrationFailed,
                    new RegistrationChannelError(getChannel(), -1, "Tunnel not created"));
            return;
        }
        // Registering is entered before enabling; the outcome arrives later as an SDK status
        // through stateChangeAction, or from stateChangeTimeout if none comes.
        setState(EStrettoTunnelRegistrationState.Registering, null);
        mSdkAccount.enable();
    }

    @Override
    protected void unregisterAction(IRegistrationAction action) {
        if (mSdkAccount == null) {
            return;
        }
        // A failed registration has nothing to take down, so it goes straight to Unregistered;
        // otherwise the channel waits in Unregistering for the SDK or the timeout. The account is
        // disabled in both cases.
        if (getState() == EStrettoTunnelRegistrationState.RegistrationFailed) {
            setState(EStrettoTunnelRegistrationState.Unregistered, null);
        } else {
            setState(EStrettoTunnelRegistrationState.Unregistering, null);
        }
        mSdkAccount.disable();
    }

    @Override
    protected void deleteAction(IRegistrationAction action) {
        // Nothing happens without an account, so deleting twice does no harm. The handler is
        // removed before the account so this channel stops hearing its events, and Unregistered is
        // set at once without waiting for an SDK report.
        if (mSdkAccount != null) {
            mSdkAccount.removeHandler(mSipAccountHandler);
            SipAccountApi.get(mSipPhoneAndroidRef.get()).removeAccount(mSdkAccount);
            mSdkAccount = null;
            setState(EStrettoTunnelRegistrationState.Unregistered, null);
        }
    }

    @Override
    protected void stateChangeAction(IRegistrationAction action) {
        // The action's data is the singleton map built by mSipAccountHandler, and the event is
        // read back under SDK_MSG_KEY.
        Account.AccountEvents.AccountStatusChangedEvent event = (Account.AccountEvents.AccountStatusChangedEvent)
                ((StateChangeRegistrationAction) action).getData().get(SDK_MSG_KEY);
        // Reuses the SIP channel's mapping of SDK status and reason; statuses that map to no state
        // are ignored.
        ESipRegistrationState state = ChannelUtils.mapSdkStateToSipChannelState(event.getAccountStatus(), event.getAccountReason());
        if (state == null) {
            return;
        }
        // Only the generic part of the mapped SIP state is used, and it is turned into this
        // channel's state of the same kind; for example a SIP state whose generic state is
        // Registered sets Registered here.
        switch (state.getState()) {
            case Registered:
                setState(EStrettoTunnelRegistrationState.Registered, null);
                break;
            case RegistrationFailed:
                // a failure after an unregistration was asked for ends it
                if (getState() == EStrettoTunnelRegistrationState.Unregistering) {
                    setState(EStrettoTunnelRegistrationState.Unregistered, null);
                } else {
                    // Otherwise the failure keeps the SIP status code and response text from the
                    // event as the channel error.
                    setState(EStrettoTunnelRegistrationState.RegistrationFailed, new RegistrationChannelError(getChannel(),
                            event.getSignalingStatusCode(), event.getSignalingResponseText()));
                }
                break;
            case Unregistered:
                // An Unregistered report ends the channel from any state, including Registered.
                setState(EStrettoTunnelRegistrationState.Unregistered, null);
                break;
            case Registering:
                // A late Registering report does not pull a channel that is already Registered
                // back down.
                if (getState() != EStrettoTunnelRegistrationState.Registered) {
                    setState(EStrettoTunnelRegistrationState.Registering, null);
                }
                break;
            case Unregistering:
                setState(EStrettoTunnelRegistrationState.Unregistering, null);
                break;
        }
    }

    @Override
    protected void stateChangeTimeout() {
        // Registering that runs out of time becomes a failure with code 408, Unregistering simply
        // ends as Unregistered, and any other state is left as it is.
        if (getState() == EStrettoTunnelRegistrationState.Registering) {
            setState(EStrettoTunnelRegistrationState.RegistrationFailed,
                    new RegistrationChannelError(getChannel(), 408, "Internal timeout, tunnel registration is taking too long"));
        } else if (getState() == EStrettoTunnelRegistrationState.Unregistering) {
            setState(EStrettoTunnelRegistrationState.Unregistered, null);
        }
    }
}
