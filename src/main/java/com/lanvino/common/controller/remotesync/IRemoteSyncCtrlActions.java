package com.lanvino.common.controller.remotesync;

public interface IRemoteSyncCtrlActions {
	/**
	 * The remote sync of IM history.
	 */
	IRemoteSync getRemoteSync();
}
