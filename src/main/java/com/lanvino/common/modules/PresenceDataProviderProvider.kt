package com.lanvino.common.modules

import com.lanvino.common.controller.presence.refactoring.EPresenceStatus
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider

/**
 * The statuses the user can choose, read from the current presence status list on each call.
 */
internal object PresenceDataProviderProvider : () -> ISimpleDataProvider<EPresenceStatus> {
    override fun invoke(): ISimpleDataProvider<EPresenceStatus> {
        val statuses = BriaGraph.presenceStatuses
        return object : ISimpleDataProvider<EPresenceStatus> {
            override fun getItemsCount() = statuses.getList().size

            override fun getItemAt(position: Int) = statuses.getList()[position]

            // Holds no items of its own.
            override fun clean() {}
        }
    }
}
