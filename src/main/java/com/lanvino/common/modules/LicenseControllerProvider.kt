package com.lanvino.common.modules

import com.lanvino.common.controller.ControllerObservable
import com.lanvino.common.controller.license.ILicenseCtrlActions

/**
 * Waits for the Controller (blockingFirst) and returns its licenseCtrl.events.
 */
internal object LicenseControllerProvider : () -> ILicenseCtrlActions {
    override fun invoke(): ILicenseCtrlActions =
            ControllerObservable.getObservable().blockingFirst().licenseCtrl.events
}
