package com.lanvino.common.controller.remotesync;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData;
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData;

import java.util.ArrayList;
import java.util.List;

/**
 * Contract for driving remote sync of messages and conversations; results arrive through the
 * connection observer callbacks, not as return values.
 */
public interface IRemoteSync
{
    /**
     * Perform MessageCount in sip remote sync.
     * This triggers count call back.
     * @param account selected account.
     */
    void getMessageCount(Account account);

    /**
     * Perform FetchConversation in sip remote sync.
     * This triggers onFetchConversationComplete call back.
     * @param id range id.
     */
    void fetchConversations(int id);

    /**
     * Perform FetchConversation in sip remote sync.
     * This triggers onFetchConversationComplete call back.
     * @param rangeIds array of range id.
     */
    void fetchConversations(ArrayList<ImConversationData> rangeIds);

    /**
     * Perform FetchRangeRevision in sip remote sync.
     * This triggers onFetchRangeComplete call back.
     * @param rangeId Id of range.
     * @param revisionStart start revision.
     * @param revisionEnd end revision.
     */
    void fetchRangeRevision(long rangeId, int revisionStart, int revisionEnd);

    /**
     * Add/update message in sip remote sync.
     * Update message issue update range and update conversation
     * @param message Instant Message.
     */
    void updateMessage(@Nullable InstantMessageData message);

    /**
     * Add/update conversation in sip remote sync.
     * Update conversation issue update range
     * @param conversation Conversation.
     */
    void updateImConversation(@Nullable ImConversationData conversation);

    /**
     * Sync newly added message.
     * @param message Instant Message.
     */
    void syncNewMessage(@Nullable InstantMessageData message);

    /**
     * Sync newly added messages.
     * @param messages list of messages.
     */
    void syncNewMessages(@NonNull List<InstantMessageData> messages);

    /**
     * Getter, return connection status with remote sync server.
     */
    boolean isLoggedIn();

    /**
     * @param shouldNotify tell the observers when no account takes part in remote sync
     * @return true when an SMS API or active syncable XMPP account exists
     */
    boolean checkSyncAccounts(boolean shouldNotify);
}
