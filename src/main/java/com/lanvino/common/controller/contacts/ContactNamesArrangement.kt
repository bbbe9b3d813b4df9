package com.lanvino.common.controller.contacts

/**
 * Order of first and last name in displayed names; the raw values are those stored in
 * ESetting.ContactDisplayOrder.
 */
enum class ContactNamesArrangement(val rawValue: Int) {
    FirstNameThenLastName(0),
    LastNameThenFirstName(1);

    companion object {
        /** Unknown raw values fall back to the default, first name first. */
        fun fromRawIntValue(rawValue: Int): ContactNamesArrangement = values().firstOrNull { it.rawValue == rawValue } ?: FirstNameThenLastName
    }
}
