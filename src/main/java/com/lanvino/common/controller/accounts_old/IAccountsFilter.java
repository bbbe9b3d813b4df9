package com.lanvino.common.controller.accounts_old;

import android.support.annotation.NonNull;

/**
 * Filter strategy used by getAccounts(IAccountsFilter) and IAccountsProvider.getAccounts. It is
 * called once per account, and the account passed in is never null.
 */
public interface IAccountsFilter {
	
	/**
	 * Checks if the account passes your filtering strategy.
	 * 
	 * @param acc to check the strategy against.
	 * 
	 * @return true if passed false if not.
	 */
	public boolean pass(@NonNull Account acc);
}
