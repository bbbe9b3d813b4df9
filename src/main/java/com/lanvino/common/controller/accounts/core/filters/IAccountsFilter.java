/*
 * Single-method predicate over one Account, composed by the And, Or and Not filters.
 */
package com.lanvino.common.controller.accounts.core.filters;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts.core.Account;

public interface IAccountsFilter {

    boolean pass(@NonNull Account account);

}
