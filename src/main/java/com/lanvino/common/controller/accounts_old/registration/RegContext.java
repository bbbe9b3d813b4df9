/*
 * Abstract state-chart context tying one registration flow to its RegManager, fixed at
 * construction, and to an Account attached later through setAccount.
 */
package com.lanvino.common.controller.accounts_old.registration;

import com.lanvino.common.controller.accounts_old.Account;
import com.lanvino.common.util.statecharts.StateChartContext;

public abstract class RegContext extends StateChartContext {
	
	private Account account;
	
	private RegManager regManager;

	protected RegContext(RegManager regManager) {
		this.regManager = regManager;
	}

	/**
	 * Until this is called, getAccount returns null.
	 */
	public void setAccount(Account acc) {
		account = acc;
	}

	public Account getAccount() {
		return account;
	}

	public RegManager getRegManager() {
		return regManager;
	}
}
