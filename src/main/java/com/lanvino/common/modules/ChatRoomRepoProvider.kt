/*
 * Returns the chatRoomRepo held in the imData of BriaGraph's IM controller.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.im.roomdb.ChatRoomRepo

internal object ChatRoomRepoProvider : () -> ChatRoomRepo {
    override fun invoke(): ChatRoomRepo = BriaGraph.imCtrl.imData.chatRoomRepo
}
