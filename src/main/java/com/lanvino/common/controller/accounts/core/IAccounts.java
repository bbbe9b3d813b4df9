package com.lanvino.common.controller.accounts.core;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter;
import com.lanvino.common.controller.accounts.core.mwi.IMwi;
import com.lanvino.common.controller.settings.branding.AccountTemplate;

import java.util.List;

/**
 * The accounts: stored ones (ids below the storage's maximum) and temporary ones kept in memory
 * (ids counted down from Integer.MAX_VALUE), their settings, registration and voicemail counts.
 */
public interface IAccounts {

    /**
     * The account made by createAccount or createTemporaryAccount, and the error that prevented it
     * (null on success).
     */
    class CreateAccountResult {
        public final Account account;
        public final IAccountError error;

        public CreateAccountResult(Account account, IAccountError error) {
            this.account = account;
            this.error = error;
        }
    }

    Account getAccount(int accountId);

    /**
     * The account with this identifier (see AccountData.getIdentifier).
     */
    Account getAccount(String identifier);

    @Deprecated
    Account getAccountByNickname(String nickname);

    /**
     * The stored accounts, in a list the caller may change.
     */
    @NonNull
    List<Account> getAccounts();

    /**
     * The stored accounts that pass the filter; temporary ones too when the filter is an
     * IAccountsFilterWithTemporaryAccounts.
     */
    @NonNull
    List<Account> getAccounts(@NonNull IAccountsFilter filter);

    /**
     * The first account that passes the filter, or null.
     */
    Account getAccount(@NonNull IAccountsFilter filter);

    Account getPrimaryAccount();

    boolean isPrimaryAccount(@NonNull Account account);

    void setPrimaryAccount(@NonNull Account account);

    @NonNull
    CreateAccountResult createAccount(@NonNull AccountTemplate accountTemplate);

    @NonNull
    CreateAccountResult createTemporaryAccount(@NonNull AccountTemplate accountTemplate);

    void updateAccount(@NonNull Account account, @NonNull AccountData.Transaction transaction);

    void deleteAccount(@NonNull Account account);

    void enableAccount(@NonNull Account account);

    void disableAccount(@NonNull Account account);

    void enableAllAccounts();

    void disableAllAccounts();

    void attachStateObserver(@NonNull IAccountsStateObserver accountsStateObserver);

    void detachStateObserver(@NonNull IAccountsStateObserver accountsStateObserver);

    void attachChangeObserver(@NonNull IAccountsChangeObserver accountsChangeObserver);

    void detachChangeObserver(@NonNull IAccountsChangeObserver accountsChangeObserver);

    IMwi getMwi();

    /**
     * Asks every account to settle its registration for shutdown (keeping push where it is on).
     * @return whether they are settled already; if not, the listener is told once they are
     */
    boolean prepareShutdown(IAccountsShutdownReadyListener shutdownReadyListener, boolean sendEventOnceIfReadyOnStart);

    /**
     * Fetches the account's balance (airtime sharing or points) and stores it on the account.
     */
    void updateAccountPoints(Account account);
}
