/*
 * Keeps at most one SipChatInfo per participant key, the string SipChatInfo builds from the SIP
 * account's username and domain plus the remote address; the other methods rebuild or take that
 * same key.
 */
package com.lanvino.common.controller.im.sip;

import com.counterpath.sdk.SipAccount;

import java.util.HashMap;

public class SipChatCache {
	private HashMap<String, SipChatInfo> mSipChatInfos;

	public SipChatCache(){
		mSipChatInfos = new HashMap<>();
	}

	public void addSipChat(SipAccount sipAccount, String remoteAddress){
		SipChatInfo chatInfo = new SipChatInfo(sipAccount, remoteAddress);
		// The first entry for a key is kept; adding the same account and address again changes
		// nothing.
		if(!mSipChatInfos.containsKey(chatInfo.getParticipantKey())){
			mSipChatInfos.put(chatInfo.getParticipantKey(), chatInfo);
		}
	}

		
	public void updateConversationId(String participantKey, long conversationId) {
		SipChatInfo chatInfo = mSipChatInfos.get(participantKey);
		if (chatInfo != null) {
			chatInfo.setConversationId(conversationId);
		}
		
	}
	
	public boolean isContaining(SipAccount sipAccount, String remoteAddress){
		SipChatInfo chatInfo = new SipChatInfo(sipAccount, remoteAddress);
		return mSipChatInfos.containsKey(chatInfo.getParticipantKey());
	}
	
	
	public void clear() {
		mSipChatInfos.clear();
	}
}
