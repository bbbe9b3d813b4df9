/*
 * Maps the SDK's integer subscription states, 0 through 8, to named constants.
 */
package com.lanvino.common.xmpp

import com.lanvino.common.util.CrashInDebug

enum class XmppSubscriptionState(val sdkValue: Int) {
    None(0), None_OutPending(1), None_InPending(2), None_InOutPending(3),
    Out(4), Out_InPending(5), In(6), In_OutPending(7), InOut(8);

    companion object {
        const val TAG = "XmppSubscriptionState"
        fun fromSdkValue(sdkValue: Int): XmppSubscriptionState {
            // This is a linear search over the nine constants. An unmatched value, such as 9, is
            // reported through CrashInDebug and then yields None.
            return values().find { it.sdkValue == sdkValue } ?: run {
                CrashInDebug.with(TAG, "Unknown value: $sdkValue")
                return None
            }
        }
    }
}
