/*
 * Holds one SIP chat's account, remote address, conversation id and typing flag; the id starts at
 * INVALID_CONVERSATION_ID unless the three-argument constructor sets it.
 */
package com.lanvino.common.controller.im.sip;

import com.counterpath.sdk.SipAccount;

public class SipChatInfo {
	public static final long INVALID_CONVERSATION_ID = -1;
	private SipAccount mSipAccount;
	private String mRemoteAddress;
	private long mConversationId = INVALID_CONVERSATION_ID;
	private boolean isTyping = false;
	private String mContactId;

	public SipChatInfo(long conversationId, SipAccount sipAccount, String remoteAddress) {
		mConversationId = conversationId;
		mSipAccount = sipAccount;
		mRemoteAddress = remoteAddress;
	}
	
	public SipChatInfo(SipAccount sipAccount, String remoteAddress) {				
		mSipAccount = sipAccount;
		mRemoteAddress = remoteAddress;
	}

	public String getParticipantKey() {		
		// Format is SIP|user@domain|remote, with the domain used as stored, e.g. user u, domain d
		// and remote r give SIP|u@d|r.
		return "SIP|" + mSipAccount.getSettings().getUsername() + "@" + mSipAccount.getSettings().getDomain() + "|" + mRemoteAddress;
	}
	
	public void setConversationId(long conversationId) {
		mConversationId = conversationId;
	}

	public boolean isTyping() {
		return isTyping;
	}

	public void setTyping(boolean isTyping) {
		this.isTyping = isTyping;
	}	
}
