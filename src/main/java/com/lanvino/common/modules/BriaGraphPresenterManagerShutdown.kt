/*
 * Calls shutdown on the given PresenterManager; the presenter manager factory registers this
 * object as its hook.
 */
package com.lanvino.common.modules

import com.lanvino.common.uiframework.presenters.PresenterManager

internal object BriaGraphPresenterManagerShutdown : (PresenterManager) -> Unit {
    override fun invoke(it: PresenterManager) {
        it.shutdown()
    }
}
