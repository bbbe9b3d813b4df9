/*
 * Callbacks for changes to stored accounts or to one account's status.
 */
package com.lanvino.common.controller.accounts_old;

public interface IAccountsProviderObserver {
	
	public void onAccountsChanged(AccountsChangeInfo changeInfo);
	
	public void onAccountStatusChanged(Account account);
}
