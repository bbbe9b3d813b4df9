package com.lanvino.common.controller.im

import android.content.Context
import com.lanvino.common.R

/**
 * What ChatApi answers to a send: 0 sent; 1 no usable account (or the controllers or the stack are
 * gone); 2 the IM account is not registered; 3 the SMS account is not registered, or the account
 * has IM or SMS turned off; 4 IM or SMS is turned off in the settings; 7 no buddy key.
 */
class SendMessageResult(val code: Int) {

    val isAbleToSent: Boolean
        get() = code == 0

    fun getErrorMessage(context: Context): String = when (code) {
        0 -> ""
        1 -> context.getString(R.string.tNoAccountActive)
        2 -> context.getString(R.string.tNoBuddiesToastAccountsIM)
        3 -> context.getString(R.string.tNoBuddiesToastAccountsSMS)
        4 -> context.getString(R.string.tSMSandIMDisabled)
        else -> context.getString(R.string.tMessageDeliveryFailed)
    }

    override fun toString(): String = "SendMessageResult(code=$code)"
}
