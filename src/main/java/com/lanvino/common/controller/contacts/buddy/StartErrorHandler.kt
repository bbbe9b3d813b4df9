/*
 * Rx error consumer that only logs the throwable at error level under the buddy controller's log
 * tag.
 */
package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.util.Log
import io.reactivex.functions.Consumer

internal object StartErrorHandler : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        Log.e(BuddyController.LOG_TAG, "Error ", e)
    }
}
