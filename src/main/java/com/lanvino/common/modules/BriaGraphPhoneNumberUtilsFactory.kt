/*
 * Obtains PhoneNumberUtils through its get method with the graph settings, and registers it to be
 * destroyed at shutdown.
 */
package com.lanvino.common.modules

import com.lanvino.common.util.phone.PhoneNumberUtils

internal object BriaGraphPhoneNumberUtilsFactory : () -> PhoneNumberUtils {
    override fun invoke() = BriaGraph.registerForShutdown(
        PhoneNumberUtils.get(BriaGraph.settings),
        BriaGraphPhoneNumberUtilsShutdown
    )
}
