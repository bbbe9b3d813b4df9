/*
 * Keeps every setting's value in memory, loaded per owner from shared-preference files and written
 * back on each change. Every write goes through a Transaction, whose commit updates the in-memory
 * map and the owner's file under the instance lock and then, outside it, tells observers of the
 * settings whose stored text changed. setOwner swaps in another owner's file and templates and
 * reports the differences the same way. The instance guards values, owner and storage; each
 * observer map is its own lock.
 */
package com.lanvino.common.controller.settings.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.acctemplates.AccountTemplatesProvider;
import com.lanvino.common.controller.settings.branding.Variant;
import com.lanvino.common.controller.settings.core.defaults.SettingDefaults;
import com.lanvino.common.controller.settings.core.storage.ESettingDataOrigin;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;

/**
 * The application's settings (one instance, {@link #get(Context)}). Values are kept in the app's
 * shared preferences, apart for each owner (the user the settings belong to; none at first); a
 * setting the owner has not stored reads as stored before any owner existed, else as its default. Observers are held weakly and are told of
 * changes on the thread that made them.
 */
public class Settings extends AbstractSettingsReader<ESetting> implements ISettings<ESetting> {

    private static final String TAG = "Settings";
    /**
     * Base name of the files: this one holds only the owner, "settings.values" the ownerless
     * values, that name plus the encoded owner each owner's values, and either of those plus
     * ".templates" the templates.
     */
    private static final String STORAGE = "settings";
    private static final String KEY_OWNER = "owner";

    private static Settings sInstance;

    private final SharedPreferences mOwnerStorage;
    /**
     * Has an entry for every ESetting once load has run, so value and commit use mValues.get
     * without a null check; entries are replaced, not changed in place.
     */
    private final Map<ESetting, AbstractSettingValue> mValues = new EnumMap<>(ESetting.class);
    /** Observed settings of each observer; null for all. */
    private final Map<ISettingsObserver, Set<ESetting>> mObservers = new WeakHashMap<>();
    /** When each observer was first attached: observers are told of changes in that order. */
    private final Map<ISettingsObserver, Long> mAttachOrder = new WeakHashMap<>();
    /**
     * Grows on every attach call, even for an observer already attached, so numbers may skip but
     * stay unique and in order.
     */
    private long mAttachCount;
    private final Map<ISettingsOwnerObserver, Boolean> mOwnerObservers = new WeakHashMap<>();
    private String mOwner;
    private SharedPreferences mStorage;
    /**
     * Rebuilt by each load, so it serves only the current owner.
     */
    private AccountTemplatesProvider mAccountTemplatesProvider;

    /**
     * Changes committed together: observers are told once, of all changed settings.
     */
    public final class Transaction {

        private final Map<ESetting, AbstractSettingValue> mUpdates = new EnumMap<>(ESetting.class);
        private ESettingDataOrigin mOrigin = ESettingDataOrigin.User;

        private Transaction() {
        }

        /**
         * Sets a setting from any form of its value (see AbstractSettingValue.assign).
         */
        public void set(ESetting key, Object value) {
            // A fresh instance of the setting's type per call; setting one key twice keeps the
            // last value.
            AbstractSettingValue settingValue = key.getType().getInstance();
            settingValue.assign(value);
            mUpdates.put(key, settingValue);
        }

        public Transaction useOrigin(ESettingDataOrigin origin) {
            mOrigin = origin;
            return this;
        }

        /**
         * The updates are not cleared, so committing again writes them once more but notifies no
         * one, as the values then match.
         */
        public void commitUpdates() {
            commit(mUpdates, mOrigin);
        }
    }

    private Settings(Context context) {
        mOwnerStorage = context.getSharedPreferences(STORAGE, Context.MODE_PRIVATE);
        // The owner must be known before load, which picks the values file from it.
        mOwner = mOwnerStorage.getString(KEY_OWNER, null);
        load(context);
    }

    public static synchronized Settings get(Context context) {
        if (sInstance == null) {
            // The application context keeps the single instance from holding a shorter-lived
            // context; SettingsObservable is told only when a new instance is made.
            sInstance = new Settings(context.getApplicationContext());
            SettingsObservable.notifyNewValue(sInstance);
        }
        return sInstance;
    }

    /**
     * Writes out what is not yet stored and drops this instance: observers are let go and the next
     * {@link #get(Context)} reads the settings again.
     */
    public void destroy() {
        synchronized (Settings.class) {
            // Cleared first, so a get racing with this builds a fresh instance instead of
            // returning the one being dropped.
            if (sInstance == this)
                sInstance = null;
        }
        synchronized (this) {
            // commit, unlike the apply used elsewhere, runs on the calling thread and returns once
            // written.
            mStorage.edit().commit();
            mOwnerStorage.edit().commit();
        }
        synchronized (mObservers) {
            mObservers.clear();
        }
        synchronized (mOwnerObservers) {
            mOwnerObservers.clear();
        }
    }

    public synchronized String getOwner() {
        return mOwner;
    }

    /**
     * Switches to the settings stored for the given owner (null: none). Owner observers are told,
     * then the observers of the settings whose values differ.
     */
    public void setOwner(Context context, String owner) {
        Set<ESetting> changed = EnumSet.noneOf(ESetting.class);
        synchronized (this) {
            // The same owner, including null twice, changes nothing and notifies no one.
            if (Objects.equals(owner, mOwner))
                return;
            // Stored text of every value before the switch, compared after load; e.g. a setting
            // both owners leave at the same default reports no change.
            Map<ESetting, String> before = new EnumMap<>(ESetting.class);
            for (Map.Entry<ESetting, AbstractSettingValue> entry : mValues.entrySet())
                before.put(entry.getKey(), entry.getValue().toStorage());
            // Set before load, which builds the new file name from mOwner.
            mOwner = owner;
            mOwnerStorage.edit().putString(KEY_OWNER, owner).apply();
            load(context);
            for (ESetting setting : ESetting.values()) {
                if (!Objects.equals(before.get(setting), mValues.get(setting).toStorage()))
                    changed.add(setting);
            }
        }
        // Both kinds of observers are called outside the instance lock and over copies, so they
        // may read settings or attach and detach while being called.
        for (ISettingsOwnerObserver observer : snapshot(mOwnerObservers).keySet())
            observer.onOwnerChanged();
        notifySettingsChanged(changed);
    }

    public Transaction startTransaction() {
        return new Transaction();
    }

    public synchronized AccountTemplatesProvider getAccountTemplatesProvider() {
        return mAccountTemplatesProvider;
    }

    /**
     * A null set means all settings; attaching again replaces the set but keeps the first position
     * in the order.
     */
    public void attachWeakObserver(ISettingsObserver observer) {
        synchronized (mObservers) {
            mObservers.put(observer, null);
            mAttachOrder.putIfAbsent(observer, mAttachCount++);
        }
    }

    /**
     * The observer is told only of changes to the given settings.
     */
    public void attachWeakObserver(ISettingsObserver observer, Set<ESetting> settings) {
        Set<ESetting> observed = EnumSet.noneOf(ESetting.class);
        observed.addAll(settings);
        synchronized (mObservers) {
            mObservers.put(observer, observed);
            mAttachOrder.putIfAbsent(observer, mAttachCount++);
        }
    }

    public void detachObserver(ISettingsObserver observer) {
        synchronized (mObservers) {
            mObservers.remove(observer);
            // Dropping the number sends a later attach to the end of the order.
            mAttachOrder.remove(observer);
        }
    }

    public void attachWeakOwnerObserver(ISettingsOwnerObserver observer) {
        synchronized (mOwnerObservers) {
            mOwnerObservers.put(observer, Boolean.TRUE);
        }
    }

    public void detachOwnerObserver(ISettingsOwnerObserver observer) {
        synchronized (mOwnerObservers) {
            mOwnerObservers.remove(observer);
        }
    }

    @Override
    protected synchronized AbstractSettingValue value(ESetting key) {
        return mValues.get(key);
    }

    @Override
    public void set(ESetting key, String val) {
        // Each typed set is a one-setting transaction with the User origin.
        setValue(key, val);
    }

    @Override
    public void set(ESetting key, Boolean val) {
        setValue(key, val);
    }

    @Override
    public void set(ESetting key, int val) {
        setValue(key, val);
    }

    @Override
    public void set(ESetting key, long val) {
        setValue(key, val);
    }

    @Override
    public void set(ESetting key, float val) {
        setValue(key, val);
    }

    @Override
    public void set(ESetting key, Variant val) {
        setValue(key, val);
    }

    @Override
    public <T extends Enum<?>> void set(ESetting key, T val) {
        setValue(key, val);
    }

    @Override
    public <T> void set(ESetting key, T[] val) {
        setValue(key, val);
    }

    @Override
    public <T> void set(ESetting key, List<T> val) {
        setValue(key, val);
    }

    @Override
    public void set(ESetting key, AbstractSettingValue val) {
        setValue(key, val);
    }

    @Override
    public <K, V> void set(ESetting key, Map<K, V> val) {
        setValue(key, val);
    }

    private void setValue(ESetting key, Object value) {
        Transaction transaction = startTransaction();
        transaction.set(key, value);
        transaction.commitUpdates();
    }

    private void commit(Map<ESetting, AbstractSettingValue> updates, ESettingDataOrigin origin) {
        Set<ESetting> changed = EnumSet.noneOf(ESetting.class);
        synchronized (this) {
            SharedPreferences.Editor editor = mStorage.edit();
            for (Map.Entry<ESetting, AbstractSettingValue> entry : updates.entrySet()) {
                ESetting setting = entry.getKey();
                String text = entry.getValue().toStorage();
                // Change is judged by stored text, e.g. setting a string to its current text
                // writes it again but notifies no one.
                if (!Objects.equals(mValues.get(setting).toStorage(), text))
                    changed.add(setting);
                // Stores a clone, so later changes to the transaction's value don't reach readers.
                mValues.put(setting, entry.getValue().clone());
                // With the Default origin or null text the key is removed, so after the next load
                // the setting reads as the ownerless value or its default.
                if (origin == ESettingDataOrigin.Default || text == null)
                    editor.remove(setting.name());
                else
                    editor.putString(setting.name(), text);
            }
            editor.apply();
        }
        // Outside the lock, so observers can read or write settings without holding up other
        // threads.
        notifySettingsChanged(changed);
    }

    private void notifySettingsChanged(Set<ESetting> changed) {
        if (changed.isEmpty())
            return;
        for (Map.Entry<ISettingsObserver, Set<ESetting>> entry : inAttachOrder().entrySet()) {
            // A copy per observer, because retainAll changes it; e.g. changed {A, B} reports {A}
            // to an observer of {A}, and an observer of {C} is not called.
            Set<ESetting> reported = EnumSet.copyOf(changed);
            if (entry.getValue() != null)
                reported.retainAll(entry.getValue());
            if (!reported.isEmpty())
                entry.getKey().onSettingsChanged(reported);
        }
    }

    /** A copy of the observers, in the order they were first attached. */
    private Map<ISettingsObserver, Set<ESetting>> inAttachOrder() {
        synchronized (mObservers) {
            // Ordered by attach number; copied under the lock, so observers attached or detached
            // during a notification don't affect this pass.
            Map<ISettingsObserver, Set<ESetting>> observers = new TreeMap<>(Comparator.comparing(mAttachOrder::get));
            observers.putAll(mObservers);
            return observers;
        }
    }

    private static <K, V> Map<K, V> snapshot(Map<K, V> observers) {
        synchronized (observers) {
            return new HashMap<>(observers);
        }
    }

    /**
     * Reads the current owner's stored values over those stored before any owner existed, over the
     * defaults, and the owner's account templates.
     */
    private void load(Context context) {
        String name = STORAGE + ".values";
        // With no owner, this and mStorage are the same file.
        SharedPreferences ownerless = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        if (mOwner != null) {
            try {
                // URL-encoding turns any owner into a file-name-safe suffix, e.g. "a b@c" gives
                // "settings.values.a+b%40c".
                name += "." + URLEncoder.encode(mOwner, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new AssertionError(e);
            }
        }
        mStorage = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        ISettingsReader<ESetting> defaults = SettingDefaults.get(context);
        for (ESetting setting : ESetting.values()) {
            AbstractSettingValue value = defaults.getSettingValue(setting);
            // The owner's stored text wins; the ownerless file is only the fallback.
            String stored = mStorage.getString(setting.name(), ownerless.getString(setting.name(), null));
            if (stored != null) {
                try {
                    value.fromStorage(stored);
                } catch (RuntimeException e) {
                    // A value that fails to parse is logged and the loop goes on, so one bad entry
                    // can't stop the load.
                    Log.w(TAG, "Stored value of " + setting.name() + " could not be read, using the default: " + e);
                }
            }
            mValues.put(setting, value);
        }
        // Templates are kept per owner, beside that owner's values file.
        mAccountTemplatesProvider = new AccountTemplatesProvider(context.getSharedPreferences(name + ".templates", Context.MODE_PRIVATE));
    }
}
