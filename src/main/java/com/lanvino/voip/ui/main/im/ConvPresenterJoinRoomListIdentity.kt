/*
 * Rx mapping function that returns the same list instance it receives, so chat rooms pass through
 * unfiltered and uncopied.
 */
package com.lanvino.voip.ui.main.im

import com.lanvino.common.controller.im.roomdb.entities.ChatRoom

import io.reactivex.functions.Function

internal object ConvPresenterJoinRoomListIdentity : Function<List<ChatRoom>, List<ChatRoom>> {
    override fun apply (t: List<ChatRoom>): List<ChatRoom>{
        return t
    }
}
