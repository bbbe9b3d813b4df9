package com.lanvino.voip.ui.main.contacts

/**
 * The outcome of adding a buddy; [AddBuddySuccess] carries the added buddy.
 */
sealed class AddBuddyResult
