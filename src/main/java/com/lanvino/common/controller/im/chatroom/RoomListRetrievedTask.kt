package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.roomdb.LocalRoomInfo
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomAnonymousMode
import com.lanvino.common.util.Log
import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.pb.Xmppmultiuserchat

/**
 * The service's rooms become the server room list of the account; rooms listed before keep the
 * details already fetched for them.
 */
internal class RoomListRetrievedTask(private val handler: ChatRoomApiImplHandler,
                                     private val account: XmppAccount,
                                     private val msg: Xmppmultiuserchat.XmppMultiUserChatEvents.RoomListRetrievedEvent) : Runnable {
    override fun run() {
        Log.d(handler.api.TAG, "onRoomListRetrieved " + msg.roomJidsList.size)
        val accId = account.userAtDomain
        handler.api.chatRoomRepo.replaceRoomInfos(msg.roomJidsList.map {
            handler.api.chatRoomRepo.getRoomInfoByJid(it) ?: LocalRoomInfo(ImpsUtils.removeDomainFromAddress(it), accId, it, "",
                    ChatRoomAnonymousMode.NON_ANONYMOUS, false, System.currentTimeMillis())
        })
    }
}
