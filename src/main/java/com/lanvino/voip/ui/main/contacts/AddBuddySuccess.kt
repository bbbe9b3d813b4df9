package com.lanvino.voip.ui.main.contacts

import com.lanvino.common.controller.contacts.buddy.XmppBuddy

/**
 * Type of AddBuddyResult.
 * Indicates that buddy was added and provides it in AddBuddyResult result.
 * @param buddy The newly added buddy.
 */
class AddBuddySuccess(val buddy: XmppBuddy) : AddBuddyResult()
