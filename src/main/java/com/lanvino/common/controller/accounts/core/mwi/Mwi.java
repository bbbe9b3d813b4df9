/*
 * Sums the new-voicemail counts stored in account settings over chosen groups of accounts, and
 * tells attached observers when an account's counts change. Account changes arrive through
 * onAccountsChanged. It checks each updated account's changed settings against the three count
 * settings and each removed account's new count, then calls every observer with that account.
 * Every count query goes through newCount, which walks the stored accounts, keeps those that pass
 * all given filters and adds their new counts, taking negatives as zero. Observers live in one
 * copy-on-write list used by attach, detach, destroy and notification.
 */
package com.lanvino.common.controller.accounts.core.mwi;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.core.AccountsStorage;
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver;
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Voicemail counts of the stored accounts, read from each account's message-waiting settings
 * (NewVMCount, SavedVMCount, MwiWaitingMsg, kept up to date by the registration), and told to
 * observers whenever they change. Accounts that subscribe to message waiting (MwiSubscription)
 * get solicited counts; the others' counts are unsolicited.
 */
public class Mwi implements IMwi, IAccountsChangeObserver {

    /**
     * These are the settings whose change is worth a notification. The set is static and shared,
     * so onAccountsChanged only copies it and never changes it.
     */
    private static final Set<EAccountSetting> COUNT_SETTINGS =
            EnumSet.of(EAccountSetting.NewVMCount, EAccountSetting.SavedVMCount, EAccountSetting.MwiWaitingMsg);

    private final AccountsStorage mAccounts;
    /**
     * The list is copy-on-write, so notifyCountChanged loops over a snapshot. An observer that
     * attaches or detaches during its callback does not disturb the loop.
     */
    private final List<IMwiObserver> mObservers = new CopyOnWriteArrayList<>();

    public Mwi(@NonNull Context context, @NonNull AccountsStorage accounts) {
        mAccounts = accounts;
    }

    public void destroy() {
        // After this, no observer is called until one attaches again.
        mObservers.clear();
    }

    @Override
    public void onAccountsChanged(AccountsChangeInfo accountsChangeInfo) {
        for (Account account : accountsChangeInfo.getUpdatedAccounts()) {
            // The set is copied each time because retainAll changes the set it is called on, and
            // working on COUNT_SETTINGS directly would shrink it for every later call. For
            // example, changed settings {NewVMCount, DisplayName} leave {NewVMCount}, so observers
            // hear of it; {DisplayName} alone leaves nothing.
            Set<EAccountSetting> changed = EnumSet.copyOf(COUNT_SETTINGS);
            changed.retainAll(accountsChangeInfo.getChangedSettings(account));
            if (!changed.isEmpty()) {
                notifyCountChanged(account);
            }
        }
        for (Account account : accountsChangeInfo.getRemovedAccounts()) {
            // A removed account only changes the totals if it had new messages, so one with a
            // count of 0 or below is passed over.
            if (account.getInt(EAccountSetting.NewVMCount) > 0) {
                notifyCountChanged(account);
            }
        }
    }

    private void notifyCountChanged(Account account) {
        for (IMwiObserver observer : mObservers) {
            observer.onMwiCountChanged(account);
        }
    }

    // ------------------------------------------------------------------------------------------
    // which accounts
    // ------------------------------------------------------------------------------------------

    private static final IAccountsFilter SUBSCRIBED = account -> account.getBool(EAccountSetting.MwiSubscription);
    private static final IAccountsFilter UNSOLICITED = account -> !account.getBool(EAccountSetting.MwiSubscription);
    /** Active, or reachable through push while not registered. */
    private static final IAccountsFilter PUSH_ENABLED = account -> account.isActive()
            || (account.getType() == EAccountType.Sip && account.isEnabled() && AccountsFilter.SIP_ACTIVE_PUSH.pass(account));

    /**
     * An account counts only if every filter passes, and with no filters each account counts.
     * Negative stored counts add 0, so accounts with 3, -1 and 2 that all pass give 5.
     */
    private int newCount(IAccountsFilter... filters) {
        int count = 0;
        for (Account account : mAccounts.getAccounts()) {
            boolean pass = true;
            for (IAccountsFilter filter : filters) {
                pass &= filter.pass(account);
            }
            if (pass) {
                count += Math.max(0, account.getInt(EAccountSetting.NewVMCount));
            }
        }
        return count;
    }

    // ------------------------------------------------------------------------------------------
    // IMwi
    // ------------------------------------------------------------------------------------------

    /**
     * The primary account's voicemail number, else the first one an account has.
     */
    @Override
    public String getVoicemailNumber() {
        // The primary account wins when its number is non-empty. Otherwise accounts are tried in
        // storage order, and an empty string means none has one.
        Account primary = mAccounts.getPrimaryAccount();
        if (primary != null && !primary.getStr(EAccountSetting.VMNumber).isEmpty()) {
            return primary.getStr(EAccountSetting.VMNumber);
        }
        for (Account account : mAccounts.getAccounts()) {
            if (!account.getStr(EAccountSetting.VMNumber).isEmpty()) {
                return account.getStr(EAccountSetting.VMNumber);
            }
        }
        return "";
    }

    @Override
    public int getTotalVMCount() {
        return newCount();
    }

    @Override
    public int getUnsolicitedVMCountForAllActiveAccounts() {
        return newCount(UNSOLICITED, AccountsFilter.ACTIVE);
    }

    @Override
    public int getUnsolicitedVMCountForAllPushEnabledAccounts() {
        return newCount(UNSOLICITED, PUSH_ENABLED);
    }

    @Override
    public int getVMCountForAllMwiSubscribedAccounts() {
        return newCount(SUBSCRIBED);
    }

    @Override
    public int getVMCountForAllMwiSubscribedActiveAccounts() {
        return newCount(SUBSCRIBED, AccountsFilter.ACTIVE);
    }

    @Override
    public int getVMCountForAllMwiSubscribedPushEnabledAccounts() {
        return newCount(SUBSCRIBED, PUSH_ENABLED);
    }

    @Override
    public int getCountOfNewMessagesFor(@NonNull Account account) {
        return Math.max(0, account.getInt(EAccountSetting.NewVMCount));
    }

    @Override
    public int getCountOfNewMessagesForAllActiveAccounts() {
        return newCount(AccountsFilter.ACTIVE);
    }

    @Override
    public boolean isThereUnsolicitedVMForActiveAccounts() {
        return getUnsolicitedVMCountForAllActiveAccounts() > 0;
    }

    @Override
    public boolean isThereUnsolicitedVMForPushEnabledAccounts() {
        return getUnsolicitedVMCountForAllPushEnabledAccounts() > 0;
    }

    @Override
    public boolean isThereVM() {
        return getTotalVMCount() > 0;
    }

    @Override
    public boolean isThereVMForActiveAccounts() {
        return getCountOfNewMessagesForAllActiveAccounts() > 0;
    }

    @Override
    public boolean isThereVMForPushEnabledAccounts() {
        return newCount(PUSH_ENABLED) > 0;
    }

    @Override
    public void attachObserver(IMwiObserver observer) {
        // This check means an observer attached twice is still called once per change, and one
        // detach removes it.
        if (!mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    @Override
    public void detachObserver(IMwiObserver observer) {
        mObservers.remove(observer);
    }
}
