package com.lanvino.common.controller.accounts.core;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts.core.utils.AccountsLog;
import com.lanvino.common.controller.settings.EAccountSetting;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What one change did to the accounts: which were added, removed or updated (with the settings that
 * changed), whether the primary account changed, and the error that stopped it, if any.
 */
public class AccountsChangeInfo {

    private static final String TAG = "AccountsChangeInfo";

    public final Map<Account, Set<EAccountSetting>> updatedAccounts = new LinkedHashMap<>();
    public final List<Account> addedAccounts = new ArrayList<>();
    public final List<Account> removedAccounts = new ArrayList<>();
    public IAccountError error;
    public boolean primaryAccountChanged;

    public boolean hasChanges() {
        return hasUpdatedAccounts() || hasAddedAccounts() || hasRemovedAccounts() || primaryAccountChanged;
    }

    public boolean hasError() {
        return error != null;
    }

    public boolean hasAddedAccounts() {
        return !addedAccounts.isEmpty();
    }

    @NonNull
    public List<Account> getAddedAccounts() {
        return addedAccounts;
    }

    public boolean hasRemovedAccounts() {
        return !removedAccounts.isEmpty();
    }

    @NonNull
    public List<Account> getRemovedAccounts() {
        return removedAccounts;
    }

    public boolean hasUpdatedAccounts() {
        return !updatedAccounts.isEmpty();
    }

    /**
     * The updated accounts, in a new list the caller may change.
     */
    @NonNull
    public List<Account> getUpdatedAccounts() {
        return new ArrayList<>(updatedAccounts.keySet());
    }

    /**
     * The settings that changed on the account (none when it was not updated).
     */
    @NonNull
    public Set<EAccountSetting> getChangedSettings(@NonNull Account account) {
        Set<EAccountSetting> changed = updatedAccounts.get(account);
        return changed != null ? changed : EnumSet.noneOf(EAccountSetting.class);
    }

    public void logChanges() {
        for (Account account : addedAccounts) {
            AccountsLog.d(TAG, "added: " + account);
        }
        for (Account account : removedAccounts) {
            AccountsLog.d(TAG, "removed: " + account);
        }
        for (Map.Entry<Account, Set<EAccountSetting>> entry : updatedAccounts.entrySet()) {
            AccountsLog.d(TAG, "updated: " + entry.getKey() + " " + entry.getValue());
        }
        if (primaryAccountChanged) {
            AccountsLog.d(TAG, "primary account changed");
        }
        if (error != null) {
            AccountsLog.d(TAG, "error: " + error);
        }
    }
}
