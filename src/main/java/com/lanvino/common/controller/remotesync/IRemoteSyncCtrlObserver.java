package com.lanvino.common.controller.remotesync;

import com.lanvino.common.controller.IRealCtrlObserver;

/**
 * Observer type of the remote sync controller; remote sync status itself goes to
 * IRemoteSyncObserver.
 */
public interface IRemoteSyncCtrlObserver extends IRealCtrlObserver {
}
