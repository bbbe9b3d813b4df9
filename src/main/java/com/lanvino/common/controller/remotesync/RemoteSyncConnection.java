package com.lanvino.common.controller.remotesync;

import android.util.Pair;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.counterpath.sdk.SipRemoteSync;
import com.counterpath.sdk.SipRemoteSyncApi;
import com.counterpath.sdk.handler.SipRemoteSyncHandler;
import com.counterpath.sdk.pb.Remotesync;
import com.counterpath.sdk.pb.WebSocketSettings;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

/**
 * Process-wide singleton holding one remote sync session per connection key, where a key combines
 * account type and sync server.
 */
public class RemoteSyncConnection
{
    //Tag for debugging
    private static final String TAG = "RemoteSyncConnection";
    /**
     * Volatile, so the double-checked locking in getInstance only returns a fully constructed
     * instance.
     */
    private static volatile RemoteSyncConnection mInstance;
    private static final Object mLock = new Object();
    //remote sync observers
    private static SyncObservableDelegate<IRemoteSyncConnectionObserver> mObservers = new SyncObservableDelegate<>();

    /**
     * Emits the connection data after every connection state change; a PublishSubject, so late
     * subscribers miss earlier states.
     */
    private Subject<RemoteSyncData> mConnectionSubject = PublishSubject.create();

    public Observable<RemoteSyncData> getConnectionSubject()
    {
        return mConnectionSubject;
    }

    //SDK interface to setup remote sync connection
    private SipRemoteSyncApi mRemoteSyncApi;
    //Lock for thread safe remote sync handler
    private final Object mLockOnRemoveHandler = new Object();

    /**
     * Plain HashMap, written only inside createRemoteSyncInstance under mLockOnRemoveHandler;
     * entries are never removed here.
     */
    private final Map<SipRemoteSync, RemoteSyncQueue> mRemoteSyncQueueMap = new HashMap<>();
    // Map that keeps current connections.
    // Key generated from RemoteSyncUtil, static method: createMapKey.
    private volatile Map<String, RemoteSyncData> mRemoteSyncMap = new ConcurrentHashMap<>();

    /**
     * Starts true and is not changed by this class.
     */
    public AtomicBoolean isReady = new AtomicBoolean(true);

    /**
     * Method that returns that instance of the RemoteSyncConnection,
     * it is lazy instantiated so, first time call will create it.
     */
    public static RemoteSyncConnection getInstance()
    {
        // Fast path without locking; the second check inside the lock stops two threads from both
        // creating an instance.
        if(mInstance == null)
        {
            synchronized (mLock)
            {
                if(mInstance == null)
                    mInstance = new RemoteSyncConnection();
            }
        }
        return mInstance;
    }

    /**
     * Create remote sync instance.
     *
     * Creating the callback handler interface for remote sync sdk
     * @param key Connection key.
     * @param remoteSyncApi Remote sync sdk api object.
     */
    SipRemoteSync createRemoteSyncInstance(final String key, SipRemoteSyncApi remoteSyncApi)
    {
        // Same lock as disconnect uses around removeHandler, so a handler is not installed and
        // removed at the same time.
        synchronized (mLockOnRemoveHandler)
        {
            // Device must have either 1 or no instance of remote sync session.
            if (mRemoteSyncMap.get(key) != null && mRemoteSyncMap.get(key).remoteSync != null)
            {
                Log.e(TAG, "there is already one instance of remote sync session");
                // An existing session for this key is torn down before a new one is created,
                // keeping at most one session per key.
                disconnect(mRemoteSyncMap.get(key));
            }

            SipRemoteSyncHandler.SipRemoteSyncAdapter sipRemoteSyncHandler = new SipRemoteSyncHandler.SipRemoteSyncAdapter()
            {
                /**----------------------------------------------------------------------------**/
                /**                                Connection callback                         **/
                /**----------------------------------------------------------------------------**/
                // This callback will notify if connection is open successfully or not. On failure the application need to re-connect.
                // If remote sync server instance crashed, a temporary failure is returned and the client need to re-connect.
                @Override
                public void onConnectionState(SipRemoteSync sender, Remotesync.RemoteSyncEvents.ConnectionStateEvent e)
                {
                    super.onConnectionState(sender, e);

                    // Events for a key already dropped from the map, for example after
                    // handleConnection replaced the map, are ignored.
                    if(!mRemoteSyncMap.containsKey(key))
                        return;

                    Log.d(TAG, "onConnectionState: new state:" + RemoteSyncUtil.getConnectionStateAsString(e.getCurrentState()) + " prev state:" + RemoteSyncUtil.getConnectionStateAsString(e.getPreviousState()));
                    // States: 0 disconnected, 1 connecting, 2 connected, 3 failed
                    if (e.getCurrentState() == 2)
                    {
                        if(mRemoteSyncMap.containsKey(key))
                            mRemoteSyncMap.get(key).setState(ERemoteSyncState.Connected);

                        // These two lists are combined but the result is not used afterwards;
                        // setAccounts reads the accounts stored in the map entry.
                        List<Account> masterSmsApi = Controllers.get().accounts.getAccounts(acc ->
                                (acc.getType() == EAccountType.SmsApi));

                        List<Account> accounts = RemoteSyncUtil.getActiveSyncableXmppAccounts();
                        masterSmsApi.addAll(accounts);

                        // Accounts are sent only once the state is Connected, because setAccounts
                        // returns early otherwise.
                        setAccounts(mRemoteSyncMap.get(key));
                    }
                    else if (e.getCurrentState() == 1)
                    {
                        if(mRemoteSyncMap.containsKey(key))
                            mRemoteSyncMap.get(key).setState(ERemoteSyncState.Connecting);
                    }
                    else if (e.getCurrentState() == 0)
                    {
                        if(mRemoteSyncMap.containsKey(key))
                            mRemoteSyncMap.get(key).setState(ERemoteSyncState.Disconnected);
                    }
                    else if (e.getCurrentState() == 3)
                    {
                        if(mRemoteSyncMap.containsKey(key))
                            mRemoteSyncMap.get(key).setState(ERemoteSyncState.Failed);
                    }

                    // Emits whatever the map holds for the key, after the state was updated above.
                    mConnectionSubject.onNext(mRemoteSyncMap.get(key));
                    notifyObserver(o -> o.onConnectionState(sender, e));
                }

                /**----------------------------------------------------------------------------**/
                /**                                Error callback                              **/
                /**----------------------------------------------------------------------------**/
                //This callback will notify if exception with some error code occurs
                @Override
                public void onError(SipRemoteSync sender, Remotesync.RemoteSyncEvents.OnErrorEvent e)
                {
                    super.onError(sender, e);
                    notifyObserver(o -> o.onError(sender, e));
                }

                /**----------------------------------------------------------------------------**/
                /**                                SetAccount callback                         **/
                /**----------------------------------------------------------------------------**/
                //This callback will notify if account is set on remote sync or if error occurs
                @Override
                public void onSetAccounts(SipRemoteSync sender, Remotesync.RemoteSyncEvents.SetAccountsEvent e)
                {
                    super.onSetAccounts(sender, e);
                    notifyObserver(o -> o.onSetAccounts(sender, e));
                }

                /**----------------------------------------------------------------------------**/
                /**                                Sync Items callback                         **/
                /**----------------------------------------------------------------------------**/
                //Notification that this sync is completed
                @Override
                public void onSyncItemsComplete(SipRemoteSync sender, Remotesync.RemoteSyncEvents.SyncItemsCompleteEvent e)
                {
                    super.onSyncItemsComplete(sender, e);
                    notifyObserver(o -> o.onSyncItemsComplete(sender, e));
                }

                /**----------------------------------------------------------------------------**/
                /**                                Notification callback                       **/
                /**----------------------------------------------------------------------------**/
                // Events for unread and voice mail account vise count's
                @Override
                public void onNotificationUpdate(SipRemoteSync sender, Remotesync.RemoteSyncEvents.NotificationUpdateEvent e)
                {
                    super.onNotificationUpdate(sender, e);
                    notifyObserver(o -> o.onNotificationUpdate(sender, e));
                }

                /**----------------------------------------------------------------------------**/
                /**                                Fetch conversation callback                 **/
                /**----------------------------------------------------------------------------**/
                //This callback will notify after receiving JSON conversation data.
                // Given a valid request with the UpdateNotificationCount flag true but empty AccountXparseIds than the total number of unread Messages should be updated in the OS notification bar If there is no unread messages the notification bar count should be set to zero.,
                // Given a valid request but empty RangesIds should return a BLANK JSONArray("conversations") object.
                // Given an invalid conversation range (**mu**) should return a BLANK JSONArray("conversations") object.
                // Given an invalid request (**ipc**) should return a BLANK JSONArray("conversations") object.
                @Override
                public void onFetchConversationComplete(SipRemoteSync sender, Remotesync.RemoteSyncEvents.FetchConversationsCompleteEvent e)
                {
                    super.onFetchConversationComplete(sender, e);
                    notifyObserver(o -> o.onFetchConversationComplete(sender, e));
                }

                /**----------------------------------------------------------------------------**/
                /**                                Fetch range callback                        **/
                /**----------------------------------------------------------------------------**/
                //This callback will notify after receiving JSON fetch range data.
                @Override
                public void onFetchRangeComplete(SipRemoteSync sender, Remotesync.RemoteSyncEvents.FetchRangeCompleteEvent e)
                {
                    super.onFetchRangeComplete(sender, e);
                    notifyObserver(o -> o.onFetchRangeComplete(sender, e));
                }

                /**----------------------------------------------------------------------------**/
                /**                                Update item callback                        **/
                /**----------------------------------------------------------------------------**/
                //Getting back JSON with conversation information
                @Override
                public void onUpdateItemComplete(SipRemoteSync sender, Remotesync.RemoteSyncEvents.UpdateItemCompleteEvent e)
                {
                    super.onUpdateItemComplete(sender, e);
                    notifyObserver(o -> o.onUpdateItemComplete(sender, e));
                }

                /**----------------------------------------------------------------------------**/
                /**                                Conversation update callback                **/
                /**----------------------------------------------------------------------------**/
                @Override
                public void onConversationUpdated(SipRemoteSync sender, Remotesync.RemoteSyncEvents.ConversationUpdatedEvent e)
                {
                    super.onConversationUpdated(sender, e);
                    notifyObserver(o -> o.onConversationUpdated(sender, e));
                }

                /**----------------------------------------------------------------------------**/
                /**                                Message count callback                      **/
                /**----------------------------------------------------------------------------**/
                //This callback will notify after receiving message count JSON data.
                @Override
                public void onMessageCount(SipRemoteSync sender, Remotesync.RemoteSyncEvents.MessageCountEvent e)
                {
                    super.onMessageCount(sender, e);
                    notifyObserver(o -> o.onMessageCount(sender, e));
                }

                /**----------------------------------------------------------------------------**/
                /**                                Timestamp delta event callback              **/
                /**----------------------------------------------------------------------------**/
                //This callback is used to notify the state of the background spider.
                @Override
                public void onTimestampDelta(SipRemoteSync sender, Remotesync.RemoteSyncEvents.TimestampDeltaEvent e)
                {
                    super.onTimestampDelta(sender, e);
                    notifyObserver(o -> o.onTimestampDelta(sender, e));
                }
            };

            //Creating Remote sync by calling Create() from SDK API.
            SipRemoteSync remoteSync = remoteSyncApi.Create(sipRemoteSyncHandler);

            // Reuses the entry built by handleConnection so its accounts and password stay;
            // otherwise an entry with only the server is made.
            if(mRemoteSyncMap.containsKey(key))
            {
                mRemoteSyncMap.get(key).remoteSync = remoteSync;
                mRemoteSyncMap.get(key).remoteSyncHandler = sipRemoteSyncHandler;
            }
            else
            {
                RemoteSyncData data = new RemoteSyncData(RemoteSyncUtil.getServerFromKey(key));
                // In this branch the new session is not stored on the data, so remoteSync stays
                // null for that entry.
                data.remoteSyncHandler = sipRemoteSyncHandler;
                mRemoteSyncMap.put(key, data);
            }

            // One queue per SDK session, created once and looked up later through
            // getRemoteSyncQueue.
            if(!mRemoteSyncQueueMap.containsKey(remoteSync))
            {
                RemoteSyncQueue queue = new RemoteSyncQueue();
                mRemoteSyncQueueMap.put(remoteSync, queue);
            }

            return remoteSync;
        }
    }

    /**     Notifier     */
    public void attachObserver(IRemoteSyncConnectionObserver remoteSyncObserver)
    {
        // Weak attach; observers must be referenced elsewhere to keep getting callbacks.
        mObservers.attachWeakObserver(remoteSyncObserver);
    }

    public void detachObserver(IRemoteSyncConnectionObserver observer)
    {
        mObservers.detachObserver(observer);
    }

    private void notifyObserver(INotificationAction<IRemoteSyncConnectionObserver> ntf)
    {
        mObservers.notifyObservers(ntf);
    }

    public void handleConnection(SipRemoteSyncApi sipRemoteSyncApi)
    {
        // The api is stored before the checks, so disconnect can still remove handlers even if
        // this call returns early.
        mRemoteSyncApi = sipRemoteSyncApi;
        Log.d(TAG, "handleConnection: mRemoteSyncApi: " + mRemoteSyncApi);
        // Does nothing when the feature is off or no api is given, leaving existing connections as
        // they are.
        if (!RemoteSyncUtil.checkFeature() || mRemoteSyncApi == null)
        {
            Log.d(TAG, "cannot handle connection, mRemoteSyncApi: " + mRemoteSyncApi);
            return;
        }

        List<Account> xmppAccCollection = RemoteSyncUtil.getActiveSyncableXmppAccounts();

        // Only enabled SmsApi accounts are included, alongside the active syncable XMPP accounts.
        List<Account> smsApiAccCollection = Controllers.get().accounts.getAccounts(account -> account.getType() == EAccountType.SmsApi && account.isEnabled());

        xmppAccCollection.addAll(smsApiAccCollection);

        handleConnection(mRemoteSyncApi, xmppAccCollection);
    }

    /**
     * Calls on every accounts list change.
     * Process all accounts list and creates remote sync connection.
     * One call at a time: the accounts' changes (main thread) and the registration channels' threads both call it.
     * @param collection xmpp accounts, expected to be filtered with active profile
     * */

    public synchronized void handleConnection(SipRemoteSyncApi sipRemoteSyncApi, List<Account> collection)
    {
        // Groups accounts by connection key, then splits into connections to keep or open and
        // connections to close.
        Map<String, RemoteSyncData> newConnections = populateMapKeys(collection);
        Pair<Map<String, RemoteSyncData>, Map<String, RemoteSyncData>> diffResult = compareConnections(mRemoteSyncMap, newConnections);
        // Disconnect List.
        if(diffResult.second.size() > 0)
        {
            Log.d(TAG,"handleConnection, entering disconnect fork");
            for(Map.Entry<String, RemoteSyncData> entry: diffResult.second.entrySet()) {
                // Keys that are gone are disconnected before the map is replaced, while their data
                // is still reachable.
                disconnect(entry.getValue());
            }
        }
        // These connections should be used.
        mRemoteSyncMap = new ConcurrentHashMap<>(diffResult.first);
        // Connect List.
        if(diffResult.first.size() > 0)
        {
            // do connections
            Log.d(TAG,"handleConnection, entering connect fork");
            for(Map.Entry<String, RemoteSyncData> entry: diffResult.first.entrySet()) {
                if(entry.getValue().getAccountType() == EAccountType.SmsApi)
                {
                    Log.d(TAG,"handleConnection: SmsApi");
                    // An already connected SmsApi session only needs its account list refreshed.
                    if (isConnected(entry.getValue()))
                    {
                        Log.d(TAG, "account is registered");
                        setAccounts(entry.getValue());
                    }
                    else
                    {
                        // Account not registered. Trying to register again.
                        Log.d(TAG, "account is not registered, trying to register");
                        // A new session is opened only from None or Disconnected; Connecting or
                        // Failed sessions just get setAccounts, which returns unless connected.
                        if (shouldConnect(entry.getValue()))
                        {
                            Log.d(TAG, "open connection");
                            // The instance must be created first, since openConnection uses
                            // data.remoteSync.
                            createRemoteSyncInstance(entry.getKey(), sipRemoteSyncApi);
                            openConnection(entry.getValue());
                        }
                        else
                        {
                            Log.d(TAG, "mIsRemoteSyncConnectionCreated, set accounts");
                            setAccounts(entry.getValue());
                        }
                    }
                }
                else
                {
                    if (shouldConnect(entry.getValue()))
                    {
                        createRemoteSyncInstance(entry.getKey(), sipRemoteSyncApi);
                        openConnection(entry.getValue());
                    }
                    else
                    {
                        setAccounts(entry.getValue());
                    }
                }
            }
        }
    }

    /**
     * PopulateMapKeys function process account collection given as parameter and
     * groups the accounts by connection key.
     * @param accountsListParam collection of account to be grouped.
     * @return - map of connection key to connection data holding the sync strings of its accounts
     * */
    private Map<String, RemoteSyncData> populateMapKeys(List<Account> accountsListParam)
    {
        // Accounts sharing type and server end up in one entry; the password and type stored are
        // from the first account seen for that key.
        Map<String, RemoteSyncData> keysMap = new HashMap<>();
        //Loop which finds all unique connection (separated by remote sync server an account belongs to)
        for(Account account : accountsListParam)
        {
            String server = account.getStr(EAccountSetting.RemoteSyncServer);
            String password = account.getStr(EAccountSetting.RemoteSyncPassword);

            String key = RemoteSyncUtil.createMapKey(account.getType(), server);
            // Connection key generated, new connection should be created
            if(!keysMap.containsKey(key))
            {
                RemoteSyncData data = new RemoteSyncData(server);
                data.getAccountSyncString().add(RemoteSyncUtil.createAccountSyncString(account));
                data.setAccountType(account.getType());
                data.password = password;
                keysMap.put(key, data);
            }
            // Connection exists only add current account to accounts used
            else
            {
                keysMap.get(key).getAccountSyncString().add(RemoteSyncUtil.createAccountSyncString(account));
            }
        }
        return keysMap;
    }

    private Pair<Map<String, RemoteSyncData>, Map<String, RemoteSyncData>> compareConnections(Map<String, RemoteSyncData> oldConnections, Map<String, RemoteSyncData> newConnections)
    {
        Map<String, RemoteSyncData> map1Copy = new HashMap<>();
        Map<String, RemoteSyncData> map2Copy = new HashMap<>();

        // With nothing tracked yet, every new connection is kept and nothing is closed.
        if(oldConnections.size() == 0)
            return new Pair<>(newConnections, new HashMap<>());

        for(Map.Entry<String, RemoteSyncData> entry: newConnections.entrySet()) {
            if(oldConnections.containsKey(entry.getKey()))
            {
                // RemoteSync connection is already created.
                // Add new accounts to connection parameters.
                Set<String> syncStrSet = new HashSet<>();
                // The new sync strings replace the old ones, so accounts of a kept connection are
                // added and removed, e.g. old {a,b} and new {b,c} give {b,c}.
                syncStrSet.addAll(newConnections.get(entry.getKey()).getAccountSyncString());
                oldConnections.get(entry.getKey()).setAccountSyncString(syncStrSet);
                // Add additional filter, do not add to diff map if there is no sync strings (all are disabled).
                if(!syncStrSet.isEmpty())
                {
                    map1Copy.put(entry.getKey(), oldConnections.get(entry.getKey()));
                }
            }
            else
            {
                // This is new connection, add it to map1Copy.
                map1Copy.put(entry.getKey(), newConnections.get(entry.getKey()));
            }

            Log.d("LOG_TAG", "diffMap after diff: " + map1Copy.size());
        }

        // Keys only in the old map are returned for disconnection.
        for(Map.Entry<String, RemoteSyncData> entry: oldConnections.entrySet()) {
            // This is old connection. When new connection created this should be removed from all accounts
            if(!newConnections.containsKey(entry.getKey()))
                map2Copy.put(entry.getKey(), oldConnections.get(entry.getKey()));
        }

        // First map holds connections to keep or open, second those to disconnect.
        return new Pair<>(map1Copy, map2Copy);
    }

    /**
     * Configures the remote sync session and opens the connection
     */
    private void openConnection(RemoteSyncData data)
    {
        Log.d(TAG, "openConnection acc: " + data.getAccountSyncString().toString());
        Remotesync.RemoteSyncSettings settings = configureSettings(data);
        data.remoteSync.ConfigureSettings(settings);
        // State is set to Connecting before Connect so a repeated handleConnection does not open a
        // second connection.
        data.setState(ERemoteSyncState.Connecting);
        long reqId = data.remoteSync.Connect();

        Log.d(TAG, "Connect, reqId: " + reqId);
    }

    private Remotesync.RemoteSyncSettings configureSettings(RemoteSyncData data)
    {
        Remotesync.RemoteSyncSettings settings = new Remotesync.RemoteSyncSettings();

        WebSocketSettings wsSettings = new WebSocketSettings();
        wsSettings.setWebSocketURL(data.getServer());
        // JSON payload logging is turned off for this session.
        wsSettings.setLogJSONPayload(false);

        settings.setWebSocketSettings(wsSettings);
        settings.setPassword(data.getPassword());

        // Copied into a new list because the SDK takes a List while the data holds a set.
        settings.setAccounts(new ArrayList<>(data.getAccountSyncString()));
        return settings;
    }

    /**
     * Setting accounts to specific remote sync session (connection)
     */
    protected void setAccounts(RemoteSyncData data)
    {
        // Requests are only sent on a connected session that has an SDK instance.
        if(!isConnected(data))
            return;

        if(data.remoteSync == null)
            return;

        Log.d(TAG, "setAccounts - sync acc size: " + data.getAccountSyncString().size() + ", loggedIn: " + data.getState().name());
        // After disabling xmpp account, if this is only xmpp account on this device call disconnect. Close this remote session (connection)
        if(data.getAccountSyncString().isEmpty())
        {
            disconnect(data);
            return;
        }
        long reqID = data.remoteSync.setAccounts(new ArrayList<>(data.getAccountSyncString()));
        Log.d(TAG, "setAccounts, reqId: " + reqID);
    }

    public void disconnectAll()
    {
        for(Map.Entry<String, RemoteSyncData> entry: mRemoteSyncMap.entrySet()) {
            disconnect(entry.getValue());
        }
    }

    /**
     * Remove the callback handler and close the websocket connection.
     */
    public void disconnect(RemoteSyncData data)
    {
        Log.d(TAG, "disconnect");
        // With the feature disabled this returns before anything is changed, including the state.
        if (!RemoteSyncUtil.checkFeature())
        {
            Log.d(TAG, "feature disabled");
            return;
        }

        // Disconnect handler (callbacks) for concurrency
        synchronized (mLockOnRemoveHandler)
        {
            // The handler is removed first so no callbacks arrive while the session closes.
            if(mRemoteSyncApi != null)
                mRemoteSyncApi.removeHandler(data.remoteSyncHandler);
        }

        // Disconnect only if instance is created
        if(data.remoteSync != null)
            data.remoteSync.Disconnect();
        // State becomes Disconnected even when no instance existed, so shouldConnect allows
        // reconnecting.
        data.setState(ERemoteSyncState.Disconnected);
    }

    private boolean shouldConnect(RemoteSyncData data)
    {
        // Connecting, Connected and Failed sessions are not reopened here.
        return (data.getState() == ERemoteSyncState.None ||
                data.getState() == ERemoteSyncState.Disconnected);
    }

    public boolean isConnected(@NotNull RemoteSyncData data)
    {
        return (data.getState() == ERemoteSyncState.Connected);
    }

    public boolean isConnectedAll()
    {
        // False when no connection is tracked; otherwise true only if every one is Connected.
        boolean connected = !mRemoteSyncMap.isEmpty();
        for(Map.Entry<String, RemoteSyncData> entry: mRemoteSyncMap.entrySet()) {
            connected = connected && isConnected(entry.getValue());
        }

        return connected;
    }

    ERemoteSyncState getRemoteSyncState(RemoteSyncData connectionData)
    {
        // A null entry is reported as Disconnected.
        if(connectionData != null)
            return connectionData.getState();

        return ERemoteSyncState.Disconnected;
    }

    public RemoteSyncData getRemoteSyncData(String key){
        return mRemoteSyncMap.get(key);
    }

    public RemoteSyncQueue getRemoteSyncQueue(SipRemoteSync remoteSync) {
        return mRemoteSyncQueueMap.get(remoteSync);
    }

    public void handleAppInBackground() {
    }
}
