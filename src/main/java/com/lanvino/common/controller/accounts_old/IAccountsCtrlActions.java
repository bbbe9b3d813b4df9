package com.lanvino.common.controller.accounts_old;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.accounts_old.smsapi.IAccountsSmsApi;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;

import java.util.List;

/**
 * Actions offered by the accounts controller: lookup, lifecycle (create, change, enable, disable,
 * remove), primary account, status, message and voice mail counts, and push state. Methods that
 * return an EAccountResult report the outcome that way instead of throwing.
 */
public interface IAccountsCtrlActions {
	
	/**
	 * Returns the valid account pointer for the given account id.
	 * 
	 * @param accountID
	 *            to match an account to.
	 * 
	 * @return account pointer.
	 */
	@Nullable
	public Account getAccount(int accountID);
	
	/**
	 * Returns the valid account pointer for the given sip URI.
	 * 
	 * @param sipURI
	 *            to match an account to.
	 * 
	 * @return account pointer.
	 */
	public Account getAccount(String sipURI);
	
	/**
	 * Returns all configured accounts. Use get first active to find first currently active account.
	 * 
	 * @return List of all configured accounts.
	 */
	public List<Account> getAccounts();
	
	/**
	 * Returns a filtered list of accounts configured. You can search for accounts that passes your filter.
	 * 
	 * @return List of configured accounts that pass the filter.
	 */
	public List<Account> getAccounts(IAccountsFilter filter);
	
	/**
	 * Retrieves the provider to get accounts from local database.
	 * 
	 */
	IAccountsProvider getAccountsProvider();
	
	/**
	 * Retrieves the account sms API, only available if sms push is registered. Most of time this is same as accounts provider
	 * though.
	 * 
	 */
	IAccountsSmsApi getAccountsSmsApi();
	
	/**
	 * Removes a given account (unregistration is first sent to server, followed by accounts db removal)
	 * 
	 * @param account
	 */
	public EAccountResult removeAccount(Account account);
	
	/**
	 * Builds a new account from the given template. Check the returned EAccountResult to see
	 * whether it succeeded.
	 */
	public EAccountResult createAccount(AccountTemplate accountSettings);
	
	/**
	 * Applies changes to an existing account. bRegister says whether the account should also be
	 * registered as part of the change.
	 */
	public EAccountResult changeAccount(Account account, boolean bRegister);
	
	/**
	 * Enables an account. <br>
	 * <b>Note:</b> This will re-register Hybrid accounts.
	 * 
	 * @param account
	 * @return
	 */
	public EAccountResult enableAccount(Account account);
	
	/**
	 * Disables an account. <br>
	 * <b>Note:</b> This will un-register Hybrid accounts.
	 * 
	 * @param account
	 */
	public void disableAccount(Account account, boolean state);
	
	/**
	 * Enables all accounts.
	 */
	public void enableAllAccounts();
	
	/**
	 * Disables all accounts.
	 */
	public void disableAllAccounts();
	
	/**
	 * Unregister each account.
	 */
	public void unregisterAllAccounts();
	
	/**
	 * Gets list of all accounts that have active status.
	 * @param accountTypes - Set of all account types you're interested in.
	 * @return List of active accounts.
	 */
	public List<Account> getActiveAccounts(EAccountType... accountTypes);
	
	/**
	 * Like getActiveAccounts, but keeps only the active accounts that also have SMS enabled. The
	 * varargs narrow the result to the listed account types.
	 */
	public List<Account> getActiveAccountsWithEnabledSMS(EAccountType... accountTypes);
	
	/**
	 * Retrieves the primary account. Only one account is ever "primary". 
	 * Chat messages will be received only on this account.
	 */
	@Nullable
	public Account getPrimaryAccount();
	
	/**
	 * Checks if a specific account is primary to limit direct querying the getPrimary() where it's not required.
	 */
	public boolean isPrimaryAccount(Account acc);
	
	/**
	 * Sets primary account. Mostly used from UI.
	 * @param account - Account to set as primary.
	 */
	public void setPrimaryAccount(Account account);
	
	/**
	 * Updates account points. To update, you need to change account info in accounts DB.
	 * updateAccountPoints updates the account if there were any new changes.
	 * @param account
	 */
	public void updateAccountPoints(Account account);
	
	/**
	 * Re-initializes all accounts, when config settings have changed.
	 * The things to re-init are:
	 * 1) various SIP parameters which can be set directly to SIP call control layer.
	 * 2) Transfer Managers which differentiate depending on supported methods.
	 */
	public void reInit();
	
	/**
	 * Sets new status to an account. Status shouldn't be cached in accounts object, 
	 * so account should be retrieved from controller before it's stored. Account is used as value not as a reference.
	 * Use only with non-NOT_ACTIVE statuses. NOT ACTIVE is set automatically when account is disabled - do not set that status manually.
	 * 
	 * @param account - Account to have its state updated.
	 * @param accountStatus - New state.
	 */
	public void setAccountStatus(Account account, EAccountStatus accountStatus);
	
	// /////////////// SMS/VM Subscription ///////////////
	
	/**
	 * Returns total count (sum of different types) of all received messages, voice mails and fax mails for all Spark Accounts that are ACTIVE. 
	 * 
	 * @return aggregated count of all messages.
	 */
	public int getCountOfNewMessagesForAllActiveAccounts();
	
	/**
	 * Returns existence of any voice mail for all Spark accounts that are ACTIVE.
	 * 
	 * @return TRUE is there is any voice mail.
	 */
	public boolean isThereVMForActiveAccounts();
	
	/**
	 * Returns total number of all new voice mails for Spark accounts that are ACTIVE.
	 * 
	 * @return aggregated count of all new voice mails.
	 */
	public int getVMCountForAllMwiSubscribedActiveAccounts();
	
	/**
	 * Returns existence of any unsolicited voice mail for all Spark accounts that are ACTIVE.
	 * 
	 * @return TRUE is there is any unsolicited voice mail.
	 */
	public boolean isThereUnsolicitedVMForActiveAccounts();
	
	/**
	 * Returns total number of all new unsolicited voice mails for Spark accounts that are ACTIVE.
	 * 
	 * @return aggregated count of all new unsolicited voice mails.
	 */
	public int getUnsolicitedVMCountForAllActiveAccounts();
	
	/**
	 * Returns total count (sum of different types) of all received messages, voice mails and fax mails for the given account. 
	 * 
	 * @return aggregated count of all messages.
	 */
	public int getCountOfNewMessagesFor(@NonNull Account acc);
	
	/**
	 * Returns existence of any voice mail for all Spark accounts that are ACTIVE or have push registration state ready.
	 * 
	 * @return TRUE is there is any voice mail.
	 */
	public boolean isThereVMForPushEnabledAccounts();
	
	/**
	 * Returns total number of all new voice mails for Spark accounts that are ACTIVE or have push registration state ready.
	 * 
	 * @return aggregated count of all new voice mails.
	 */
	public int getVMCountForAllMwiSubscribedPushEnabledAccounts();
	
	/**
	 * Returns existence of any unsolicited voice mail for all Spark accounts that are ACTIVE or have push registration state ready.
	 * 
	 * @return TRUE is there is any unsolicited voice mail.
	 */
	public boolean isThereUnsolicitedVMForPushEnabledAccounts();
	
	/**
	 * Returns total number of all new unsolicited voice mails for Spark accounts that are ACTIVE or have push registration state ready.
	 * 
	 * @return aggregated count of all new unsolicited voice mails.
	 */
	public int getUnsolicitedVMCountForAllPushEnabledAccounts();
	
	/**
	 * Returns list of all accounts that have at least one type of push active.
	 * @param accountTypes - Set of account types you're interested in.
	 * @return List of all accounts.
	 */
	public List<Account> getAccountsWithActivePush(EAccountType... accountTypes);
	
	/**
	 * Gets list of all accounts that have at least one type of push enabled.
	 * @param accountTypes - Set of account types you're interested in..
	 * @return List of all accounts.
	 */
	public List<Account> getEnabledPushAccounts(EAccountType... accountTypes);
	
	/**
	 * Gets list of all accounts that have push registration failure.
	 * @param accountTypes - Set of account types you're interested in..
	 * @return List of all accounts.
	 */
	public List<Account> getPushRegistrationFailedAccounts(EAccountType... accountTypes);
	
	/**
	 * Unified way to set enable/disable state of any type of push. solicitedPolling* settings are left unchanged.
	 * To set push accounts disabled but still polling, easiest way is to pass "field" and "value" to accountsDB, retrieve
	 * the account afterwards and pass to doSmsApiPushRegister/doPushRegister. It will fallback to SolicitedPolling if supported.
	 * 
	 * @param acc - Account to have push enabled/disabled for.
	 * @param pushEnabled - TRUE to enable, FALSE to disable.
	 * @param smsPushEnabled - smsPushEnabled - true of sms push should be applied, false if vqs push should be affected.
	 */
	public void updateAccountPushState(Account acc, boolean pushEnabled, boolean smsPushEnabled);
	
	/**
	 * Perform accounts push reg state update. State after serving cluster lookup, when we're being redirected to different cluster in LBR setups.
	 * Fires callback. Note - no operation will be perfromed on APP push change - changing serving cluster means it is not served at all.
	 * Unregister here would do more harm than good - it should be performed by TOKEN_REGISTER_ERROR response code handler.
	 * 
	 * @param acc - Account to update serving cluster URL for.
	 * @param url - Cluster URL to be used.
	 */
	public void updateAccountPushServingClusterUrl(Account acc, String url, boolean smsPushEnabled);
	
	/**
	 * Updates push registration status only. Fires callback.
	 * 
	 * @param acc - Account to update.
	 * @param failure - true if we have failure, false otherwise.
	 */
	public void updateAccountPushRegistrationFailureState(Account acc, boolean failure);
	
	/**
	 * Updates push registered state only. Fires callback.
	 * 
	 * @param acc - Account to update.
	 * @param isRegistered - true if push has been successfully registered, false otherwise (failure or connection not available).
	 */
	public void updateAccountPushCreatedState(Account acc, boolean isRegistered);
	
	/**
	 * Updates table for given push account. Fires callback.
	 * 
	 * @param acc - Account to have updated.
	 * @param pushAccUUID
	 */
	public void updateAccountPushAccountUUID(Account acc, String pushAccUUID);
	
	/**
	 * Updates VM information for the account from PUSH
	 * 
	 * @param vm - mwi data to be updated.
	 */
	public void updateMWIFromPush(VoiceMail vm);
	
	/**
	 * Registers accounts with SMS API to enable accounts P2P SMS messaging.
	 * 
	 * @param acc
	 */
	public void registerSmsApiAcc(Account acc);
	
	/**
	 * Gets list of all accounts that have at active status and Screening enabled.
	 * @param domain - Account Domain
	 * @return List of active accounts.
	 */
	List<Account> getActiveImAccountsForDomain(String domain);
	
	/**
	 * Gets Account that mathes {@param username} + "@" + {@param domain}
	 * @param username string
	 * @param domain string
	 * @return Account or null if none found
	 */
	Account getAccountForUserAndDomain(@NonNull String username, @NonNull String domain, EAccountType type);
	
	/**
	 * Gets Account that mathes {@param username}"@"{@param domain}
	 * @param userAtDomain string
	 * @return Account or null if none found
	 */
	Account getAccountForUserAtDomain(@NonNull String userAtDomain, EAccountType eAccountType);
}
