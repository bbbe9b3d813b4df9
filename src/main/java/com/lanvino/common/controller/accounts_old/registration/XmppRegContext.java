package com.lanvino.common.controller.accounts_old.registration;

import com.counterpath.sdk.XmppAccount;

/**
 * Registration context of an XMPP account: it holds the SDK account once the first registration
 * made it.
 */
public class XmppRegContext extends RegContext {

	private XmppAccount mSdkAccount;

	public XmppRegContext(RegManager regManager) {
		super(regManager);
	}

	public XmppAccount getSdkAccount() {
		return mSdkAccount;
	}

	public void setSdkAccount(XmppAccount sdkAccount) {
		mSdkAccount = sdkAccount;
	}
}
