/*
 * Finds the friend whose uniqueIdentifier equals the given id for the chips view, searching the
 * genband contact module's friend list.
 */
package com.lanvino.common.uireusable.dataprovider

import com.lanvino.common.controller.contacts.genband.GenbandFriendDataObject
import com.lanvino.common.modules.BriaGraph

class FriendPickerChipsProvider : IChipsViewDataProvider<GenbandFriendDataObject> {
    override fun getItemById(id: String): GenbandFriendDataObject? {
        // Null if the module or list is null or nothing matches; the first match wins.
        return BriaGraph.genbandContactModule
                ?.getFriendList()
                ?.find { contact ->
                     contact.uniqueIdentifier == id
                }
    }
}
