/*
 * Declares the remote side of message sync: it fetches conversations and message ranges, and it
 * pushes new messages and updates to messages and conversations. RemoteStorageImDataObserver makes
 * the push calls.
 */
package com.lanvino.common.controller.im

import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData

interface IImRemoteStorage {

    fun fetchConversations(offset: Int)

    fun fetchConversations(listOfConversations: ArrayList<ImConversationData>)

    fun fetchRangeRevision(conversationId: Long, offset: Int, numberOfMessages: Int)

    fun syncNewMessage(it: InstantMessageData)

    fun updateMessage(im: InstantMessageData)

    fun updateImConversation(conversation: ImConversationData)

}
