package com.lanvino.common.controller.accounts.core.filters;

/**
 * A filter that also sees the temporary accounts; other filters see stored accounts only.
 */
public interface IAccountsFilterWithTemporaryAccounts extends IAccountsFilter {
}
