/*
 * Turns SDK integer values for subscription and presence fields into strings. Each typed helper
 * passes the owning SDK class and a field-name prefix to decode. decode ignores both and returns
 * the decimal form, so 3 becomes "3".
 */
package com.lanvino.common.sdkwrapper

import com.counterpath.sdk.pb.Event
import com.counterpath.sdk.pb.Presence
import kotlin.jvm.JvmStatic

object SdkFieldDecoder {

    @JvmStatic
    fun decodeSubscriptionState(value: Int) = decodeR<Event>("SubscriptionState_", value)

    @JvmStatic
    fun decodeSubscriptionType(value: Int) = decodeR<Event>("SubscriptionType_", value)

    @JvmStatic
    fun decodeSubscriptionEndReason(value: Int) = decodeR<Event>("SubscriptionEndReason_", value)

    @JvmStatic
    fun decodePresenceStatus(value: Int) = decodeR<Presence>("CannedStatus_", value)

    /**
     * reified T lets each helper give the class as a type argument.
     */
    private inline fun <reified T> decodeR(prefix: String, value: Int) = decode(T::class.java, prefix, value)

    fun decode(typeWithFields: Class<*>, prefix: String, value: Int): String {
        return value.toString()
    }
}
