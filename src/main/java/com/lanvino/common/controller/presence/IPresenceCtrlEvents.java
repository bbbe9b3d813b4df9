/*
 * Implemented by the presence controller to reach the user's own presence and its persisted copy,
 * the permission checks for changing it, an observable for self-presence updates, and subscription
 * management for remote contacts over XMPP and SIP. getPresence may return null, while
 * getPresenceFromSettings always returns an Optional that may be empty.
 */
package com.lanvino.common.controller.presence;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.im.SipChatParticipantKey;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Optional;

import java.util.Set;

public interface IPresenceCtrlEvents {
	//own presence

	@Nullable OwnPresence getPresence();
	/**
	 * Only backed by settings.
	 */
	@NonNull Optional<OwnPresence> getPresenceFromSettings();

	/**
	 * Stores presence in settings.
	 */
	void updateAndSavePresence(OwnPresence presence);

	boolean canChangeCustomNote();
	boolean canChangeToDnDStatus();
	/**
	 * Observers registered here are the ones told about changes to the user's own presence.
	 */
	IObservable<ISelfPresenceUpdateObserver> getSelfPresenceUpdateObservable();

	// connection and updating remote party presence
	boolean xmppSubscribe(String userJid, String groupName, String remoteChatName);
	boolean xmppUnsubscribe(String userJid, String remoteChatName);
	boolean sipSubscribe(Account account, SipChatParticipantKey buddy);
	boolean sipUnsubscribe(String sipAoR, SipChatParticipantKey buddy);
	void cancelAllSipSubscriptions(SipChatParticipantKey buddy);
	/**
	 * Receives the whole set of SIP participant keys in one call instead of one buddy at a time.
	 */
	void updateSipSubscriptions(Set<SipChatParticipantKey> addressOfRecords);
}
