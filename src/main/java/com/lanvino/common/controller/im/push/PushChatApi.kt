package com.lanvino.common.controller.im.push

import android.os.Bundle
import com.lanvino.common.util.Log
import io.reactivex.Observable
import io.reactivex.disposables.Disposable

/**
 * Chat pushes for accounts that sleep between messages: a push says a message waits on the
 * server; the message itself arrives once the account is registered again, through the chat
 * handlers.
 */
class PushChatApi(pushMessages: Observable<Bundle>) {
    private val disposable: Disposable = pushMessages
            .filter { it.getString("event")?.startsWith(CHAT_EVENT_PREFIX) == true }
            .subscribe({ Log.d(TAG, "chat push: " + it.getString("event")) }, { Log.e(TAG, "push stream: " + it.message) })

    companion object {
        private const val TAG = "PushChatApi"
        private const val CHAT_EVENT_PREFIX = "im"
    }
}
