package com.lanvino.common.controller.accounts_old;

import android.support.annotation.NonNull;

import java.util.List;

/**
 * Source of stored accounts. Observers are held weakly, so the caller must keep its own strong
 * reference or it may stop receiving change notices. getAccounts never returns null.
 */
public interface IAccountsProvider {
	
	/**
	 * Adds the observer so that it will be notified of any new change in the accounts table.
	 * 
	 * @param observer
	 */
	public void attachWeakObserver(@NonNull IAccountsProviderObserver observer);
	
	/**
	 * Removes the observer.
	 * 
	 * @param observer
	 */
	public void detachObserver(@NonNull IAccountsProviderObserver observer);
	
	/**
	 * Returns the accounts.
	 * 
	 * @param filter
	 *            which will be used to filter accounts.
	 */
	public @NonNull List<Account> getAccounts(@NonNull IAccountsFilter filter);
}
