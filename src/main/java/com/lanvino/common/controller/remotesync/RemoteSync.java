/*
 * Keeps local instant messages and conversations (IImData) in step with a remote sync service
 * through the SDK's SipRemoteSync connections, one per account type and sync server as keyed by
 * RemoteSyncUtil.createMapKey. Local changes come in through the IImRemoteStorage methods, which
 * convert them to RemoteSyncItem objects and send them. If not connected, they are queued on
 * RemoteSyncConnection's per-connection queue, and their ids are persisted in RemoteSyncStorage
 * pending lists until a completion callback removes them. Server events go the other way: SDK
 * callbacks convert items back to InstantMessageData and write them to IImData. An item with no
 * local conversation is parked in mMessagesWithoutConversation while a placeholder conversation is
 * added, and flushMessages attaches it once the conversation-added observables fire.
 * Connection-state events start the first fetch and replay queued and persisted work, and results
 * reach static observers through the fire helpers.
 */
package com.lanvino.common.controller.remotesync;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Pair;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.im.BuddyKeyUtils;
import com.lanvino.common.controller.im.IImData;
import com.lanvino.common.controller.im.IImRemoteStorage;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData;
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData;
import com.lanvino.common.controller.im.util.ImHelperKt;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.counterpath.sdk.SipRemoteSync;
import com.counterpath.sdk.SipRemoteSyncApi;
import com.counterpath.sdk.pb.Remotesync;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public class RemoteSync implements IAccountsCtrlObserver,
	IRemoteSync, IImRemoteStorage, IRemoteSyncConnectionObserver {

	private static final String TAG = "RemoteSync";

	/**
	 * The base controller; its accounts controller supplies the event interface and the observable
	 * this instance registers with.
	 */
	private IController mController;
	/**
	 * Holds the Rx subscriptions made in the constructor and in flushPendingList; destroyInstance
	 * disposes it, and by RxJava's rules anything added after that is disposed at once.
	 */
	private final CompositeDisposable mCompositeDisposable;
	/**
	 * Null until onStackManagerInitialized runs; onAccountsChanged and onChannelStateChanged hand
	 * it to handleConnection as it is, while handleAppInForeground checks it first.
	 */
	private SipRemoteSyncApi mRemoteSyncApi;
	/**
	 * Holds the "already started" flag for conversation fetches and the timers keyed by
	 * conversation remote key that block repeated range fetches.
	 */
	private final RemoteSyncUtil mRemoteSyncUtil;

	/**
	 * Messages from the server whose conversation did not exist yet, keyed by the buddy key that
	 * is also the placeholder conversation's remote key; one entry per key, so a second parked
	 * message for the same key replaces the first.
	 */
	private HashMap<String, InstantMessageData> mMessagesWithoutConversation = new HashMap<>();
	/**
	 * Ids of messages whose update was asked for before the server had given them a server id;
	 * onSyncItemsComplete replays updateMessage for them once the id arrives.
	 */
	private Set<Long> mQueueOfMessagesToUpdate = new HashSet<>();
	private Disposable mOnListConversationsAddedDisposable;
	
	private IAccountsCtrlActions mAccountsCtrl;
	
	/**
	 * Initialised with the field, so it is already set when the constructor body calls
	 * setRemoteStorage on it.
	 */
	private IImData mImData = Controllers.get().im.getImData();
	/**
	 * Volatile so the double-checked locking in getInstance never hands out a partly built
	 * instance.
	 */
	private static volatile RemoteSync mInstance;
	private Handler mHandler;
	/**
	 * Static, so observers can attach before an instance exists and stay attached across
	 * destroyInstance and a new getInstance.
	 */
	private static SyncObservableDelegate<IRemoteSyncObserver> observers = new SyncObservableDelegate<>();
	
	private static final Object mInitializerLock = new Object();
	
	/**
	 * Server clock offset from onTimestampDelta: added to local times when sending, subtracted
	 * from client timestamps when converting received items; zero until the first delta event.
	 */
	private long mClockDiff;

	/**
	 * Double-checked creation under mInitializerLock; the stack manager argument only matters on
	 * the call that builds the instance, and later calls return the existing one whatever is
	 * passed.
	 */
	public static RemoteSync getInstance(SipStackManager stackManager) {
		if (mInstance == null) {
			synchronized (mInitializerLock) {
				if (mInstance == null) {
					mInstance = new RemoteSync(Controllers.get().base, stackManager);
				}
			}
		}

		return mInstance;
	}

	protected IImData getImData() {
		return mImData;
	}
	
	public static void attachObserver(IRemoteSyncObserver observer) {
		observers.attachWeakObserver(observer);
	}
	
	public static void detachObserver(IRemoteSyncObserver observer) {
		observers.detachObserver(observer);
	}
	
	private void notifyObserver(INotificationAction<IRemoteSyncObserver> action) {
		observers.notifyObservers(action);
	}

	/**
	 * Order matters: the accounts observer and RemoteSyncUtil are set up first, then this
	 * registers as IImData's remote storage so local changes call back here, then the
	 * syncable-account list is pushed before any subscription can deliver data. Attaching to
	 * RemoteSyncConnection is the last step.
	 */
	private RemoteSync(IController controller, SipStackManager stackManager){
		mController = controller; 

		mRemoteSyncUtil = new RemoteSyncUtil();
		
		// A disabled feature is only logged; construction and all subscriptions still go ahead,
		// and the feature is checked again per request.
		if (!RemoteSyncUtil.checkFeature()) { 
			Log.d("RemoteSync", "feature disabled");
		}
		
		mAccountsCtrl = mController.getAccountsCtrl().getEvents();
		mController.getAccountsCtrl().getObservable().attachWeakObserver(this);
		mRemoteSyncUtil.initialize();
		mHandler = new Handler(Looper.getMainLooper());
		mImData.setRemoteStorage(this);
		
		updateSyncableAccounts();
		
		Log.d(TAG, "setImData");
		mCompositeDisposable = new CompositeDisposable();
		if (mOnListConversationsAddedDisposable != null) {
			mOnListConversationsAddedDisposable.dispose();
		}
		
		// Shared between the map step on the io scheduler and the subscriber, which debounce moves
		// to the computation scheduler, so every access is synchronized on the list itself.
		final ArrayList<ImConversationData> imConversationsTempList = new ArrayList<>();
		// Each emitted batch is filtered to conversations whose account is found and Registered
		// and added to the shared list; debounce then delivers only after 500 ms of quiet.
		// Example: batches at 0, 100 and 200 ms lead to one subscriber call at about 700 ms
		// carrying all three batches' registered conversations.
		mCompositeDisposable.add(mImData.getObservableOnListConversationsAdded()
				.subscribeOn(Schedulers.io())
				.observeOn(Schedulers.io())
				.map(imConversationsList -> {
					for (ImConversationData imConversationData : imConversationsList) {
						Log.d(TAG, "conversation id: " +imConversationData.getId());
						Account account = Controllers.get().accounts.getAccount(
								AccountsFilter.USER_AT_DOMAIN(imConversationData.getAccountId(),
										ImpsUtils.getAccountTypeFromConversationType(imConversationData.getType())));

						// Conversations of missing or unregistered accounts are dropped here and
						// are not retried by this pipeline.
						if(account != null && account.getState() == ERegistrationState.Registered){
							synchronized (imConversationsTempList) {
								imConversationsTempList.add(imConversationData);
							}
						}
					}
					// The same shared list object is returned for every batch, so the subscriber
					// must copy it rather than keep the reference.
					return imConversationsTempList;
				})
				.debounce(500, TimeUnit.MILLISECONDS, Schedulers.computation())
				.subscribe(list -> {
					Log.d(TAG, "list size: " + list.size());
					Log.d(TAG, "imConversationsTempList size: " + imConversationsTempList.size());
					// The fetch runs before the flush so that parked messages are attached only to
					// the conversations in this burst. The list is copied and cleared first so the
					// next burst starts empty.
					final ArrayList<ImConversationData> burst;
					synchronized (imConversationsTempList) {
						burst = new ArrayList<>(imConversationsTempList);
						imConversationsTempList.clear();
					}
					fetchConversations(burst);
					flushMessages(burst);
				}, throwable -> {
					// By Rx rules an error ends this subscription, so later conversation bursts
					// are no longer fetched or flushed.
					Log.e(TAG, "Throwable " + throwable.getMessage());
				})
		);

		// A placeholder conversation for a parked message comes alone (ImData.addConversation): the
		// message is flushed into it then.
		mCompositeDisposable.add(mImData.getObservableOnConversationAdded()
				.observeOn(Schedulers.io())
				.subscribe(conversation -> flushMessages(new ArrayList<>(Collections.singletonList(conversation))),
						throwable -> Log.e(TAG, "Throwable " + throwable.getMessage())));

		// RemoteSyncConnection's state stream, handled on the io scheduler; each emission carries
		// the RemoteSyncData whose state changed.
		mCompositeDisposable.add(RemoteSyncConnection.getInstance().getConnectionSubject()
				.subscribeOn(Schedulers.io())
				.observeOn(Schedulers.io())
				.subscribe(remoteSyncData -> {
					if (remoteSyncData.getState() == ERemoteSyncState.Connected) {
						fireOnConnected();

						// A full fetch from offset 0 starts only when no offset fetch is queued
						// for this connection; a queued one is replayed by flushPendingItems
						// instead. The queue is flushed before the persisted lists are replayed.
						if(RemoteSyncConnection.getInstance().getRemoteSyncQueue(remoteSyncData.remoteSync).getListOfFetchConversationsOffset().size() == 0) {
							fetchConversations(0);
						}
						RemoteSyncConnection.getInstance().getRemoteSyncQueue(remoteSyncData.remoteSync).flushPendingItems(RemoteSync.this);
						flushPendingList();
					}
					else if (remoteSyncData.getState() == ERemoteSyncState.Connecting) {

					}
					else if (remoteSyncData.getState() == ERemoteSyncState.Disconnected) {
						// Disconnected clears RemoteSyncUtil's runnables before telling observers;
						// Failed only tells them.
						mRemoteSyncUtil.removeAllRunnables();
						fireOnDisconnected();
					}
					else if (remoteSyncData.getState() == ERemoteSyncState.Failed)
					{
						fireOnDisconnected();
					}
				}, throwable -> {
					Log.e(TAG, "Throwable " + throwable.getMessage());
				})
		);
		RemoteSyncConnection.getInstance().attachObserver(this);
	}
	
	/**
	 * Replays the three persisted id lists: new messages through syncNewMessages, message updates
	 * through updateMessage, conversation updates through updateImConversation. Each is read
	 * asynchronously, and its ids stay persisted until the matching completion callback removes
	 * them. It runs on connect and after onFetchConversationComplete marks the connection ready.
	 */
	private void flushPendingList() {
		mCompositeDisposable.add(RemoteSyncStorage.Companion.retrieveRemoteSyncPendingList(BriaGraph.application.getApplicationContext(), RemoteSyncStorage.Companion.getSYNC_LIST_PREF())
				.subscribe(syncList -> {
					ArrayList<InstantMessageData> imList = new ArrayList<>();
					for(Long id : syncList) {
						// A message no longer in the store gives null; syncNewMessages skips null
						// entries.
						imList.add(mImData.getMessageById(id));
					}

					if(!imList.isEmpty()){
						syncNewMessages(imList);
					}
				}, e -> {
					Log.e(TAG, "Throwable " + e.getMessage());
				})
		);
		mCompositeDisposable.add(RemoteSyncStorage.Companion.retrieveRemoteSyncPendingList(BriaGraph.application.getApplicationContext(), RemoteSyncStorage.Companion.getUPDATE_ITEM_PREF())
				.subscribe(updateMessagesList -> {
					for(Long id : updateMessagesList) {
						// updateMessage and updateImConversation return at once when the store
						// lookup gives null.
						updateMessage(mImData.getMessageById(id));
					}
				}, e -> {
					Log.e(TAG, "Throwable " + e.getMessage());
				})
		);
		mCompositeDisposable.add(RemoteSyncStorage.Companion.retrieveRemoteSyncPendingList(BriaGraph.application.getApplicationContext(), RemoteSyncStorage.Companion.getUPDATE_CONVERSATION_PREF())
				.subscribe(updateConvesationsList -> {
					for(Long id : updateConvesationsList) {
						updateImConversation(mImData.getConversationById(id));
					}
				}, e -> {
					Log.e(TAG, "Throwable " + e.getMessage());
				})
		);
	}

	/**
	 * Destroy observable object and close all resources for other stack events.
	 */
	void destroyInstance() {
		// Disconnects and detaches first so no further connection or account events reach this
		// instance while it is torn down.
		Log.d(TAG, "shutDown()");
		RemoteSyncConnection.getInstance().disconnectAll();
		RemoteSyncConnection.getInstance().detachObserver(this);
		mController.getAccountsCtrl().getObservable().detachObserver(this);
		if (mOnListConversationsAddedDisposable != null) {
			mOnListConversationsAddedDisposable.dispose();
		}
		// The conversation and connection subscriptions are held here; the next getInstance makes
		// a new instance.
		mCompositeDisposable.dispose();
		mInstance = null;

		if (mHandler != null) mHandler.removeCallbacksAndMessages(null);
		mHandler = null;
	}
	
	/**
	 * Creates the SDK sync API from the stack's phone object and lets RemoteSyncConnection open or
	 * close connections for the current accounts.
	 */
	public void onStackManagerInitialized(@NonNull SipStackManager stackManager) {
		mRemoteSyncApi = SipRemoteSyncApi.get(stackManager.getSipPhone());
		
		RemoteSyncConnection.getInstance().handleConnection(mRemoteSyncApi);
	}

	@Override
	public void onSetAccounts(SipRemoteSync remoteSync, Remotesync.RemoteSyncEvents.SetAccountsEvent event) {
		Log.d(TAG, "onSetAccounts - reqID:" + event.getRequestID());
		fireOnRegisterSmsApiAccount();
		fireOnSyncableAccountsChanged();
	}

	// Synchronized with flushMessages: a message this parks is stored once, by the flush, whichever runs first.
	@Override
	public synchronized void onNotificationUpdate(SipRemoteSync remoteSync, Remotesync.RemoteSyncEvents.NotificationUpdateEvent event) {
		Log.d(TAG, "onNotificationUpdate noOfItems: "+event.getItemsCount());

		for (Remotesync.RemoteSyncItem item : event.getItemsList()) {
			Log.d(TAG, "notificationUpdate remoteSyncItem: unique id: " + item.getUniqueID() + ", time: " + item.getClientTimestamp() + " isRead: " + item.getItemRead() + ", revision: " + event.getRevision());
			
			// item type 0 is XMPP, 2 is SMS over XMPP
			if (item.getItemType() == 0 || item.getItemType() == 2) {
				// The first part of the unique id is the message id, which is what
				// convertImToSyncableMessage stores as the external id.
				Pair<String, String> parsedMids = parseUid(item.getUniqueID());
				String externalId = parsedMids.first;
				InstantMessageData existingIm = mImData.getMessageByExternalId(externalId);
				if (existingIm != null) {
					existingIm.setSyncMe(false);
					
					updateExistingMessage(existingIm, item);

					Log.d(TAG, "diff revision, notif - existing: " + (event.getRevision() - existingIm.getSyncRev()));

					if (event.getRevision() > existingIm.getSyncRev()) {
						existingIm.setSyncRev(event.getRevision());

						Log.d(TAG, "existingIm - externalId: " + externalId + ", text: " + ImHelperKt.getObfuscatedText(existingIm) + "read:"
								+ item.getItemRead() + ", deleted:" + item.getItemDeleted() + ", state:" + item.getState() );
						
						// A message not yet written to the store has no database id, so removal or
						// update would have no row to act on.
						if (existingIm.getId() != null) {
							if (item.getItemDeleted()) {
								mImData.removeMessage(existingIm);
							} else {
								mImData.updateMessage(existingIm);
							}
						}
					}
				} else {
					// Conversion returns null only when the item's account string cannot be
					// parsed; for an unknown conversation it returns a message with conversation
					// id -1 after parking it.
					InstantMessageData newIm = convertSyncableMessageToIm(item);
					if (newIm != null) {
						newIm.setSyncRev(event.getRevision());
						newIm.setSyncMe(false);

						Log.d(TAG, "newIM - externalId: " + externalId + ", text: " + ImHelperKt.getObfuscatedText(newIm) + "read:"
								+ item.getItemRead() + ", deleted:" + item.getItemDeleted() + ", state:" + item.getState());
						
						if (newIm.getConversationId() != null && newIm.getConversationId() != -1) {
							mImData.addMessage(newIm);
						}
					}
				}
			}
		}

		fireOnFetchCompleted();
	}
	
	/**
	 * Copies deleted flag, content, timestamp and server id from the item, then picks the status
	 * with the same rule as convertSyncableMessageToIm. If the recipient equals the account
	 * string, with or without its domain, the status is 11 when the item is read and 10 when
	 * unread. Otherwise it is 2.
	 */
	private void updateExistingMessage(InstantMessageData existingIm, Remotesync.RemoteSyncItem newSyncItem) {
		existingIm.setDeleted(newSyncItem.getItemDeleted());
		existingIm.setMessage(newSyncItem.getContent());
		existingIm.setModTime(newSyncItem.getClientTimestamp());
		existingIm.setServerId(newSyncItem.getServerID());
		
		String syncAccount = RemoteSyncUtil.parseAccountSyncString(newSyncItem.getAccount(), newSyncItem.getItemType());
		String to = newSyncItem.getTo();
		int status = (to.equals(syncAccount) || to.equals(ImpsUtils.removeDomainFromAddress(syncAccount)))
				? (newSyncItem.getItemRead() ? 11 : 10)
				: 2;
		
		existingIm.setStatus(status);
	}

	@Override
	public void onSyncItemsComplete(SipRemoteSync remoteSync, Remotesync.RemoteSyncEvents.SyncItemsCompleteEvent event) {
		Log.d(TAG, "onSyncItemsComplete, reqID: " + event.getRequestID());

		ArrayList<Long> roomSyncItems = new ArrayList<>();
		for (Remotesync.RemoteSyncItemUpdate update : event.getItemsList()) {

			if(update.getItemDeleted()) continue;

			String cliendId = update.getClientID();
			InstantMessageData msg = mImData.getMessageByExternalId(cliendId);
			if (msg != null) {
				msg.setServerId(update.getServerID());
				msg.setSyncRev(event.getRevision());
				Log.d("LOG_TAG", "onSyncItem: , text: " + ImHelperKt.getObfuscatedText(msg) + "revision: " + event.getRevision());
				
				// The message now carries a server id in memory, so the replayed updateMessage
				// takes the branch that sends updateItem instead of queuing again.
				if(mQueueOfMessagesToUpdate.contains(msg.getId())){
					mQueueOfMessagesToUpdate.remove(msg.getId());
					updateMessage(msg);
				}
				
				msg.setSyncMe(false);
				mImData.updateMessage(msg);
				
				roomSyncItems.add(msg.getId());
			}
		}
		
		RemoteSyncStorage.Companion.removeRemoteSyncItem(BriaGraph.application.getApplicationContext(), RemoteSyncStorage.Companion.getSYNC_LIST_PREF(), roomSyncItems);
	}

	@Override
	public void onUpdateItemComplete(SipRemoteSync remoteSync, Remotesync.RemoteSyncEvents.UpdateItemCompleteEvent event) {
		Log.d(TAG, "onUpdateItemComplete, reqID: " + event.getRequestID());

		Remotesync.RemoteSyncItemUpdate update = event.getDelta();

		String clientId = update.getClientID();
		InstantMessageData msg = mImData.getMessageByExternalId(clientId);
		if (msg == null) return;
		msg.setSyncMe(false);
		
		if (update.getItemDeleted()) {
			mImData.removeMessage(msg);
			return;
		}

		msg.setServerId(update.getServerID());
		msg.setSyncRev(event.getRevision());
		Log.d("LOG_TAG", "onUpdateItemComplete, text: " + ImHelperKt.getObfuscatedText(msg) + " revision: " + event.getRevision() + ", read: " + msg.isRead() + ", delta read: " + update.getItemRead() + ", preexists" + update.getPreexists());
		
		// The status is taken from the server's read flag only when the item already existed there
		// and the local message is incoming: 11 for read, 10 for unread.
		if (update.getPreexists() && msg.isIncoming()) {
			msg.setStatus(update.getItemRead() ? 11 : 10 );
		}
		
		mImData.updateMessage(msg);

		ArrayList<Long> roomMsgIds = new ArrayList<>();
		roomMsgIds.add(msg.getId());
		
		RemoteSyncStorage.Companion.removeRemoteSyncItem(BriaGraph.application.getApplicationContext(), RemoteSyncStorage.Companion.getUPDATE_ITEM_PREF(), roomMsgIds);
	}

	@Override
	public void onFetchRangeComplete(SipRemoteSync remoteSync, Remotesync.RemoteSyncEvents.FetchRangeCompleteEvent event) {
		Log.d(TAG, "onFetchRangeComplete noOfItems: " + event.getItemsCount() + ", reqID: " + event.getRequestID());

		ArrayList<InstantMessageData> newImsList = new ArrayList<>();
		InstantMessageData lastMsg = null;
		ArrayList<String> existingUniqueIds = new ArrayList<>();
		for (Remotesync.RemoteSyncItem syncItem : event.getItemsList()) {
			lastMsg = convertSyncableMessageToIm(syncItem);
			if (lastMsg != null) {
				InstantMessageData existingIm = mImData.getMessageByExternalId(lastMsg.getExternalId());
				if(!existingUniqueIds.contains(lastMsg.getExternalId())){
					existingUniqueIds.add(lastMsg.getExternalId());
					
					if (existingIm == null && lastMsg.getConversationId() > 0) {
						lastMsg.setSyncMe(false);
						newImsList.add(lastMsg);
					}
				} else {
					continue;
				}
			}
		}
		
		if (lastMsg != null) {
			ImConversationData imConversationData = mImData.getConversationById(lastMsg.getConversationId());
			if (imConversationData != null) {
				mRemoteSyncUtil.removeTimer(imConversationData.getRemoteKey());
			}
		}

		if (!newImsList.isEmpty())
			mImData.addMessages(newImsList);

		fireOnFetchRangeCompleted();
	}

	@Override
	public void onFetchConversationComplete(SipRemoteSync remoteSync, Remotesync.RemoteSyncEvents.FetchConversationsCompleteEvent event) {
		Log.d(TAG, "onFetchConversationComplete, reqID: " + event.getRequestID() +", size: " + event.getItemsCount());
		mRemoteSyncUtil.setIsAlreadyStarted(false);

		int numberOfUnreadMessages = 0;

		// xmpp items
		ArrayList<InstantMessageData> newImsList = new ArrayList<>();

		ArrayList<InstantMessageData> messagesToMarkRead = new ArrayList<>();
		ArrayList<Integer> unreadMessages = new ArrayList<>();

		for (Remotesync.RemoteSyncConversationThreadItem item : event.getItemsList()) {
			Remotesync.RemoteSyncItem latestMessage = item.getLatestMessage();

			if (latestMessage == null) {
				Log.w(TAG, "onFetchConversationComplete - fetched conversation has no latest msg info.");
				continue;
			}

			final InstantMessageData latestMessageIM = convertSyncableMessageToIm(latestMessage);

			if (latestMessageIM != null) {
				InstantMessageData existingImFromXmpp = mImData.getMessageByExternalId(latestMessageIM.getExternalId());

				// A null or -1 conversation id means the latest message was parked under a
				// placeholder conversation.
				if (latestMessageIM.getConversationId() == null || latestMessageIM.getConversationId() == -1) {
					continue;
				}

				ImConversationData conversationData = mImData.getConversationById(latestMessageIM.getConversationId());
				if (conversationData == null || conversationData.isGroupChat()) {
					continue;
				}

				int unreadMessagesFromItem = item.getUnreadMessages();
				unreadMessages.add(unreadMessagesFromItem);
				numberOfUnreadMessages += unreadMessagesFromItem;

				if (latestMessageIM.getDeleted()) {
					// For a deleted latest message the fetch count is the thread's unread count,
					// which may be 0.
					if (item.getTotalMessages() > 0)
						fetchRangeRevision(conversationData.getId(), 0, item.getUnreadMessages());

					continue;
				}

				// Example: latest message unknown locally fetches up to 50 items; known with 3
				// unread fetches 3; known with 0 unread fetches nothing.
				if (existingImFromXmpp == null) {
					fetchRangeRevision(conversationData.getId(), 0, 50);

				} else if (item.getUnreadMessages() > 0) {
					fetchRangeRevision(conversationData.getId(), 0, item.getUnreadMessages());
				}

				if (existingImFromXmpp == null) {
					latestMessageIM.setSyncMe(false);
					newImsList.add(latestMessageIM);
				} else if (!existingImFromXmpp.isRead() && latestMessageIM.isRead()) {
					latestMessageIM.setSyncMe(false);
					messagesToMarkRead.add(latestMessageIM);
				}

				// Mark the conversation read only if every local unread message is already synced.
				List<InstantMessageData> unreadMessagesList = mImData.getUnreadMessagesForConversation(conversationData.getId());
				// Only runs when the server reports no unread items for the thread but local
				// unread messages remain.
				if (unreadMessagesList.size() > 0 && item.getUnreadMessages() == 0) {
					boolean cantMarkMessageAsRead = false;
					// Once set, the flag stays true, so it ends true exactly when some local
					// unread message is not yet synced. Example: synced, unsynced, synced gives
					// true and the conversation is not marked read.
					for (InstantMessageData unreadMsg : unreadMessagesList) {
						if (cantMarkMessageAsRead) {
							cantMarkMessageAsRead = true;
						} else if (unreadMsg.isAlreadySynced()) {
							cantMarkMessageAsRead = false;
						} else {
							cantMarkMessageAsRead = true;
						}
					}

					if (!cantMarkMessageAsRead) {
						mImData.markMessagesRead(conversationData);
					}
				}
			}
		}

		if (!newImsList.isEmpty()) {
			mImData.addMessages(newImsList);
		}

		if (!messagesToMarkRead.isEmpty()) {
			mImData.markMessagesRead(messagesToMarkRead);
		}

		Log.d(TAG, "onFetchConversationComplete - numberOfUnreadMessages: " + numberOfUnreadMessages);

		// Observers hear of completion only when at least one handled thread reported unread
		// messages.
		if (numberOfUnreadMessages > 0) {
			fireOnFetchCompleted();
		}

		RemoteSyncConnection.getInstance().isReady.set(true);
		flushPendingList();
	}


	@Override
	public void onConversationUpdated(SipRemoteSync remoteSync, Remotesync.RemoteSyncEvents.ConversationUpdatedEvent event) {
		Log.d(TAG, "onConversationUpdated, reqID: " + event.getRequestID() + ", conversationID: " + event.getConversationID() + ", items read: "
				+ event.getSetItemsRead() + ", items deleted: " + event.getSetItemsDeleted());

		String remoteKey = event.getConversationID();

		if (remoteKey.contains(":")) {
			String arr[] = remoteKey.split(":");

			if (arr.length >= 3) {
				String accountId = arr[1];
				String buddyId = arr[2];

				String newBuddyKey = BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp,
						accountId, buddyId);


				ImConversationData imConversationData = mImData.getConversationByRemoteKeyAndType(
						newBuddyKey, 1);

				if (imConversationData == null) {
					// No matching conversation: the persisted conversation-update list is cleaned
					// up without an id list and nothing else changes.
					RemoteSyncStorage.Companion.removeRemoteSyncItem(BriaGraph.application.getApplicationContext(), RemoteSyncStorage.Companion.getUPDATE_CONVERSATION_PREF());
					return;
				}

				if (event.getRequestID() > 0) {
					// Event from this client (since request ID != 0). Ignore it, as it was locally generated.
					Log.d(TAG, "onConversationUpdated, this client, ignore event");

					// The event completes this client's own updateConversation request, so only
					// its persisted pending entry is dropped.
					final ArrayList<Long> idList = new ArrayList<>();

					idList.add(imConversationData.getId());
					RemoteSyncStorage.Companion.removeRemoteSyncItem(BriaGraph.application.getApplicationContext(), RemoteSyncStorage.Companion.getUPDATE_CONVERSATION_PREF(), idList);

					return;
				}

				boolean areItemsRead = event.getSetItemsRead();
				boolean areItemsDeleted = event.getSetItemsDeleted();

				Log.d(TAG, "onConversationUpdated - areItemsRead: " + areItemsRead + ", areItemsDeleted: "
						+ areItemsDeleted + ", conversation remote key: " + imConversationData.getRemoteKey());

				imConversationData.setSyncMe(false);
				
				// Read without delete zeroes the remote unread counter and marks every local
				// message of the conversation read.
				if(areItemsRead && !areItemsDeleted){
					mImData.setRemoteSyncUnreadMessagesCount(imConversationData.getId(), 0);
					mImData.markMessagesRead(imConversationData);
				}

				imConversationData.setDeleted(areItemsDeleted);

				final ArrayList<Long> idList = new ArrayList<>();
				idList.add(imConversationData.getId());
				RemoteSyncStorage.Companion.removeRemoteSyncItem(BriaGraph.application.getApplicationContext(), RemoteSyncStorage.Companion.getUPDATE_CONVERSATION_PREF(), idList);

				// The pending entry is dropped before the store changes; a deleted conversation is
				// removed, otherwise it is updated.
				if (areItemsDeleted) {
					mImData.removeConversation(imConversationData);
				} else {
					mImData.updateConversation(imConversationData);
				}

				fireOnFetchCompleted();
			}
		}
	}

	@Override
	public void onConnectionState(SipRemoteSync remoteSync, Remotesync.RemoteSyncEvents.ConnectionStateEvent event) {
	}

	@Override
	public void onMessageCount(SipRemoteSync remoteSync, Remotesync.RemoteSyncEvents.MessageCountEvent event) {
		Log.d(TAG, "onMessageCount, reqID: " + event.getRequestID());
	}

	@Override
	public void onError(SipRemoteSync remoteSync, Remotesync.RemoteSyncEvents.OnErrorEvent event) {
		Log.d(TAG, "onError - reqID: " + event.getRequestID() + ", errorCode: " + event.getErrorCode() + ", errorMsg: " + event.getErrorMessage());

		if (!RemoteSyncUtil.checkFeature()) return;
		
		List<Account> syncableAccounts = RemoteSyncUtil.getActiveSyncableXmppAccounts();
		
		if (!syncableAccounts.isEmpty()) {
			fireOnSyncError(event.getErrorCode(), event.getErrorMessage());
		}
	}

	@Override
	public void onTimestampDelta(SipRemoteSync remoteSync, Remotesync.RemoteSyncEvents.TimestampDeltaEvent event) {
		Log.d(TAG, "previous difference: " + mClockDiff);
		mClockDiff = event.getTimestampDelta();
		Log.d(TAG, "new difference: " + mClockDiff);
	}

	@Override
	public void fetchConversations(int startIndex) {
		Log.d(TAG, "fetching conversations, offset: " + startIndex);

		// Set while a conversation fetch is under way and cleared in onFetchConversationComplete,
		// so overlapping requests are dropped, not queued.
		if(mRemoteSyncUtil.isAlreadyStarted()){
			return;
		}
			
		List<Account> Accounts = mAccountsCtrl.getAccounts(item -> item.getType() == EAccountType.SmsApi);
		Accounts.addAll(RemoteSyncUtil.getActiveSyncableXmppAccounts());

		Set<RemoteSyncData> remotesyncs = new HashSet<>();

		for (Account account : Accounts) {
			String mapKey = RemoteSyncUtil.createMapKey(account.getType(), account.getStr(EAccountSetting.RemoteSyncServer));
			RemoteSyncData syncData = RemoteSyncConnection.getInstance().getRemoteSyncData(mapKey);

			if (syncData != null) {
				remotesyncs.add(syncData);
			}
		}

		for (RemoteSyncData rSync : remotesyncs) {
			if(rSync.remoteSync == null) return;

			if (!RemoteSyncConnection.getInstance().isConnected(rSync)) {
				RemoteSyncConnection.getInstance().getRemoteSyncQueue(rSync.remoteSync).addPendingFetchConversations(startIndex);
				return;
			}

			if (RemoteSyncUtil.checkFeature() && !Accounts.isEmpty()) {
				int startingPoint = 0;
				int numberOfConversations = 50;

				mRemoteSyncUtil.setTimer();
				RemoteSyncConnection.getInstance().isReady.set(false);
				long requestId = rSync.remoteSync.fetchConversations(startingPoint, 0, numberOfConversations, startIndex);
				Log.d(TAG, "fetchConversations with offset, reqId: " + requestId);
			}
		}
	}

	@Override
	public void fetchConversations(@NonNull ArrayList<ImConversationData> conversations) {
		if(mRemoteSyncUtil.isAlreadyStarted() || conversations.size() == 0){
			return;
		}

		Log.d(TAG, "fetching list of conversations");

		List<Account> Accounts = mAccountsCtrl.getAccounts(item -> item.getType() == EAccountType.SmsApi);
		Accounts.addAll(RemoteSyncUtil.getActiveSyncableXmppAccounts());

		Map<String, List<String>> remotesyncs = new HashMap<>();

		for (ImConversationData data : conversations) {
			Account account = Controllers.get().accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(data.getAccountId(), ImpsUtils.getAccountTypeFromConversationType(data.getType())));
			String mapKey = RemoteSyncUtil.createMapKey(account.getType(), account.getStr(EAccountSetting.RemoteSyncServer));

			if(remotesyncs.containsKey(mapKey)){
				remotesyncs.get(mapKey).add(createConversationID(data));
			} else {
				ArrayList<String> conversationIds = new ArrayList<>();
				conversationIds.add(createConversationID(data));
				remotesyncs.put(mapKey, conversationIds);
			}
		}

		for(Map.Entry<String, List<String>> entry : remotesyncs.entrySet()) {
			RemoteSyncData rSync = RemoteSyncConnection.getInstance().getRemoteSyncData(entry.getKey());

			if(rSync == null) return;

			if (!RemoteSyncConnection.getInstance().isConnected(rSync)) {
				RemoteSyncConnection.getInstance().getRemoteSyncQueue(rSync.remoteSync).addPendingFetchConversations(conversations);
				return;
			}

			if (RemoteSyncUtil.checkFeature() && !Accounts.isEmpty()) {

				mRemoteSyncUtil.setTimer();
				RemoteSyncConnection.getInstance().isReady.set(false);
				long requestId = RemoteSyncConnection.getInstance().getRemoteSyncData(entry.getKey()).getRemoteSync().fetchConversations(entry.getValue());
				Log.d(TAG, "fetchConversations for list, reqId: " + requestId);
			}
		}
	}

	@Override
	public void fetchRangeRevision(long conversationId, int startRevision, int count) {
		ImConversationData imConversationData = mImData.getConversationById(conversationId);
		if (imConversationData == null) {
			Log.e(TAG, "Cannot find conversation for given id: " + conversationId);
			return;
		}

		if (imConversationData.isGroupChat()) {
			return;
		}

		if(mRemoteSyncUtil.contains(imConversationData.getRemoteKey())){
			return;
		}
		Account account = Controllers.get().accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(imConversationData.getAccountId(), ImpsUtils.getAccountTypeFromConversationType(imConversationData.getType())));
		String mapKey = RemoteSyncUtil.createMapKey(account.getType(), account.getStr(EAccountSetting.RemoteSyncServer));
		RemoteSyncData rSync = RemoteSyncConnection.getInstance().getRemoteSyncData(mapKey);

		if(rSync == null){
			return;
		}

		if(rSync.remoteSync == null) return;

		if (!RemoteSyncConnection.getInstance().isConnected(rSync)) {
			RemoteSyncConnection.getInstance().getRemoteSyncQueue(rSync.remoteSync).addPendingFetchRangeRevision(conversationId, startRevision, count);
			return;
		}

		if (mRemoteSyncUtil.remoteSyncEnabled(imConversationData)) {
			String account_str = RemoteSyncUtil.createAccountSyncString(imConversationData.getAccountId(), ImpsUtils.getAccountTypeFromConversationType(imConversationData.getType()));
			String conv_id_str = createConversationID(imConversationData);
			List<Integer> types = new ArrayList<>();
			if (imConversationData.isSMSType()) {
				types.add(2);
			} else {
				types.add(0);
			}
			mRemoteSyncUtil.setTimer(imConversationData.getRemoteKey());
			long reqId = rSync.remoteSync.fetchRangeRevision(0, 0, types, conv_id_str, account_str, true, count, startRevision, false);
			Log.d(TAG, "fetchRangeRevision, reqId: " + reqId);
		}
	}

	@Override
	public void getMessageCount(Account account) {
		String mapKey = RemoteSyncUtil.createMapKey(account.getType(), account.getStr(EAccountSetting.RemoteSyncServer));
		RemoteSyncData rSync = RemoteSyncConnection.getInstance().getRemoteSyncData(mapKey);
		
		if(rSync == null){
			return;
		}
		
		if (!RemoteSyncConnection.getInstance().isConnected(rSync)) {
			RemoteSyncConnection.getInstance().getRemoteSyncQueue(rSync.remoteSync).addPendingGetMessagesCount(account);
			return;
		}
		
		if(rSync.remoteSync == null) return;

		List<Integer> types = new ArrayList<>();
		if (account.getType() == EAccountType.SmsApi) {
			types.add(2);
		} else {
			types.add(0);
		}
		long reqId = rSync.remoteSync.getMessageCount(RemoteSyncUtil.createAccountSyncString(account), types);
		Log.d(TAG, "getMessageCount, reqId: " + reqId);
	}
	
	/**
	 * Builds one key per account with RemoteSyncEnabled set: the type name, "|", the user name,
	 * "@" and the domain without its port. IImData receives the whole set each time, so disabled
	 * accounts drop out.
	 */
	private void updateSyncableAccounts() {
		Set<String> enabledAccounts = new HashSet<>();

		List<Account> Accounts = mAccountsCtrl.getAccounts();

		for (Account acc : Accounts) {
			if (acc.getBool(EAccountSetting.RemoteSyncEnabled)) {
				String domain = ImpsUtils.removePortFromDomain(acc.getStr(EAccountSetting.Domain));
				enabledAccounts.add(acc.getType().toString() + "|" + acc.getStr(EAccountSetting.UserName) + "@" + domain);
			}
		}
		mImData.updateSyncableAccounts(enabledAccounts);
	}

	public boolean checkSyncAccounts() {
		return checkSyncAccounts(false);
	}
	
	/**
	 * True when at least one SMS API account or active syncable XMPP account exists; observers
	 * hear of the disabled state only when shouldNotify is set and none exists.
	 */
	public boolean checkSyncAccounts(boolean shouldNotify) {
		boolean syncAccountDisabled = false;
		List<Account> Accounts = null;

		Accounts = mAccountsCtrl.getAccounts(item -> item.getType() == EAccountType.SmsApi);
		Accounts.addAll(RemoteSyncUtil.getActiveSyncableXmppAccounts());

		if (Accounts == null || Accounts.isEmpty()) {
			syncAccountDisabled = true;
		}

		if (shouldNotify && syncAccountDisabled) {
			fireOnSyncAccountsDisabled();
		}

		return !syncAccountDisabled;
	}

	@Override
	public void onAccountsChanged(AccountsChangeInfo accountsChangeInfo) {
		RemoteSyncConnection.getInstance().handleConnection(mRemoteSyncApi);
		updateSyncableAccounts();
	}

	@Override
	public void onStateChanged(@NonNull Account account, @NonNull ERegistrationState state) {
	}

	@Override
	public void onChannelStateChanged(@NonNull Account account, @NonNull AbstractRegistrationManager.RegistrationChannelId channelId, @NonNull IRegistrationChannelState state) {
		if (account.getType() != EAccountType.Xmpp && channelId.getChannel() != ERegistrationChannel.Xmpp) {
			return;
		}

		if(!RemoteSyncUtil.checkFeature() ) {
			return;
		}

		checkSyncAccounts(true);

		String mapKey = RemoteSyncUtil.createMapKey(account.getType(), account.getStr(EAccountSetting.RemoteSyncServer));
		RemoteSyncData rSync = RemoteSyncConnection.getInstance().getRemoteSyncData(mapKey);

		Log.d(TAG, "onChannelStateChanged " + account.getNickname() + ", " + account.getState().name() + ", sync:" + account.getBool(EAccountSetting.RemoteSyncEnabled)+", connOpened: " + RemoteSyncConnection.getInstance().getRemoteSyncState(rSync).name());

		RemoteSyncConnection.getInstance().handleConnection(mRemoteSyncApi);
	}

	public void handleAppInBackground() {
		RemoteSyncConnection.getInstance().handleAppInBackground();
	}

	public void handleAppInForeground() {
		if (mRemoteSyncApi != null) {
			RemoteSyncConnection.getInstance().handleConnection(mRemoteSyncApi);
		}
	}

	/**
	 * Builds the outgoing item from the stored message and its conversation's account. SMS API
	 * messages use the bare external id as unique id, and others use "externalId:threadId", which
	 * parseUid splits again. For SMS API the local and peer addresses lose their domain. Sender
	 * and recipient follow the direction, and a message that is neither incoming nor outgoing gets
	 * empty addresses and no state. The timestamp is shifted by mClockDiff, and the server id is
	 * set only when non-zero.
	 */
	private Remotesync.RemoteSyncItem convertImToSyncableMessage(InstantMessageData imData) {
		Remotesync.RemoteSyncItem syncableMsg = new Remotesync.RemoteSyncItem();
		ImConversationData conv = mImData.getConversationById(imData.getConversationId());
		Account account = Controllers.get().accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(conv.getAccountId(), ImpsUtils.getAccountTypeFromConversationType(conv.getType())));
		String domain = account.getStr(EAccountSetting.Domain);
		String userName = account.getStr(EAccountSetting.UserName);
		String syncAccount = RemoteSyncUtil.createAccountSyncString(account);
		if( domain.contains(":")){
			domain = domain.substring(0, domain.lastIndexOf(":"));
		}
		String unique_id = account.getType() == EAccountType.SmsApi ? imData.getExternalId() : createUniqueID(imData.getExternalId(), imData.getXmppThreadId());

		syncableMsg.setUniqueID(unique_id);
		syncableMsg.setConversationID(createConversationID(conv));
		syncableMsg.setAccount(syncAccount);

		String remoteKey = conv.getAccountId();
		String participantRemoteKey = BuddyKeyUtils.getImAdressFromNewBuddyKey(conv.getParticipants());
		String to = "";
		String from = "";
		
		if (account.getType() == EAccountType.SmsApi) {
			if (remoteKey.contains("@")) {
				String numberWithoutDomain = remoteKey.substring(0, remoteKey.indexOf("@"));
				remoteKey = numberWithoutDomain;
			}
			
			if (participantRemoteKey != null && participantRemoteKey.contains("@")) {
				String numberWithoutDomain = participantRemoteKey.substring(0, participantRemoteKey.indexOf("@"));
				participantRemoteKey = numberWithoutDomain;
			}
		}

		// state 1 is received, 0 is sent
		if (imData.isIncoming()) {
			syncableMsg.setState(1);
			from = participantRemoteKey;
			to = remoteKey;
		} else if (imData.isOutgoing()) {
			syncableMsg.setState(0);
			from = remoteKey;
			to = participantRemoteKey;
		}

		syncableMsg.setTo(to);
		syncableMsg.setFrom(from);
		syncableMsg.setContent(imData.getMessage());
		syncableMsg.setContentType("text/utf8");
		syncableMsg.setClientID(imData.getExternalId());

		// Local time plus the server offset; convertSyncableMessageToIm subtracts the same offset,
		// so a round trip returns the original time.
		long timestamp = imData.getTime();
		syncableMsg.setClientTimestamp(timestamp + mClockDiff);
		Log.d(TAG, "timestamp, client: " + timestamp +", clockDiff: " + mClockDiff + ", sum: " + timestamp + mClockDiff);

		Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
		calendar.setTimeInMillis(timestamp);
		Log.d(TAG, "timestamp, client: " + DateFormat.format("dd-MM-yyyy hh:mm:ss", calendar).toString()+", clockDiff: " + mClockDiff);

		syncableMsg.setItemDeleted(imData.getDeleted());
		syncableMsg.setItemRead(imData.isRead());

		if (account.getType() == EAccountType.SmsApi) {
			syncableMsg.setItemType(2);
		} else {
			syncableMsg.setItemType(0);
		}

		if (imData.getServerId() != 0l) {
			syncableMsg.setServerID(imData.getServerId());
		}

		// source 1 is client, 0 is server
		if (imData.isOutgoing()) {
			syncableMsg.setSource(1);
		} else {
			syncableMsg.setSource(0);
		}

		return syncableMsg;
	}

	/**
	 * Splits a unique id into message id and thread id. An even count of four or more parts is cut
	 * in half ("a:b:c:d" gives "a:b" and "c:d"). Any other count splits at the last colon ("a:b:c"
	 * gives "a:b" and "c"). No colon gives the whole id and "", and null gives two empty strings.
	 * Since split drops trailing empties, "m:" has one part and gives "m" and "".
	 */
	private Pair<String, String> parseUid(String uid){
		StringBuilder mId = new StringBuilder();
		StringBuilder tId = new StringBuilder();

		if (uid == null) {
			Log.e(TAG, "parseUid error, uid is null");
			return new Pair<>(mId.toString(), tId.toString());
		}

		if (uid.contains(":")) {
			String uids[] = uid.split(":");
			int size = uids.length;

			if (size >= 4 && size %2 == 0) {
				for (int i = 0; i < (size/2); ++i) {
					mId.append(uids[i]);
					mId.append(":");
				}

				mId = new StringBuilder(mId.substring(0, mId.length() - 1));

				for (int i = (size/2); i < size; ++i) {
					tId.append(uids[i]);
					tId.append(":");
				}

				tId = new StringBuilder(tId.substring(0, tId.length() - 1));
			} else {
				int index = uid.lastIndexOf(":");
				mId = new StringBuilder(uid.substring(0, index));
				tId = new StringBuilder(uid.substring(index + 1));
			}

			if (size > 2) {
				Log.d(TAG, "parseUid - uid = " + uid + " has more than 2 ':' chars. Parse results mId = " + mId + " tId = " + tId);
			}
		} else {
			mId = new StringBuilder(uid);
		}

		return new Pair<>(mId.toString(), tId.toString());
	}

	/**
	 * Empty message id gives ""; a null thread id gives "m:", which parseUid turns back into "m"
	 * and "".
	 */
	private String createUniqueID(String messageID, String threadID){
		if (TextUtils.isEmpty(messageID)) {
			return "";
		}
		return messageID + ":" + (threadID != null ? threadID : "");
	}

	private String createConversationID(ImConversationData conv){
		String account_str = RemoteSyncUtil.createAccountSyncString(conv.getAccountId(), ImpsUtils.getAccountTypeFromConversationType(conv.getType()));

		String conv_str = "";
		if(conv.isGroupChat()) {
			conv_str = conv.getRemoteKey();
		} else {
			conv_str = BuddyKeyUtils.getImAdressFromNewBuddyKey(conv.getParticipants());
		}

		if (conv.isSMSApiType() && conv_str != null && conv_str.contains("@")) {
			String numbersWithoutDomain;
			int lastIndex = conv_str.lastIndexOf("@");
			numbersWithoutDomain = conv_str.substring(0, lastIndex);
			conv_str = numbersWithoutDomain;
		}

		return  account_str + ":" + conv_str;
	}

	/**
	 * Turns a server item into a message and finds or creates its conversation. If the recipient
	 * matches the account string, with or without domain, the message is incoming (status 11 read,
	 * 10 unread), otherwise outgoing (status 2). A non-empty local address then replaces the
	 * account string in the buddy key. If no conversation matches the key and type, the message
	 * gets id -1, is parked and a placeholder conversation is added. This happens on every such
	 * conversion, including those whose result callers discard.
	 */
	private InstantMessageData convertSyncableMessageToIm(Remotesync.RemoteSyncItem syncableMsg){
		String remoteToId = syncableMsg.getTo();
		String remoteFromId = syncableMsg.getFrom();

		Pair<String, String> result = parseUid(syncableMsg.getUniqueID());
		String mId = result.first;
		String tId = result.second;

		String syncAccount = RemoteSyncUtil.parseAccountSyncString(syncableMsg.getAccount(), syncableMsg.getItemType());
		if (TextUtils.isEmpty(syncAccount)) {
			return null;
		}

		String localId;
		String remoteId;
		int state;

		if (remoteToId.equals(syncAccount) || remoteToId.equals(ImpsUtils.removeDomainFromAddress(syncAccount))) {
			localId = remoteToId;
			remoteId = remoteFromId;
			state = syncableMsg.getItemRead() ? 11 : 10;
		} else {
			localId = remoteFromId;
			remoteId = remoteToId;
			state = 2;
		}

		if(!TextUtils.isEmpty(localId)){
			syncAccount = localId;
		}

		// With neither address given, the peer comes from the conversation id: the third part with
		// status 2 for sent items, else the second part with status 11 regardless of the read
		// flag.
		if (TextUtils.isEmpty(remoteToId) && TextUtils.isEmpty(remoteFromId))
		{
			Pair<String, String> convIdData = parseRemoteSyncConversationId(syncableMsg.getConversationID());
			// state 0 is sent
			if (syncableMsg.getState() == 0)
			{
				remoteId = convIdData.second;
				state = 2;
			}
			else
			{
				remoteId = convIdData.first;
				state = 11;
			}
		}

		InstantMessageData newIm = new InstantMessageData.InstantMessageDataBuilder()
				.setMessage(syncableMsg.getContent())
				.setStatus(state)
				.setTime(syncableMsg.getClientTimestamp() - mClockDiff)
				.setModTime(syncableMsg.getClientTimestamp() - mClockDiff)
				.setDeleted(syncableMsg.getItemDeleted())
				.setExternalId(mId)
				.setRemoteAddress(remoteId)
				.setServerId(syncableMsg.getServerID())
				.setXmppThreadId(tId).createInstantMessageData();

		int conversationType = 0;
		String participant = remoteId;

		EAccountType accountType = EAccountType.Xmpp;

		// SMS items map to conversation type 4 and get the domain of the SMS API account with that
		// number appended, so the buddy key matches locally stored SMS conversations.
		if (syncableMsg.getItemType() == 2) {
			conversationType = 4;
			accountType = EAccountType.SmsApi;
			String domain = getSmsApiDomain(syncAccount);
			syncAccount += "@" + domain;
			participant += "@" + domain;
		} else {
			conversationType = 1;
		}

		String newBuddyKey = BuddyKeyUtils.getNewBuddyKey(accountType, syncAccount, participant);
		ImConversationData imConversationData = mImData.getConversationByRemoteKeyAndType(newBuddyKey, conversationType);

		// Placeholder conversations use the buddy key as remote key and participants, so
		// flushMessages can find the parked message by remote key once the conversation is stored.
		if(imConversationData != null){
			newIm.setConversationId(imConversationData.getId());
		} else {
			newIm.setConversationId(-1);
			mMessagesWithoutConversation.put(newBuddyKey, newIm);

			Buddy buddy = Controllers.get().buddy.getBuddyByNewKey(newBuddyKey);
			
			ImConversationData newTempConversation = new ImConversationData.ImConversationDataBuilder()
					.setAccountId(syncAccount)
					.setRemoteKey(newBuddyKey)
					.setContactId(-1)
					.setDeleted(false)
					.setModTime(newIm.getModTime())
					.setType(conversationType)
					.setDisplayName(buddy!= null ? buddy.getDisplayName() : "")
					.setParticipants(newBuddyKey).createImConversationData();

			mImData.addConversation(newTempConversation);
		}
		
		return newIm;
	}

	/** The domain (without port) of the SMS API account with the number; the messaging domain when none has it. */
	private String getSmsApiDomain(String number) {
		Account account = Controllers.get().accounts.getAccount(acc -> acc.getType() == EAccountType.SmsApi && number.equals(acc.getStr(EAccountSetting.UserName)));
		return account != null ? ImpsUtils.removePortFromDomain(account.getStr(EAccountSetting.Domain)) : "messaging.example";
	}

	/**
	 * Returns the second and third colon-separated parts ("a:b:c:d" gives "b" and "c"); fewer than
	 * three parts give two empty strings.
	 */
	private Pair<String, String> parseRemoteSyncConversationId(String conversationID)
	{
		String arr[] = conversationID.split(":");

		if (arr.length < 3)
		{
			return new Pair<>("", "");
		}

		return new Pair<>(arr[1], arr[2]);
	}

	private ArrayList<String> getCurrConvIds() {
		ArrayList<String> conversationIDs = new ArrayList<>();

		List<Account> syncableAccounts = RemoteSyncUtil.getActiveSyncableXmppAccounts();

		if (syncableAccounts.isEmpty()) {
			return conversationIDs;
		}

		List<ImConversationData> conversations = mImData.getAllConversations();

		for (Account account : syncableAccounts) {
			String accountStr = account.getStr(EAccountSetting.UserName) + "@" + account.getStr(EAccountSetting.Domain);

			for (ImConversationData cd : conversations) {
				if (cd.isImType() && !cd.isGroupChat()) {
					if (accountStr.equals(cd.getAccountId())) {
						conversationIDs.add(createConversationID(cd));
					}
				}
			}
		}

		return conversationIDs;
	}

	@Override
	public void syncNewMessage(@Nullable InstantMessageData imData) {
		if (imData == null) return;

		ImConversationData imConversationData = mImData.getConversationById(imData.getConversationId());
		if (imConversationData == null) {
			Log.e(TAG, "Cannot find conversation for given id: " + imData.getConversationId());

			return;
		}

		if (imConversationData.isGroupChat()) {
			return;
		}
		
		Account account = Controllers.get().accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(imConversationData.getAccountId(), ImpsUtils.getAccountTypeFromConversationType(imConversationData.getType())));
		String mapKey = RemoteSyncUtil.createMapKey(account.getType(), account.getStr(EAccountSetting.RemoteSyncServer));
		RemoteSyncData rSync = RemoteSyncConnection.getInstance().getRemoteSyncData(mapKey);
		
		if(rSync == null) {
			return;
		}
		
		if (!RemoteSyncConnection.getInstance().isConnected(rSync)) {
			RemoteSyncConnection.getInstance().getRemoteSyncQueue(rSync.remoteSync).addPendingSyncItem(imData);
			return;
		}
		
		if(rSync.remoteSync == null) return;

		Log.d(TAG, "syncNewMessage for conversation: " + imData.getConversationId());

		if (mRemoteSyncUtil.remoteSyncEnabled(imConversationData)) {

			Log.d(TAG, "syncNewMessage id: " + imData.getExternalId() + " read: " + imData.isRead());

			Remotesync.RemoteSyncItem syncNewMsg = convertImToSyncableMessage(imData);

			if(!RemoteSyncConnection.getInstance().isReady.get()){
				final ArrayList<Long> idList = new ArrayList<>();
				idList.add(imData.getId());
				RemoteSyncStorage.Companion.saveRemoteSyncPendingList(BriaGraph.application.getApplicationContext(), RemoteSyncStorage.Companion.getSYNC_LIST_PREF(),idList);

				return;
			}
			long reqId = rSync.remoteSync.syncItem(syncNewMsg);
			final ArrayList<Long> idList = new ArrayList<>();
			idList.add(imData.getId());
			RemoteSyncStorage.Companion.saveRemoteSyncPendingList(BriaGraph.application.getApplicationContext(), RemoteSyncStorage.Companion.getSYNC_LIST_PREF(),idList);

			Log.d(TAG, "syncItem, reqId: " + reqId);
		}
	}

	@Override
	public void syncNewMessages(@NotNull List<InstantMessageData> imDataList) {
		if(imDataList.isEmpty()) return;

		Map<String, List<Remotesync.RemoteSyncItem>> items = new HashMap<>();

		List<Remotesync.RemoteSyncItem> list = new ArrayList<>();
		ArrayList<Long> idsList = new ArrayList<>();

		for (InstantMessageData imData : imDataList) {
			if (imData == null) continue;

			ImConversationData imConversationData = mImData.getConversationById(imData.getConversationId());
			Log.d(TAG, "syncNewMessage for conversation: " + imData.getConversationId());
			if (imConversationData == null) {
				Log.e(TAG, "Cannot find conversation for given id: " + imData.getConversationId());
				continue;
			}

			if (imConversationData.isGroupChat()) {
				continue;
			}

			if (mRemoteSyncUtil.remoteSyncEnabled(imConversationData)) {
				Account account = Controllers.get().accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(imConversationData.getAccountId(), ImpsUtils.getAccountTypeFromConversationType(imConversationData.getType())));
				String mapKey = RemoteSyncUtil.createMapKey(account.getType(), account.getStr(EAccountSetting.RemoteSyncServer));

				Log.d(TAG, "syncNewMessage id: " + imData.getExternalId() + " read: " + imData.isRead());

				Remotesync.RemoteSyncItem syncNewMsg = convertImToSyncableMessage(imData);

				if (items.containsKey(mapKey)) {
					items.get(mapKey).add(syncNewMsg);
				} else {
					list = new ArrayList<>();

					list.add(syncNewMsg);

					items.put(mapKey, list);
				}
				idsList.add(imData.getId());
			}
		}

		for(Map.Entry<String, List<Remotesync.RemoteSyncItem>> entry : items.entrySet()) {
			RemoteSyncData rSync = RemoteSyncConnection.getInstance().getRemoteSyncData(entry.getKey());

			if (rSync == null) {
				continue;
			}

			if (!RemoteSyncConnection.getInstance().isConnected(rSync)) {
				RemoteSyncConnection.getInstance().getRemoteSyncQueue(rSync.remoteSync).addPendingSyncItems(imDataList);
			} else {
				// A connected entry with no SDK object ends the method, so remaining connections
				// are not sent in this call.
				if (rSync.remoteSync == null || entry.getValue().isEmpty()) {
					return;
				}

				if(!list.isEmpty()){
					if (!RemoteSyncConnection.getInstance().isReady.get()) {
						RemoteSyncStorage.Companion.saveRemoteSyncPendingList(BriaGraph.application.getApplicationContext(), RemoteSyncStorage.Companion.getSYNC_LIST_PREF(), idsList);
						break;
					}

					long reqId = rSync.remoteSync.syncItems(entry.getValue());
					RemoteSyncStorage.Companion.saveRemoteSyncPendingList(BriaGraph.application.getApplicationContext(), RemoteSyncStorage.Companion.getSYNC_LIST_PREF(), idsList);

					Log.d(TAG, "syncItems, reqId: " + reqId);
				}
			}
		}
	}

	@Override
	public void updateMessage(@Nullable InstantMessageData imData) {
		if (imData == null) return;

		ImConversationData imConversationData = mImData.getConversationById(imData.getConversationId());
		if (imConversationData == null) {
			Log.e(TAG, "Cannot find conversation for given id: " + imData.getConversationId());
			return;
		}

		if (imConversationData.isGroupChat()) {
			return;
		}
		
		Account account = Controllers.get().accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(imConversationData.getAccountId(), ImpsUtils.getAccountTypeFromConversationType(imConversationData.getType())));
		String mapKey = RemoteSyncUtil.createMapKey(account.getType(), account.getStr(EAccountSetting.RemoteSyncServer));
		RemoteSyncData rSync = RemoteSyncConnection.getInstance().getRemoteSyncData(mapKey);
		
		if(rSync == null){
			return;
		}
		
		if(rSync.remoteSync == null) return;
		
		if (!RemoteSyncConnection.getInstance().isConnected(rSync)) {
			RemoteSyncConnection.getInstance().getRemoteSyncQueue(rSync.remoteSync).addPendingUpdateItem(imData.getId());
			return;
		}

		if (mRemoteSyncUtil.remoteSyncEnabled(imConversationData)) {

			Log.d(TAG, "updateMessage id:" + imData.getExternalId() + " read: " + imData.isRead() + " del: " + imData.getDeleted());

			int direction = 0;
			if (imData.isIncoming()) {
				direction = 1;
			}
			else if (imData.isOutgoing()) {
				direction = 0;
			}

			if(imData.getServerId() > 0) {
				long reqId = rSync.remoteSync.updateItem(imData.getServerId(), imData.getExternalId(), imData.isRead(), imData.getDeleted(), direction);
				final ArrayList<Long> idList = new ArrayList<>();
				idList.add(imData.getId());
				RemoteSyncStorage.Companion.saveRemoteSyncPendingList(BriaGraph.application.getApplicationContext(), RemoteSyncStorage.Companion.getUPDATE_ITEM_PREF(), idList);
				Log.d(TAG, "updateItem, reqId: " + reqId);
			} else {
				mQueueOfMessagesToUpdate.add(imData.getId());
			}
		}
	}

	@Override
	public void updateImConversation(@Nullable ImConversationData imConversationData) {
		if (imConversationData == null) return;

		Account account = Controllers.get().accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(imConversationData.getAccountId(), ImpsUtils.getAccountTypeFromConversationType(imConversationData.getType())));
		
		if (account == null) {
			Log.w(TAG, "updateImConversation - could not find account: " + imConversationData.getAccountId() + " " + ImpsUtils.getAccountTypeFromConversationType(imConversationData.getType()));
			
			return;
		}
		
		String mapKey = RemoteSyncUtil.createMapKey(account.getType(), account.getStr(EAccountSetting.RemoteSyncServer));
		RemoteSyncData rSync = RemoteSyncConnection.getInstance().getRemoteSyncData(mapKey);

		if (rSync == null) {
			return;
		}
		
		// The queue entry is added before the null and group-chat checks, so it is stored for any
		// resolved connection.
		if (!RemoteSyncConnection.getInstance().isConnected(rSync)) {
			Log.d(TAG, "not connected, " + RemoteSyncConnection.getInstance().getRemoteSyncState(rSync).name() + ", add pending action");
			RemoteSyncConnection.getInstance().getRemoteSyncQueue(rSync.remoteSync).addPendingUpdateConversation(imConversationData.getId());
			return;
		}
		
		if(rSync.remoteSync == null) return;

		if (imConversationData.isGroupChat()) {
			return;
		}

		if (mRemoteSyncUtil.remoteSyncEnabled(imConversationData)) {

			String account_str = RemoteSyncUtil.createAccountSyncString(account);
			String conv_id_str = createConversationID(imConversationData);
			
			InstantMessageData lastMessage = mImData.getLastMessageForConversation(imConversationData.getId());
			long lastTimestamp = 0;
			if (lastMessage != null) {
				lastTimestamp = lastMessage.getTime();
			}
			
			boolean areItemsRead = false;
			if (imConversationData.getId() != null) {
				int numberOfUnreadMessages = mImData.getNumberOfUnreadMessagesForConversation(imConversationData.getId());
				int remoteUnreadMessages = mImData.getRemoteSyncUnreadMessagesCount(imConversationData.getId());
				InstantMessageData unreadMessageIMnotYetSync = mMessagesWithoutConversation.get(imConversationData.getRemoteKey());
				areItemsRead = (numberOfUnreadMessages == 0 && remoteUnreadMessages == 0);
				
				if(unreadMessageIMnotYetSync != null && unreadMessageIMnotYetSync.isRead()){
					areItemsRead = true;
				}

				if(unreadMessageIMnotYetSync != null && !unreadMessageIMnotYetSync.isRead()){
					areItemsRead = false;
				}
			}

			Log.d(TAG, "updateImConversation key:" + imConversationData.getRemoteKey() + ", isDeleted: " + imConversationData.isDeleted() + ", areItemsRead: " + areItemsRead);

			long reqId = rSync.remoteSync.updateConversation(account_str, conv_id_str, 0, areItemsRead, imConversationData.isDeleted());
			final ArrayList<Long> idList = new ArrayList<>();
			idList.add(imConversationData.getId());
			RemoteSyncStorage.Companion.saveRemoteSyncPendingList(BriaGraph.application.getApplicationContext(), RemoteSyncStorage.Companion.getUPDATE_CONVERSATION_PREF(), idList);
			Log.d(TAG, "updateConversation, reqId: " + reqId);
		}
	}
	
	/**
	 * Synchronized with onNotificationUpdate. Each given conversation takes back the message
	 * parked under its remote key, gets its id and is stored in one addMessages call, which also
	 * runs when nothing matched. Conversations without a parked message are left alone.
	 */
	private synchronized void flushMessages(ArrayList<ImConversationData> imConversationData) {
		if(imConversationData.isEmpty()){
			return;
		}
		Log.d(TAG, "flushing messages");
		ArrayList<InstantMessageData> msgsToFlush = new ArrayList<>();
		for (ImConversationData conv : imConversationData){
			
			InstantMessageData msg = mMessagesWithoutConversation.remove(conv.getRemoteKey());
			if(msg != null ){
				msg.setConversationId(conv.getId());
				msg.setSyncMe(false);
				msgsToFlush.add(msg);
			}
		}
		
		mImData.addMessages(msgsToFlush);
	}
	
	@Override
	public boolean isLoggedIn() {
		return RemoteSyncConnection.getInstance().isConnectedAll();
	}

	/**
	 * Each fire helper forwards one callback to every attached observer; fireOnFetchCompleted maps
	 * to onRemoteSyncCompleted.
	 */
	private void fireOnConnected() {
		notifyObserver(observer -> observer.onConnected());
	}
	
	private void fireOnSyncAccountsDisabled() {
		notifyObserver(observer -> observer.onSyncAccountsDisabled());
	}
	
	private void fireOnDisconnected() {
		notifyObserver(observer -> observer.onDisconnected());
	}
	
	private void fireOnSyncError(String errCode, String errMsg){
		notifyObserver(observer -> observer.onSyncError(errCode, errMsg));
	}
	
	private void fireOnFetchCompleted() {
		notifyObserver(observer -> observer.onRemoteSyncCompleted());
	}

	private void fireOnFetchRangeCompleted() {
		notifyObserver(observer -> observer.onFetchRangeCompleted());
	}

	private void fireOnSyncableAccountsChanged() {
		notifyObserver(observer -> observer.onSyncableAccountsChanged());
	}
	
	private void fireOnRegisterSmsApiAccount() {
		notifyObserver(observer -> observer.onRegisterSmsApiAccount());
	}
}
