package com.lanvino.common.controller.remotesync;

/**
 * Remote sync status for the UI, attached through RemoteSync.attachObserver.
 */
public interface IRemoteSyncObserver {
	/** A remote sync session is connected. */
	void onConnected();

	/** A remote sync session was disconnected or failed to connect. */
	void onDisconnected();

	/** Asked to notify while no account (SMS API or syncable XMPP) takes part in remote sync. */
	void onSyncAccountsDisabled();

	/** The server reported an error for a request. */
	void onSyncError(String errorCode, String errorMessage);

	/** Messages or conversations from the server were written to the IM storage. */
	void onRemoteSyncCompleted();

	/** A range of messages fetched for a conversation arrived. */
	void onFetchRangeCompleted();

	/** The server took the accounts set for a session. */
	void onSyncableAccountsChanged();

	/** The accounts of a session, SMS API accounts among them, were registered with the server. */
	void onRegisterSmsApiAccount();
}
