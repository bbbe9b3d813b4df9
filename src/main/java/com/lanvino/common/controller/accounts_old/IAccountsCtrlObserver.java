package com.lanvino.common.controller.accounts_old;

import com.lanvino.common.controller.IRealCtrlObserver;

/**
 * Controller-level observer for account events. onAccountStatusChanged also carries a flag telling
 * whether the server admitted the account.
 */
public interface IAccountsCtrlObserver extends IRealCtrlObserver {
	/**
	 * An event to warn that the specified account has changed in database.
	 * 
	 * @param changeInfo
	 */
	public void onAccountsChanged(AccountsChangeInfo changeInfo);

	/**
	 * An event to warn that one the accounts was moved to ACTIVE or DISABLED state.
	 * 
	 * @param account
	 * @param bSuccesfullAdmissionOnServer
	 */
	public void onAccountStatusChanged(final Account account, boolean bSuccesfullAdmissionOnServer);

	/**
	 * An event to warn the application that primary account has changed.
	 * 
	 * @param acc
	 */
	public void onPrimaryAccountChanged(Account acc);
	
	/**
	 * An event to inform the application that the VM number for an account has changed.
	 * 
	 * @param vm
	 */
	public void onAccountVMNumberChanged(VoiceMail vm);
	
}
