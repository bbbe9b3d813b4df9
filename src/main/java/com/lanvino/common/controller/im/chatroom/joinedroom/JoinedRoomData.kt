/*
 * Holds one joined room's stored fields, as filled in by the XML handler. Tags the handler does
 * not know are kept in undefinedElements.
 */
package com.lanvino.common.controller.im.chatroom.joinedroom

import com.lanvino.common.controller.im.ImpsUtils

import java.util.HashMap

data class JoinedRoomData(var roomId: String = "",
                               var roomCreator: String = "",
                               var joinTime: Long = 0,
                               var lastViewed: Long = 0,
                               var lastViewedMsgId: String = "",
                               var roomName: String = "",
                               val undefinedElements: HashMap<String, String> = hashMapOf()) {
    /**
     * When exactly one key has "@", both keys are stripped with ImpsUtils.removeDomainFromAddress
     * and then compared. Otherwise they must match exactly. For example, "abc@a" against "abc"
     * compares the stripped forms, while "abc@a" against "abc@b" is false.
     */
    fun hasSameChatKey(chatKey: String): Boolean {
        return if (roomId.contains("@") xor chatKey.contains("@")) {
            ImpsUtils.removeDomainFromAddress(roomId) == ImpsUtils.removeDomainFromAddress(chatKey)
        } else {
            roomId == chatKey
        }
    }
}
