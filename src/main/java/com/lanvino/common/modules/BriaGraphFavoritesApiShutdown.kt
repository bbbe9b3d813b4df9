/*
 * Destroys the given favorites API; the favorites factory passes this object to
 * registerForShutdown.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.local.favorites.FavoritesApiImpl

internal object BriaGraphFavoritesApiShutdown : (FavoritesApiImpl) -> Unit {
    override fun invoke(it: FavoritesApiImpl) {
        it.destroy()
    }
}
