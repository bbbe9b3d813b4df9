/*
 * Destroys the given PhoneNumberUtils; the phone-number factory registers this object as its
 * shutdown hook.
 */
package com.lanvino.common.modules

import com.lanvino.common.util.phone.PhoneNumberUtils

internal object BriaGraphPhoneNumberUtilsShutdown : (PhoneNumberUtils) -> Unit {
    override fun invoke(it: PhoneNumberUtils) {
        it.destroy()
    }
}
