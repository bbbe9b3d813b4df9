package com.lanvino.common.controller.buddy

import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.util.CrashInDebug

/**
 * Null never matches any availability filter; debug builds crash to surface the bad caller,
 * release builds just filter it out.
 */
fun BuddyAvailability.accept(buddy: Buddy?) : Boolean {
    if(buddy == null) {
        CrashInDebug.with("BuddyAvailability", "buddy is null")
        return false
    }
    return when (this) {
        BuddyAvailability.All -> true
        BuddyAvailability.Online -> buddy.isOnline
    }
}
