package com.lanvino.common.controller.im.chatroom

/**
 * Error events that can occur during the lifecycle of the chat room
 */
data class ChatRoomErrorEvent(val chatKey: String, val type: ChatRoomErrorType, val message: String)
