/*
 * Drives one account's SIP registration through the SDK. It builds an SDK account from the account
 * and global settings, enables or disables it, and turns SDK status events into channel states and
 * errors. SDK status callbacks arrive on mSipAccountHandler, which wraps each event in a
 * StateChangeRegistrationAction and queues it on mRegistrationThread, so the event is handled in
 * stateChangeAction rather than in the callback. The action methods share mSdkAccount,
 * mSipRegistrationError, mSourceAddress and mCertificateDetails. An error found while building the
 * account is parked in mSipRegistrationError and is reported by the next register() or
 * registerAction call.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.sip;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.registration.actions.ERegistrationAction;
import com.lanvino.common.controller.accounts.core.registration.actions.IRegistrationAction;
import com.lanvino.common.controller.accounts.core.registration.actions.StateChangeRegistrationAction;
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.ChannelUtils;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannelData;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelError;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelObserver;
import com.lanvino.common.controller.accounts.core.registration.channels.RegistrationChannelError;
import com.lanvino.common.controller.accounts.core.utils.AccountsLog;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.controller.settings.branding.EIpVersionType;
import com.lanvino.common.controller.settings.branding.ENetworkInterfaceType;
import com.lanvino.common.controller.settings.branding.EPublicPushType;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.network.NetworkData;
import com.lanvino.common.network.NetworkModule;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.BriaSipError;
import com.lanvino.common.util.Utils;
import com.counterpath.sdk.SipAccount;
import com.counterpath.sdk.SipAccountApi;
import com.counterpath.sdk.SipConversationApi;
import com.counterpath.sdk.android.SipPhoneAndroid;
import com.counterpath.sdk.handler.SipAccountHandler;
import com.counterpath.sdk.pb.Account;
import com.counterpath.sdk.pb.Conversation;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/*
    Handles SIP registration channel.
 */
public class SipRegistrationChannelImpl extends AbstractRegistrationChannel {
    private static final String TAG = "SipRegistrationChannelImpl";
    /**
     * Map key under which the SDK status event is stored in the action data; stateChangeAction
     * reads the event back with this key.
     */
    private static final String SDK_MSG_KEY = "sdk_message";
    /**
     * Map key under which the SDK account that raised the status event is stored, next to the
     * event itself.
     */
    private static final String SDK_ACC_KEY = "sdk_account";
    /**
     * Global settings set returned by getGlobalSettings; it names three flags that this channel
     * reads from Settings.
     */
    public static final Set<ESetting> GlobalSettings = EnumSet.of(ESetting.FeatureGenband,
            ESetting.Allow3gCall,
            ESetting.FeatureImeiAuthenticate);


    //======================================================================================================================
    // FIELDS
    //======================================================================================================================

    private ESipRegistrationError mSipRegistrationError;
    /**
     * VPN source address captured when the account is built. stateChangeAction compares it with a
     * fresh lookup after a failure to detect an address change. It is the empty string when VPN is
     * not the preferred interface.
     */
    private String mSourceAddress;
    /**
     * Cleared on delete, on an SDK Unregistered event and on a successful registration, so stale
     * certificate details are not reported by getData.
     */
    private String mCertificateDetails; // set in case if TLS cert exception
    /**
     * Null until createAction or registerAction builds it. cleanupSdkAccount sets it back to null,
     * and so does getPassword when IMEI authentication cannot produce a password.
     */
    private SipAccount mSdkAccount;
    /**
     * Refreshed from every SDK status event. It stays null until the first event arrives, or when
     * the event carries a transport value that getSipTransportType does not map.
     */
    private ESipTransportType mSipTransportType;
    /**
     * Fetched once in the constructor and used for every connection-type and interface lookup.
     */
    private NetworkModule mNetworkModule;

    /**
     * Only the status-change callback does any work; the adornment and licensing callbacks are
     * empty overrides.
     */
    private SipAccountHandler mSipAccountHandler = new SipAccountHandler.SipAccountHandlerAdapter() {
        @Override
        public void onAccountAdornmentEvent(SipAccount account, Account.AccountEvents.AccountAdornmentEvent accountAdornmentEvent) {
        }

        @Override
        public void onSipAccountStatusChangedEvent(SipAccount account, Account.AccountEvents.AccountStatusChangedEvent statusChangeEvent) {
            AccountsLog.d(TAG, "onSipAccountStatusChangedEvent received form SDK - account: " + mAccountDataRef.get().getStr(EAccountSetting.AccountName) +
                    " status: " + ChannelUtils.getSdkAccountStatusStr(statusChangeEvent.getAccountStatus()) +
                    " reason: " + ChannelUtils.getSdkAccountReasonStr(statusChangeEvent.getAccountReason()));

            // Both the SDK account and the raw event are handed over, because the callback thread
            // does not touch channel state.
            Map<String, Object> data = new HashMap<>();
            data.put(SDK_ACC_KEY, account);
            data.put(SDK_MSG_KEY, statusChangeEvent);

            // Queuing defers the state handling to the registration thread, where it runs in
            // stateChangeAction alongside the other queued actions.
            mRegistrationThread.put(new StateChangeRegistrationAction(data));
        }

        @Override
        public void onLicensingError(SipAccount sipAccount, Account.AccountEvents.LicensingErrorEvent licErrorEvent) {
        }
    };

    //======================================================================================================================
    // PUBLIC METHODS
    //======================================================================================================================
    public SipRegistrationChannelImpl(
            @NonNull Context context,
            @NonNull SipPhoneAndroid sipPhoneAndroid,
            @NonNull AccountData accountData,
            @NonNull IRegistrationChannelObserver registrationObserver,
            String registrationChannelId) {
        super(context, sipPhoneAndroid, accountData, registrationObserver, registrationChannelId);
        // A new channel starts Unregistered with no SDK account, so the first createAction always
        // builds one.
        mState = ESipRegistrationState.Unregistered;
        mNetworkModule = BriaGraph.INSTANCE.getNetworkModule();
    }

    @Override
    public ERegistrationChannel getChannel() {
        return ERegistrationChannel.Sip;
    }

    @Override
    public void register() {
        // When an earlier createAction stopped before any SDK account existed (no VPN address, or
        // no IMEI-derived password), the parked error is reported at once as RegistrationFailed.
        // The error is then cleared, so the next register() takes the normal path.
        if (mSdkAccount == null && mSipRegistrationError != null) {
            setState(ESipRegistrationState.RegistrationFailed, mSipRegistrationError);
            mSipRegistrationError = null;
        } else {
            super.register();
        }
    }

    @Override
    public void destroy() {
        AccountsLog.w(TAG, "destroy() - " + getChannel().name());
        // Destroy is queued only while the registration thread is alive and not interrupted;
        // otherwise the call only logs.
        if (mRegistrationThread.isAlive() && !mRegistrationThread.isInterrupted()) {
            mRegistrationThread.put(ERegistrationAction.Destroy);
        } else {
            AccountsLog.w(TAG, "destroy() - " + getChannel().name() + " channel is destroyed already");
        }
    }

    @Override
    @NonNull
    public Map<ERegistrationChannelData, Object> getData() {
        Map<ERegistrationChannelData, Object> data = super.getData();
        // The SDK account entry is added even when mSdkAccount is null, whereas the transport and
        // certificate entries are added only when set.
        data.put(ERegistrationChannelData.SdkAccount, mSdkAccount);
        if (mSipTransportType != null)
            data.put(ERegistrationChannelData.ActualSipTransportType, mSipTransportType); // this data available after registration only
        if (mCertificateDetails != null)
            data.put(ERegistrationChannelData.CertificateDetails, mCertificateDetails);
        return data;
    }

    @Override
    @NonNull
    public Set<EAccountSetting> getAccountSettings() {
        // A new EnumSet is built on each call, so callers may change the returned set without
        // affecting later calls.
        return EnumSet.of(EAccountSetting.UserName,
                EAccountSetting.Domain,
                EAccountSetting.Password,
                EAccountSetting.VerifyTlsCert,
                EAccountSetting.OutProxy,
                EAccountSetting.ConnectionReuseWifi,
                EAccountSetting.ConnectionReuseMobile,
                EAccountSetting.AuthName,
                EAccountSetting.DisplayName,
                EAccountSetting.RegIntervalMobile,
                EAccountSetting.RegInterval,
                EAccountSetting.EnableIMS,
                EAccountSetting.SipTransport,
                EAccountSetting.KeepAlive3G,
                EAccountSetting.KeepAliveWifi,
                EAccountSetting.PassiveSessionTimer,
                EAccountSetting.SSlTransport,
                EAccountSetting.UseMethodParamInReferTo,
                EAccountSetting.IpVersionTypeMobile,
                EAccountSetting.IpVersionTypeWifi,
                EAccountSetting.EnableNat64SupportMobile,
                EAccountSetting.EnableNat64SupportWifi,
                EAccountSetting.NatTraversalStrategy,
                EAccountSetting.TscfMediaRedundancyFactorAcc,
                EAccountSetting.TscfMediaTransportAcc,
                EAccountSetting.TsmTransportAcc,
                EAccountSetting.TscfMediaUseBalancingAcc,
                EAccountSetting.TscfUseNagleAcc,
                EAccountSetting.Disable3gCallAcc,
                EAccountSetting.TsmSrvAcc,
                EAccountSetting.UseStunWifi,
                EAccountSetting.UseIceWifi,
                EAccountSetting.UseTurnWifi,
                EAccountSetting.AllowIncomingCalls,
                EAccountSetting.CustomDns1,
                EAccountSetting.CustomDns2,
                EAccountSetting.CustomDns3,
                EAccountSetting.CustomDns4
        );
    }

    @Override
    @NonNull
    public Set<ESetting> getGlobalSettings() {
        return GlobalSettings;
    }

    //======================================================================================================================
    // ACTIONS
    //======================================================================================================================
    @Override
    public void createAction(IRegistrationAction action) {
        AccountsLog.d(TAG, "createAction - account: " + mAccountDataRef.get().getStr(EAccountSetting.AccountName));
        // An account is built only when none exists or after cleanupSdkAccount has marked the
        // channel Deleted; otherwise the call only logs.
        if (mSdkAccount == null || getState() == ESipRegistrationState.Deleted) {
            INetworkObserver.ENetworkType connectionType = mNetworkModule.getConnectionType();
            boolean isWifiConnected = AndroidUtils.isWifiConnected(mContextRef.get());
            AccountsLog.d(TAG, "createAction - networkType: " + connectionType + " isWifiConnected: " + isWifiConnected);

            // Captured here so that stateChangeAction can later detect a VPN address change by
            // comparing against this value.
            mSourceAddress = getSourceAddress(mAccountDataRef.get());

            ENetworkInterfaceType preferredInterfaceType = (ENetworkInterfaceType) mAccountDataRef.get().getEnum(EAccountSetting.PreferredNetworkInterfaceType,
                    ENetworkInterfaceType.class);
            // Building continues when a VPN address was found or VPN is not preferred. For
            // example, with Wi-Fi preferred, getSourceAddress returns "" but the interface test
            // passes, so the account is still built.
            if (!TextUtils.isEmpty(mSourceAddress) || preferredInterfaceType != ENetworkInterfaceType.Vpn) {
                String currentPassword = getPassword();
                // A null password means getPassword has already parked ServiceUnavailable and
                // dropped any SDK account, so nothing is built. register() will report that error.
                if (currentPassword == null) {
                    mSdkAccount = null;
                    return;
                }
                NetworkData ipv6NetworkInterface = mNetworkModule.getIpv6NetworkInterface();
                // The IPv6 address comes from the module's IPv6 interface and is null when there
                // is none.
                String ipv6Address = ipv6NetworkInterface != null ? ipv6NetworkInterface.getIpv6() : null;

                // The IPv6 address is given to the Wi-Fi settings only while Wi-Fi is connected,
                // and to the cell settings only while it is not, so at most one of the two
                // settings objects carries it.
                Account.AccountSettings sipAccountSettingsWifi = ChannelUtils.mapSipAccountSettings(
                        mContextRef.get(),
                        mAccountDataRef.get(),
                        Settings.get(mContextRef.get()),
                        true,
                        isVpnActive(),
                        isWifiConnected ? ipv6Address : null,
                        currentPassword);
                Account.AccountSettings sipAccountSettingsCell = ChannelUtils.mapSipAccountSettings(
                        mContextRef.get(),
                        mAccountDataRef.get(),
                        Settings.get(mContextRef.get()),
                        false,
                        isVpnActive(),
                        isWifiConnected ? null : ipv6Address,
                        currentPassword);
                // A null result puts the channel in RegistrationFailed without an error object;
                // otherwise the channel moves to Created.
                mSdkAccount = createSdkAccount(mAccountDataRef.get(), sipAccountSettingsWifi, sipAccountSettingsCell);
                if (mSdkAccount != null) {
                    setState(ESipRegistrationState.Created, null);
                } else {
                    setState(ESipRegistrationState.RegistrationFailed, null);
                }
            } else {
                // VPN is preferred but has no address
                NetworkData ipv6NetworkInterface = mNetworkModule.getIpv6NetworkInterface();
                // With no connection, the Wi-Fi IP version setting is used, matching the choice
                // made in getSourceAddress.
                INetworkObserver.ENetworkType ipVersionConnectionType = connectionType == INetworkObserver.ENetworkType.NONE ? INetworkObserver.ENetworkType.WIFI : connectionType;
                EIpVersionType ipVersionType = (EIpVersionType) mAccountDataRef.get().getEnum(ipVersionConnectionType == INetworkObserver.ENetworkType.WIFI ? EAccountSetting.IpVersionTypeWifi :
                        EAccountSetting.IpVersionTypeMobile, EIpVersionType.class);
                // NoVpnV6Address is chosen only when an IPv6 interface has an address and the
                // account's IP version is IPv6 or AutoPreferV6. For example, an IPv6 address with
                // the IPv4 setting, or no IPv6 address at all, gives NoVpnV4Address.
                if (ipv6NetworkInterface != null && !TextUtils.isEmpty(ipv6NetworkInterface.getIpv6())) {
                    if (ipVersionType == EIpVersionType.IPv6 || ipVersionType == EIpVersionType.AutoPreferV6) {
                        mSipRegistrationError = ESipRegistrationError.NoVpnV6Address;
                    } else {
                        mSipRegistrationError = ESipRegistrationError.NoVpnV4Address;
                    }
                } else {
                    mSipRegistrationError = ESipRegistrationError.NoVpnV4Address;
                }
                // The error stays parked with no SDK account, which is the exact condition
                // register() checks before reporting it.
                mSdkAccount = null;
            }
        } else {
            AccountsLog.d(TAG, "createAction - account already created: " + mAccountDataRef.get().getStr(EAccountSetting.AccountName));
        }
    }

    @Override
    public void deleteAction(IRegistrationAction action) {
        // cleanupSdkAccount sets Deleted, so a following createAction builds a fresh SDK account.
        cleanupSdkAccount();
        // Parked errors and certificate details are dropped so that they do not leak into the next
        // account's state.
        mSipRegistrationError = null;
        mCertificateDetails = null;
    }

    @Override
    public void registerAction(IRegistrationAction action) {
        AccountsLog.d(TAG, "registerAction - account " + mAccountDataRef.get().getStr(EAccountSetting.AccountName));
        INetworkObserver.ENetworkType connectionType = mNetworkModule.getConnectionType();
        boolean isWifiConnected = AndroidUtils.isWifiConnected(mContextRef.get());
        NetworkData ipv6NetworkInterface = mNetworkModule.getIpv6NetworkInterface();
        String ipv6Address = ipv6NetworkInterface != null ? ipv6NetworkInterface.getIpv6() : null;

        String currentPassword = getPassword();
        // getPassword has already set ServiceUnavailable in this case, so that error is the one
        // reported with the failure.
        if (currentPassword == null) {
            setState(ESipRegistrationState.RegistrationFailed, mSipRegistrationError);
            return;
        }

        // A failed channel does nothing here; per the log, it must be unregistered before it can
        // register again.
        if (getState() == ESipRegistrationState.RegistrationFailed) {
            AccountsLog.d(TAG, "registerAction - called in RegistrationFailed state, need to unregister first");
        } else {
            // Settings are rebuilt on every register so that current Wi-Fi and IPv6 state and the
            // current password are used; the same Wi-Fi/cell split of the IPv6 address applies as
            // in createAction.
            Account.AccountSettings sipAccountSettingsWifi = ChannelUtils.mapSipAccountSettings(
                    mContextRef.get(),
                    mAccountDataRef.get(),
                    Settings.get(mContextRef.get()),
                    true,
                    isVpnActive(),
                    isWifiConnected ? ipv6Address : null,
                    currentPassword);
            Account.AccountSettings sipAccountSettingsCell = ChannelUtils.mapSipAccountSettings(
                    mContextRef.get(),
                    mAccountDataRef.get(),
                    Settings.get(mContextRef.get()),
                    false,
                    isVpnActive(),
                    isWifiConnected ? null : ipv6Address,
                    currentPassword);
            boolean allow3gCall = Settings.get(mContextRef.get()).getBool(ESetting.Allow3gCall);
            // Cell use is allowed only when both the global flag and the per-account value allow
            // it.
            boolean allow3gCallAcc = getAllow3gCallAcc(mContextRef.get(), mAccountDataRef.get());
            // The account is rebuilt both when none exists and when the SDK no longer knows its
            // handle, and the channel is moved to Created before the registration state is set
            // below.
            if (mSdkAccount == null || SipAccountApi.get(mSipPhoneAndroidRef.get()).getAccount(mSdkAccount.handle()) == null) {
                mSdkAccount = createSdkAccount(mAccountDataRef.get(), sipAccountSettingsWifi, sipAccountSettingsCell);
                setState(ESipRegistrationState.Created, null);
            }
            // restrict the cell network when cell calls are not allowed
            if (!allow3gCall || !allow3gCallAcc) {
                mSdkAccount.addRestrictedNetwork(2);
            }

            // The handler is attached before enable(), so the status events that enable() produces
            // reach mRegistrationThread.
            mSdkAccount.addHandler(mSipAccountHandler);
            ESipRegistrationError error = null;
            ESipRegistrationState state = ESipRegistrationState.Registering;
            // No connection gives RegistrationFailed with NoDataChannel. A mobile connection
            // without cell permission gives CellDataNotEnabled, or the alternate error when the
            // FeatureGenband flag is on. For example, MOBILE with Allow3gCall false ends
            // RegistrationFailed with CellDataNotEnabled.
            if (connectionType == INetworkObserver.ENetworkType.NONE) {
                state = ESipRegistrationState.RegistrationFailed;
                //NoDataChannel case
                error = ESipRegistrationError.NoDataChannel;
            } else if (connectionType == INetworkObserver.ENetworkType.MOBILE &&
                    (!allow3gCall || !allow3gCallAcc)) {
                error = ESipRegistrationError.CellDataNotEnabled;
                // Genband change
                if (Settings.get(mContextRef.get()).getBool(ESetting.FeatureGenband))
                    error = ESipRegistrationError.CellDataNotEnabledGenband;
                state = ESipRegistrationState.RegistrationFailed;
            }
            // The state is set before enable(), and enable() runs even for the failure cases
            // above.
            setState(state, error);
            mSdkAccount.enable();
        }
    }

    @Override
    public void unregisterAction(IRegistrationAction action) {
        AccountsLog.d(TAG, "unregisterAction - account " + mAccountDataRef.get().getStr(EAccountSetting.AccountName));
        if (mSdkAccount != null) {
            // A failed channel moves straight to Unregistered. Otherwise it waits in Unregistering
            // for the SDK event or for stateChangeTimeout.
            if (getState() == ESipRegistrationState.RegistrationFailed) {
                setState(ESipRegistrationState.Unregistered, null);
            } else {
                setState(ESipRegistrationState.Unregistering, null);
            }
            // with client-managed single takeover push, an enabled account is removed instead of disabled
            if (Settings.get(mContextRef.get()).getBool(ESetting.PushAccountsManagedByClient) &&
                    mAccountDataRef.get().getEnum(EAccountSetting.PublicPushMode, EPublicPushType.class) == EPublicPushType.SingleTakeover) {
                if (mAccountDataRef.get().getBool(EAccountSetting.Enabled)) {
                    // cleanupSdkAccount(true) sets Deleted and removes the SDK account, so the
                    // disable() below is skipped.
                    cleanupSdkAccount(true);
                    return;
                }
            }

            mSdkAccount.disable();
        } else {
            // Nothing changes state here, so the channel keeps whatever state it had.
            AccountsLog.e(TAG, "unregisterAction - SdkAccount not created");
        }
    }

    @Override
    public void stateChangeAction(IRegistrationAction action) {
        // The action must be a StateChangeRegistrationAction whose data holds the SDK event under
        // SDK_MSG_KEY, as mSipAccountHandler queues it.
        Account.AccountEvents.AccountStatusChangedEvent statusChanged = (Account.AccountEvents.AccountStatusChangedEvent) ((StateChangeRegistrationAction) action).getData().get(SDK_MSG_KEY);
        IRegistrationChannelError error = null;

        // For these two SDK status values, when there is no network, or a mobile network where
        // cell use is not allowed, the event's reason and status are rewritten before mapping. The
        // local error then replaces any SIP response text.
        if (statusChanged.getAccountStatus() == 5 ||
                statusChanged.getAccountStatus() == 3) {
            INetworkObserver.ENetworkType connectionType = mNetworkModule.getConnectionType();
            boolean allow3gCall = Settings.get(mContextRef.get()).getBool(ESetting.Allow3gCall);
            boolean allow3gCallAcc = getAllow3gCallAcc(mContextRef.get(), mAccountDataRef.get());
            if ((connectionType == INetworkObserver.ENetworkType.MOBILE && (!allow3gCall || !allow3gCallAcc))
                    || connectionType == INetworkObserver.ENetworkType.NONE) {
                if (connectionType == INetworkObserver.ENetworkType.NONE) {
                    statusChanged.setAccountReason(1);
                    error = ESipRegistrationError.NoDataNetworkAvailable;

                } else {
                    statusChanged.setAccountReason(2);
                    error = ESipRegistrationError.CellDataNotEnabled;
                }
                statusChanged.setAccountStatus(2);
            }
        }

        // The mapped state may be null; the log allows for that, and the final else branch passes
        // it to setState unchanged.
        ESipRegistrationState state = ChannelUtils.mapSdkStateToSipChannelState(statusChanged.getAccountStatus(), statusChanged.getAccountReason());
        AccountsLog.d(TAG, "stateChangeAction - account: " + mAccountDataRef.get().getStr(EAccountSetting.AccountName) + " status: " + (state == null ? "null" : state.name()));
        mSipTransportType = getSipTransportType(statusChanged.getTransportType());

        if (state == ESipRegistrationState.RegistrationFailed) {
            // if account IP was changed on the fly, register again
            String currentAddress = getSourceAddress(mAccountDataRef.get());
            if (!currentAddress.equals(mSourceAddress)) {
                mSourceAddress = currentAddress;
                unregisterAction(null);
                mRegistrationThread.put(ERegistrationAction.Register);
            }

            if (error == null) { // error has been initialized in case of no data network or disabled cell data
                boolean fBrandedSipErrors = Settings.get(mContextRef.get()).getBool(ESetting.FeatureBrandedSipErrors);
                String reasonText = statusChanged.getSignalingResponseText();
                int reasonCode = statusChanged.getSignalingStatusCode();
                // Certificate details are kept only for TLS accounts with certificate verification
                // on when the SDK reports 503, so getData can expose them.
                if (mAccountDataRef.get().getEnum(EAccountSetting.SipTransport, ESipTransportType.class) == ESipTransportType.TLS
                        && reasonCode == 503 && mAccountDataRef.get().getBool(EAccountSetting.VerifyTlsCert)) {
                    AccountsLog.i(TAG, "Cert info = " + mSipPhoneAndroidRef.get().getCertificateDetails());
                    mCertificateDetails = mSipPhoneAndroidRef.get().getCertificateDetails();
                }
                // When branded errors are on, a 408 with no response text gets fixed text so that
                // the branded lookup has something to work from.
                if (reasonCode == 408 && TextUtils.isEmpty(reasonText) && fBrandedSipErrors) {
                    reasonText = "REQUEST_TIMEOUT";
                }

                String brandedErrorText = "";
                // Only codes 0 to 999 get branded text and a code suffix. For example, 403 with
                // "Forbidden" becomes "Forbidden ( 403 )", which is then replaced by the branded
                // message if that message is not empty.
                if (reasonCode >= 0 && reasonCode < 1000) {
                    brandedErrorText = new BriaSipError(reasonCode, reasonText).getUserMsg(mContextRef.get(), fBrandedSipErrors);
                    reasonText = reasonText + " ( " + reasonCode + " )";
                }

                reasonText = brandedErrorText.isEmpty() ? reasonText : brandedErrorText;
                // no error text for status code 200
                reasonText = reasonCode == 200 ? null : reasonText;

                // The code is kept even when the text is null, so the observer still receives it.
                error = new RegistrationChannelError(ERegistrationChannel.Sip, reasonCode, reasonText);
            }

            // A failure while Unregistering completes the unregister; a failure that arrives when
            // the channel is already Unregistered is ignored.
            if (getState() == ESipRegistrationState.Unregistering) {
                setState(ESipRegistrationState.Unregistered, null);
            }
            else if(getState() != ESipRegistrationState.Unregistered){
                setState(state, error);
            }
        } else if (state == ESipRegistrationState.Unregistered) {
            // Certificate details are cleared on any SDK Unregistered event, but the state changes
            // only when an unregister was pending.
            mCertificateDetails = null;
            if (getState() == ESipRegistrationState.Unregistering) {
                setState(state, error);
            }
        } else if (state == ESipRegistrationState.Registered) {
            // Registered is accepted only from Registering or RegistrationFailed. NAT and DTMF are
            // then applied to the live SDK account, and an account that refuses incoming calls
            // becomes RegisteredOutboundOnly.
            if (getState() == ESipRegistrationState.Registering || getState() == ESipRegistrationState.RegistrationFailed) {
                applyNatSettings(mNetworkModule.getConnectionType(), statusChanged.getIpVersionInUse());
                applyDtmfSettings();
                mCertificateDetails = null;
                if (!mAccountDataRef.get().getBool(EAccountSetting.AllowIncomingCalls)) {
                    state = ESipRegistrationState.RegisteredOutboundOnly;
                }
                setState(state, error);
            }
        } else if (state == ESipRegistrationState.Registering) {
            // A Registering event does not pull an already registered channel back.
            if (getState() != ESipRegistrationState.Registered) {
                setState(state, error);
            }
        } else if (state == ESipRegistrationState.Unregistering) {
            // An Unregistering event does not move an already unregistered channel back.
            if (getState() != ESipRegistrationState.Unregistered) {
                setState(state, error);
            }
        } else {
            // Any other mapped state, including null, is applied as is, together with any local
            // error.
            setState(state, error);
        }
    }

    @Override
    protected void stateChangeTimeout() {
        // Only the two in-progress states time out; each ends with a 408 error that carries an
        // internal message.
        if (getState() == ESipRegistrationState.Registering) {
            setState(ESipRegistrationState.RegistrationFailed,
                    new RegistrationChannelError(getChannel(), 408, "Internal timeout, register is taking too long"));
        } else if (getState() == ESipRegistrationState.Unregistering) {
            setState(ESipRegistrationState.Unregistered,
                    new RegistrationChannelError(getChannel(), 408, "Internal timeout, un-register is taking too long"));
        }
    }

    //======================================================================================================================
    // PRIVATE METHODS
    //======================================================================================================================
    private String getSourceAddress(AccountData accountData) {
        // Returns "" unless VPN is the preferred interface and an up VPN interface exists. It then
        // picks that interface's IPv6 or IPv4 address based on the IP version setting for the
        // current connection, where no connection counts as Wi-Fi.
        String address = "";
        ENetworkInterfaceType preferredInterfaceType = (ENetworkInterfaceType) accountData.getEnum(EAccountSetting.PreferredNetworkInterfaceType,
                ENetworkInterfaceType.class);
        INetworkObserver.ENetworkType connectionType = mNetworkModule.getConnectionType();
        connectionType = connectionType == INetworkObserver.ENetworkType.NONE ? INetworkObserver.ENetworkType.WIFI : connectionType;
        EIpVersionType ipVersionType = (EIpVersionType) accountData.getEnum(connectionType == INetworkObserver.ENetworkType.WIFI ? EAccountSetting.IpVersionTypeWifi :
                EAccountSetting.IpVersionTypeMobile, EIpVersionType.class);

        if (preferredInterfaceType == ENetworkInterfaceType.Vpn) {
            boolean isUp = true;
            NetworkData vpnNetworkInterface = mNetworkModule.getVpnNetworkInterface(isUp);
            if (vpnNetworkInterface != null) {
                if (ipVersionType == EIpVersionType.AutoPreferV6 || ipVersionType == EIpVersionType.IPv6) {
                    address = vpnNetworkInterface.getIpv6();
                } else if (ipVersionType == EIpVersionType.IPv4 || ipVersionType == EIpVersionType.AutoPreferV4) {
                    address = vpnNetworkInterface.getIp();
                }
            }
        }
        return address;
    }

    private String getPassword() {
        // In IMEI mode, the password is derived from the telephony id and the account's security
        // code.
        if (Settings.get(mContextRef.get()).getBool(ESetting.FeatureImeiAuthenticate)) { // IMEI/IPCO authentication
            String telephonyId = Utils.getTelephonyId(mContextRef.get());
            if (!TextUtils.isEmpty(mAccountDataRef.get().getStr(EAccountSetting.IMEISecurityCode)) && telephonyId != null) {
                return Utils.calculateIpcoPassword(telephonyId, mAccountDataRef.get().getStr(EAccountSetting.IMEISecurityCode));
            } else {
                // When the security code or telephony id is missing, any SDK account is removed
                // and ServiceUnavailable is parked. The null return tells createAction and
                // registerAction to stop.
                String errorMsg = (telephonyId == null) ? "Unable to retrieve IMEI, not logging in" : "Empty IMEISecurityCode, not logging in";
                AccountsLog.e(TAG, errorMsg);
                if (mSdkAccount != null) {
                    cleanupSdkAccount();
                }
                mSipRegistrationError = ESipRegistrationError.ServiceUnavailable;
                mSdkAccount = null;
                return null;
            }
        } else {
            // Without IMEI mode, the stored password is returned as is and may be null.
            return mAccountDataRef.get().getStr(EAccountSetting.Password);
        }
    }

    private void applyNatSettings(INetworkObserver.ENetworkType connectionType, int ipVersionInUse) {
        // With no connection, nothing is applied.
        if (connectionType != INetworkObserver.ENetworkType.NONE) {
            EIpVersionType ipVersionType = (EIpVersionType) mAccountDataRef.get().getEnum(connectionType == INetworkObserver.ENetworkType.WIFI ? EAccountSetting.IpVersionTypeWifi :
                    EAccountSetting.IpVersionTypeMobile, EIpVersionType.class);
            boolean ipv6InUse = false;
            // The auto modes trust the IP version the SDK reports for the registration, while the
            // IPv6 setting always counts as IPv6 in use. IPv4 therefore leaves the conversation
            // settings unchanged.
            if (ipVersionType == EIpVersionType.AutoPreferV6 || ipVersionType == EIpVersionType.AutoPreferV4) {
                if (ipVersionInUse == 1) { // IPv6
                    AccountsLog.i(TAG, "applyNatSettings - IP version in use is V6");
                    ipv6InUse = true;
                }
            } else if (ipVersionType == EIpVersionType.IPv6) {
                ipv6InUse = true;
            }
            if(ipv6InUse) {
                AccountsLog.i(TAG, "applyNatSettings - disabling NAT in conversation settings for IPv6 network");
                // The conversation settings are rebuilt for the current interface and then
                // overridden, so the other conversation settings are kept while NAT traversal is
                // turned off for IPv6.
                Conversation.ConversationSettings convSettings = ChannelUtils.mapConversationSettings(mAccountDataRef.get(),
                        Settings.get(mContextRef.get()),
                        connectionType == INetworkObserver.ENetworkType.WIFI,
                        isVpnActive());
                convSettings.setNatTraversalMode(0);
                convSettings.setNatTraversalServerSource(0);

                SipConversationApi.get(mSdkAccount).setDefaultSettings(convSettings);
            }
        }
    }

    private void applyDtmfSettings() {
        // The DTMF mode is reset first so that modes from an earlier registration do not remain.
        SipConversationApi.get(mSdkAccount).resetDtmfMode();
        EDtmfType dtmfType = (EDtmfType) mAccountDataRef.get().getEnum(EAccountSetting.DtmfType, EDtmfType.class);
        switch (dtmfType) {
            case RFC:
                SipConversationApi.get(mSdkAccount).setDtmfMode(0, 1);
                SipConversationApi.get(mSdkAccount).setDtmfMode(1, 2);
                break;
            case SIP:
                SipConversationApi.get(mSdkAccount).setDtmfMode(0, 3);
                SipConversationApi.get(mSdkAccount).setDtmfMode(1, 2);
                break;
            case INBAND:
            // Unknown types fall through to the INBAND setup and are logged as an error.
            default:
                SipConversationApi.get(mSdkAccount).setDtmfMode(0, 2);
                if (dtmfType != EDtmfType.INBAND) {
                    AccountsLog.e(TAG, "applyDtmfSettings - invalid DTMF type, defaulting to Inband");
                }
                break;
        }
    }

    /**
     * VPN counts as active only when an up VPN interface has an IPv4 or an IPv6 address.
     */
    private boolean isVpnActive() {
        boolean isVpn = false;
        NetworkData vpnNetworkInterface = mNetworkModule.getVpnNetworkInterface(true);
        if (vpnNetworkInterface != null
                && (!TextUtils.isEmpty(vpnNetworkInterface.getIp()) || !TextUtils.isEmpty(vpnNetworkInterface.getIpv6()))) {
            isVpn = true;
        }
        return isVpn;
    }

    private SipAccount createSdkAccount(AccountData accData, Account.AccountSettings sipAccountSettingsWifi, Account.AccountSettings sipAccountSettingsCell) {
        // The account is created from the Wi-Fi settings, which also serve as its default
        // settings.
        SipAccount sdkAccount = SipAccountApi.get(mSipPhoneAndroidRef.get()).newAccount(sipAccountSettingsWifi);
        sdkAccount.configureDefaultAccountSettings(sipAccountSettingsWifi);
        // A rebuilt account starts with no restricted network; registerAction adds the cell
        // restriction again when needed.
        sdkAccount.removeRestrictedNetwork(2);

        // Conversation settings are built once for Wi-Fi, set as the default and for transport 1,
        // then rebuilt for cell and set for transport 2, as the logs label them.
        Conversation.ConversationSettings convSettings = ChannelUtils.mapConversationSettings(accData, Settings.get(mContextRef.get()), true, isVpnActive());
        SipConversationApi.get(sdkAccount).setDefaultSettings(convSettings);
        AccountsLog.d(TAG, "createSdkAccount - set conversation settings for wifi transport");
        SipConversationApi.get(sdkAccount).setTransportSettings(convSettings, 1);

        convSettings = ChannelUtils.mapConversationSettings(accData, Settings.get(mContextRef.get()), false, isVpnActive());
        AccountsLog.d(TAG, "createSdkAccount - set conversation settings for cell transport");
        SipConversationApi.get(sdkAccount).setTransportSettings(convSettings, 2);

        AccountsLog.d(TAG, "createSdkAccount - configure account settings for wifi transport");
        sdkAccount.configureTransportAccountSettings(sipAccountSettingsWifi, 1);
        AccountsLog.d(TAG, "createSdkAccount - configure account settings for cell transport");
        sdkAccount.configureTransportAccountSettings(sipAccountSettingsCell, 2);

        // applySettings runs after both transports are configured; the SIP timers are set
        // afterwards from the global settings.
        sdkAccount.applySettings();

        int t1Timeout = Settings.get(mContextRef.get()).getInt(ESetting.SipT1Timeout);
        int t2Timeout = Settings.get(mContextRef.get()).getInt(ESetting.SipT2Timeout);
        int t4Timeout = Settings.get(mContextRef.get()).getInt(ESetting.SipT4Timeout);
        int tdTimeout = Settings.get(mContextRef.get()).getInt(ESetting.SipTDTimeout);

        sdkAccount.setT1TimerValueMs(t1Timeout);
        sdkAccount.setT2TimerValueMs(t2Timeout);
        sdkAccount.setT4TimerValueMs(t4Timeout);
        sdkAccount.setTDTimerValueMs(tdTimeout);

        // Genband change
        boolean genband = Settings.get(mContextRef.get()).getBool(ESetting.FeatureGenband);
        // With the FeatureGenband flag on, the thread sleeps 300 ms before enabling the alias. An
        // interrupt is only logged, and the alias is still set.
        if (genband) {
            //Wait a bit
            AccountsLog.d(TAG, "createSdkAccount - enabling alias for account " + accData.getStr(EAccountSetting.AccountName));
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                AccountsLog.d(TAG, e.toString());
            }

            sdkAccount.setUseAlias(true);
        }

        return sdkAccount;
    }

    private void cleanupSdkAccount() {
        // Removes the SDK account without discarding it first.
        cleanupSdkAccount(false);
    }

    private void cleanupSdkAccount(boolean discard) {
        if (mSdkAccount != null) {
            // Deleted is set before the account is removed, which lets createAction rebuild it
            // later.
            setState(ESipRegistrationState.Deleted, null);
            // The handler is removed first, so the removed account no longer queues status events.
            mSdkAccount.removeHandler(mSipAccountHandler);

            if(discard) {
                // The discard path is used only by unregisterAction under client-managed
                // single-takeover push.
                mSdkAccount.discard();
                SipAccountApi.get(mSipPhoneAndroidRef.get()).removeAccount(mSdkAccount);
            }
            else {
                SipAccountApi.get(mSipPhoneAndroidRef.get()).removeAccount(mSdkAccount);
            }
            mSdkAccount = null;
        }
    }

    private boolean getAllow3gCallAcc(@NonNull Context context, AccountData accountData) {
        // With the FeatureGenband flag on, the stored Disable3gCallAcc value is returned as is;
        // otherwise it is negated. For example, Disable3gCallAcc true with the flag off gives
        // false, so cell use is not allowed.
        if (Settings.get(context).getBool(ESetting.FeatureGenband))
            return accountData.getBool(EAccountSetting.Disable3gCallAcc);
        else
            return !accountData.getBool(EAccountSetting.Disable3gCallAcc);
    }

    private ESipTransportType getSipTransportType(int value) {
        ESipTransportType type = null;
        // Values 1 to 4 map to AUTO, UDP, TCP and TLS; any other value gives null, which getData
        // omits.
        switch (value) {
            case 1:
                type = ESipTransportType.AUTO;
                break;
            case 2:
                type = ESipTransportType.UDP;
                break;
            case 3:
                type = ESipTransportType.TCP;
                break;
            case 4:
                type = ESipTransportType.TLS;
                break;
        }
        return type;
    }
}
