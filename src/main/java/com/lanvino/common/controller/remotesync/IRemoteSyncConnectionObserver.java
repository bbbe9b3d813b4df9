package com.lanvino.common.controller.remotesync;

import com.counterpath.sdk.SipRemoteSync;
import com.counterpath.sdk.pb.Remotesync;

/**
 * Callbacks relayed from the SDK handler created in RemoteSyncConnection; every method receives
 * the session that raised the event, so observers serving several connections can tell them apart.
 */
public interface IRemoteSyncConnectionObserver
{
    /**
     * Used as callback when connection state with remote sync server is changed
     * @param sipRemoteSync Sdk class to control remote sync server.
     * @param e Connection state event.
     */
    void onConnectionState(SipRemoteSync sipRemoteSync, Remotesync.RemoteSyncEvents.ConnectionStateEvent e);

    /**
     * Used as callback when response to SipRemoteSync.SetAccounts is received from remote sync server
     * @param sipRemoteSync Sdk class to control remote sync server.
     * @param e SetAccount event.
     */
    void onSetAccounts(SipRemoteSync sipRemoteSync, Remotesync.RemoteSyncEvents.SetAccountsEvent e);

    /**
     * Used as callback when error message is received from remote sync server
     * @param sipRemoteSync Sdk class to control remote sync server.
     * @param e Error event.
     */
    void onError(SipRemoteSync sipRemoteSync, Remotesync.RemoteSyncEvents.OnErrorEvent e);

    /**
     * Used as callback after finish processing Sync Items request
     * @param sipRemoteSync Sdk class to control remote sync server.
     * @param e Sync Items Complete event.
     */
    void onSyncItemsComplete(SipRemoteSync sipRemoteSync, Remotesync.RemoteSyncEvents.SyncItemsCompleteEvent e);

    /**
     * Used as callback when notification updates are received from remote sync server
     * @param sipRemoteSync Sdk class to control remote sync server.
     * @param e Notification update event.
     */
    void onNotificationUpdate(SipRemoteSync sipRemoteSync, Remotesync.RemoteSyncEvents.NotificationUpdateEvent e);

    /**
     * Used as callback after receiving JSON conversation data.
     * Given a valid request with the UpdateNotificationCount flag true but empty
     * AccountXparseIds than the total number of unread Messages should be updated
     * in the OS notification bar If there is no unread messages the notification
     * bar count should be set to zero., Given a valid request but empty RangesIds
     * should return a BLANK JSONArray("conversations") object. Given an invalid
     * conversation range (**mu**) should return a BLANK JSONArray("conversations")
     * object. Given an invalid request (**ipc**) should return a BLANK
     * JSONArray("conversations") object.
     * @param sipRemoteSync Sdk class to control remote sync server.
     * @param e Fetch conversation complete event.
     */
    void onFetchConversationComplete(SipRemoteSync sipRemoteSync, Remotesync.RemoteSyncEvents.FetchConversationsCompleteEvent e);

    /**
     * Used as callback after receiving JSON fetch range data.
     * @param sipRemoteSync Sdk class to control remote sync server.
     * @param e Fetch range complete event.
     */
    void onFetchRangeComplete(SipRemoteSync sipRemoteSync, Remotesync.RemoteSyncEvents.FetchRangeCompleteEvent e);

    /**
     * Used to notify that the update item request is completed.
     * @param sipRemoteSync Sdk class to control remote sync server.
     * @param e Update item complete event.
     */
    void onUpdateItemComplete(SipRemoteSync sipRemoteSync, Remotesync.RemoteSyncEvents.UpdateItemCompleteEvent e);

    /**
     * Used to update the account/conversation information.
     * Given a valid request should return the correct Account/Conversation
     * information., Invalid conversation id and account id should return **NULL**.
     * @param sipRemoteSync Sdk class to control remote sync server.
     * @param e Conversation update event.
     */
    void onConversationUpdated(SipRemoteSync sipRemoteSync, Remotesync.RemoteSyncEvents.ConversationUpdatedEvent e);

    /**
     * Used as callback when message count is received from remote sync server
     * @param sipRemoteSync Sdk class to control remote sync server.
     * @param e Message count event.
     */
    void onMessageCount(SipRemoteSync sipRemoteSync, Remotesync.RemoteSyncEvents.MessageCountEvent e);

    /**
     * Used to notify the state of the background spider
     * @param sipRemoteSync Sdk class to control remote sync server.
     * @param e Timestamp delta event.
     */
    void onTimestampDelta(SipRemoteSync sipRemoteSync, Remotesync.RemoteSyncEvents.TimestampDeltaEvent e);
}
