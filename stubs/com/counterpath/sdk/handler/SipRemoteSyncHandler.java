// Stand-in for the outside SIP/XMPP SDK: receives a remote sync session's events on the SDK's event thread.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.SipRemoteSync;
import com.counterpath.sdk.pb.Remotesync.RemoteSyncEvents;

public interface SipRemoteSyncHandler {
    void onConnectionState(SipRemoteSync sync, RemoteSyncEvents.ConnectionStateEvent e);

    void onError(SipRemoteSync sync, RemoteSyncEvents.OnErrorEvent e);

    void onSetAccounts(SipRemoteSync sync, RemoteSyncEvents.SetAccountsEvent e);

    void onSyncItemsComplete(SipRemoteSync sync, RemoteSyncEvents.SyncItemsCompleteEvent e);

    void onNotificationUpdate(SipRemoteSync sync, RemoteSyncEvents.NotificationUpdateEvent e);

    void onFetchConversationComplete(SipRemoteSync sync, RemoteSyncEvents.FetchConversationsCompleteEvent e);

    void onFetchRangeComplete(SipRemoteSync sync, RemoteSyncEvents.FetchRangeCompleteEvent e);

    void onUpdateItemComplete(SipRemoteSync sync, RemoteSyncEvents.UpdateItemCompleteEvent e);

    void onConversationUpdated(SipRemoteSync sync, RemoteSyncEvents.ConversationUpdatedEvent e);

    void onMessageCount(SipRemoteSync sync, RemoteSyncEvents.MessageCountEvent e);

    void onTimestampDelta(SipRemoteSync sync, RemoteSyncEvents.TimestampDeltaEvent e);

    class SipRemoteSyncAdapter implements SipRemoteSyncHandler {
        @Override public void onConnectionState(SipRemoteSync sync, RemoteSyncEvents.ConnectionStateEvent e) {}
        @Override public void onError(SipRemoteSync sync, RemoteSyncEvents.OnErrorEvent e) {}
        @Override public void onSetAccounts(SipRemoteSync sync, RemoteSyncEvents.SetAccountsEvent e) {}
        @Override public void onSyncItemsComplete(SipRemoteSync sync, RemoteSyncEvents.SyncItemsCompleteEvent e) {}
        @Override public void onNotificationUpdate(SipRemoteSync sync, RemoteSyncEvents.NotificationUpdateEvent e) {}
        @Override public void onFetchConversationComplete(SipRemoteSync sync, RemoteSyncEvents.FetchConversationsCompleteEvent e) {}
        @Override public void onFetchRangeComplete(SipRemoteSync sync, RemoteSyncEvents.FetchRangeCompleteEvent e) {}
        @Override public void onUpdateItemComplete(SipRemoteSync sync, RemoteSyncEvents.UpdateItemCompleteEvent e) {}
        @Override public void onConversationUpdated(SipRemoteSync sync, RemoteSyncEvents.ConversationUpdatedEvent e) {}
        @Override public void onMessageCount(SipRemoteSync sync, RemoteSyncEvents.MessageCountEvent e) {}
        @Override public void onTimestampDelta(SipRemoteSync sync, RemoteSyncEvents.TimestampDeltaEvent e) {}
    }
}
