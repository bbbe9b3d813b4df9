/*
 * Rx error consumer that reports any throwable through CrashInDebug under the buddy controller's
 * log tag.
 */
package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.util.CrashInDebug
import io.reactivex.functions.Consumer

internal object ReadyErrorHandler : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        CrashInDebug.with(BuddyController.LOG_TAG, e)
    }
}
