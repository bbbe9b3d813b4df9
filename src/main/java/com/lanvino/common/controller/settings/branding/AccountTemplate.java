package com.lanvino.common.controller.settings.branding;

import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.core.AbstractSettingsReader;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.controller.settings.gui.EGuiElement;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * The settings a new account starts from, with the visibility of its settings screens. It holds
 * only the settings set on it (and its account and template type); the others read as their
 * defaults.
 */
public class AccountTemplate extends AbstractSettingsReader<EAccountSetting> {

    private static Map<EAccountSetting, AbstractSettingValue> sDefaults;

    private final String mId;
    private final Map<EAccountSetting, AbstractSettingValue> mSettings = new EnumMap<>(EAccountSetting.class);
    private final Map<EGuiElement, EGuiVisibility> mVisibilities = new EnumMap<>(EGuiElement.class);

    /**
     * An SMS API account sends SMS through remote sync, by default under the messaging domain that
     * remote sync keys incoming SMS with when no SMS API account has their number.
     */
    public AccountTemplate(String id, EAccountType accountType, EAccTemplateType templateType) {
        mId = id;
        set(EAccountSetting.AccountType, accountType);
        set(EAccountSetting.TemplateType, templateType);
        if (accountType == EAccountType.SmsApi) {
            set(EAccountSetting.Domain, "messaging.example");
            set(EAccountSetting.IsSMS, true);
            set(EAccountSetting.RemoteSyncEnabled, true);
        }
    }

    /**
     * A copy of source under another id.
     */
    public AccountTemplate(String id, AccountTemplate source) {
        mId = id;
        for (Map.Entry<EAccountSetting, AbstractSettingValue> entry : source.mSettings.entrySet())
            mSettings.put(entry.getKey(), entry.getValue().clone());
        mVisibilities.putAll(source.mVisibilities);
    }

    public String getId() {
        return mId;
    }

    public EAccountType getAccountType() {
        return getEnum(EAccountSetting.AccountType, EAccountType.class);
    }

    /**
     * Sets a setting from any form of its value (see AbstractSettingValue.assign); null leaves it
     * set without a value.
     */
    public void set(EAccountSetting setting, Object value) {
        AbstractSettingValue settingValue = setting.getType().getInstance();
        settingValue.assign(value);
        mSettings.put(setting, settingValue);
    }

    public boolean containsSetting(EAccountSetting setting) {
        return mSettings.containsKey(setting);
    }

    /**
     * The settings set on this template.
     */
    public Set<EAccountSetting> getAccSettings() {
        Set<EAccountSetting> settings = EnumSet.noneOf(EAccountSetting.class);
        settings.addAll(mSettings.keySet());
        return settings;
    }

    public void setVisibility(EGuiElement element, EGuiVisibility visibility) {
        mVisibilities.put(element, visibility);
    }

    public Map<EGuiElement, EGuiVisibility> getVisibilities() {
        return new EnumMap<>(mVisibilities);
    }

    /**
     * Sets the strategy and turns on the matching STUN, TURN or ICE use (and off the others) for
     * both Wi-Fi and mobile networks. The global settings play no part in it.
     */
    public void setNatTraversalStrategy(ENatTravStrategy strategy, ISettings<ESetting> settings) {
        set(EAccountSetting.NatTraversalStrategy, strategy);
        set(EAccountSetting.UseStunWifi, strategy == ENatTravStrategy.Stun);
        set(EAccountSetting.UseStunMobile, strategy == ENatTravStrategy.Stun);
        set(EAccountSetting.UseTurnWifi, strategy == ENatTravStrategy.Turn);
        set(EAccountSetting.UseTurnMobile, strategy == ENatTravStrategy.Turn);
        set(EAccountSetting.UseIceWifi, strategy == ENatTravStrategy.Ice);
        set(EAccountSetting.UseIceMobile, strategy == ENatTravStrategy.Ice);
    }

    /**
     * Sets the strategy to the one the Wi-Fi STUN, TURN and ICE settings describe (ICE before TURN
     * before STUN, None when all are off), leaving those settings as they are.
     */
    public void ensureNatTraversalStrategyIsConsistent(ISettings<ESetting> settings) {
        ENatTravStrategy strategy = ENatTravStrategy.None;
        if (getBool(EAccountSetting.UseIceWifi))
            strategy = ENatTravStrategy.Ice;
        else if (getBool(EAccountSetting.UseTurnWifi))
            strategy = ENatTravStrategy.Turn;
        else if (getBool(EAccountSetting.UseStunWifi))
            strategy = ENatTravStrategy.Stun;
        set(EAccountSetting.NatTraversalStrategy, strategy);
    }

    @Override
    protected AbstractSettingValue value(EAccountSetting key) {
        AbstractSettingValue value = mSettings.get(key);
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
}
