/*
 * Keeps the accounts held in memory in step with their settings slots and applies the licence to
 * them. readAccounts runs at construction and may run again; it compares each slot with the last
 * snapshot read or written (mStored), so only settings changed in storage overwrite the in-memory
 * account. The create, update, delete and primary methods change mAccounts, call applyLicence to
 * hold or release accounts, and write the affected slots through writeSlot. Each returns an
 * AccountsChangeInfo of added, removed and updated accounts. The primary account id and each
 * account's channel states live in a private SharedPreferences file next to the settings.
 */
package com.lanvino.common.controller.accounts.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.accounts.core.utils.AccountsLog;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

/**
 * The stored accounts: each in its settings slot Account0..Account(MaxAccounts-1), its id being the
 * slot's number. Besides the settings, storage keeps the primary account and the last state of each
 * account's registration channels.
 * <p>
 * Without a licence no account may be enabled: each is held disabled (its stored Enabled setting is
 * kept) with a NotLicensed error, and enabling it is refused.
 */
public class AccountsStorage {

    private static final String TAG = "AccountsStorage";
    private static final String PREFS = "AccountsStorage";
    private static final String PRIMARY_ACCOUNT_ID = "PrimaryAccountId";
    /**
     * Key prefix for a channel state; the full key is RegistrationState.<id>.<channel name>.
     */
    private static final String REGISTRATION_STATE = "RegistrationState.";
    /** How many AccountN slots the settings have. */
    private static final int SLOTS = countSlots();

    private final Settings mSettings;
    private final Context mContext;
    private final SharedPreferences mPrefs;
    /**
     * Not final because setLicenseChecker can replace it. It is read on each applyLicence pass and
     * each enable check.
     */
    private ILicenseChecker mLicenseChecker;

    /** The stored accounts by id (slot). */
    private final TreeMap<Integer, Account> mAccounts = new TreeMap<>();
    /** Accounts held disabled for want of a licence: their stored Enabled value by id. */
    private final Map<Integer, AbstractSettingValue> mHeldEnabled = new HashMap<>();
    /**
     * The settings last read from or written to each slot: reading again applies only what changed
     * there since, so what was set on an account in memory and not yet stored is kept.
     */
    private final Map<Integer, Map<EAccountSetting, AbstractSettingValue>> mStored = new HashMap<>();

    AccountsStorage(@NonNull Settings settings, @NonNull Context context, @NonNull ILicenseChecker licenseChecker) {
        mSettings = settings;
        // The application context is held so storage outlives any single Activity or Service
        // passed in.
        mContext = context.getApplicationContext();
        mPrefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        mLicenseChecker = licenseChecker;
        // mPrefs and mLicenseChecker must be set before this call, because readAccounts restores
        // channel states and applies the licence. The change info of this first read is discarded.
        readAccounts();
    }

    synchronized void setLicenseChecker(@NonNull ILicenseChecker licenseChecker) {
        // The new checker is only consulted from the next applyLicence call; accounts already held
        // or released stay as they are until then.
        mLicenseChecker = licenseChecker;
    }

    /**
     * Reads the stored accounts again and brings the accounts in memory in line with them (and with
     * the licence).
     * @return what changed
     */
    @NonNull
    synchronized AccountsChangeInfo readAccounts() {
        AccountsChangeInfo info = new AccountsChangeInfo();
        // The primary is captured before any slot is read, so the identity check at the end can
        // report a change caused by accounts added or removed.
        Account primary = getPrimaryAccount();

        // Only slots below the current MaxAccounts are visited; an account in a slot at or past it
        // is left untouched in memory.
        for (int id = 0; id < getMaxAccounts(); id++) {
            Map<EAccountSetting, AbstractSettingValue> stored = readSlot(id);
            Account account = mAccounts.get(id);
            // An absent or empty slot means the account is gone from storage. It is dropped from
            // all three maps and its saved channel states are cleared.
            if (stored == null) {
                if (account != null) {
                    mAccounts.remove(id);
                    mHeldEnabled.remove(id);
                    mStored.remove(id);
                    clearRegistrationState(id);
                    info.removedAccounts.add(account);
                }
            } else if (account == null) {
                account = new Account(mContext, new AccountData(stored));
                // The id always comes from the slot number, whatever Id the stored map holds.
                account.getData().set(EAccountSetting.Id, id);
                readRegistrationState(account);
                mAccounts.put(id, account);
                mStored.put(id, stored);
                info.addedAccounts.add(account);
            } else {
                // put returns the previous snapshot. When there is none, the account's persisted
                // form serves as the baseline, so unchanged settings are not reapplied.
                Map<EAccountSetting, AbstractSettingValue> before = mStored.put(id, stored);
                Set<EAccountSetting> changed = changedSettings(before != null ? before : persistedSettings(account), stored);
                // For a held account, a new stored Enabled replaces the held value rather than the
                // account's, so the account stays disabled. For example, held with true, storage
                // now false: the held value becomes false and is not reported.
                if (mHeldEnabled.containsKey(id) && changed.remove(EAccountSetting.Enabled)) {
                    mHeldEnabled.put(id, stored.get(EAccountSetting.Enabled));
                }
                if (!changed.isEmpty()) {
                    AccountData.Transaction transaction = account.getData().getTransaction();
                    for (EAccountSetting setting : changed) {
                        // A setting missing from the slot reverts to its default value.
                        transaction.set(setting, stored.containsKey(setting) ? stored.get(setting) : setting.getDefaultValue());
                    }
                    // Id is pinned to the slot number in every applied transaction.
                    transaction.set(EAccountSetting.Id, id);
                    info.updatedAccounts.put(account, transaction.applyUpdates());
                }
            }
        }

        // The licence is applied once, after all slots are read, over every account, so a newly
        // added account can be held at once.
        applyLicence(info, mAccounts.values());
        // Added accounts are reported only as added, dropping any Enabled update applyLicence
        // recorded for them.
        for (Account added : info.addedAccounts) {
            info.updatedAccounts.remove(added);
        }
        if (getPrimaryAccount() != primary) {
            info.primaryAccountChanged = true;
        }
        return info;
    }

    /**
     * The settings that name the stored accounts' slots.
     */
    @NonNull
    Set<ESetting> getAccountSettings() {
        // The set is rebuilt on each call from the current MaxAccounts, so it shrinks or grows
        // with that setting.
        Set<ESetting> settings = EnumSet.noneOf(ESetting.class);
        for (int id = 0; id < getMaxAccounts(); id++) {
            settings.add(slot(id));
        }
        return settings;
    }

    boolean isAccountSettingChanged(@NonNull Set<ESetting> changed) {
        // True as soon as any changed setting is a slot below MaxAccounts. For example, with
        // MaxAccounts 2 a change to Account1 counts, one to Account2 does not.
        for (ESetting setting : changed) {
            if (getAccountSettings().contains(setting)) {
                return true;
            }
        }
        return false;
    }

    /**
     * MaxAccounts, as far as there are slots for them.
     */
    int getMaxAccounts() {
        // Caps MaxAccounts to the slots that exist. For example, MaxAccounts 10 with 5 slots gives
        // 5, so slot() is never asked for a slot that does not exist.
        return Math.min(SLOTS, mSettings.getInt(ESetting.MaxAccounts));
    }

    @NonNull
    public synchronized List<Account> getAccounts() {
        // A fresh list in ascending id order, so callers can change it without touching storage.
        return new ArrayList<>(mAccounts.values());
    }

    @NonNull
    synchronized List<Account> getAccounts(@NonNull IAccountsFilter filter) {
        List<Account> accounts = new ArrayList<>();
        for (Account account : mAccounts.values()) {
            if (filter.pass(account)) {
                accounts.add(account);
            }
        }
        return accounts;
    }

    @Nullable
    synchronized Account getAccount(int id) {
        return mAccounts.get(id);
    }

    @Nullable
    synchronized Account getAccount(String identifier) {
        for (Account account : mAccounts.values()) {
            // The first match in id order wins. A null argument matches nothing, because
            // String.equals(null) is false.
            if (account.getIdentifier().equals(identifier)) {
                return account;
            }
        }
        return null;
    }

    @Nullable
    synchronized Account getAccountByNickname(String nickname) {
        for (Account account : mAccounts.values()) {
            if (account.getNickname().equals(nickname)) {
                return account;
            }
        }
        return null;
    }

    /**
     * The account chosen as primary, or the first stored account when none is chosen (or the
     * chosen one is gone).
     */
    @Nullable
    public synchronized Account getPrimaryAccount() {
        // Ids start at 0, so the default -1 never finds an account and falls through to the lowest
        // id.
        Account account = mAccounts.get(mPrefs.getInt(PRIMARY_ACCOUNT_ID, -1));
        if (account == null && !mAccounts.isEmpty()) {
            account = mAccounts.firstEntry().getValue();
        }
        return account;
    }

    /**
     * @return the accounts whose Enabled the licence changed
     */
    @NonNull
    synchronized AccountsChangeInfo setPrimaryAccount(@NonNull Account account) {
        AccountsChangeInfo info = new AccountsChangeInfo();
        // Only the very instance stored under its id is accepted. A copy or a temporary account
        // changes nothing and yields an empty info.
        if (mAccounts.get(account.getId()) == account) {
            // apply() writes asynchronously; the in-memory preferences see the new id at once, so
            // getPrimaryAccount reflects it immediately.
            mPrefs.edit().putInt(PRIMARY_ACCOUNT_ID, account.getId()).apply();
            // The licence is re-applied to all accounts, and the accounts it held or released are
            // written back.
            applyLicence(info, mAccounts.values());
            writeUpdated(info);
        }
        return info;
    }

    /**
     * Stores what the account's registration changed on it (settings and channel states), telling
     * no one.
     */
    synchronized void updateAccountInternal(@NonNull Account account) {
        // Accounts not stored under this id, such as temporary ones, are skipped; nothing is
        // written for them.
        if (mAccounts.get(account.getId()) == account) {
            writeRegistrationState(account);
            writeSlot(account);
        }
    }

    /**
     * Applies the transaction to a stored account and stores it, the licence applied to the
     * account first. Turning the account on is refused without a licence; turning it off drops
     * its mark of having been enabled before IM and presence was turned off.
     */
    @NonNull
    synchronized AccountsChangeInfo updateAccount(@NonNull Account account, @NonNull AccountData.Transaction transaction,
                                                  @NonNull IAccountError.EAccountErrorSource source) {
        AccountsChangeInfo info = new AccountsChangeInfo();
        // Both the instance and the transaction's Id must match. A transaction built for another
        // account, or one whose Id was changed, is refused with AccountNotFound and nothing is
        // applied.
        if (mAccounts.get(account.getId()) != account || transaction.getInt(EAccountSetting.Id) != account.getId()) {
            info.error = new AccountError(EAccountError.AccountNotFound, source);
            return info;
        }
        // Applying the licence to this account first means an account that just lost its licence
        // is already held, showing Enabled false, before the check below.
        applyLicence(info, Collections.singletonList(account));
        // Only a switch from off to on is refused. For example, a held account shows false, so a
        // transaction setting true fails with NotLicensed; leaving Enabled false goes through.
        if (transaction.getBool(EAccountSetting.Enabled) && !account.getBool(EAccountSetting.Enabled)
                && !isLicensedFor(account)) {
            info.error = new AccountError(EAccountError.NotLicensed, source);
            return info;
        }

        if (source == IAccountError.EAccountErrorSource.ActionDisable && mHeldEnabled.containsKey(account.getId())) {
            // a held account is disabled in storage too, and is no longer held
            mHeldEnabled.remove(account.getId());
            account.setError(null);
        }
        // EnabledBefore is cleared on every disable, held or not.
        if (source == IAccountError.EAccountErrorSource.ActionDisable) {
            transaction.set(EAccountSetting.EnabledBefore, false);
        }
        Set<EAccountSetting> changed = transaction.applyUpdates();
        // A held account keeps its NotLicensed error; any other account's error is cleared after a
        // successful update.
        if (!mHeldEnabled.containsKey(account.getId())) {
            account.setError(null);
        }
        // The settings applied here join any Enabled change applyLicence already recorded for this
        // account, in the same set.
        for (EAccountSetting setting : changed) {
            addUpdate(info, account, setting);
        }
        // Written through persistedSettings, so a still-held account keeps its held Enabled value
        // in storage.
        writeSlot(account);
        return info;
    }

    /**
     * Stores a new account made from the template in the first free slot; it becomes primary when
     * there is none. On error the account is still given (not stored).
     */
    @NonNull
    synchronized AccountsChangeInfo createAccount(@NonNull AccountTemplate template) {
        AccountsChangeInfo info = new AccountsChangeInfo();
        // The account is built before the slot search, so info carries it even when creation
        // fails.
        Account account = new Account(mContext, new AccountData(template));
        info.addedAccounts.add(account);

        int id = 0;
        // Finds the lowest free slot. For example, with ids 0, 1 and 3 stored, the new account
        // gets 2.
        while (id < getMaxAccounts() && mAccounts.containsKey(id)) {
            id++;
        }
        if (id >= getMaxAccounts() || isTypeLimitReached(account.getType())) {
            info.error = new AccountError(EAccountError.TooManyAccounts, IAccountError.EAccountErrorSource.ActionCreate);
            return info;
        }

        Account primary = getPrimaryAccount();
        account.getData().set(EAccountSetting.Id, id);
        mAccounts.put(id, account);
        // The licence is applied to all accounts, the new one included, so it is held at once if
        // needed.
        applyLicence(info, mAccounts.values());
        // The new account is reported only as added, like in readAccounts.
        info.updatedAccounts.remove(account);
        // The new account's slot is written directly, and writeUpdated then writes the other
        // accounts the licence changed.
        writeSlot(account);
        writeUpdated(info);
        info.primaryAccountChanged = getPrimaryAccount() != primary;
        return info;
    }

    /**
     * Removes a stored account; another becomes primary if it was.
     */
    @NonNull
    synchronized AccountsChangeInfo deleteAccount(@NonNull Account account) {
        AccountsChangeInfo info = new AccountsChangeInfo();
        int id = account.getId();
        if (mAccounts.get(id) != account) {
            info.error = new AccountError(EAccountError.AccountNotFound, IAccountError.EAccountErrorSource.ActionDelete);
            return info;
        }

        Account primary = getPrimaryAccount();
        mAccounts.remove(id);
        mHeldEnabled.remove(id);
        mStored.remove(id);
        clearRegistrationState(id);
        info.removedAccounts.add(account);
        // The slot is cleared through a settings transaction, so a later readSlot finds no account
        // there.
        Settings.Transaction transaction = mSettings.startTransaction();
        transaction.set(slot(id), null);
        transaction.commitUpdates();
        // The licence is re-applied to the remaining accounts after the removal.
        applyLicence(info, mAccounts.values());
        writeUpdated(info);
        info.primaryAccountChanged = getPrimaryAccount() != primary;
        return info;
    }

    /**
     * Applies the licence (when it changed) to every account and stores those it held or released.
     */
    @NonNull
    synchronized AccountsChangeInfo applyLicence() {
        // When the licence answer has not changed, applyLicence changes nothing and the returned
        // info is empty.
        AccountsChangeInfo info = new AccountsChangeInfo();
        applyLicence(info, mAccounts.values());
        writeUpdated(info);
        return info;
    }

    // ------------------------------------------------------------------------------------------
    // licence
    // ------------------------------------------------------------------------------------------

    private boolean isLicensedFor(@NonNull Account account) {
        // The answer does not depend on the account, so at any moment either every account is
        // allowed or none is.
        return mLicenseChecker.isLicensed();
    }

    /**
     * Holds the given accounts the licence does not allow (disabled, with an error) and releases
     * those it allows again; the accounts whose Enabled changed go into info.
     */
    private void applyLicence(@NonNull AccountsChangeInfo info, @NonNull Collection<Account> accounts) {
        for (Account account : accounts) {
            int id = account.getId();
            // The key alone marks an account as held; the saved value may be null.
            boolean held = mHeldEnabled.containsKey(id);
            boolean allowed = isLicensedFor(account);
            // Only an enabled, not yet held account is held. Its stored Enabled is saved, Enabled
            // is set false in memory, and the NotLicensed error is set. A disabled unlicensed
            // account gets no error.
            if (!held && !allowed && account.getBool(EAccountSetting.Enabled)) {
                AccountsLog.w(TAG, "not licensed, holding account " + id + " disabled");
                mHeldEnabled.put(id, account.getData().getSettingValue(EAccountSetting.Enabled));
                account.getData().set(EAccountSetting.Enabled, false);
                account.setError(new AccountError(EAccountError.NotLicensed, IAccountError.EAccountErrorSource.ActionEnable));
                addUpdate(info, account, EAccountSetting.Enabled);
            } else if (held && allowed) {
                AbstractSettingValue enabled = mHeldEnabled.remove(id);
                account.getData().set(EAccountSetting.Enabled, enabled);
                account.setError(null);
                // The saved value is restored, but the release is reported only if the account
                // comes back enabled. For example, if false was saved, it is restored and no
                // update is recorded.
                if (account.getBool(EAccountSetting.Enabled)) {
                    addUpdate(info, account, EAccountSetting.Enabled);
                }
            }
        }
    }

    private static void addUpdate(@NonNull AccountsChangeInfo info, @NonNull Account account, @NonNull EAccountSetting setting) {
        Set<EAccountSetting> settings = info.updatedAccounts.get(account);
        if (settings == null) {
            // An EnumSet is created for each account on its first update within this info.
            settings = EnumSet.noneOf(EAccountSetting.class);
            info.updatedAccounts.put(account, settings);
        }
        settings.add(setting);
    }

    private boolean isTypeLimitReached(EAccountType type) {
        ESetting limit = type == EAccountType.Sip ? ESetting.MaxSipAccounts
                : type == EAccountType.Xmpp ? ESetting.MaxXmppAccounts : null;
        if (limit == null) {
            return false;
        }
        int count = 0;
        for (Account account : mAccounts.values()) {
            if (account.getType() == type) {
                count++;
            }
        }
        return count >= mSettings.getInt(limit);
    }

    // ------------------------------------------------------------------------------------------
    // settings slots
    // ------------------------------------------------------------------------------------------

    private static int countSlots() {
        int slots = 0;
        for (ESetting setting : ESetting.values()) {
            // Counts names Account0, Account1 and so on in enum order, stopping the count at the
            // first gap. For example, Account0, Account1 and Account3 give 2.
            if (setting.name().equals("Account" + slots)) {
                slots++;
            }
        }
        return slots;
    }

    private static ESetting slot(int id) {
        // valueOf throws IllegalArgumentException for an id with no slot. Callers keep ids below
        // getMaxAccounts, which is at most SLOTS.
        return ESetting.valueOf("Account" + id);
    }

    @Nullable
    private Map<EAccountSetting, AbstractSettingValue> readSlot(int id) {
        Map<EAccountSetting, AbstractSettingValue> stored = mSettings.getMap(slot(id), EAccountSetting.class, AbstractSettingValue.class);
        // A null and an empty map both mean the slot holds no account.
        return stored == null || stored.isEmpty() ? null : stored;
    }

    /**
     * The account's settings as they are stored: a held account keeps its stored Enabled value.
     */
    @NonNull
    private Map<EAccountSetting, AbstractSettingValue> persistedSettings(@NonNull Account account) {
        Map<EAccountSetting, AbstractSettingValue> settings = account.getData().getAccountSettings();
        AbstractSettingValue enabled = mHeldEnabled.get(account.getId());
        // A held account stores its saved Enabled value, not the false shown in memory.
        if (enabled != null) {
            settings.put(EAccountSetting.Enabled, enabled);
        } else if (mHeldEnabled.containsKey(account.getId())) {
            settings.remove(EAccountSetting.Enabled);
        }
        return settings;
    }

    private void writeSlot(@NonNull Account account) {
        // Temporary accounts never reach the settings or mStored.
        if (!account.isTemporary()) {
            Map<EAccountSetting, AbstractSettingValue> settings = persistedSettings(account);
            // The snapshot is recorded as last stored, so a later readAccounts that reads back
            // these same values finds no change.
            mStored.put(account.getId(), settings);
            mSettings.set(slot(account.getId()), settings);
        }
    }

    private void writeUpdated(@NonNull AccountsChangeInfo info) {
        for (Account account : info.getUpdatedAccounts()) {
            writeSlot(account);
        }
    }

    private static Set<EAccountSetting> changedSettings(@NonNull Map<EAccountSetting, AbstractSettingValue> current,
                                                        @NonNull Map<EAccountSetting, AbstractSettingValue> stored) {
        Set<EAccountSetting> changed = EnumSet.noneOf(EAccountSetting.class);
        Set<EAccountSetting> settings = EnumSet.noneOf(EAccountSetting.class);
        settings.addAll(current.keySet());
        settings.addAll(stored.keySet());
        // Compares the union of keys by their toStorage strings, with null for an absent key. For
        // example, Enabled present only in current counts as changed.
        for (EAccountSetting setting : settings) {
            String a = current.containsKey(setting) ? current.get(setting).toStorage() : null;
            String b = stored.containsKey(setting) ? stored.get(setting).toStorage() : null;
            if (!Objects.equals(a, b)) {
                changed.add(setting);
            }
        }
        // Id is never reported as changed, since readAccounts sets it from the slot number.
        changed.remove(EAccountSetting.Id);
        return changed;
    }

    // ------------------------------------------------------------------------------------------
    // registration states
    // ------------------------------------------------------------------------------------------

    private void readRegistrationState(@NonNull Account account) {
        for (ERegistrationChannel channel : ERegistrationChannel.values()) {
            // Channels with no saved state are skipped and keep whatever state the new account
            // has.
            String name = mPrefs.getString(REGISTRATION_STATE + account.getId() + "." + channel.name(), null);
            if (name == null) {
                continue;
            }
            // The saved name is matched against each constant of the channel's state enum; a name
            // matching none is ignored.
            for (Enum<?> state : channel.getStateClass().getEnumConstants()) {
                if (state.name().equals(name)) {
                    account.getData().getRegistrationState().put(channel, (IRegistrationChannelState) state);
                }
            }
        }
    }

    private void writeRegistrationState(@NonNull Account account) {
        SharedPreferences.Editor editor = mPrefs.edit();
        for (Map.Entry<ERegistrationChannel, IRegistrationChannelState> entry
                : new EnumMap<>(account.getData().getRegistrationState()).entrySet()) {
            // The value is written with getName and read back against enum constant names, so
            // restoring works only where the two agree.
            editor.putString(REGISTRATION_STATE + account.getId() + "." + entry.getKey().name(), entry.getValue().getName());
        }
        editor.apply();
    }

    private void clearRegistrationState(int id) {
        SharedPreferences.Editor editor = mPrefs.edit();
        for (ERegistrationChannel channel : ERegistrationChannel.values()) {
            // Removes every channel key for this id, including channels that were never saved.
            editor.remove(REGISTRATION_STATE + id + "." + channel.name());
        }
        editor.apply();
    }
}
