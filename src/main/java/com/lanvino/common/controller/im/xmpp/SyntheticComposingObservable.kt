package com.lanvino.common.controller.im.xmpp

import io.reactivex.functions.Consumer
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * A peer that stops typing may never say so. Each "typing" state starts a timer; when no new state
 * arrives for the chat before it runs out, the callback is told, so typing is cleared.
 */
class SyntheticComposingObservable(private val onComposingExpired: Consumer<XmppChatInfo>) {
    private val timer = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "xmpp-composing").apply { isDaemon = true } }
    private val pending = HashMap<XmppChatInfo, ScheduledFuture<*>>()

    @Synchronized
    fun notifyOfComposingState(chatInfo: XmppChatInfo, isComposing: Boolean) {
        pending.remove(chatInfo)?.cancel(false)
        if (isComposing) {
            lateinit var future: ScheduledFuture<*>
            future = timer.schedule({ expire(chatInfo, future) }, COMPOSING_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            pending[chatInfo] = future
        }
    }

    /** A timer replaced by a newer state for the chat does nothing. */
    private fun expire(chatInfo: XmppChatInfo, future: ScheduledFuture<*>) {
        synchronized(this) {
            if (!pending.remove(chatInfo, future)) return
        }
        onComposingExpired.accept(chatInfo)
    }

    @Synchronized
    fun destroy() {
        pending.values.forEach { it.cancel(false) }
        pending.clear()
        timer.shutdownNow()
    }

    companion object {
        /** Twice the 15 s refresh a typing peer sends (ChatApi.COMPOSING_REFRESH_INTERVAL). */
        const val COMPOSING_TIMEOUT_SECONDS = 30L
    }
}
