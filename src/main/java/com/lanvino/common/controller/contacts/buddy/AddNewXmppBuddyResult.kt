package com.lanvino.common.controller.contacts.buddy

/** Outcome of adding an XMPP buddy. */
enum class AddNewXmppBuddyResult {
    OK,
    AccountNotFound,
    AccountNotRegistered,
    InvalidJid,
    BuddyAlreadyExists,
    OtherError
}
