package com.lanvino.common.controller.im;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.im.roomdb.ChatRoomRepo;
import com.lanvino.common.controller.im.roomdb.ChatRoomRepoImpl;
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData;
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData;
import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The IM conversations and messages of the current settings owner, kept in ImLocalStorage. Every
 * change is told to the IImDataObservers (attached for the whole process) and on the Rx streams,
 * on the thread that made it. A message added for a remote key whose conversation does not exist
 * yet waits until that conversation is added.
 */
public class ImData implements IImData, ISettingsOwnerObserver, IImLocalStorageObserver {

	private static final String TAG = "ImData";
	private static final String PREFS = "imdata_conversion";
	private static final String KEY_CONVERSATIONS_CONVERTED = "conversations_converted";
	private static final String KEY_MESSAGES_CONVERTED = "messages_converted";

	/** Conversation types counted as IM, SMS and collaboration, for the counters. */
	private static final String IM_TYPES = "(1, 2, 11, 12, 14)";
	private static final String SMS_TYPES = "(3, 4, 13)";
	private static final String COLLAB_TYPES = "(14)";
	private static final String UNREAD = "read = 0 AND deleted = 0";

	private static final SyncObservableDelegate<IImDataObserver> sObservers = new SyncObservableDelegate<>();

	private final Context mContext;
	private final Settings mSettings;
	private final ImLocalStorage mStorage;
	private final ChatRoomRepo mChatRoomRepo;
	private final Object mLock = new Object();
	/** Messages added for a remote key before its conversation, by remote key. */
	private final Map<String, List<InstantMessageData>> mPendingMessages = new HashMap<>();
	private final Map<Long, Integer> mRemoteSyncUnreadCounts = new ConcurrentHashMap<>();
	private volatile Set<String> mSyncableAccounts = Collections.emptySet();
	private volatile InstantMessageData mLastAddedMessage;
	private RemoteStorageImDataObserver mRemoteStorageObserver;
	private volatile IImRemoteStorage mRemoteStorage;

	private final Subject<Object> mOnDataChanged = PublishSubject.create().toSerialized();
	private final Subject<List<InstantMessageData>> mOnMessagesRead = PublishSubject.<List<InstantMessageData>>create().toSerialized();
	private final Subject<Integer> mOnMessagesMarkedRead = PublishSubject.<Integer>create().toSerialized();
	private final Subject<List<InstantMessageData>> mOnCounterChanged = PublishSubject.<List<InstantMessageData>>create().toSerialized();
	private final Subject<List<InstantMessageData>> mOnListMessagesAdded = PublishSubject.<List<InstantMessageData>>create().toSerialized();
	private final Subject<List<InstantMessageData>> mOnListMessagesRemoved = PublishSubject.<List<InstantMessageData>>create().toSerialized();
	private final Subject<List<InstantMessageData>> mOnListMessagesUpdated = PublishSubject.<List<InstantMessageData>>create().toSerialized();
	private final Subject<ImConversationData> mOnConversationAdded = PublishSubject.<ImConversationData>create().toSerialized();
	private final Subject<ImConversationData> mOnConversationRemoved = PublishSubject.<ImConversationData>create().toSerialized();
	private final Subject<ImConversationData> mOnConversationUpdated = PublishSubject.<ImConversationData>create().toSerialized();
	private final Subject<Long> mOnMessageUpdated = PublishSubject.<Long>create().toSerialized();
	private final Subject<InstantMessageData> mOnMessageAdded = PublishSubject.<InstantMessageData>create().toSerialized();
	private final Subject<InstantMessageData> mOnMessageRemoved = PublishSubject.<InstantMessageData>create().toSerialized();
	private final Subject<ArrayList<ImConversationData>> mOnListConversationsAdded = PublishSubject.<ArrayList<ImConversationData>>create().toSerialized();
	private final Subject<List<ImConversationData>> mOnListConversationsUpdated = PublishSubject.<List<ImConversationData>>create().toSerialized();
	private final Subject<HashMap<Long, ImConversationData>> mOnBulkConversationsAdded = PublishSubject.<HashMap<Long, ImConversationData>>create().toSerialized();
	private final Subject<HashMap<Long, InstantMessageData>> mOnBulkMessagesAdded = PublishSubject.<HashMap<Long, InstantMessageData>>create().toSerialized();

	public ImData(@NonNull Context context, @NonNull Settings settings) {
		mContext = context;
		mSettings = settings;
		String owner = settings.getOwner();
		mStorage = new ImLocalStorage(context, owner);
		mStorage.attachObserver(this);
		mChatRoomRepo = new ChatRoomRepoImpl(context, owner == null ? "" : owner);
		settings.attachWeakOwnerObserver(this);
	}

	public static void attachObserver(IImDataObserver observer) {
		sObservers.attachWeakObserver(observer);
	}

	public static void detachObserver(IImDataObserver observer) {
		sObservers.detachObserver(observer);
	}

	private static void notifyObservers(INotificationAction<IImDataObserver> action) {
		sObservers.notifyObservers(action);
	}

	public void destroy() {
		mSettings.detachOwnerObserver(this);
		mStorage.detachObserver(this);
		synchronized (this) {
			if (mRemoteStorageObserver != null) {
				mRemoteStorageObserver.destroy();
				mRemoteStorageObserver = null;
			}
		}
		mChatRoomRepo.destroy();
		mStorage.close();
	}

	//region owner
	@Override
	public void onOwnerChanged() {
		String owner = mSettings.getOwner();
		Log.d(TAG, "onOwnerChanged");
		mStorage.changeOwner(owner);
		mChatRoomRepo.changeOwner(owner == null ? "" : owner);
	}

	@Override
	public void onStorageReopened(String owner) {
		synchronized (mLock) {
			mPendingMessages.clear();
			mLastAddedMessage = null;
		}
		mRemoteSyncUnreadCounts.clear();
		notifyObservers(IImDataObserver::onOwnerIsChanged);
		dataChanged();
	}
	//endregion

	//region conversations
	@Override
	public void addConversation(@NonNull ImConversationData conversationData) {
		List<InstantMessageData> waiting;
		synchronized (mLock) {
			if (!insertConversation(conversationData)) {
				return;
			}
			waiting = mPendingMessages.remove(conversationData.getRemoteKey());
		}
		mOnConversationAdded.onNext(conversationData);
		notifyObservers(observer -> observer.onConversationAdded(conversationData));
		dataChanged();
		if (waiting != null) {
			for (InstantMessageData message : waiting) {
				message.setConversationId(conversationData.getId());
			}
			addMessages(waiting);
		}
	}

	@Override
	public void addConversations(@NonNull List<ImConversationData> conversationList) {
		ArrayList<ImConversationData> added = new ArrayList<>();
		HashMap<Long, ImConversationData> byId = new HashMap<>();
		List<InstantMessageData> waiting = new ArrayList<>();
		synchronized (mLock) {
			for (ImConversationData conversation : conversationList) {
				if (insertConversation(conversation)) {
					added.add(conversation);
					byId.put(conversation.getId(), conversation);
					List<InstantMessageData> messages = mPendingMessages.remove(conversation.getRemoteKey());
					if (messages != null) {
						for (InstantMessageData message : messages) {
							message.setConversationId(conversation.getId());
						}
						waiting.addAll(messages);
					}
				}
			}
		}
		if (added.isEmpty()) {
			return;
		}
		mOnListConversationsAdded.onNext(added);
		mOnBulkConversationsAdded.onNext(byId);
		notifyObservers(observer -> observer.onBulkConversationsAdded(byId));
		dataChanged();
		if (!waiting.isEmpty()) {
			addMessages(waiting);
		}
	}

	/**
	 * Stores the conversation unless one with its remote key and type exists; then the given one
	 * takes the stored one's id and nothing is added.
	 */
	private boolean insertConversation(ImConversationData conversation) {
		ImConversationData existing = getConversationByRemoteKeyAndType(conversation.getRemoteKey(), conversation.getType());
		if (existing != null) {
			conversation.setId(existing.getId());
			return false;
		}
		conversation.setId(mStorage.insert(conversation));
		markSyncable(conversation);
		return true;
	}

	@Override
	public void removeConversation(@NonNull ImConversationData conversationData) {
		mStorage.delete(conversationData);
		mRemoteSyncUnreadCounts.remove(conversationData.getId());
		mOnConversationRemoved.onNext(conversationData);
		notifyObservers(observer -> observer.onConversationRemoved(conversationData));
		counterChanged(Collections.emptyList());
		dataChanged();
	}

	@Override
	public void updateConversation(@NonNull ImConversationData conversationData) {
		mStorage.update(conversationData);
		markSyncable(conversationData);
		mOnConversationUpdated.onNext(conversationData);
		mOnListConversationsUpdated.onNext(Collections.singletonList(conversationData));
		notifyObservers(observer -> observer.onConversationUpdated(conversationData.getId()));
		dataChanged();
	}

	@Override
	public ImConversationData getConversationById(long messageConversationId) {
		return first(conversations("_id = ?", ImLocalStorage.args(messageConversationId), null, null));
	}

	@Override
	public ImConversationData getConversationByRemoteKeyAndType(String address, int type) {
		if (address == null) {
			return null;
		}
		return first(conversations("remote_key = ? AND type = ?", ImLocalStorage.args(address, type), null, "1"));
	}

	@Override
	public ImConversationData getConversationByParticipants(String key) {
		if (key == null) {
			return null;
		}
		return first(conversations("participants = ?", ImLocalStorage.args(key), "mod_time DESC", "1"));
	}

	@Override
	public List<ImConversationData> getAllConversations() {
		return conversations(null, null, null, null);
	}

	@Override
	public List<ImConversationData> getAllConversationsByModTime() {
		return conversations(null, null, "mod_time DESC", null);
	}

	@Override
	public List<ImConversationData> getAllImConversationsByModTime() {
		return conversations("type IN " + IM_TYPES, null, "mod_time DESC", null);
	}

	/**
	 * The IM conversations from the given position on; the remote storage, when there is one, is
	 * asked for that page too, and what it brings is added as it arrives.
	 */
	@Override
	public List<ImConversationData> getAllImConversationsByModTime(int offset) {
		IImRemoteStorage remoteStorage = mRemoteStorage;
		if (remoteStorage != null) {
			remoteStorage.fetchConversations(offset);
		}
		return conversations("type IN " + IM_TYPES, null, "mod_time DESC", Math.max(0, offset) + "," + Integer.MAX_VALUE);
	}

	@Override
	public List<ImConversationData> getAllSmsConversationsByModTime() {
		return conversations("type IN " + SMS_TYPES, null, "mod_time DESC", null);
	}

	@Override
	public List<ImConversationData> getAllGroupChatConversations(String accountId) {
		return conversations("account_id = ? AND type IN (11, 12, 13, 14)", ImLocalStorage.args(accountId), "mod_time DESC", null);
	}
	//endregion

	//region messages
	@Override
	public void addMessage(@NonNull InstantMessageData messageData) {
		insertMessage(messageData);
		mLastAddedMessage = messageData;
		mOnMessageAdded.onNext(messageData);
		mOnListMessagesAdded.onNext(Collections.singletonList(messageData));
		notifyObservers(observer -> observer.onMessageAdded(messageData.getConversationId(), messageData));
		if (!messageData.isRead()) {
			counterChanged(Collections.singletonList(messageData));
		}
		dataChanged();
	}

	/**
	 * A message without a conversation (id -1) goes to the newest conversation whose remote key is
	 * imId, or waits for that conversation to be added.
	 */
	@Override
	public void addMessage(@NonNull InstantMessageData messageData, String imId) {
		if (messageData.getConversationId() == -1L && !resolveConversation(messageData, imId)) {
			return;
		}
		addMessage(messageData);
	}

	@Override
	public void addMessages(@NonNull List<InstantMessageData> messageDataList) {
		if (messageDataList.isEmpty()) {
			return;
		}
		HashMap<Long, InstantMessageData> byId = new HashMap<>();
		List<InstantMessageData> unread = new ArrayList<>();
		for (InstantMessageData message : messageDataList) {
			insertMessage(message);
			byId.put(message.getId(), message);
			if (!message.isRead()) {
				unread.add(message);
			}
		}
		mLastAddedMessage = messageDataList.get(messageDataList.size() - 1);
		mOnListMessagesAdded.onNext(new ArrayList<>(messageDataList));
		mOnBulkMessagesAdded.onNext(byId);
		notifyObservers(observer -> observer.onBulkMessagesAdded(byId));
		if (!unread.isEmpty()) {
			counterChanged(unread);
		}
		dataChanged();
	}

	@Override
	public void addMessages(@NonNull List<InstantMessageData> messageDataList, String imId) {
		List<InstantMessageData> ready = new ArrayList<>();
		for (InstantMessageData message : messageDataList) {
			if (message.getConversationId() != -1L || resolveConversation(message, imId)) {
				ready.add(message);
			}
		}
		addMessages(ready);
	}

	/** True when the message now has its conversation; false when it waits for it. */
	private boolean resolveConversation(InstantMessageData message, String remoteKey) {
		synchronized (mLock) {
			ImConversationData conversation = remoteKey == null ? null
					: first(conversations("remote_key = ?", ImLocalStorage.args(remoteKey), "_id DESC", "1"));
			if (conversation != null) {
				message.setConversationId(conversation.getId());
				return true;
			}
			Log.d(TAG, "Message waits for its conversation");
			List<InstantMessageData> waiting = mPendingMessages.get(remoteKey);
			if (waiting == null) {
				waiting = new ArrayList<>();
				mPendingMessages.put(remoteKey, waiting);
			}
			waiting.add(message);
			return false;
		}
	}

	/** Stores the message and moves its conversation's modification time up to it. */
	private void insertMessage(InstantMessageData message) {
		message.setId(mStorage.insert(message));
		ImConversationData conversation = getConversationById(message.getConversationId());
		if (conversation != null) {
			message.setSyncMe(message.syncMe() && conversation.syncMe());
			if (conversation.getModTime() < message.getModTime()) {
				conversation.setModTime(message.getModTime());
				mStorage.update(conversation);
			}
		}
	}

	@Override
	public void removeMessage(@NonNull InstantMessageData messageData) {
		mStorage.delete(messageData);
		markSyncable(Collections.singletonList(messageData));
		mOnMessageRemoved.onNext(messageData);
		mOnListMessagesRemoved.onNext(Collections.singletonList(messageData));
		notifyObservers(observer -> observer.onMessageRemoved(messageData));
		counterChanged(Collections.singletonList(messageData));
		dataChanged();
	}

	@Override
	public void removeBulkMessages(@NonNull List<InstantMessageData> messages) {
		if (messages.isEmpty()) {
			return;
		}
		for (InstantMessageData message : messages) {
			mStorage.delete(message);
		}
		markSyncable(messages);
		List<InstantMessageData> removed = new ArrayList<>(messages);
		mOnListMessagesRemoved.onNext(removed);
		notifyObservers(observer -> observer.onBulkMessagesRemoved(removed));
		counterChanged(removed);
		dataChanged();
	}

	@Override
	public void updateMessage(@NonNull InstantMessageData messageData) {
		mStorage.update(messageData);
		markSyncable(Collections.singletonList(messageData));
		mOnMessageUpdated.onNext(messageData.getId());
		mOnListMessagesUpdated.onNext(Collections.singletonList(messageData));
		notifyObservers(observer -> observer.onMessageUpdated(messageData));
		dataChanged();
	}

	@Override
	public void updateMessages(@NonNull List<InstantMessageData> messageDataList) {
		if (messageDataList.isEmpty()) {
			return;
		}
		for (InstantMessageData message : messageDataList) {
			mStorage.update(message);
		}
		markSyncable(messageDataList);
		List<InstantMessageData> updated = new ArrayList<>(messageDataList);
		mOnListMessagesUpdated.onNext(updated);
		notifyObservers(observer -> observer.onMessagesUpdated(updated));
		dataChanged();
	}

	/**
	 * Incoming messages become read (status 11); the others only get the read flag.
	 */
	@Override
	public void markMessagesRead(@NonNull List<InstantMessageData> messageDataList) {
		List<InstantMessageData> read = new ArrayList<>();
		for (InstantMessageData message : messageDataList) {
			if (message.isRead()) {
				continue;
			}
			message.setRead(true);
			if (message.getStatus() == 10 || message.getStatus() == 12) {
				message.setStatus(11);
			}
			mStorage.update(message);
			read.add(message);
		}
		if (read.isEmpty()) {
			return;
		}
		markSyncable(read);
		mOnMessagesRead.onNext(read);
		mOnMessagesMarkedRead.onNext(read.size());
		notifyObservers(observer -> observer.onMessagesRead(read));
		notifyObservers(observer -> observer.onMessagesMarkedRead(read.size()));
		counterChanged(read);
		dataChanged();
	}

	@Override
	public void markMessagesRead(long conversationId) {
		markMessagesRead(getUnreadMessagesForConversation(conversationId));
	}

	@Override
	public void markMessagesRead(ImConversationData conversationData) {
		markMessagesRead(conversationData.getId());
		notifyObservers(observer -> observer.onConversationMarkedRead(conversationData));
	}

	@Override
	public InstantMessageData getLastItemForConversation(long conversationId) {
		return first(messages("conversation_id = ?", ImLocalStorage.args(conversationId), "time DESC, _id DESC", "1"));
	}

	@Override
	public InstantMessageData getLastMessageForConversation(long conversationId) {
		return first(messages("conversation_id = ? AND deleted = 0", ImLocalStorage.args(conversationId), "time DESC, _id DESC", "1"));
	}

	@Override
	public InstantMessageData getLastAddedMessage() {
		return mLastAddedMessage;
	}

	@Override
	public InstantMessageData getMessageById(long messageId) {
		return first(messages("_id = ?", ImLocalStorage.args(messageId), null, null));
	}

	@Override
	public InstantMessageData getMessageByExternalId(String externalId) {
		if (externalId == null) {
			return null;
		}
		return first(messages("external_id = ?", ImLocalStorage.args(externalId), "_id DESC", "1"));
	}

	@Override
	public List<InstantMessageData> getAllMessagesForConversation(long conversationId) {
		return messages("conversation_id = ?", ImLocalStorage.args(conversationId), "time ASC, _id ASC", null);
	}

	/** The newest max messages, oldest first. */
	@Override
	public List<InstantMessageData> getLastNMessageForConversation(long conversationId, int max) {
		List<InstantMessageData> result = messages("conversation_id = ?", ImLocalStorage.args(conversationId), "time DESC, _id DESC", String.valueOf(max));
		Collections.reverse(result);
		return result;
	}

	/** The message's place in its conversation, oldest first, counting from 0. */
	@Override
	public int getMessagePositionForConversation(long messageConversationId, InstantMessageData lastMessage) {
		return mStorage.count(InstantMessageData.TABLE, "conversation_id = ? AND (time < ? OR (time = ? AND _id < ?))",
				ImLocalStorage.args(messageConversationId, lastMessage.getTime(), lastMessage.getTime(), lastMessage.getId()));
	}

	/**
	 * A page of the conversation, newest first: itemCount messages after the offset newest ones.
	 * When storage has fewer, the remote storage (when there is one) is asked for that range.
	 */
	@Override
	public List<InstantMessageData> getNMessageWithOffsetForConversation(long conversationId, int offset, int itemCount) {
		List<InstantMessageData> result = messages("conversation_id = ?", ImLocalStorage.args(conversationId), "time DESC, _id DESC",
				Math.max(0, offset) + "," + itemCount);
		IImRemoteStorage remoteStorage = mRemoteStorage;
		if (result.size() < itemCount && remoteStorage != null) {
			remoteStorage.fetchRangeRevision(conversationId, offset, itemCount);
		}
		return result;
	}

	@Override
	public List<InstantMessageData> getUnreadMessagesForConversation(long conversationId) {
		return messages("conversation_id = ? AND " + UNREAD, ImLocalStorage.args(conversationId), "time ASC", null);
	}

	@Override
	public List<InstantMessageData> getUnreadMessages() {
		return messages(UNREAD, null, "time ASC", null);
	}

	@Override
	public List<InstantMessageData> getUnreadIMs() {
		return messages(UNREAD + " AND conversation_id IN (SELECT _id FROM " + ImConversationData.TABLE + " WHERE type IN " + IM_TYPES + ")", null, "time ASC", null);
	}

	@Override
	public List<InstantMessageData> getUnreadSMSs() {
		return messages(UNREAD + " AND conversation_id IN (SELECT _id FROM " + ImConversationData.TABLE + " WHERE type IN " + SMS_TYPES + ")", null, "time ASC", null);
	}

	@Override
	public Single<List<InstantMessageData>> getUnreadMessagesRx() {
		return Single.fromCallable(this::getUnreadMessages);
	}

	/** Unread messages whose notification is still up: status 10. */
	@Override
	public Single<List<InstantMessageData>> getUnreadNotSwipedMessagesRx() {
		return Single.fromCallable(() -> messages(UNREAD + " AND status = 10", null, "time ASC", null));
	}

	@Override
	public Single<Integer> getTotalNumberOfMessages() {
		return Single.fromCallable(() -> mStorage.count(InstantMessageData.TABLE, null, null));
	}

	/** Transfers not yet at 100 %. */
	@Override
	public List<InstantMessageData> getUnfinishedFileTransfers() {
		return messages("(status & 65280) != 0 AND file_transfer_state < 100 AND deleted = 0", null, "time ASC", null);
	}

	@Override
	public void onComposing(long id, boolean composing) {
		notifyObservers(observer -> observer.onComposingEvent(id, composing));
	}
	//endregion

	//region counters
	@Override
	public int getNumberOfUnreadCollabMessages() {
		return countUnreadIn(COLLAB_TYPES);
	}

	@Override
	public int getNumberOfUnreadIMs() {
		return countUnreadIn(IM_TYPES);
	}

	@Override
	public int getNumberOfUnreadSMSs() {
		return countUnreadIn(SMS_TYPES);
	}

	@Override
	public int getNumberOfUnreadMessages() {
		return mStorage.count(InstantMessageData.TABLE, UNREAD, null);
	}

	@Override
	public int getNumberOfUnreadMessagesForConversation(long conversationId) {
		return mStorage.count(InstantMessageData.TABLE, "conversation_id = ? AND " + UNREAD, ImLocalStorage.args(conversationId));
	}

	private int countUnreadIn(String types) {
		return mStorage.count(InstantMessageData.TABLE,
				UNREAD + " AND conversation_id IN (SELECT _id FROM " + ImConversationData.TABLE + " WHERE type IN " + types + ")", null);
	}
	//endregion

	//region conversion
	private SharedPreferences conversionPrefs() {
		String owner = mSettings.getOwner();
		return mContext.getSharedPreferences(PREFS + (owner == null ? "" : owner), Context.MODE_PRIVATE);
	}

	@Override
	public boolean areConversationsConverted() {
		return conversionPrefs().getBoolean(KEY_CONVERSATIONS_CONVERTED, false);
	}

	@Override
	public boolean areMessagesConverted() {
		return conversionPrefs().getBoolean(KEY_MESSAGES_CONVERTED, false);
	}

	@Override
	public void conversationsConverted() {
		conversionPrefs().edit().putBoolean(KEY_CONVERSATIONS_CONVERTED, true).apply();
	}

	@Override
	public void messagesConverted() {
		conversionPrefs().edit().putBoolean(KEY_MESSAGES_CONVERTED, true).apply();
	}

	/** Starts the one-time conversion again: neither conversations nor messages count as converted. */
	@Override
	public void setupConvert() {
		conversionPrefs().edit().putBoolean(KEY_CONVERSATIONS_CONVERTED, false).putBoolean(KEY_MESSAGES_CONVERTED, false).apply();
	}
	//endregion

	//region remote sync
	/**
	 * Hands local changes to the remote storage from now on (null: to none).
	 */
	@Override
	public synchronized void setRemoteStorage(IImRemoteStorage imStorage) {
		if (mRemoteStorageObserver != null) {
			mRemoteStorageObserver.destroy();
			mRemoteStorageObserver = null;
		}
		mRemoteStorage = imStorage;
		if (imStorage != null) {
			mRemoteStorageObserver = new RemoteStorageImDataObserver(this, imStorage);
		}
	}

	/**
	 * @param newSyncableAccounts the synced accounts, each as "TYPE|user@domain"
	 */
	@Override
	public void updateSyncableAccounts(Set<String> newSyncableAccounts) {
		mSyncableAccounts = new HashSet<>(newSyncableAccounts);
	}

	@Override
	public Integer getRemoteSyncUnreadMessagesCount(long conversationId) {
		Integer count = mRemoteSyncUnreadCounts.get(conversationId);
		return count == null ? 0 : count;
	}

	@Override
	public void setRemoteSyncUnreadMessagesCount(long conversationId, int unreadMessagesCount) {
		mRemoteSyncUnreadCounts.put(conversationId, unreadMessagesCount);
	}

	/** One-to-one XMPP and SMS API conversations of a synced account go to remote sync. */
	private void markSyncable(ImConversationData conversation) {
		boolean syncable = !conversation.isGroupChat() && (conversation.getType() == 1 || conversation.getType() == 4)
				&& mSyncableAccounts.contains(ImpsUtils.getAccountTypeFromConversationType(conversation.getType()) + "|" + conversation.getAccountId());
		conversation.setSyncMe(conversation.syncMe() && syncable);
	}

	private void markSyncable(List<InstantMessageData> messages) {
		Map<Long, Boolean> byConversation = new HashMap<>();
		for (InstantMessageData message : messages) {
			Boolean syncable = byConversation.get(message.getConversationId());
			if (syncable == null) {
				ImConversationData conversation = getConversationById(message.getConversationId());
				syncable = conversation != null && conversation.syncMe();
				byConversation.put(message.getConversationId(), syncable);
			}
			message.setSyncMe(message.syncMe() && syncable);
		}
	}
	//endregion

	//region streams
	private void dataChanged() {
		mOnDataChanged.onNext(Boolean.TRUE);
	}

	private void counterChanged(List<InstantMessageData> messages) {
		mOnCounterChanged.onNext(messages);
		notifyObservers(IImDataObserver::onCounterUpdated);
	}

	@Override
	public Observable<Object> getObservableOnDataChanged() { return mOnDataChanged; }

	@Override
	public Observable<List<InstantMessageData>> getObservableOnMessagesRead() { return mOnMessagesRead; }

	@Override
	public Observable<Integer> getObservableOnMessagesMarkedRead() { return mOnMessagesMarkedRead; }

	@Override
	public Observable<List<InstantMessageData>> getObservableOnCounterChanged() { return mOnCounterChanged; }

	@Override
	public Observable<List<InstantMessageData>> getObservableOnListMessagesAdded() { return mOnListMessagesAdded; }

	@Override
	public Observable<List<InstantMessageData>> getObservableOnListMessagesRemoved() { return mOnListMessagesRemoved; }

	@Override
	public Observable<List<InstantMessageData>> getObservableOnListMessageUpdated() { return mOnListMessagesUpdated; }

	@Override
	public Observable<ImConversationData> getObservableOnConversationAdded() { return mOnConversationAdded; }

	@Override
	public Observable<ImConversationData> getObservableOnConversationRemove() { return mOnConversationRemoved; }

	@Override
	public Observable<ImConversationData> getObservableOnConversationUpdated() { return mOnConversationUpdated; }

	@Override
	public Observable<Long> getObservableOnMessageUpdated() { return mOnMessageUpdated; }

	@Override
	public Observable<InstantMessageData> getObservableOnMessageAdded() { return mOnMessageAdded; }

	@Override
	public Observable<InstantMessageData> getObservableOnMessageRemoved() { return mOnMessageRemoved; }

	@Override
	public Observable<ArrayList<ImConversationData>> getObservableOnListConversationsAdded() { return mOnListConversationsAdded; }

	@Override
	public Observable<List<ImConversationData>> getObservableOnListConversationsUpdated() { return mOnListConversationsUpdated; }

	@Override
	public Observable<HashMap<Long, ImConversationData>> getObservableOnBulkConversationsAdded() { return mOnBulkConversationsAdded; }

	@Override
	public Observable<HashMap<Long, InstantMessageData>> getObservableOnBulkMessagesAdded() { return mOnBulkMessagesAdded; }

	@Override
	public ChatRoomRepo getChatRoomRepo() {
		return mChatRoomRepo;
	}
	//endregion

	//region storage reads
	private List<ImConversationData> conversations(@Nullable String where, @Nullable String[] args, @Nullable String orderBy, @Nullable String limit) {
		List<ImConversationData> result = mStorage.conversations(where, args, orderBy, limit);
		for (ImConversationData conversation : result) {
			markSyncable(conversation);
		}
		return result;
	}

	private List<InstantMessageData> messages(@Nullable String where, @Nullable String[] args, @Nullable String orderBy, @Nullable String limit) {
		List<InstantMessageData> result = mStorage.messages(where, args, orderBy, limit);
		markSyncable(result);
		return result;
	}

	@Nullable
	private static <T> T first(List<T> list) {
		return list.isEmpty() ? null : list.get(0);
	}
	//endregion
}
