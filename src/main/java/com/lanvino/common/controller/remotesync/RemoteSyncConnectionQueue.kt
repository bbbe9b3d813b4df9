/*
 * Buffers RemoteSyncData entries and later hands each one to the RemoteSyncConnection singleton's
 * setAccounts.
 */
package com.lanvino.common.controller.remotesync

import java.util.concurrent.CopyOnWriteArraySet

class RemoteSyncConnectionQueue {
    /**
     * The set drops duplicates by equals. RemoteSyncData does not override it, so the same object
     * queued twice is sent once, while two objects with equal fields are both sent.
     */
    private val setOfAccounts: MutableSet<RemoteSyncData> = CopyOnWriteArraySet()

    fun addPendingSetAccounts(remoteSyncData: RemoteSyncData) {
        setOfAccounts.add(remoteSyncData)
    }

    fun flushPendingSetAccounts() {
        if (setOfAccounts.isNotEmpty()) {
            // A snapshot, so the loop is not disturbed by entries added concurrently.
            val pending = setOfAccounts.toList()
            for (data in pending) {
                RemoteSyncConnection.getInstance().setAccounts(data)
            }
            // Only the entries sent here are removed; entries added while flushing stay queued.
            setOfAccounts.removeAll(pending)
        }
    }
}
