package com.lanvino.common.controller.im.dataprovider

import com.lanvino.common.controller.im.roomdb.entities.Message

/**
 * Room messages in the order they were sent or received: by time, then by storage id.
 */
class ChatRoomMessageOrder : Comparator<Message> {
    override fun compare(a: Message, b: Message): Int =
            compareValuesBy(a, b, { it.creationTime }, { it.id })
}
