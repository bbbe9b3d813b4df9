package com.lanvino.common.controller.accounts_old;

/**
 * Registration status of a legacy account, as told to the application.
 */
public enum EAccountStatus {
	/** Disabled; set when the account is disabled. */
	NotActive,
	TryingToRegister,
	Registered,
	Refreshing,
	/** Failed, the stack tries again later. */
	WaitingToRegister,
	Unregistering,
	Unregistered,
	Failed,
	FailedNoNetwork,
	/** Only cellular data, which the settings do not allow for calls. */
	FailedCellDataNotAllowed
}
