/*
 * Returns the chatRoomApi reached through BriaGraph's IM controller and its chatApi.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.im.chatroom.ChatRoomApi

internal object ChatRoomApiProvider : () -> ChatRoomApi {
    override fun invoke(): ChatRoomApi = BriaGraph.imCtrl.chatApi.chatRoomApi
}
