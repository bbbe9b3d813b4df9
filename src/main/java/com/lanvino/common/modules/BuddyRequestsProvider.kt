/*
 * Returns the buddyRequests object held by BriaGraph's buddy controller rather than creating a new
 * one.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.buddy.BuddyRequests

internal object BuddyRequestsProvider : () -> BuddyRequests {
    override fun invoke(): BuddyRequests = BriaGraph.buddyCtrl.buddyRequests
}
