/*
 * Inverts one account filter: an account passes exactly when the wrapped filter rejects it.
 * ACTIVE_IM_NO_HARDWIRED uses this to exclude hardwired accounts.
 */
package com.lanvino.common.controller.accounts.core.filters;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts.core.Account;

public class NotFilter implements IAccountsFilter {

    public static IAccountsFilter get(IAccountsFilter filter) {
        return new NotFilter(filter);
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------------
    // VARIABLE
    // ----------------------------------------------------------------------------------------------------------------------------------------------
    private IAccountsFilter mFilter;

    // ----------------------------------------------------------------------------------------------------------------------------------------------
    // CONSTRUCTOR
    // ----------------------------------------------------------------------------------------------------------------------------------------------
    NotFilter(IAccountsFilter filter) {
        // There is no null check here, so a null filter raises a NullPointerException on the first
        // pass call, not at construction.
        mFilter = filter;
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------------
    // I-Filter
    // ----------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public boolean pass(@NonNull Account account) {
        // Wrapping twice restores the original result: NotFilter.get(NotFilter.get(SIP)) passes
        // exactly the SIP accounts.
        return !mFilter.pass(account);
    }

}
