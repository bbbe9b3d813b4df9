/*
 * Creates DeviceFeatures from the application that BriaGraph holds.
 */
package com.lanvino.common.modules

import com.lanvino.common.util.DeviceFeatures

internal object DeviceFeaturesProvider : () -> DeviceFeatures {
    override fun invoke() = DeviceFeatures(BriaGraph.application)
}
