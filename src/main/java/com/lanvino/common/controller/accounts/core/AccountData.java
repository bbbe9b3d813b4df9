package com.lanvino.common.controller.accounts.core;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.AbstractSettingsReader;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The settings of one account (those it holds; the others read as their defaults) and the last
 * known state of each of its registration channels. Changes go through a {@link Transaction}, except
 * for values the registration channels keep on the account themselves (push UUID, cloud handle…).
 */
public class AccountData extends AbstractSettingsReader<EAccountSetting> {

    private static Map<EAccountSetting, AbstractSettingValue> sDefaults;

    private final Map<EAccountSetting, AbstractSettingValue> mSettings = new EnumMap<>(EAccountSetting.class);
    private final Map<ERegistrationChannel, IRegistrationChannelState> mRegistrationState =
            Collections.synchronizedMap(new EnumMap<>(ERegistrationChannel.class));
    private boolean mTemporary;

    /**
     * A new account with the settings of the template.
     */
    public AccountData(@NonNull AccountTemplate template) {
        for (EAccountSetting setting : template.getAccSettings()) {
            mSettings.put(setting, template.getSettingValue(setting));
        }
    }

    /**
     * An account read from storage: its stored settings.
     */
    public AccountData(@NonNull Map<EAccountSetting, AbstractSettingValue> settings) {
        for (Map.Entry<EAccountSetting, AbstractSettingValue> entry : settings.entrySet()) {
            if (entry.getValue() != null) {
                mSettings.put(entry.getKey(), entry.getValue().clone());
            }
        }
    }

    /**
     * Sets a setting from any form of its value (see AbstractSettingValue.assign).
     */
    public void set(@NonNull EAccountSetting setting, Object value) {
        AbstractSettingValue settingValue = setting.getType().getInstance();
        settingValue.assign(value);
        synchronized (mSettings) {
            mSettings.put(setting, settingValue);
        }
    }

    /**
     * A copy of the settings this account holds.
     */
    @NonNull
    public Map<EAccountSetting, AbstractSettingValue> getAccountSettings() {
        Map<EAccountSetting, AbstractSettingValue> copy = new EnumMap<>(EAccountSetting.class);
        synchronized (mSettings) {
            for (Map.Entry<EAccountSetting, AbstractSettingValue> entry : mSettings.entrySet()) {
                copy.put(entry.getKey(), entry.getValue().clone());
            }
        }
        return copy;
    }

    public int getId() {
        return getInt(EAccountSetting.Id);
    }

    public EAccountType getType() {
        return getEnum(EAccountSetting.AccountType, EAccountType.class);
    }

    /**
     * What names the account among all accounts and in stored data (buddy lists, chats): its type,
     * user name and domain, e.g. "xmpp:alice@example.com".
     */
    @NonNull
    public String getIdentifier() {
        return getType().name().toLowerCase() + ":" + getStr(EAccountSetting.UserName) + "@" + getStr(EAccountSetting.Domain);
    }

    /**
     * Temporary accounts live in memory only and are never stored.
     */
    public boolean isTemporary() {
        return mTemporary;
    }

    void setTemporary(boolean temporary) {
        mTemporary = temporary;
    }

    /**
     * The last known state of each channel that has one; the channels read it when they are created
     * again (after a restart or a settings change).
     */
    @NonNull
    public Map<ERegistrationChannel, IRegistrationChannelState> getRegistrationState() {
        return mRegistrationState;
    }

    /**
     * Whether this account may use mobile data (the global switch is separate). Under the Genband
     * feature the account's Disable3gCallAcc setting is read the other way round.
     */
    public boolean isMobileDataAllowed(@NonNull ISettingsReader<ESetting> settings) {
        if (settings.getBool(ESetting.FeatureGenband)) {
            return getBool(EAccountSetting.Disable3gCallAcc);
        }
        return !getBool(EAccountSetting.Disable3gCallAcc);
    }

    /**
     * Whether this account is the one the template describes: same type, user name and domain.
     */
    public boolean isMatching(@NonNull AccountTemplate template) {
        return getType() == template.getAccountType()
                && getStr(EAccountSetting.UserName).equals(template.getStr(EAccountSetting.UserName))
                && getStr(EAccountSetting.Domain).equals(template.getStr(EAccountSetting.Domain));
    }

    @NonNull
    public Transaction getTransaction() {
        return new Transaction();
    }

    @Override
    protected AbstractSettingValue value(EAccountSetting key) {
        AbstractSettingValue value;
        synchronized (mSettings) {
            value = mSettings.get(key);
        }
        return value != null ? value : defaults().get(key);
    }

    private static synchronized Map<EAccountSetting, AbstractSettingValue> defaults() {
        if (sDefaults == null) {
            sDefaults = new EnumMap<>(EAccountSetting.class);
            for (EAccountSetting setting : EAccountSetting.values()) {
                AbstractSettingValue value = setting.getType().getInstance();
                value.assign(setting.getDefaultValue());
                sDefaults.put(setting, value);
            }
        }
        return sDefaults;
    }

    /**
     * Changes to the account collected first and applied together; reads see the pending changes
     * over the account's values.
     */
    public class Transaction extends AbstractSettingsReader<EAccountSetting> {

        private final Map<EAccountSetting, AbstractSettingValue> mUpdates = new EnumMap<>(EAccountSetting.class);

        public void set(@NonNull EAccountSetting setting, Object value) {
            AbstractSettingValue settingValue = setting.getType().getInstance();
            settingValue.assign(value);
            mUpdates.put(setting, settingValue);
        }

        /**
         * Applies the changes to the account.
         * @return the settings whose value changed
         */
        @NonNull
        public Set<EAccountSetting> applyUpdates() {
            Set<EAccountSetting> changed = EnumSet.noneOf(EAccountSetting.class);
            synchronized (mSettings) {
                for (Map.Entry<EAccountSetting, AbstractSettingValue> entry : mUpdates.entrySet()) {
                    if (!Objects.equals(AccountData.this.value(entry.getKey()).toStorage(), entry.getValue().toStorage())) {
                        changed.add(entry.getKey());
                    }
                    mSettings.put(entry.getKey(), entry.getValue().clone());
                }
            }
            return changed;
        }

        /**
         * The account's settings as they will be once the changes are applied.
         */
        @NonNull
        Map<EAccountSetting, AbstractSettingValue> getResultingSettings() {
            Map<EAccountSetting, AbstractSettingValue> settings = getAccountSettings();
            for (Map.Entry<EAccountSetting, AbstractSettingValue> entry : mUpdates.entrySet()) {
                settings.put(entry.getKey(), entry.getValue().clone());
            }
            return settings;
        }

        @Override
        protected AbstractSettingValue value(EAccountSetting key) {
            AbstractSettingValue value = mUpdates.get(key);
            return value != null ? value : AccountData.this.value(key);
        }
    }
}
