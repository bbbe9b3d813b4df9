/*
 * Pairs a cache key with a chat room cache state.
 */
package com.lanvino.common.controller.im.chatroom

data class ChatRoomStateEvent(val key: String, val state: ChatRoomCacheState) {
	/**
	 * True for any of the three joined states.
	 */
	fun isJoined() = listOf(
			ChatRoomCacheState.JOINED_SYNCED,
			ChatRoomCacheState.JOINED_WAITING_FOR_SYNC,
			ChatRoomCacheState.JOINED_NOT_SYNCABLE
	).contains(state)
}
