package com.lanvino.voip.ui.main.contacts

import android.support.annotation.StringRes

/**
 * The outcome of adding a buddy; [AddBuddySuccess] carries the added buddy.
 */
sealed class AddBuddyResult

/** Type of AddBuddyResult: the buddy was not added, for the reason the string names. */
class AddBuddyFailure(@StringRes val reason: Int) : AddBuddyResult()
