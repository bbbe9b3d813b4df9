/*
 * Each invocation builds a new PermissionChecker for the graph's application.
 */
package com.lanvino.common.modules

import com.lanvino.common.permission.PermissionChecker

internal object PermissionCheckerProvider : () -> PermissionChecker {
    override fun invoke() = PermissionChecker(BriaGraph.application)
}
