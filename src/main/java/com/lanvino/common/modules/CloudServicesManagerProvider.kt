/*
 * Constructs a CloudServicesManager from settings, the SIP phone and the network module,
 * registered with CloudServicesManagerShutdown.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.accounts.core.cloudconnector.CloudServicesManager
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable

internal object CloudServicesManagerProvider : () -> CloudServicesManager {
    /**
     * blockingFirst holds the calling thread until the SIP stack manager observable emits its
     * first item, and that item's sipPhone is then used.
     */
    override fun invoke() = BriaGraph.registerForShutdown(
            CloudServicesManager(
                    BriaGraph.settings,
                    SipStackManagerInstanceObservable.getObservable().blockingFirst()
                            .sipPhone,
                    BriaGraph.networkModule),
            CloudServicesManagerShutdown)
}
