/*
 * Filters buddies by availability: All admits any non-null buddy, Online admits only buddies whose
 * isOnline is true.
 */
package com.lanvino.common.controller.buddy

import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.util.CrashInDebug

fun accept(availability: BuddyAvailability, buddy: Buddy?) : Boolean {
    if(buddy == null) {
        // A null buddy is reported through CrashInDebug, then rejected.
        CrashInDebug.with("BuddyAvailability", "buddy is null")
        return false
    }
    return when (availability) {
        BuddyAvailability.All -> true
        BuddyAvailability.Online -> buddy.isOnline
    }
}
