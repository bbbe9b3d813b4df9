package com.lanvino.common.controller.collaboration.rx.exceptions

/** The bridge refused the collab account or one of its subscriptions; locked when the conference is locked. */
class CollabAccountException(message: String, val locked: Boolean = false) : Exception(message)
