/*
 * Destroys the given Genband contact module; the Genband factory registers this object as its
 * shutdown hook.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.genband.GenbandContactModule

internal object BriaGraphGenbandContactModuleShutdown : (GenbandContactModule) -> Unit {
    override fun invoke(it: GenbandContactModule) {
        it.destroy()
    }
}
