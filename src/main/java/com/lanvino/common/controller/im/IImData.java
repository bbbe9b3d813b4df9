/*
 * Store contract for IM conversations and messages. Writes add, remove, update or mark messages
 * read, singly or in lists, and some writes carry an extra imId string. Reads return unread
 * counts, single items by id or external id, and message pages per conversation. Changes are
 * published as RxJava Observables of single items, lists and id-keyed maps. Separate flags record
 * whether conversations and messages have been converted, and setupConvert, a chat room repository
 * and a remote storage hook are also provided.
 */
package com.lanvino.common.controller.im;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.im.roomdb.ChatRoomRepo;
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData;
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public interface IImData {

	void addConversation(@NonNull ImConversationData conversationData);
	void addConversations(@NonNull List<ImConversationData> conversationList);
	void addMessage(@NonNull InstantMessageData messageData);
	/**
	 * Overloads that take an extra imId string alongside the message or list.
	 */
	void addMessage(@NonNull InstantMessageData messageData, String imId);
	void addMessages(@NonNull List<InstantMessageData> messageDataList);
	void addMessages(@NonNull List<InstantMessageData> messageDataList, String imId);
	void removeConversation(@NonNull ImConversationData conversationData);
	void removeMessage(@NonNull InstantMessageData messageData);
	void removeBulkMessages(@NonNull List<InstantMessageData> messages);
	void updateConversation(@NonNull ImConversationData conversationData);
	void updateMessage(@NonNull InstantMessageData messageData);
	void updateMessages(@NonNull List<InstantMessageData> messageDataList);
	/**
	 * Conversations can be marked read by a message list, by a conversation id or by a
	 * conversation object.
	 */
	void markMessagesRead(@NonNull List<InstantMessageData> messageDataList);
	void markMessagesRead(long conversationId);
	void markMessagesRead(ImConversationData conversationData);

	/**
	 * Each query is paired with a setter below, one for conversations and one for messages.
	 */
	boolean areConversationsConverted();
	boolean areMessagesConverted();

	void conversationsConverted();
	void messagesConverted();

	void setRemoteStorage(IImRemoteStorage imStorage);

	/**
	 * Unread counts are split into collaboration messages, IMs and SMSs, with totals overall and
	 * per conversation.
	 */
	int getNumberOfUnreadCollabMessages();
	int getNumberOfUnreadIMs();
	int getNumberOfUnreadSMSs();
	int getNumberOfUnreadMessages();
	int getNumberOfUnreadMessagesForConversation(long conversationId);
	
	InstantMessageData getLastItemForConversation(long conversationId);
	InstantMessageData getLastMessageForConversation(long conversationId);
	InstantMessageData getLastAddedMessage();
	
	ImConversationData getConversationById(long messageConversationId);
	InstantMessageData getMessageById(long messageId);
	InstantMessageData getMessageByExternalId(String externalId);

	List<InstantMessageData> getAllMessagesForConversation(long conversationId);
	/**
	 * Paged reads. getLastNMessageForConversation takes a maximum count, while
	 * getNMessageWithOffsetForConversation takes an offset and an item count, and
	 * getMessagePositionForConversation returns an int position for a message.
	 */
	List<InstantMessageData> getLastNMessageForConversation(long conversationId, int max);
	int getMessagePositionForConversation(long messageConversationId, InstantMessageData lastMessage);
	List<InstantMessageData> getNMessageWithOffsetForConversation(long conversationId, int offset, int itemCount);
	List<InstantMessageData> getUnreadMessagesForConversation(long conversationId);
	List<InstantMessageData> getUnreadMessages();
	List<InstantMessageData> getUnreadIMs();
	List<InstantMessageData> getUnreadSMSs();
	/**
	 * Rx variants return their lists through a Single instead of directly.
	 */
	Single<List<InstantMessageData>> getUnreadMessagesRx();
	Single<List<InstantMessageData>> getUnreadNotSwipedMessagesRx();

	Single<Integer> getTotalNumberOfMessages();

	List<InstantMessageData> getUnfinishedFileTransfers();

	List<ImConversationData> getAllConversations();
	List<ImConversationData> getAllConversationsByModTime();
	List<ImConversationData> getAllImConversationsByModTime();
	List<ImConversationData> getAllImConversationsByModTime(int offset);
	List<ImConversationData> getAllSmsConversationsByModTime();
	ImConversationData getConversationByRemoteKeyAndType(String address, int type);

	/**
	 * Change streams. Single-item, list and map forms exist side by side, and the bulk maps are
	 * keyed by Long ids.
	 */
	Observable<Object> getObservableOnDataChanged();
	void onComposing(long id, boolean composing);

	Observable<List<InstantMessageData>> getObservableOnMessagesRead();
	Observable<Integer> getObservableOnMessagesMarkedRead();

	Observable<List<InstantMessageData>> getObservableOnCounterChanged();
	Observable<List<InstantMessageData>> getObservableOnListMessagesAdded();
	Observable<List<InstantMessageData>> getObservableOnListMessagesRemoved();
	Observable<List<InstantMessageData>> getObservableOnListMessageUpdated();

	Observable<ImConversationData> getObservableOnConversationAdded();
	Observable<ImConversationData> getObservableOnConversationRemove();
    Observable<ImConversationData> getObservableOnConversationUpdated();
	Observable<Long> getObservableOnMessageUpdated();
	Observable<InstantMessageData> getObservableOnMessageAdded();
	Observable<InstantMessageData> getObservableOnMessageRemoved();

	Observable<ArrayList<ImConversationData>> getObservableOnListConversationsAdded();
	Observable<List<ImConversationData>> getObservableOnListConversationsUpdated();
	Observable<HashMap<Long, ImConversationData>> getObservableOnBulkConversationsAdded();
    Observable<HashMap<Long, InstantMessageData>> getObservableOnBulkMessagesAdded();
	ChatRoomRepo getChatRoomRepo();
    void setupConvert();

    /**
     * Takes the full new set of syncable account strings.
     */
    void updateSyncableAccounts(Set<String> newSyncableAccounts);

	/**
	 * Returns a boxed Integer, while the setter takes a primitive int for the same conversation
	 * id.
	 */
	Integer getRemoteSyncUnreadMessagesCount(long conversationId);

	void setRemoteSyncUnreadMessagesCount(long conversationId, int unreadMessagesCount);

	List<ImConversationData> getAllGroupChatConversations(String accountId);

	/**
	 * Looks up a conversation by a string key built from its participants.
	 */
	ImConversationData getConversationByParticipants(String key);
}
