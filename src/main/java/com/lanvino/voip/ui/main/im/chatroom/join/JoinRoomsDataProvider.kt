package com.lanvino.voip.ui.main.im.chatroom.join

import com.lanvino.common.controller.im.roomdb.ChatRoomRepo
import com.lanvino.common.controller.im.roomdb.LocalRoomInfo
import com.lanvino.common.uireusable.dataprovider.AbstractFilterableListDataProvider

/**
 * The server's rooms that can be joined: those of the repository's server room list that are not
 * already local rooms, filtered by name or description.
 */
class JoinRoomsDataProvider(private val chatRoomRepo: ChatRoomRepo) : AbstractFilterableListDataProvider<LocalRoomInfo>() {

    override fun provideFullDataSet(): List<LocalRoomInfo> = chatRoomRepo.getServerRoomList("", false, true)

    override fun provideFilteredDataSet(fullDataSet: List<LocalRoomInfo>, query: String): List<LocalRoomInfo> =
            chatRoomRepo.getServerRoomList(query, false, true)

    /** The room of a key the list gives (its cleaned jid), or null when the server lists no such room. */
    fun getByRoomKey(roomKey: String): LocalRoomInfo? = chatRoomRepo.getRoomInfoByJid(roomKey)
}
