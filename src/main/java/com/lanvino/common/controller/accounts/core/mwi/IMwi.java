/*
 * Declares a voicemail message-waiting API for accounts: a voicemail number, message counts summed
 * over different groups of accounts, a per-account count, yes/no checks, and observer
 * registration. Implementations hold the state. Callers query through these methods and register
 * IMwiObserver instances, which are called with the Account concerned when a count changes.
 */
package com.lanvino.common.controller.accounts.core.mwi;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts.core.Account;

public interface IMwi {

    // ----------------------------------------------------------------------------------------------------------------------------------------------
    // GETTERS
    // ----------------------------------------------------------------------------------------------------------------------------------------------

    String getVoicemailNumber();

    int getTotalVMCount();

    int getUnsolicitedVMCountForAllActiveAccounts();

    int getUnsolicitedVMCountForAllPushEnabledAccounts();

    int getVMCountForAllMwiSubscribedAccounts();

    int getVMCountForAllMwiSubscribedActiveAccounts();

    int getVMCountForAllMwiSubscribedPushEnabledAccounts();

    // ----------------------------------------------------------------------------------------------------------------------------------------------
    // QUERY
    // ----------------------------------------------------------------------------------------------------------------------------------------------

    int getCountOfNewMessagesFor(@NonNull Account account);

    /**
     * Unlike getCountOfNewMessagesFor, this takes no Account and covers a group of accounts chosen
     * by the implementation.
     */
    int getCountOfNewMessagesForAllActiveAccounts();

    // ----------------------------------------------------------------------------------------------------------------------------------------------
    // QUERY
    // ----------------------------------------------------------------------------------------------------------------------------------------------

    boolean isThereUnsolicitedVMForActiveAccounts();

    boolean isThereUnsolicitedVMForPushEnabledAccounts();

    boolean isThereVM();

    boolean isThereVMForActiveAccounts();

    boolean isThereVMForPushEnabledAccounts();

    // ----------------------------------------------------------------------------------------------------------------------------------------------
    // OBSERVE
    // ----------------------------------------------------------------------------------------------------------------------------------------------

    void attachObserver(IMwiObserver observer);

    /**
     * Counterpart to attachObserver. How a detach of an unknown observer, or a repeated attach, is
     * handled is left to each implementation.
     */
    void detachObserver(IMwiObserver observer);
}
