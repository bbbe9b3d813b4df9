package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.controller.contacts.ContactsSortBy

/**
 * Orders buddies as the contact list does: by last name, then first name, when the list is sorted
 * by last name, otherwise by first name, then last name; ties by display name. Case is ignored and
 * buddies without names come last.
 */
class BuddyComparator(private val sortBy: ContactsSortBy) : Comparator<Buddy> {
    override fun compare(first: Buddy, second: Buddy): Int {
        for (key in keys) {
            val a = key(first).orEmpty()
            val b = key(second).orEmpty()
            if (a.isEmpty() != b.isEmpty()) return if (a.isEmpty()) 1 else -1
            val byKey = String.CASE_INSENSITIVE_ORDER.compare(a, b)
            if (byKey != 0) return byKey
        }
        return 0
    }

    private val keys: List<(Buddy) -> String?> = if (sortBy == ContactsSortBy.LastName)
        listOf(Buddy::getLastName, Buddy::getFirstName, Buddy::getDisplayName)
    else
        listOf(Buddy::getFirstName, Buddy::getLastName, Buddy::getDisplayName)
}
