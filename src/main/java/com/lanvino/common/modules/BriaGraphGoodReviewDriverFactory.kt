/*
 * Builds the good-review driver from settings, the app's full version, the good-call-quality
 * observable, the debug flag and the base license type, then registers it for shutdown.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.license.LicenseUtil
import com.lanvino.common.controller.phone.GoodCallQualityProvenObservable
import com.lanvino.common.modules.store.GoodReviewDriver
import com.lanvino.common.util.Utils

internal object BriaGraphGoodReviewDriverFactory : () -> GoodReviewDriver {
    /**
     * The version, debug flag and license type are evaluated once, when this factory runs.
     */
    override fun invoke() = BriaGraph.registerForShutdown(
        GoodReviewDriver(
            BriaGraph.settings,
            Utils.Build.getFullVersion(BriaGraph.application),
            GoodCallQualityProvenObservable.getObservable(),
            ClientConfig.get().isDebugMode,
            LicenseUtil.getAppBaseLicenseType(BriaGraph.application)
        ),
        BriaGraphGoodReviewDriverShutdown
    )
}
