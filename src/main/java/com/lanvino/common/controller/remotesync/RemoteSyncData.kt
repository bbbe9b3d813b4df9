/*
 * Holds the remote sync state for one server: connection state, account sync strings, the SDK sync
 * object with its handler, and credentials. Each lateinit field throws
 * UninitializedPropertyAccessException if it is read before being assigned.
 */
package com.lanvino.common.controller.remotesync

import com.lanvino.common.controller.settings.branding.EAccountType
import com.counterpath.sdk.SipRemoteSync
import com.counterpath.sdk.handler.SipRemoteSyncHandler

class RemoteSyncData(var server: String) {
    var state: ERemoteSyncState = ERemoteSyncState.None
    var accountSyncString: MutableSet<String> = HashSet()
    lateinit var remoteSyncHandler: SipRemoteSyncHandler.SipRemoteSyncAdapter
    lateinit var remoteSync: SipRemoteSync
    lateinit var password: String
    lateinit var accountType: EAccountType
}
