// Stand-in for the outside SIP/XMPP SDK: a remote sync session, with the in-process message history server behind it.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.SipRemoteSyncHandler;
import com.counterpath.sdk.pb.Remotesync;
import com.counterpath.sdk.pb.Remotesync.RemoteSyncEvents;
import com.counterpath.sdk.pb.Remotesync.RemoteSyncItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * The server (one per WebSocket URL) keeps every item synced into it, gives each a server id, and
 * counts a revision up with every change. Fetches answer from what it holds, for the session's
 * accounts. Items synced by one session are announced to the other sessions of their accounts on the same server.
 * Each request returns its id, which its answer carries.
 */
public class SipRemoteSync {
    /**
     * Every session in the process that connects to the same WebSocket URL shares one of these
     * in-memory servers; this stub sends nothing over the network, while the SDK opens a WebSocket
     * to that URL.
     */
    private static final Map<String, Server> SERVERS = new ConcurrentHashMap<>();

    volatile SipRemoteSyncHandler handler;
    private Remotesync.RemoteSyncSettings settings = new Remotesync.RemoteSyncSettings();
    private List<String> accounts = new ArrayList<>();
    private Server server;
    private int state;

    SipRemoteSync(SipRemoteSyncHandler handler) {
        this.handler = handler;
    }

    public void ConfigureSettings(Remotesync.RemoteSyncSettings settings) {
        this.settings = settings;
        accounts = new ArrayList<>(settings.getAccounts());
    }

    /** Connects (state 1, then 2), or fails (state 3) without a server URL. */
    public synchronized long Connect() {
        long request = Events.nextHandle();
        String url = settings.getWebSocketSettings().getWebSocketURL();
        // The connecting and connected states are fired back to back with no server reply in
        // between, so any non-empty URL connects in this stub, even one that no server answers.
        setState(1);
        if (SipAccount.isEmpty(url)) {
            setState(3);
        } else {
            server = SERVERS.computeIfAbsent(url, u -> new Server());
            server.sessions.add(this);
            setState(2);
        }
        return request;
    }

    public synchronized void Disconnect() {
        if (server != null) server.sessions.remove(this);
        server = null;
        if (state != 0) setState(0);
    }

    public long setAccounts(List<String> accounts) {
        this.accounts = new ArrayList<>(accounts);
        long request = Events.nextHandle();
        fire(h -> h.onSetAccounts(this, new RemoteSyncEvents.SetAccountsEvent(request)));
        return request;
    }

    public long syncItem(RemoteSyncItem item) {
        return syncItems(Collections.singletonList(item));
    }

    /**
     * Stores the items; one the server holds already (same client id and account) is updated. A
     * new SMS (item type 2) that an account sent is then sent on: the recipient's number ("tel:" and
     * the number) gets it as received, and every session of both accounts hears of it, the
     * sender's own session included, at a new revision.
     */
    public long syncItems(List<RemoteSyncItem> items) {
        return request(s -> {
            List<Remotesync.RemoteSyncItemUpdate> updates = new ArrayList<>();
            List<RemoteSyncItem> stored = new ArrayList<>();
            List<Stored> sms = new ArrayList<>();
            long revision;
            synchronized (s) {
                revision = ++s.revision;
                for (RemoteSyncItem item : items) {
                    Stored old = s.byClientId(item.getClientID(), item.getAccount());
                    Stored st = old != null ? old : new Stored(item, ++s.lastServerId);
                    if (old == null) s.items.put(st.item.getServerID(), st);
                    if (old == null && item.getItemType() == 2 && item.getState() == 0) sms.add(st);
                    st.item.setItemRead(st.item.getItemRead() || item.getItemRead());
                    st.item.setItemDeleted(st.item.getItemDeleted() || item.getItemDeleted());
                    st.revision = revision;
                    updates.add(st.update(old != null));
                    stored.add(st.copy());
                }
            }
            return id -> {
                fire(h -> h.onSyncItemsComplete(this, new RemoteSyncEvents.SyncItemsCompleteEvent(id, updates, revision)));
                s.announce(stored, revision, this);
                for (Stored st : sms) s.sendSms(st);
            };
        });
    }

    /** Marks the item with this server id (or else this client id) read and deleted as given; direction is the item's (0 out, 1 in). */
    public long updateItem(long serverId, String clientId, boolean read, boolean deleted, int direction) {
        return request(s -> {
            Remotesync.RemoteSyncItemUpdate delta;
            long revision;
            synchronized (s) {
                Stored st = s.items.get(serverId);
                if (st == null) st = s.byClientId(clientId, null);
                if (st == null) return id -> fire(h -> h.onError(this, new RemoteSyncEvents.OnErrorEvent(id, "NotFound", "No item " + serverId)));
                st.item.setItemRead(read);
                st.item.setItemDeleted(deleted);
                st.revision = revision = ++s.revision;
                delta = st.update(true);
            }
            return id -> fire(h -> h.onUpdateItemComplete(this, new RemoteSyncEvents.UpdateItemCompleteEvent(id, delta, revision)));
        });
    }

    /** Marks every item of a conversation read and deleted as given. */
    public long updateConversation(String account, String conversationId, int highestClientTimestamp, boolean read, boolean deleted) {
        // The highestClientTimestamp argument is ignored in this stub, so every item of the
        // conversation is marked whatever its timestamp.
        return request(s -> {
            synchronized (s) {
                long revision = ++s.revision;
                for (Stored st : s.items.values())
                    if (st.item.getConversationID().equals(conversationId) && st.item.getAccount().equals(account)) {
                        st.item.setItemRead(st.item.getItemRead() || read);
                        st.item.setItemDeleted(st.item.getItemDeleted() || deleted);
                        st.revision = revision;
                    }
            }
            return id -> fire(h -> h.onConversationUpdated(this, new RemoteSyncEvents.ConversationUpdatedEvent(id, conversationId, read, deleted)));
        });
    }

    /** The latest conversations (by their newest message), count of them after skipping offset. */
    public long fetchConversations(int lowestClientTimestamp, int highestClientTimestamp, int count, int offset) {
        // Both client timestamp bounds are ignored in this stub: every conversation of the
        // session's accounts counts toward the page.
        return fetchConversations(c -> true, count, offset);
    }

    public long fetchConversations(List<String> conversationIds) {
        return fetchConversations(conversationIds::contains, Integer.MAX_VALUE, 0);
    }

    private long fetchConversations(Predicate<String> wanted, int count, int offset) {
        return request(s -> {
            Map<String, List<RemoteSyncItem>> byConversation = new LinkedHashMap<>();
            for (RemoteSyncItem item : s.snapshot(this))
                if (!item.getItemDeleted() && wanted.test(item.getConversationID()))
                    byConversation.computeIfAbsent(item.getConversationID(), c -> new ArrayList<>()).add(item);
            List<Remotesync.RemoteSyncConversationThreadItem> threads = new ArrayList<>();
            for (List<RemoteSyncItem> items : byConversation.values()) {
                RemoteSyncItem latest = Collections.max(items, Comparator.comparingLong(RemoteSyncItem::getClientTimestamp));
                int unread = 0;
                for (RemoteSyncItem i : items) if (!i.getItemRead()) unread++;
                threads.add(new Remotesync.RemoteSyncConversationThreadItem(latest, unread, items.size()));
            }
            threads.sort(Comparator.comparingLong((Remotesync.RemoteSyncConversationThreadItem t) -> t.getLatestMessage().getClientTimestamp()).reversed());
            List<Remotesync.RemoteSyncConversationThreadItem> page = page(threads, count, offset);
            return id -> fire(h -> h.onFetchConversationComplete(this, new RemoteSyncEvents.FetchConversationsCompleteEvent(id, page)));
        });
    }

    /** Items of one conversation of one account with the given types and revisions (0: any), newest first unless ascending. */
    public long fetchRangeRevision(int lowestRevision, int highestRevision, List<Integer> itemTypes, String conversationId, String account,
                                   boolean includeDeleted, int count, int offset, boolean ascending) {
        return request(s -> {
            List<Stored> found = new ArrayList<>();
            synchronized (s) {
                for (Stored st : s.items.values()) {
                    RemoteSyncItem i = st.item;
                    if (i.getConversationID().equals(conversationId) && i.getAccount().equals(account) && itemTypes.contains(i.getItemType())
                            && (includeDeleted || !i.getItemDeleted()) && st.revision >= lowestRevision
                            && (highestRevision == 0 || st.revision <= highestRevision))
                        found.add(st);
                }
            }
            Comparator<Stored> byRevision = Comparator.comparingLong(st -> st.revision);
            found.sort(ascending ? byRevision : byRevision.reversed());
            List<RemoteSyncItem> items = new ArrayList<>();
            for (Stored st : page(found, count, offset)) items.add(st.copy());
            return id -> fire(h -> h.onFetchRangeComplete(this, new RemoteSyncEvents.FetchRangeCompleteEvent(id, items)));
        });
    }

    /** Counts the account's unread and all items of the given types. */
    public long getMessageCount(String account, List<Integer> itemTypes) {
        return request(s -> {
            int unread = 0, total = 0;
            for (RemoteSyncItem i : s.snapshot(this))
                if (i.getAccount().equals(account) && itemTypes.contains(i.getItemType()) && !i.getItemDeleted()) {
                    total++;
                    if (!i.getItemRead()) unread++;
                }
            int u = unread, t = total;
            return id -> fire(h -> h.onMessageCount(this, new RemoteSyncEvents.MessageCountEvent(id, u, t)));
        });
    }

    /** Runs a request on the connected server; without a connection it fails with "NotConnected". */
    private long request(java.util.function.Function<Server, Consumer<Long>> work) {
        long id = Events.nextHandle();
        Server s = server;
        if (s == null) fire(h -> h.onError(this, new RemoteSyncEvents.OnErrorEvent(id, "NotConnected", "Not connected")));
        else work.apply(s).accept(id);
        return id;
    }

    private void setState(int newState) {
        RemoteSyncEvents.ConnectionStateEvent e = new RemoteSyncEvents.ConnectionStateEvent(state, newState);
        state = newState;
        fire(h -> h.onConnectionState(this, e));
    }

    private void fire(Consumer<SipRemoteSyncHandler> call) {
        Events.post(() -> {
            SipRemoteSyncHandler h = handler;
            if (h != null) call.accept(h);
        });
    }

    private static <T> List<T> page(List<T> list, int count, int offset) {
        return new ArrayList<>(list.subList(Math.min(offset, list.size()), (int) Math.min((long) offset + count, list.size())));
    }

    private static final class Server {
        final Map<Long, Stored> items = new LinkedHashMap<>();
        final List<SipRemoteSync> sessions = new CopyOnWriteArrayList<>();
        long revision, lastServerId;

        Stored byClientId(String clientId, String account) {
            for (Stored st : items.values())
                if (Objects.equals(st.item.getClientID(), clientId) && (account == null || Objects.equals(st.item.getAccount(), account))) return st;
            return null;
        }

        /** Tells each session but the one excepted of the items of its accounts. */
        void announce(List<RemoteSyncItem> items, long revision, SipRemoteSync except) {
            for (SipRemoteSync other : sessions) {
                List<RemoteSyncItem> its = new ArrayList<>();
                for (RemoteSyncItem i : items) if (other.accounts.isEmpty() || other.accounts.contains(i.getAccount())) its.add(i);
                if (other != except && !its.isEmpty())
                    other.fire(h -> h.onNotificationUpdate(other, new RemoteSyncEvents.NotificationUpdateEvent(its, revision)));
            }
        }

        /** Sends the SMS on: stored as received for its recipient's number, then told to both accounts' sessions. */
        void sendSms(Stored sent) {
            RemoteSyncItem received = Stored.copy(sent.item);
            String id = java.util.UUID.randomUUID().toString();
            received.setAccount("tel:" + sent.item.getTo());
            received.setConversationID("tel:" + sent.item.getTo() + ":" + sent.item.getFrom());
            received.setUniqueID(id);
            received.setClientID(id);
            received.setState(1);
            received.setSource(0);
            received.setItemRead(false);
            long revision;
            List<RemoteSyncItem> told = new ArrayList<>();
            synchronized (this) {
                revision = ++this.revision;
                sent.revision = revision;
                Stored in = new Stored(received, ++lastServerId);
                in.revision = revision;
                items.put(in.item.getServerID(), in);
                told.add(sent.copy());
                told.add(in.copy());
            }
            announce(told, revision, null);
        }

        /** Copies of the items of the session's accounts. */
        synchronized List<RemoteSyncItem> snapshot(SipRemoteSync session) {
            List<RemoteSyncItem> list = new ArrayList<>();
            for (Stored st : items.values())
                if (session.accounts.isEmpty() || session.accounts.contains(st.item.getAccount())) list.add(st.copy());
            return list;
        }
    }

    private static final class Stored {
        final RemoteSyncItem item;
        long revision;

        Stored(RemoteSyncItem from, long serverId) {
            item = copy(from);
            item.setServerID(serverId);
        }

        RemoteSyncItem copy() { return copy(item); }

        Remotesync.RemoteSyncItemUpdate update(boolean preexists) {
            return new Remotesync.RemoteSyncItemUpdate(item.getClientID(), item.getServerID(), item.getItemRead(), item.getItemDeleted(), preexists);
        }

        static RemoteSyncItem copy(RemoteSyncItem i) {
            RemoteSyncItem c = new RemoteSyncItem();
            c.setUniqueID(i.getUniqueID());
            c.setConversationID(i.getConversationID());
            c.setAccount(i.getAccount());
            c.setTo(i.getTo());
            c.setFrom(i.getFrom());
            c.setContent(i.getContent());
            c.setContentType(i.getContentType());
            c.setClientID(i.getClientID());
            c.setState(i.getState());
            c.setItemType(i.getItemType());
            c.setSource(i.getSource());
            c.setClientTimestamp(i.getClientTimestamp());
            c.setServerID(i.getServerID());
            c.setItemDeleted(i.getItemDeleted());
            c.setItemRead(i.getItemRead());
            return c;
        }
    }
}
