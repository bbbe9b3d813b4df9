package com.lanvino.common.controller.accounts.core;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.IPushTestListener;
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.IRegistrationManagerObserver;
import com.lanvino.common.controller.accounts.core.registration.RegistrationManagerFactory;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannelData;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.counterpath.sdk.SipAccount;
import com.counterpath.sdk.XmppAccount;
import com.counterpath.sdk.android.SipPhoneAndroid;

import java.lang.ref.WeakReference;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

/**
 * One account: its settings ({@link AccountData}), its registration (a registration manager made
 * once the SIP stack is up) and an error that storage or an action attached to it.
 */
public class Account {

    private final WeakReference<Context> mContextRef;
    private final AccountData mData;
    private AbstractRegistrationManager mRegistrationManager;
    private IAccountError mError;

    /**
     * A temporary account, kept in memory only, made from a template.
     */
    public Account(@NonNull Context context, @NonNull AccountTemplate template) {
        this(context, new AccountData(template));
        mData.setTemporary(true);
    }

    /**
     * An account of storage.
     */
    Account(@NonNull Context context, @NonNull AccountData data) {
        mContextRef = new WeakReference<>(context.getApplicationContext());
        mData = data;
    }

    /**
     * Makes the account's registration manager on the given stack; the caller then starts it
     * (onCreate). Registration events reach the observer with this account.
     */
    public void initRegistration(@NonNull SipPhoneAndroid sipPhone, @NonNull IAccountObserver observer, boolean isAppInBackground) {
        mRegistrationManager = RegistrationManagerFactory.createInstance(mContextRef.get(), sipPhone, new IRegistrationManagerObserver() {
            @Override
            public void onUpdateRequested(Set<EAccountSetting> changedSettings) {
                observer.onUpdateRequested(Account.this, changedSettings);
            }

            @Override
            public void onStateChanged(@NonNull ERegistrationState state) {
                observer.onStateChanged(Account.this, state);
            }

            @Override
            public void onChannelStateChanged(@NonNull AbstractRegistrationManager.RegistrationChannelId channel, @NonNull IRegistrationChannelState state) {
                mData.getRegistrationState().put(channel.getChannel(), state);
                observer.onChannelStateChanged(Account.this, channel, state);
            }
        }, mData, isAppInBackground);
    }

    /**
     * Null until initRegistration.
     */
    @Nullable
    public AbstractRegistrationManager getRegistrationManager() {
        return mRegistrationManager;
    }

    @NonNull
    public AccountData getData() {
        return mData;
    }

    public int getId() {
        return mData.getId();
    }

    @NonNull
    public String getIdentifier() {
        return mData.getIdentifier();
    }

    /**
     * The account's name, or its user at domain when it has none.
     */
    @NonNull
    public String getNickname() {
        String name = mData.getStr(EAccountSetting.AccountName);
        return TextUtils.isEmpty(name)
                ? mData.getStr(EAccountSetting.UserName) + "@" + mData.getStr(EAccountSetting.Domain)
                : name;
    }

    public EAccountType getType() {
        return mData.getType();
    }

    public boolean isTemporary() {
        return mData.isTemporary();
    }

    public String getStr(EAccountSetting setting) {
        return mData.getStr(setting);
    }

    public boolean getBool(EAccountSetting setting) {
        return mData.getBool(setting);
    }

    public int getInt(EAccountSetting setting) {
        return mData.getInt(setting);
    }

    public AbstractSettingValue getSettingValue(EAccountSetting setting) {
        return mData.getSettingValue(setting);
    }

    public boolean isEnabled() {
        return mData.getBool(EAccountSetting.Enabled);
    }

    /**
     * Enabled and registered.
     */
    public boolean isActive() {
        return isEnabled() && getState() == ERegistrationState.Registered;
    }

    /**
     * Whether calls of this SIP account come through tunnels announced by push (public push),
     * so that it can call while its own SIP registration is down.
     */
    public boolean isStrettoTunnelAccountEnabled() {
        Context context = mContextRef.get();
        return getType() == EAccountType.Sip && mData.getBool(EAccountSetting.UsePushNotifications)
                && context != null
                && Settings.get(context).getBool(ESetting.FeaturePush)
                && Settings.get(context).getBool(ESetting.PushAccountsManagedByClient);
    }

    /**
     * The overall registration state: RegistrationFailed while an error is attached, Unregistered
     * before the registration manager exists.
     */
    @NonNull
    public ERegistrationState getState() {
        if (mError != null) {
            return ERegistrationState.RegistrationFailed;
        }
        return mRegistrationManager == null ? ERegistrationState.Unregistered : mRegistrationManager.getState();
    }

    @NonNull
    public String getStateString() {
        return getState().name();
    }

    /**
     * The channel's current state, else its last known one, else its initial one; never null.
     */
    @NonNull
    public IRegistrationChannelState getChannelState(@NonNull ERegistrationChannel channel) {
        IRegistrationChannelState state = mRegistrationManager == null ? null : mRegistrationManager.getChannelState(channel);
        if (state == null) {
            state = mData.getRegistrationState().get(channel);
        }
        return state != null ? state : channel.getDefaultState();
    }

    @NonNull
    public Map<ERegistrationChannelData, Object> getChannelData(@NonNull ERegistrationChannel channel) {
        return getChannelData(channel, "");
    }

    @NonNull
    public Map<ERegistrationChannelData, Object> getChannelData(@NonNull ERegistrationChannel channel, @NonNull String id) {
        return mRegistrationManager == null
                ? new EnumMap<>(ERegistrationChannelData.class)
                : mRegistrationManager.getChannelData(channel, id);
    }

    /**
     * The SDK account of the SIP channel, null while it has none.
     */
    @Nullable
    public SipAccount getSdkSipAccount() {
        return (SipAccount) getChannelData(ERegistrationChannel.Sip).get(ERegistrationChannelData.SdkAccount);
    }

    /**
     * The SDK account of the XMPP channel (direct or through the cloud), null while it has none
     * (callers that check the channel's state first read it as present).
     */
    public XmppAccount getSdkXmppAccount() {
        Object account = getChannelData(ERegistrationChannel.Xmpp).get(ERegistrationChannelData.SdkAccount);
        if (account == null) {
            account = getChannelData(ERegistrationChannel.XmppProxy).get(ERegistrationChannelData.SdkAccount);
        }
        return (XmppAccount) account;
    }

    /**
     * Starts a push test (public push only): the listener hears whether a test push arrived.
     * @return false when the test cannot start (no registration yet, or public push is off)
     */
    public boolean testPush(@NonNull IPushTestListener listener) {
        Context context = mContextRef.get();
        if (mRegistrationManager == null || context == null || getType() != EAccountType.Sip
                || !Settings.get(context).getBool(ESetting.FeaturePush)
                || !Settings.get(context).getBool(ESetting.PushAccountsManagedByClient)) {
            return false;
        }
        mRegistrationManager.initiatePushTest(listener);
        return true;
    }

    /**
     * Attaches an error (null clears it); while one is attached the account counts as failed and
     * does not register.
     */
    public void setError(@Nullable IAccountError error) {
        mError = error;
    }

    @Nullable
    public IAccountError getError() {
        return mError;
    }

    public boolean hasErrorInternal() {
        return mError != null;
    }

    @NonNull
    @Override
    public String toString() {
        return "Account{" + getId() + ", " + getIdentifier() + "}";
    }
}
