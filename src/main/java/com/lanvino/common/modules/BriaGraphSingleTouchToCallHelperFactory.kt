/*
 * Builds the single-touch-to-call helper from settings, the accounts controller and the video
 * controller; it is not registered for shutdown.
 */
package com.lanvino.common.modules

import com.lanvino.common.util.phone.SingleTouchToCallHelper

internal object BriaGraphSingleTouchToCallHelperFactory : () -> SingleTouchToCallHelper {
    override fun invoke() = SingleTouchToCallHelper(BriaGraph.settings, BriaGraph.accountsController, BriaGraph.videoController)
}
