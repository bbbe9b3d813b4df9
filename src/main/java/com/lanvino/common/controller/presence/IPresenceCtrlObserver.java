/*
 * Receives changes to remote contacts' presence, with separate callbacks for XMPP and SIP
 * participants, each carrying the new BuddyPresence.
 */
package com.lanvino.common.controller.presence;

import com.lanvino.common.controller.IRealCtrlObserver;
import com.lanvino.common.controller.im.SipChatParticipantKey;
import com.lanvino.common.controller.im.XmppChatParticipantKey;

public interface IPresenceCtrlObserver extends IRealCtrlObserver {
	public void onRemoteXmppEndPresenceChanged(XmppChatParticipantKey remoteParty, BuddyPresence presence);

	public void onRemoteSipEndPresenceChanged(SipChatParticipantKey remoteParty, BuddyPresence presence);
}
