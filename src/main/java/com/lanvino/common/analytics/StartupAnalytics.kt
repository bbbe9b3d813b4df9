/*
 * Sends two startup metrics to BIAnalytics: the buddy count is reported as soon as collectAndSend
 * runs, while the message count is reported only when the returned Completable is subscribed.
 */
package com.lanvino.common.analytics

import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlEvents
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.util.Log
import io.reactivex.Completable

private val TAG = "StartupAnalytics"

class StartupAnalytics(private val buddyCtrl: IBuddyCtrlEvents, private val imData: ImData) {

    fun collectAndSend(): Completable {
        Log.d(TAG, "collectAndSend")
        val buddyCount = buddyCtrl.allBuddies.size
        Log.d(TAG, "buddyCount: $buddyCount")
        BIAnalytics.get().reportBuddiesCount(buddyCount)

        // ignoreElement drops the mapped value, so subscribers see only completion or an error.
        return imData.totalNumberOfMessages
                .map { count ->
                    Log.d(TAG, "imCount: $count")
                    BIAnalytics.get().reportImCount(count)
                }
                .ignoreElement()
    }
}
