/*
 * Swallows every Throwable passed to it, so errors are silently dropped.
 */
package com.lanvino.common.controller.im.chatroom

import io.reactivex.functions.Consumer

object ChatRoomApiImplGetRoomInfosNoOpErrorConsumer : Consumer<Throwable>{
    override fun accept(e: Throwable) {}
}
