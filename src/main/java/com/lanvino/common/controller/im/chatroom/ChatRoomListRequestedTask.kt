/*
 * Applies a group chat list result to the stored room. It resolves the chat's cached room key,
 * loads the room, and turns each list item's jid into an XMPP participant keyed by the room's
 * account. Only type 4 lists on non-public rooms replace the members. The room is still written
 * back whenever it exists.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import com.counterpath.sdk.XmppMultiUserChat
import com.counterpath.sdk.pb.Xmppmultiuserchat

internal class ChatRoomListRequestedTask(
        val handler: ChatRoomApiImplHandler,
        val args: Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatListRequestedEvent,
        val chat: XmppMultiUserChat

) : Runnable {
    override fun run() {
        Log.d(handler.api.TAG, "onMultiUserChatListRequested type: " + args.xmppMultiUserChatListType)

        // A chat with no cached key is not tracked, so the event is ignored.
        val chatKey = handler.api.cache.getChatKeyByChat(chat) ?: return
        Log.d(handler.api.TAG, "Room: " + chatKey + "; type: " + args.xmppMultiUserChatListType)

        val chatRoom = handler.api.chatRoomRepo.getChatRoomByChatKey(chatKey)

        if (chatRoom != null) {
            val memberList = ParticipantsSet()
            args.configurationsListItemsList.forEach {
                memberList.add(Participant(BuddyKeyUtils.getNewBuddyKey(Participant.EParticipantType.XMPP,
                        chatRoom.accountId,
                        it.jid
                )))
            }
            // list type 4 is the room's member list
            if (args.xmppMultiUserChatListType == 4 && !chatRoom.publicRoom) {
                // Clearing before addAll makes the list a full replacement, so an empty list
                // removes every member.
                chatRoom.members.clear()
                chatRoom.members.addAll(memberList)
            }

            handler.api.chatRoomRepo.updateChatRoom(chatRoom)
        }
    }
}
