/*
 * Passes an account when at least one wrapped filter passes. Filters are tested in argument order,
 * returning at the first success, so later filters are skipped once one accepts.
 */
package com.lanvino.common.controller.accounts.core.filters;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts.core.Account;

public class OrFilter implements IAccountsFilter {

    public static IAccountsFilter get(IAccountsFilter... filters) {
        return new OrFilter(filters);
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------------
    // VARIABLE
    // ----------------------------------------------------------------------------------------------------------------------------------------------
    private IAccountsFilter[] mFilters;

    // ----------------------------------------------------------------------------------------------------------------------------------------------
    // CONSTRUCTOR
    // ----------------------------------------------------------------------------------------------------------------------------------------------
    OrFilter(IAccountsFilter... filters) {
        // Keeps the varargs array itself rather than a copy. A null element is not rejected here
        // and only throws when the loop reaches it.
        mFilters = filters;
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------------
    // I-Filter
    // ----------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public boolean pass(@NonNull Account account) {
        // With no filters the loop never runs, so every account fails, the opposite of an empty
        // AndFilter.
        for (IAccountsFilter filter : mFilters) {
            if (filter.pass(account)) {
                return true;
            }
        }
        return false;
    }

}
