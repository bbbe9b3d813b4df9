package com.lanvino.common.controller.collaboration.rx.exceptions

/**
 * The bridge refused the collab account or one of its subscriptions; locked when the conference is
 * locked, pinRequired when it asks for its PIN.
 */
class CollabAccountException(message: String, val locked: Boolean = false, val pinRequired: Boolean = false) : Exception(message)
