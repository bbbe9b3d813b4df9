package com.lanvino.common.controller.contacts.genband

/**
 * Told when [GenbandContactModule]'s friend list or directory search result changes, and when a
 * friend's presence does.
 */
interface IGenbandContactModuleObserver {
    fun onFriendListUpdated()

    fun onDirectoryContactListUpdated()

    fun onFriendPresenceChanged(genbandFriendDataObject: GenbandFriendDataObject?)
}
