package com.lanvino.common.controller.im.dataprovider

import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData

/**
 * Messages in the order they were sent or received: by time, then by storage id.
 */
class MessageOrder : Comparator<InstantMessageData> {
    override fun compare(a: InstantMessageData, b: InstantMessageData): Int =
            compareValuesBy(a, b, { it.time }, { it.id ?: 0L })
}
