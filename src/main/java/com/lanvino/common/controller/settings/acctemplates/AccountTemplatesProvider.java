/*
 * Holds, for each account type, a generic template built from the defaults and a provisioned
 * template restored from SharedPreferences. All of them are created in the constructor and kept in
 * one list. Lookups filter that list by account type and by each template's TemplateType setting
 * and return the held objects, so callers change templates in place. saveTemplates then writes
 * only the provisioned templates back, as JSON under each template's id, and notifies the single
 * observer.
 */
package com.lanvino.common.controller.settings.acctemplates;

import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.controller.settings.core.types.SettingType;
import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The account templates: for each account type a generic one (the defaults) and a provisioned
 * one, which provisioning fills in and saves. Templates are returned as they are held, so changes
 * made to one are kept and saved by {@link #saveTemplates()}.
 */
public class AccountTemplatesProvider {

    private static final String TAG = "AccountTemplatesProvider";
    /**
     * The same map type as an ESetting account slot, so a template's settings are stored in the
     * shape used for accounts.
     */
    private static final SettingType SETTINGS_TYPE = SettingType.mapOf(EAccountSetting.class, AbstractSettingValue.class);
    private static final SettingType VISIBILITIES_TYPE = SettingType.mapOf(EGuiElement.class, EGuiVisibility.class);

    /**
     * Two keys per provisioned template: its id for the settings, and the id plus ".visibilities"
     * for the GUI visibilities.
     */
    private final SharedPreferences mStorage;
    private final List<AccountTemplate> mTemplates = new ArrayList<>();
    private IAccountTemplatesObserver mObserver;

    /**
     * @param storage where the provisioned templates are saved
     */
    public AccountTemplatesProvider(SharedPreferences storage) {
        mStorage = storage;
        // Each pass adds two templates for one account type, generic first; for EAccountType.Sip
        // the ids are "Sip Generic" and "Sip Provisioned".
        for (EAccountType accountType : EAccountType.values()) {
            mTemplates.add(new AccountTemplate(accountType.name() + " Generic", accountType, EAccTemplateType.Generic));
            // Only provisioned templates are read from storage; generic ones always start from the
            // defaults.
            mTemplates.add(load(accountType.name() + " Provisioned", accountType));
        }
    }

    public synchronized AccountTemplate getGenericTemplate(EAccountType accountType) {
        // get(0) throws IndexOutOfBoundsException when no template of this pair exists. The
        // constructor makes one of each, so this holds as long as each template keeps its
        // TemplateType.
        return getAccountTemplates(accountType, EAccTemplateType.Generic).get(0);
    }

    public synchronized AccountTemplate getProvisionedTemplate(EAccountType accountType) {
        return getAccountTemplates(accountType, EAccTemplateType.Provisioned).get(0);
    }

    public synchronized List<AccountTemplate> getAccountTemplates() {
        // A new list holding the same template objects: removing from it leaves the provider
        // unchanged, but changing a template does not.
        return new ArrayList<>(mTemplates);
    }

    public synchronized List<AccountTemplate> getAccountTemplates(EAccountType accType) {
        List<AccountTemplate> result = new ArrayList<>();
        for (AccountTemplate template : mTemplates) {
            if (template.getAccountType() == accType)
                result.add(template);
        }
        return result;
    }

    public synchronized List<AccountTemplate> getAccountTemplates(EAccTemplateType... tempTypes) {
        List<EAccTemplateType> types = Arrays.asList(tempTypes);
        List<AccountTemplate> result = new ArrayList<>();
        for (AccountTemplate template : mTemplates) {
            // Matching is by the TemplateType setting the template reports. With no arguments
            // nothing matches and the result is empty.
            if (types.contains(template.getEnum(EAccountSetting.TemplateType, EAccTemplateType.class)))
                result.add(template);
        }
        return result;
    }

    public synchronized List<AccountTemplate> getAccountTemplates(EAccountType accType, EAccTemplateType tempType) {
        List<AccountTemplate> result = new ArrayList<>();
        for (AccountTemplate template : getAccountTemplates(tempType)) {
            if (template.getAccountType() == accType)
                result.add(template);
        }
        return result;
    }

    /**
     * The template with the given id, or null.
     */
    public synchronized AccountTemplate getAccountTemplateByName(String name) {
        for (AccountTemplate template : mTemplates) {
            // Ids are unique by construction, so the first match is the only one; a null name
            // matches nothing.
            if (template.getId().equals(name))
                return template;
        }
        return null;
    }

    /**
     * The template an account was made from: of its account type and template type, else the
     * generic template of its account type.
     */
    public synchronized AccountTemplate getAccountTemplate(AccountData accData) {
        for (AccountTemplate template : mTemplates) {
            if (template.getAccountType() == accData.getType() && template.getEnum(EAccountSetting.TemplateType, EAccTemplateType.class)
                    == accData.getEnum(EAccountSetting.TemplateType, EAccTemplateType.class)) {
                return template;
            }
        }
        // Reached when no held template has the account's pair of account type and template type.
        return getGenericTemplate(accData.getType());
    }

    public synchronized void setAccountTemplatesObserver(@Nullable IAccountTemplatesObserver observer) {
        mObserver = observer;
    }

    /**
     * Stores the provisioned templates as they are now and tells the observer.
     */
    public void saveTemplates() {
        IAccountTemplatesObserver observer;
        // The entries are built and the observer is read under the lock. The observer is called
        // only after the lock is released, so its work does not hold the provider's lock.
        synchronized (this) {
            SharedPreferences.Editor editor = mStorage.edit();
            for (AccountTemplate template : getAccountTemplates(EAccTemplateType.Provisioned)) {
                Map<EAccountSetting, AbstractSettingValue> settings = new EnumMap<>(EAccountSetting.class);
                // Only the settings the template itself holds are written, so unset ones still
                // read as defaults after a reload.
                for (EAccountSetting setting : template.getAccSettings())
                    settings.put(setting, template.getSettingValue(setting));
                editor.putString(template.getId(), json(SETTINGS_TYPE, settings));
                editor.putString(template.getId() + ".visibilities", json(VISIBILITIES_TYPE, template.getVisibilities()));
            }
            // apply() updates the stored values in memory at once and writes them to disk in the
            // background.
            editor.apply();
            observer = mObserver;
        }
        if (observer != null)
            observer.onAccountTemplatesChanged();
    }

    private AccountTemplate load(String id, EAccountType accountType) {
        AccountTemplate template = new AccountTemplate(id, accountType, EAccTemplateType.Provisioned);
        try {
            AbstractSettingValue settings = SETTINGS_TYPE.getInstance();
            settings.fromStorage(mStorage.getString(id, null));
            Map<?, ?> settingsMap = settings.convert(null, Map.class);
            if (settingsMap != null) {
                // The casts rely on SETTINGS_TYPE producing EAccountSetting keys; a null map
                // leaves the template at its defaults.
                for (Map.Entry<?, ?> entry : settingsMap.entrySet())
                    template.set((EAccountSetting) entry.getKey(), entry.getValue());
            }
            AbstractSettingValue visibilities = VISIBILITIES_TYPE.getInstance();
            visibilities.fromStorage(mStorage.getString(id + ".visibilities", null));
            Map<?, ?> visibilitiesMap = visibilities.convert(null, Map.class);
            if (visibilitiesMap != null) {
                for (Map.Entry<?, ?> entry : visibilitiesMap.entrySet())
                    template.setVisibility((EGuiElement) entry.getKey(), (EGuiVisibility) entry.getValue());
            }
        } catch (RuntimeException e) {
            // A failure part way leaves the template with the entries applied so far. The template
            // is still returned and construction goes on.
            Log.e(TAG, "Saved template " + id + " could not be read: " + e);
        }
        return template;
    }

    /**
     * The inverse of the reading in load: the value is assigned to a fresh instance of the type
     * and turned into its stored string.
     */
    private static String json(SettingType type, Object value) {
        AbstractSettingValue settingValue = type.getInstance();
        settingValue.assign(value);
        return settingValue.toStorage();
    }
}
