package com.lanvino.common.controller.accounts_old;

/**
 * Outcome of an action on a legacy account.
 */
public enum EAccountResult {
	Success,
	AccountNotFound,
	TooManyAccounts,
	Failure
}
