/*
 * Adapts the presenter's requestMultiplePermissions to the three-argument function shape that
 * AbstractPresenterPermissionHelper takes, looking up the presenter through lazies on every call.
 */
package com.lanvino.common.uiframework.presenters

class RequestPermissionsFunction(private val lazies: AbstractPresenterLazies) : Function3<Set<String>, @JvmSuppressWildcards Int, String, Unit> {
    override fun invoke(neededPermissions: Set<String>, requestCode: Int, explanation: String) {
        lazies.abstractPresenter.requestMultiplePermissions(neededPermissions, requestCode, explanation)
    }
}
