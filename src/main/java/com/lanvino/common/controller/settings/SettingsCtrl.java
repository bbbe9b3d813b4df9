/*
 * Exposes the app's settings as a controller. Every read, write, template lookup and observer call
 * is forwarded at call time to Settings.get(getContext()), so the class holds no setting values of
 * its own. Two internal listeners are attached to Settings in onStartCtrl and detached in
 * onDestroyCtrl. While attached, they relay settings-change and owner-change callbacks to this
 * controller's own ISettingsCtrlObserver listeners through notifyObserver. resetToDefaults is the
 * one method with logic of its own: it gathers default values and writes them in a single
 * transaction.
 */
package com.lanvino.common.controller.settings;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.RCtrlBase;
import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.settings.acctemplates.IAccountTemplatesObserver;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.Variant;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.settings.core.defaults.SettingDefaults;
import com.lanvino.common.controller.settings.core.storage.ESettingDataOrigin;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.util.Log;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The controller is parameterized with its observer type and its action type, and it also
 * implements that action type itself, which is why getEvents can return this.
 */
public class SettingsCtrl extends RCtrlBase<ISettingsCtrlObserver, ISettingsCtrlActions> implements ISettingsCtrlActions {

    private static final String TAG = "SettingsCtrl";

    /**
     * These are kept in fields so that the exact lambda instance passed to attach in onStartCtrl
     * is the one passed to detach in onDestroyCtrl, since a freshly built lambda would be a
     * different object. The fields also keep both lambdas reachable for as long as the controller
     * exists.
     */
    private ISettingsObserver mSettingsObserver;
    private ISettingsOwnerObserver mSettingsOwnerObserver;


    public SettingsCtrl(@NonNull Context ctx) {
        super(ctx);

        // Built once in the constructor, so that both lifecycle methods work with the same two
        // instances. Each lambda only turns the Settings callback into a fire method below.
        mSettingsObserver = settings -> fireOnSettingsChanged(settings);
        mSettingsOwnerObserver = () -> fireOnOwnerChanged();
    }

    @Override
    public void onStartCtrl(IController aStarter) {
        super.onStartCtrl(aStarter);

        // Attached after the base start step. From this point on, each callback that Settings
        // makes to these listeners is relayed to this controller's observers.
        attachObserver(mSettingsObserver);
        attachOwnerObserver(mSettingsOwnerObserver);
    }

    @Override
    public void onReadyCtrl() {
        super.onReadyCtrl();
    }

    @Override
    public void onDestroyCtrl() {
        // Detached in the reverse order of attaching, and before super.onDestroyCtrl, so the relay
        // is unhooked before the base class runs its own destroy step.
        detachOwnerObserver(mSettingsOwnerObserver);
        detachObserver(mSettingsObserver);
        super.onDestroyCtrl();
    }

    @Override
    public String getOwner() {
        // Every method from here on looks up Settings.get(getContext()) on each call rather than
        // caching the instance.
        return Settings.get(getContext()).getOwner();
    }

    @Override
    public void setOwner(String owner) {
        Settings.get(getContext()).setOwner(getContext(), owner);
    }

    @Override
    public Settings.Transaction startTransaction() {
        return Settings.get(getContext()).startTransaction();
    }

    @Override
    public EGuiVisibility getGuiVisibility(EGuiElement element) {
        // The cast is needed because getMap infers its value type from the call site, and a
        // chained get has no target type, so V becomes Object. The lookup is made in the whole
        // visibility map that getGuiVisibilities returns.
        return (EGuiVisibility) getMap(ESetting.GuiVisibilities, EGuiElement.class, EGuiVisibility.class).get(element);
    }

    @Override
    public Map<EGuiElement, EGuiVisibility> getGuiVisibilities() {
        return getMap(ESetting.GuiVisibilities, EGuiElement.class, EGuiVisibility.class);
    }

    @Override
    public ISettingsReader<ESetting> getDefaultValues() {
        // Defaults come from SettingDefaults, a separate source from the live Settings store that
        // the getters below read.
        return SettingDefaults.get(getContext());
    }

    @Override
    public void resetToDefaults(List<ESetting> settings) {
        // For example, given the list [A, B] where only A has a default, the transaction receives
        // a clone of A's default, B is logged and skipped, and a single commit then writes A.
        Settings.Transaction tran = startTransaction();
        for (ESetting setting : settings) {
            AbstractSettingValue defaultValue = SettingDefaults.get(getContext()).getSettingValue(setting);
            // A null default means SettingDefaults defines nothing for this key. The key is left
            // untouched and the loop continues, instead of setting null.
            if (defaultValue != null) {
                // Stores a clone() of the default rather than the object that SettingDefaults
                // returned.
                tran.set(setting, defaultValue.clone());
            } else {
                Log.e(TAG, "Default value not defined for setting: " + setting.getName());
            }
        }
        // One commit covers all the listed settings and tags them with the Default origin. With an
        // empty list, or when no listed setting has a default, the transaction is still committed
        // with nothing set.
        tran.useOrigin(ESettingDataOrigin.Default).commitUpdates();
    }

    @Override
    public AccountTemplate getGenericTemplate(EAccountType accountType) {
        // The template methods from here through setAccountTemplatesObserver forward unchanged to
        // the account templates provider that Settings returns.
        return Settings.get(getContext()).getAccountTemplatesProvider().getGenericTemplate(accountType);
    }

    @Override
    public AccountTemplate getProvisionedTemplate(EAccountType accountType) {
        return Settings.get(getContext()).getAccountTemplatesProvider().getProvisionedTemplate(accountType);
    }

    @Override
    public List<AccountTemplate> getAccountTemplates() {
        return Settings.get(getContext()).getAccountTemplatesProvider().getAccountTemplates();
    }

    @Override
    public List<AccountTemplate> getAccountTemplates(EAccountType accType) {
        return Settings.get(getContext()).getAccountTemplatesProvider().getAccountTemplates(accType);
    }

    @Override
    public List<AccountTemplate> getAccountTemplates(EAccTemplateType... tempTypes) {
        return Settings.get(getContext()).getAccountTemplatesProvider().getAccountTemplates(tempTypes);
    }

    @Override
    public List<AccountTemplate> getAccountTemplates(EAccountType accType, EAccTemplateType tempType) {
        return Settings.get(getContext()).getAccountTemplatesProvider().getAccountTemplates(accType, tempType);
    }

    @Override
    public AccountTemplate getAccountTemplateByName(String name) {
        return Settings.get(getContext()).getAccountTemplatesProvider().getAccountTemplateByName(name);
    }

    @Override
    public AccountTemplate getAccountTemplate(AccountData accData) {
        return Settings.get(getContext()).getAccountTemplatesProvider().getAccountTemplate(accData);
    }

    @Override
    public void setAccountTemplatesObserver(@Nullable IAccountTemplatesObserver accountTemplatesObserver) {
        Settings.get(getContext()).getAccountTemplatesProvider().setAccountTemplatesObserver(accountTemplatesObserver);
    }



    @Override
    public void attachObserver(ISettingsObserver settingsObserver) {
        // The same attachWeakObserver call is used by onStartCtrl for this controller's own relay
        // listener, so outside listeners and the relay are registered the same way.
        Settings.get(getContext()).attachWeakObserver(settingsObserver);
    }

    @Override
    public void attachObserver(ISettingsObserver settingsObserver, Set<ESetting> settings) {
        // The set of settings is passed straight to Settings, which decides which changes reach
        // this observer.
        Settings.get(getContext()).attachWeakObserver(settingsObserver, settings);
    }

    @Override
    public void detachObserver(ISettingsObserver settingsObserver) {
        Settings.get(getContext()).detachObserver(settingsObserver);
    }

    @Override
    public void attachOwnerObserver(ISettingsOwnerObserver settingsOwnerObserver) {
        // Owner observers go through attachWeakOwnerObserver, matching the relay listener attached
        // in onStartCtrl.
        Settings.get(getContext()).attachWeakOwnerObserver(settingsOwnerObserver);
    }

    @Override
    public void detachOwnerObserver(ISettingsOwnerObserver settingsOwnerObserver) {
        Settings.get(getContext()).detachOwnerObserver(settingsOwnerObserver);
    }

    @Override
    public String getStr(@NonNull ESetting key) {
        // The typed getters below all forward the key unchanged. The overloads that take a
        // defaultValue pass the caller's default through to Settings as well.
        return Settings.get(getContext()).getStr(key);
    }

    @Override
    public int getInt(@NonNull ESetting key) {
        return Settings.get(getContext()).getInt(key);
    }

    @Override
    public long getLong(@NonNull ESetting key) {
        return Settings.get(getContext()).getLong(key);
    }

    @Override
    public float getFloat(@NonNull ESetting key) {
        return Settings.get(getContext()).getFloat(key);
    }

    @Override
    public boolean getBool(@NonNull ESetting key) {
        return Settings.get(getContext()).getBool(key);
    }

    @Override
    public Variant getVar(@NonNull ESetting key) {
        return Settings.get(getContext()).getVar(key);
    }

    @Override
    public Variant getVar(@NonNull ESetting key, Variant defaultValue) {
        return Settings.get(getContext()).getVar(key, defaultValue);
    }

    @Override
    public <T extends Enum<?>> T getEnum(@NonNull ESetting key, Type valueType) {
        return Settings.get(getContext()).getEnum(key, valueType);
    }

    @Override
    public <T> T[] getArray(@NonNull ESetting key, Type arrayItemType) {
        return Settings.get(getContext()).getArray(key, arrayItemType);
    }

    @Override
    public <T> T[] getArray(@NonNull ESetting key, T[] defaultValue) {
        return Settings.get(getContext()).getArray(key, defaultValue);
    }

    @Override
    public <T> List<T> getList(@NonNull ESetting key, Type listItemType) {
        return Settings.get(getContext()).getList(key, listItemType);
    }

    @Override
    public <T> List<T> getList(@NonNull ESetting key, List<T> defaultValue) {
        return Settings.get(getContext()).getList(key, defaultValue);
    }

    @Override
    public <K, V> Map<K, V> getMap(@NonNull ESetting key, Type keyType, Type valueType) {
        return Settings.get(getContext()).getMap(key, keyType, valueType);
    }

    @Override
    public <K, V> Map<K, V> getMap(@NonNull ESetting key, Map<K, V> defaultValue) {
        return Settings.get(getContext()).getMap(key, defaultValue);
    }

    @Override
    public AbstractSettingValue getSettingValue(@NonNull ESetting key) {
        return Settings.get(getContext()).getSettingValue(key);
    }

    @Override
    public <T> T getObject(@NonNull ESetting key, Class<T> tClass) {
        return Settings.get(getContext()).getObject(key, tClass);
    }

    @Override
    public void set(@NonNull ESetting key, String val) {
        // Each set overload writes one key straight through Settings without a Transaction object.
        // To group several writes, use startTransaction as resetToDefaults does.
        Settings.get(getContext()).set(key, val);
    }

    @Override
    public void set(@NonNull ESetting key, Boolean val) {
        Settings.get(getContext()).set(key, val);
    }

    @Override
    public void set(@NonNull ESetting key, int val) {
        Settings.get(getContext()).set(key, val);
    }

    @Override
    public void set(@NonNull ESetting key, long val) {
        Settings.get(getContext()).set(key, val);
    }

    @Override
    public void set(@NonNull ESetting key, float val) {
        Settings.get(getContext()).set(key, val);
    }

    @Override
    public void set(@NonNull ESetting key, Variant val) {
        Settings.get(getContext()).set(key, val);
    }

    @Override
    public <T extends Enum<?>> void set(@NonNull ESetting key, T val) {
        Settings.get(getContext()).set(key, val);
    }

    @Override
    public <T> void set(@NonNull ESetting key, T[] val) {
        Settings.get(getContext()).set(key, val);
    }

    @Override
    public <T> void set(@NonNull ESetting key, List<T> val) {
        Settings.get(getContext()).set(key, val);
    }

    @Override
    public void set(@NonNull ESetting key, AbstractSettingValue val) {
        Settings.get(getContext()).set(key, val);
    }

    @Override
    public <K, V> void set(@NonNull ESetting key, Map<K, V> val) {
        Settings.get(getContext()).set(key, val);
    }


    // Fire observer

    private void fireOnSettingsChanged(Set<ESetting> changedSettings) {
        // Called through mSettingsObserver when Settings reports a change. The same set of changed
        // keys is handed to this controller's observers through notifyObserver.
        notifyObserver(o -> o.onSettingsChanged(changedSettings));
    }

    private void fireOnOwnerChanged() {
        // Called through mSettingsOwnerObserver. No data is passed along: observers read the new
        // value through getOwner.
        notifyObserver(o -> o.onOwnerChanged());
    }



    @Override
    public ISettingsCtrlActions getEvents() {
        // The controller is its own action interface, so a caller asking for events receives this
        // same instance.
        return this;
    }

}
