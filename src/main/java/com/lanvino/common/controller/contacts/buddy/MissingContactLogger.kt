/*
 * Action that logs a warning with the contact id a lookup found nothing for. ContactLookup
 * attaches it through doOnComplete.
 */
package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.util.Log
import io.reactivex.functions.Action

internal class MissingContactLogger(private val contactId: String) : Action {
    override fun run() {
        Log.w(BuddyController.LOG_TAG, "Could not find contact for id: $contactId")
    }
}
