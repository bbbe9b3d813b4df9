package com.lanvino.common.controller.accounts;

import com.lanvino.common.controller.accounts.core.IAccounts;

/**
 * @deprecated
 * Use subsets of this interface.
 */
@Deprecated
public interface IAccountsCtrlActions
        extends IAccounts
{}
