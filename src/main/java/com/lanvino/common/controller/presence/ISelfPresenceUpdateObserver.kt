/*
 * Callback given the new own presence and the one it replaced.
 */
package com.lanvino.common.controller.presence

interface ISelfPresenceUpdateObserver {
    fun onPresenceUpdate(presence: OwnPresence, previousPresence: OwnPresence)
}
