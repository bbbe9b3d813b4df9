package com.lanvino.common.controller.accounts_old.registration;

import com.lanvino.common.controller.accounts_old.Account;
import com.lanvino.common.controller.accounts_old.EAccountStatus;

/**
 * Receives registration status changes for an account. regInfo is optional and may be null.
 */
public interface IRegStatusObserver {
	
	/**
	 * Account registration status change event.
	 * 
	 * @param acc - Account that changed registration state.
	 * @param accStatus - New registration state.
	 * @param regInfo - Optional object with various SDK related info.
	 */
	public void onRegStatusChanged(Account acc, EAccountStatus accStatus, SdkRegInfo regInfo);
	
	/**
	 * Raw SDK details attached to a registration change. sdkStatus is the SDK's own code and need
	 * not match EAccountStatus.
	 */
	public static class SdkRegInfo {
		
		/**
		 * Original SDK callback status. It differs from accountStatus (as reason options represent legacy states).
		 */
		public int sdkStatus;
		
		/**
		 * Reason fail code.
		 */
		public int errorCode;
		
		/**
		 * Reason message.
		 */
		public String errorMessage;
		
		public SdkRegInfo(int sdkStatus, int errorCode, String errorMessage) {
			this.sdkStatus = sdkStatus;
			this.errorCode = errorCode;
			this.errorMessage = errorMessage;
		}
	}
}
