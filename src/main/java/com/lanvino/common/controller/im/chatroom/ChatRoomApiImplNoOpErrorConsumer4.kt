/*
 * Another do-nothing error consumer: accepting a Throwable has no effect.
 */
package com.lanvino.common.controller.im.chatroom

import io.reactivex.functions.Consumer

object ChatRoomApiImplNoOpErrorConsumer4 : Consumer<Throwable> {
    @Throws(Exception::class)
    override fun accept(e: Throwable) {

    }
}
