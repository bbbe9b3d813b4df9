/*
 * Each method returns at once without reading its arguments, so null or empty lists and maps
 * passed here do nothing. The class keeps no state, so an override takes over its event entirely
 * and needs no super call.
 */
package com.lanvino.common.controller.im;

import com.lanvino.common.controller.im.storiodb.entities.ImConversationData;
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData;

import java.util.HashMap;
import java.util.List;

/**
 * An IImDataObserver that ignores every event; subclasses override the ones they need.
 */
public class ImDataObserverAdapter implements IImDataObserver {

	@Override
	public void onBulkMessagesRemoved(List<InstantMessageData> removedMessageList) {
	}

	@Override
	public void onMessagesFetched() {
	}

	/**
	 * The conversation id is a boxed Long; an override that unboxes it must handle null.
	 */
	@Override
	public void onMessageAdded(Long messageConversationId, InstantMessageData messageAdded) {
	}

	@Override
	public void onConversationAdded(ImConversationData conversationAdded) {
	}

	@Override
	public void onBulkConversationsAdded(HashMap<Long, ImConversationData> conversationList) {
	}

	@Override
	public void onConversationUpdated(Long conversationId) {
	}

	@Override
	public void onConversationRemoved(ImConversationData conversationRemoved) {
	}

	@Override
	public void onMessageRemoved(InstantMessageData messageRemoved) {
	}

	@Override
	public void onMessageUpdated(InstantMessageData messageData) {
	}

	@Override
	public void onMessagesUpdated(List<InstantMessageData> messageUpdatedCol) {
	}

	@Override
	public void onMessagesRead(List<InstantMessageData> messageMarkedRead) {
	}

	/**
	 * A boxed Integer rather than the list that onMessagesRead gets; unboxing a null here throws.
	 */
	@Override
	public void onMessagesMarkedRead(Integer read) {
	}

	@Override
	public void onConversationMarkedRead(ImConversationData conversationData) {
	}

	@Override
	public void onOwnerIsChanged() {
	}

	/**
	 * The id is a boxed Long, while the composing flag is a primitive and never null.
	 */
	@Override
	public void onComposingEvent(Long id, boolean composing) {
	}

	@Override
	public void onBulkMessagesAdded(HashMap<Long, InstantMessageData> messageCol) {
	}

	@Override
	public void onCounterUpdated() {
	}
}
