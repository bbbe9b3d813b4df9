package com.lanvino.common.controller.video;

import com.lanvino.common.controller.accounts.core.Account;

public interface IVideoCtrlEvents {
	/**
	 * @return true when video calls can be made on the account
	 */
	boolean isVideoEnabled(Account account);
}
