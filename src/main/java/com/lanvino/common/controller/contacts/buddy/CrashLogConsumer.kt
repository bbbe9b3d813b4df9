/*
 * Error consumer that passes any throwable to CrashInDebug under the buddy controller's log tag.
 */
package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.util.CrashInDebug
import io.reactivex.functions.Consumer

private object CrashLogConsumer : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        CrashInDebug.with(BuddyController.LOG_TAG, e)
    }
}
