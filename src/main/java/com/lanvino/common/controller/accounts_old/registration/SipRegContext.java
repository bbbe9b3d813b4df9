package com.lanvino.common.controller.accounts_old.registration;

import com.counterpath.sdk.SipAccount;

/**
 * Registration context of a SIP account: it holds the SDK account once the first registration made
 * it.
 */
public class SipRegContext extends RegContext {

	private SipAccount mSdkAccount;

	public SipRegContext(RegManager regManager) {
		super(regManager);
	}

	public SipAccount getSdkAccount() {
		return mSdkAccount;
	}

	public void setSdkAccount(SipAccount sdkAccount) {
		mSdkAccount = sdkAccount;
	}
}
