/*
 * Shutdown callback for CloudServicesManager, used by its provider, which calls destroy on the
 * manager.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.accounts.core.cloudconnector.CloudServicesManager

internal object CloudServicesManagerShutdown : (CloudServicesManager) -> Unit {
    override fun invoke(manager: CloudServicesManager) {
        manager.destroy()
    }
}
