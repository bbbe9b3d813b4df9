/*
 * Combines several account filters so that an account passes only if every one passes. The filters
 * are checked in argument order, stopping at the first refusal.
 */
package com.lanvino.common.controller.accounts.core.filters;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts.core.Account;

public class AndFilter implements IAccountsFilter {

    public static AndFilter get(IAccountsFilter... filters) {
        return new AndFilter(filters);
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------------
    // VARIABLE
    // ----------------------------------------------------------------------------------------------------------------------------------------------
    private IAccountsFilter[] mFilters;

    // ----------------------------------------------------------------------------------------------------------------------------------------------
    // CONSTRUCTOR
    // ----------------------------------------------------------------------------------------------------------------------------------------------
    AndFilter(IAccountsFilter... filters) {
        // Keeps the varargs array itself, so changing an explicit array after passing it changes
        // this filter. A null element throws only when pass reaches it.
        mFilters = filters;
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------------
    // I-Filter
    // ----------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public boolean pass(@NonNull Account account) {
        // With an empty filter list the loop never runs, so every account passes.
        for (IAccountsFilter filter : mFilters) {
            if (!filter.pass(account)) {
                return false;
            }
        }
        return true;
    }

}
