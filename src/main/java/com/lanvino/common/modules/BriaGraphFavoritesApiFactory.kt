/*
 * Builds the favorites API from the graph's application and contacts API, and registers it so its
 * shutdown hook destroys it.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.local.favorites.FavoritesApiImpl

internal object BriaGraphFavoritesApiFactory : () -> FavoritesApiImpl {
    override fun invoke() = BriaGraph.registerForShutdown(
        FavoritesApiImpl(BriaGraph.application, BriaGraph.contactsApi),
        BriaGraphFavoritesApiShutdown
    )
}
