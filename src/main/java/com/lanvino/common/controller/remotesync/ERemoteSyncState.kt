/*
 * States of a remote sync connection; RemoteSyncData starts at None.
 */
package com.lanvino.common.controller.remotesync

enum class ERemoteSyncState {
    None,
    Connecting,
    Connected,
    Disconnected,
    Failed
}
