/*
 * Declares what the settings controller offers beyond the typed ISettings<ESetting> reads and
 * writes: access to the owner, GUI element visibility, default values, account template lookups,
 * observer registration and transactions. SettingsCtrl implements every method here by forwarding
 * the call to the Settings instance for its context.
 */
package com.lanvino.common.controller.settings;

import android.support.annotation.Nullable;

import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.settings.acctemplates.IAccountTemplatesObserver;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.settings.gui.EGuiElement;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ISettingsCtrlActions extends ISettings<ESetting> {

    void setOwner(String owner);

    String getOwner();

    EGuiVisibility getGuiVisibility(EGuiElement element);
    Map<EGuiElement, EGuiVisibility> getGuiVisibilities();

    ISettingsReader<ESetting> getDefaultValues();

    /**
     * Each listed setting is restored from its default. SettingsCtrl writes them all in one
     * transaction committed with the Default origin, and logs and skips any setting that has no
     * default.
     */
    void resetToDefaults(List<ESetting> settings);

    AccountTemplate getGenericTemplate(EAccountType accountType);

    AccountTemplate getProvisionedTemplate(EAccountType accountType);

    List<AccountTemplate> getAccountTemplates();

    List<AccountTemplate> getAccountTemplates(EAccountType accType);

    List<AccountTemplate> getAccountTemplates(EAccTemplateType... tempTypes);

    List<AccountTemplate> getAccountTemplates(EAccountType accType, EAccTemplateType tempType);

    AccountTemplate getAccountTemplateByName(String name);

    AccountTemplate getAccountTemplate(AccountData accData);

    /**
     * The Nullable annotation lets a caller pass null here.
     */
    void setAccountTemplatesObserver(@Nullable IAccountTemplatesObserver accountTemplatesObserver);

    void attachObserver(ISettingsObserver settingsObserver);

    /**
     * Also passes a set of settings along with the observer. The one-argument form above passes no
     * set.
     */
    void attachObserver(ISettingsObserver settingsObserver, Set<ESetting> settings);

    void detachObserver(ISettingsObserver settingsObserver);

    void attachOwnerObserver(ISettingsOwnerObserver settingsObserver);

    void detachOwnerObserver(ISettingsOwnerObserver settingsObserver);

    /**
     * Use the returned transaction as resetToDefaults does: set each value, choose an origin with
     * useOrigin, then call commitUpdates.
     */
    Settings.Transaction startTransaction();

}
