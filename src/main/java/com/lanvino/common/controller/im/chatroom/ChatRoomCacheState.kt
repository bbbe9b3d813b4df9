package com.lanvino.common.controller.im.chatroom

/**
 * Represents the "selfState" of the user in chat
 */
enum class ChatRoomCacheState {
    /** Not in the chat room, initial state */
    NOT_IN_CHAT_ROOM,

    /** Invited to chat */
    INVITED,

    /** Waiting to join chat */
    WAITING_TO_JOIN,

    /** In the chat room and synced */
    JOINED_SYNCED,

    /** In the chat room, waiting for sync event */
    JOINED_WAITING_FOR_SYNC,

    /** In the chat room, but not syncable */
    JOINED_NOT_SYNCABLE,

    /** Waiting to join from chat room sync event */
    WAITING_TO_JOIN_FROM_SYNC,

    /** Locally left chat */
    LOCALLY_LEFT,

    /** Remotely left chat */
    REMOTELY_LEFT
}
