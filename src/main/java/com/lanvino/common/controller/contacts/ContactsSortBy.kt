package com.lanvino.common.controller.contacts

/**
 * Which name the contact lists sort by; the raw values are those stored in ESetting.ContactSortOrder.
 */
enum class ContactsSortBy(val rawValue: Int) {
    FirstName(0),
    LastName(1);

    companion object {
        /** Unknown raw values fall back to the default, sorting by first name. */
        fun fromRawIntValue(rawValue: Int): ContactsSortBy = values().firstOrNull { it.rawValue == rawValue } ?: FirstName
    }
}
