/*
 * Callbacks for changes in IM data, covering message and conversation additions, removals and
 * updates, read state, typing events, owner changes and unread counter updates. Bulk additions
 * arrive as maps keyed by Long ids.
 */
package com.lanvino.common.controller.im;

import com.lanvino.common.controller.im.storiodb.entities.ImConversationData;
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData;

import java.util.HashMap;
import java.util.List;

public interface IImDataObserver {

	void onBulkMessagesRemoved(List<InstantMessageData> removedMessageList);

    // when list of all messages for one conversation is fetched
    void onMessagesFetched();

    // when one message is added to one conversation
    void onMessageAdded(Long messageConversationId, InstantMessageData messageAdded);

	void onConversationAdded(ImConversationData conversationAdded);

	void onBulkConversationsAdded(HashMap<Long, ImConversationData> conversationList);

	void onConversationUpdated(Long conversationId);

	void onConversationRemoved(ImConversationData conversationRemoved);

    // when one message is removed from one conversation
    void onMessageRemoved(InstantMessageData messageRemoved);

	void onMessageUpdated(InstantMessageData messageData);
	void onMessagesUpdated(List<InstantMessageData> messageUpdatedCol);
	void onMessagesRead(List<InstantMessageData> messageMarkedRead);
	/**
	 * Receives a count as an Integer, while onMessagesRead receives the affected messages.
	 */
	void onMessagesMarkedRead(Integer read);
	void onConversationMarkedRead(ImConversationData conversationData);
	void onOwnerIsChanged();
	void onComposingEvent(Long id, boolean composing);
    void onBulkMessagesAdded(HashMap<Long, InstantMessageData> messageCol);
	void onCounterUpdated();
}
