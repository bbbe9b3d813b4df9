/*
 * Keeps unsent draft text for each conversation in memory. Chat rooms and one-to-one chats use
 * separate maps, so a chat room and a chat with the same id keep separate drafts.
 */
package com.lanvino.common.controller.im

import android.text.Editable

import com.lanvino.common.uireusable.datatypes.ExtendedConversationData

class DraftInstantMessages {

    private val im: MutableMap<Long, Editable?> = mutableMapOf()
    private val chatRoom: MutableMap<Long, Editable?> = mutableMapOf()

    /**
     * Conversations that are not yet created are ignored. Storing null keeps the entry but clears
     * its draft.
     */
    fun store(conversationData: ExtendedConversationData, draftMessage: Editable?) {
        if (conversationData.isCreated) {
            if (conversationData.isChatRoom) {
                chatRoom[conversationData.id] = draftMessage
            } else {
                im[conversationData.id] = draftMessage
            }
        }
    }

    fun retrieve(conversationData: ExtendedConversationData): Editable? {
        return if (conversationData.isCreated) {
            if (conversationData.isChatRoom) {
                chatRoom[conversationData.id]
            } else {
                im[conversationData.id]
            }
        } else {
            null
        }
    }
}
