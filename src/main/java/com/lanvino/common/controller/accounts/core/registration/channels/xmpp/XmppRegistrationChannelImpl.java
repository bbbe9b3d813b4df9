/*
 * Drives an SDK XMPP account through create, login, logout and delete actions, and turns the SDK's
 * status events into channel states. createAction must run before registerAction, since login
 * calls the SDK account without a null check. Status events arrive on the SDK's handler and are
 * queued on the registration thread as state-change actions. They are applied only if they carry
 * the current account's handle. Login and each status event check the network type against the
 * global Allow3gCall setting and the account's mobile-data permission, and attach a restriction
 * message when mobile data may not be used or there is no network.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.xmpp;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.R;
import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.registration.actions.IRegistrationAction;
import com.lanvino.common.controller.accounts.core.registration.actions.StateChangeRegistrationAction;
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.ChannelUtils;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannelData;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelObserver;
import com.lanvino.common.controller.accounts.core.registration.channels.RegistrationChannelError;
import com.lanvino.common.controller.accounts.core.utils.AccountsLog;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.network.INetworkObserver.ENetworkType;
import com.lanvino.common.network.NetworkModule;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.BrandedStrings;
import com.counterpath.sdk.XmppAccount;
import com.counterpath.sdk.android.SipPhoneAndroid;
import com.counterpath.sdk.handler.XmppAccountHandler;
import com.counterpath.sdk.pb.Xmpp.XmppAccountEvents;
import com.counterpath.sdk.pb.Xmpp.XmppAccountSettings;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class XmppRegistrationChannelImpl extends AbstractRegistrationChannel {

    private static final String TAG = "XmppRegistrationChannelImpl";

    private XmppAccount mSdkAccount;

    /**
     * The handler stores the SDK event in the action's data map under this key, and
     * stateChangeAction reads it back with the same key and casts it.
     */
    private static final String SDK_MSG_KEY = "sdk_message";

    /**
     * Both settings are read during login and state changes: ImPresence gates login, and
     * Allow3gCall decides the mobile-data restriction.
     */
    public static final Set<ESetting> GlobalSettings =
            EnumSet.of(ESetting.Allow3gCall, ESetting.ImPresence);

    private final NetworkModule mNetworkModule;
    private final ISettingsReader<ESetting> mSettings;
    private final BrandedStrings mBrandedStrings;

    /**
     * Runs on the SDK's thread and changes no channel state itself. It only queues the event, so
     * every state change happens in order on the registration thread.
     */
    private XmppAccountHandler xmppAccountHandler = new XmppAccountHandler.XmppAccountHandlerAdapter() {
        @Override
        public void onAccountStatusChangedEvent(XmppAccount account, XmppAccountEvents.XmppAccountStatusChangedEvent event) {
            AccountsLog.d(TAG, "onAccountStatusChangedEvent - " + event.getAccountStatus() + " " + event.toString() +
                    " " + event.getErrorStatusCode() + " handle = " + account.handle().get());
            Map<String, Object> data = new HashMap<>();
            data.put(SDK_MSG_KEY, event);
            mRegistrationThread.put(new StateChangeRegistrationAction(data));
        }

        @Override
        public void onError(XmppAccount account, XmppAccountEvents.XmppErrorEvent event) {
            // Errors and licensing errors are only logged and change no channel state.
            AccountsLog.d(TAG, "onError");
        }

        @Override
        public void onLicensingError(XmppAccount account, XmppAccountEvents.XmppLicensingErrorEvent event) {
            AccountsLog.d(TAG, "onLicensingError");
        }
    };

    public XmppRegistrationChannelImpl(@NonNull Context context,
            @NonNull SipPhoneAndroid sipPhone,
            @NonNull AccountData accountData,
            @NonNull IRegistrationChannelObserver observer,
            String threadName,
            ISettingsReader<ESetting> settings,
            NetworkModule networkModule, BrandedStrings brandedStrings) {
        super(context, sipPhone, accountData, observer, threadName);
        mSettings = settings;
        mNetworkModule = networkModule;
        mBrandedStrings = brandedStrings;

        // mSdkAccount stays null until a create action runs.
        mState = EXmppRegistrationState.Unregistered;
    }

    @Override
    public ERegistrationChannel getChannel() {
        return ERegistrationChannel.Xmpp;
    }

    @Override
    @NonNull
    public Map<ERegistrationChannelData, Object> getData() {
        Map<ERegistrationChannelData, Object> data = super.getData();
        // The SDK account in this map is null before create and after delete.
        data.put(ERegistrationChannelData.SdkAccount, mSdkAccount);
        return data;
    }

    @Override
    @NonNull
    public Set<EAccountSetting> getAccountSettings() {
        return EnumSet.of(
                EAccountSetting.UserName, EAccountSetting.Domain, EAccountSetting.Password,
                EAccountSetting.VerifyTlsCert, EAccountSetting.OutProxy, EAccountSetting.XmppResource,
                EAccountSetting.XmppKeepalive, EAccountSetting.XmppKeepAliveUsePing,
                EAccountSetting.XmppPriority, EAccountSetting.IpVersionTypeWifi,
                EAccountSetting.IpVersionTypeMobile, EAccountSetting.Disable3gCallAcc,
                EAccountSetting.CertPublicKeysRequired, EAccountSetting.CertPublicKeysAccepted,
                EAccountSetting.UsePushNotifications
        );
    }

    @Override
    @NonNull
    public Set<ESetting> getGlobalSettings() {
        return GlobalSettings;
    }

    @Override
    protected void createAction(IRegistrationAction action) {
        createXmppAccount(mAccountDataRef.get());
    }

    @Override
    protected void deleteAction(IRegistrationAction action) {
        cleanupSdkAccount();
    }

    @Override
    protected void registerAction(IRegistrationAction action) {
        login();
    }

    @Override
    protected void unregisterAction(IRegistrationAction action) {
        logout();
    }

    @Override
    protected void stateChangeTimeout() {

    }

    @Override
    protected void stateChangeAction(IRegistrationAction action) {

        XmppAccountEvents.XmppAccountStatusChangedEvent event
                = (XmppAccountEvents.XmppAccountStatusChangedEvent)((StateChangeRegistrationAction)action).getData().get(SDK_MSG_KEY);
        // An event queued by an SDK account deleted since (delete runs on this thread, the events
        // come from the SDK's) would override Deleted or the new account's state.
        if (mSdkAccount == null || event.getAccountHandle() != mSdkAccount.handle().get()) {
            return;
        }

        ENetworkType networkType = mNetworkModule.getConnectionType();
        final boolean is3GAllowed = mSettings.getBool(ESetting.Allow3gCall);
        final boolean isMobileDataAllowed = mAccountDataRef.get().isMobileDataAllowed(mSettings);
        // Restricted means being on mobile with either the global or the account permission off,
        // or having no network at all. For example, MOBILE with Allow3gCall true but mobile data
        // disallowed for the account gives true, while WIFI gives false whatever the settings.
        final boolean isMobileDataRestriced = ((networkType == ENetworkType.MOBILE && (!is3GAllowed || !isMobileDataAllowed)) || networkType == ENetworkType.NONE);

        String customErrorStr = null;

        // A custom message is built only for SDK status 5 or 3 under a restriction. Every other
        // case leaves customErrorStr null.
        if(((event.getAccountStatus() == 5) || (event.getAccountStatus() == 3)) && isMobileDataRestriced){
            if (networkType != ENetworkType.NONE) {
                customErrorStr = mContextRef.get().getString(mBrandedStrings.getCellDataConnectionIsNotEnabled());
            } else {
                customErrorStr = mContextRef.get().getString(R.string.tNoDataNetworkAvailable);
            }
        }

        // The description is built from the SDK error code, with the custom message passed along.
        // An empty result means the new state carries no error.
        String errStr = ChannelUtils.getXmppErrorDescription(
                mContextRef.get(), event.getErrorStatusCode(), customErrorStr);
        EXmppRegistrationState state = ChannelUtils.mapSdkStateToXmppChannelState(event.getAccountStatus());
        if(TextUtils.isEmpty(errStr)) {
            setState(state, null);
        } else {
            setState(state, new RegistrationChannelError(ERegistrationChannel.Xmpp, event.getErrorStatusCode(), errStr));
        }
    }

    private void createXmppAccount(AccountData activeAccount) {
        AccountsLog.d(TAG, "Creating XMPP account " + activeAccount.getStr(EAccountSetting.AccountName));
        // The account settings are mapped using whether Wi-Fi is up right now, which is read only
        // once, at creation.
        XmppAccountSettings sdkSettings = ChannelUtils.mapXmppAccountSettings(activeAccount, AndroidUtils.isWifiConnected(mContextRef.get()));
        mSdkAccount = XmppAccount.create(mSipPhoneAndroidRef.get(), sdkSettings);
        // The handler is added before the settings are applied and before any enable, so status
        // events from then on are queued.
        mSdkAccount.addHandler(xmppAccountHandler);

        // The code-2 restriction starts lifted. Login is the only other caller and only ever sets
        // it, so once set it stays until the account is created again.
        mSdkAccount.setNetworkRestriction(2, false);
        mSdkAccount.ApplySettings();

        // Created maps to the general Unregistered state.
        setState(EXmppRegistrationState.Created, null);
    }

    private void login() {
        AccountData activeAccount = mAccountDataRef.get();
        AccountsLog.d(TAG, "Logging in XMPP account " + activeAccount.getStr(EAccountSetting.AccountName));
        // With IM presence off, login fails with code -1 before any SDK call, so the account is
        // never enabled.
        if (!mSettings.getBool(ESetting.ImPresence)){
            setState(EXmppRegistrationState.RegistrationFailed
                    , new RegistrationChannelError(ERegistrationChannel.Xmpp, -1, mContextRef.get().getString(R.string.tIMDisabled)));
            return;
        }

        ENetworkType networkType = mNetworkModule.getConnectionType();
        final boolean is3GSettingsAllowed = mSettings.getBool(ESetting.Allow3gCall);
        final boolean is3GAccSettingsAllowed = activeAccount.isMobileDataAllowed(mSettings);
        final boolean isMobileDataAollowed = is3GSettingsAllowed && is3GAccSettingsAllowed;

        AccountsLog.d(TAG, "Current Network Type: " + networkType
                + ", Mobile Data Usage: " + is3GSettingsAllowed
                + ", Mobile Data Usage For Xmpp Account: " + is3GAccSettingsAllowed);

        // if _not allow_ -> restrict
        if (!isMobileDataAollowed) {
            mSdkAccount.setNetworkRestriction(2, true);
        }

        // The account is enabled whatever the network check below decides. RegistrationFailed
        // there is a local verdict, and later SDK status events for this account still pass
        // through stateChangeAction.
        mSdkAccount.enable();

        EXmppRegistrationState state = EXmppRegistrationState.Registering;
        RegistrationChannelError error = null;

        // For example, network NONE gives RegistrationFailed with the no-data-channel message, and
        // MOBILE with Allow3gCall false gives the cell-data message. WIFI leaves the state at
        // Registering.
        if ( (networkType == ENetworkType.MOBILE && !isMobileDataAollowed) ||
                networkType == ENetworkType.NONE){
            state = EXmppRegistrationState.RegistrationFailed;
            if(networkType == ENetworkType.NONE){
                String errStr = mContextRef.get().getString(R.string.tThereIsNoDataChannel);
                error = new RegistrationChannelError(ERegistrationChannel.Xmpp, -1, errStr);
            } else {
                String errStr = mContextRef.get().getString(mBrandedStrings.getCellDataConnectionIsNotEnabled());
                error = new RegistrationChannelError(ERegistrationChannel.Xmpp, -1, errStr);
            }
        }

        // Errors built in this method carry code -1 rather than an SDK status code.
        setState(state, error);
    }

    private void logout() {
        // Safe to call before creation or after deletion; the SDK status event reports the logout.
        // A login refused while IM presence is off made no SDK call, so none reports it: the
        // channel is unregistered here.
        if (getState() == EXmppRegistrationState.RegistrationFailed && !mSettings.getBool(ESetting.ImPresence)) {
            setState(EXmppRegistrationState.Unregistered, null);
        }
        if (mSdkAccount != null) {
            mSdkAccount.disable();
        }
    }

    private void cleanupSdkAccount() {
        // A second delete, or a delete before create, does nothing.
        if (mSdkAccount != null) {
            // The handler is removed first, so this account queues no new events. Events already
            // queued are dropped in stateChangeAction because mSdkAccount is null by then.
            mSdkAccount.removeHandler(xmppAccountHandler);
            setState(EXmppRegistrationState.Deleted, null);
            XmppAccount.removeAccount(mSdkAccount);
            mSdkAccount = null;
        }
    }

}
