/*
 * Consumer that drops every Throwable it receives and does nothing.
 */
package com.lanvino.common.controller.im.chatroom

import io.reactivex.functions.Consumer

object ChatRoomApiImplNoOpErrorConsumer2 : Consumer<Throwable> {
    @Throws(Exception::class)
    override fun accept(e: Throwable) {

    }
}
