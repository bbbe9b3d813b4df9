// Stand-in for the outside SIP/XMPP SDK: the SOPI client of a phone, with the in-process address book server behind it.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.SipGenbandSopiHandler;
import com.counterpath.sdk.pb.Genbandsopi;
import com.counterpath.sdk.pb.Genbandsopi.GenbandSopiEvents;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The server keeps each user's personal address book (by server URL and user name); every change,
 * subscription or request reports the whole book. The global directory lists the users that have
 * made a client on the same server.
 */
public class SipGenbandSopiApi {
    private static final Map<String, Map<String, Genbandsopi.AddressBookEntry>> BOOKS = new ConcurrentHashMap<>();
    private static final Map<String, Set<String>> DIRECTORIES = new ConcurrentHashMap<>();
    /** Entries the server's administrator put into its global directory, by server URL. */
    private static final Map<String, List<Genbandsopi.AddressBookEntry>> DIRECTORY_ENTRIES = new ConcurrentHashMap<>();

    private final List<SipGenbandSopiHandler> handlers = new CopyOnWriteArrayList<>();
    private final Map<Integer, String> clients = new ConcurrentHashMap<>();

    private SipGenbandSopiApi() {}

    /** The phone's SOPI client, or null without a phone. */
    public static SipGenbandSopiApi get(SipPhone phone) {
        return phone == null ? null : phone.api(SipGenbandSopiApi.class, SipGenbandSopiApi::new);
    }

    public List<SipGenbandSopiHandler> getHandlers() { return handlers; }

    public void addHandler(SipGenbandSopiHandler h) { handlers.add(h); }

    public void removeHandler(SipGenbandSopiHandler h) { handlers.remove(h); }

    /** The SIP account whose subscriptions carry the address book notifications. */
    public void setSubscriptionHandler(int sipAccountHandle) {}

    public int createClient(Genbandsopi.GenbandSopiClientSettings settings) {
        int handle = Events.nextHandle();
        clients.put(handle, settings.getServerUrl() + "|" + settings.getUsername());
        DIRECTORIES.computeIfAbsent(settings.getServerUrl(), u -> new ConcurrentSkipListSet<>()).add(settings.getUsername());
        return handle;
    }

    public void destroy(int client) { clients.remove(client); }

    /** Subscribes to changes of the client's address book; it is reported at once. */
    public void subscribe(int client, int sipAccountHandle) { requestAddressBook(client); }

    public void unsubscribe(int client) {}

    public void requestAddressBook(int client) {
        Map<String, Genbandsopi.AddressBookEntry> book = book(client);
        if (book == null) return;
        // the book is read and its report queued under one lock, so reports arrive in the order of the changes
        synchronized (book) {
            GenbandSopiEvents.PersonalAddressBookUpdated e = new GenbandSopiEvents.PersonalAddressBookUpdated(
                    new GenbandSopiEvents.AddressBookUpdatedEvent(new ArrayList<>(book.values())));
            Events.fire(handlers, h -> h.onPersonalAddressBookUpdated(this, e));
        }
    }

    public void addAddressBookEntry(int client, Genbandsopi.AddressBookEntry entry) {
        change(client, null, entry);
    }

    /** Replaces the entry named nickname. */
    public void updateAddressBookEntry(int client, String nickname, Genbandsopi.AddressBookEntry entry) {
        change(client, nickname, entry);
    }

    public void deleteAddressBookEntry(int client, String nickname) {
        change(client, nickname, null);
    }

    /** The server's administrator adds an entry to its global directory. */
    public static void addDirectoryEntry(String serverUrl, Genbandsopi.AddressBookEntry entry) {
        DIRECTORY_ENTRIES.computeIfAbsent(serverUrl, u -> new CopyOnWriteArrayList<>()).add(entry);
    }

    /** Users of the client's server whose user@domain contains the query, ignoring case, then the directory entries whose nickname, names or address contain it. */
    public void searchGlobalDirectory(int client, String query, int maxResults) {
        String user = clients.get(client);
        List<Genbandsopi.AddressBookEntry> found = new ArrayList<>();
        Set<String> users = user == null ? null : DIRECTORIES.get(user.substring(0, user.lastIndexOf('|')));
        for (String u : users == null ? new ArrayList<String>() : users) {
            if (found.size() < maxResults && u.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) {
                Genbandsopi.AddressBookEntry entry = new Genbandsopi.AddressBookEntry();
                entry.setNickname(u.contains("@") ? u.substring(0, u.indexOf('@')) : u);
                entry.setPrimaryContact(u);
                found.add(entry);
            }
        }
        String q = query.toLowerCase(Locale.ROOT);
        for (Genbandsopi.AddressBookEntry entry : user == null ? new ArrayList<Genbandsopi.AddressBookEntry>()
                : DIRECTORY_ENTRIES.getOrDefault(user.substring(0, user.lastIndexOf('|')), new ArrayList<>())) {
            String text = (entry.getNickname() + " " + entry.getFirstName() + " " + entry.getLastName() + " " + entry.getPrimaryContact()).toLowerCase(Locale.ROOT);
            if (found.size() < maxResults && text.contains(q)) found.add(entry);
        }
        GenbandSopiEvents.GlobalAddressBookSearchResult e = new GenbandSopiEvents.GlobalAddressBookSearchResult(
                new GenbandSopiEvents.SearchGlobalAddressBookResultEvent(found));
        Events.fire(handlers, h -> h.onGlobalAddressBookSearchResult(this, e));
    }

    private void change(int client, String oldNickname, Genbandsopi.AddressBookEntry entry) {
        Map<String, Genbandsopi.AddressBookEntry> book = book(client);
        if (book == null) return;
        synchronized (book) {
            if (oldNickname != null) book.remove(oldNickname);
            if (entry != null) book.put(entry.getNickname(), entry);
        }
        requestAddressBook(client);
    }

    private Map<String, Genbandsopi.AddressBookEntry> book(int client) {
        String user = clients.get(client);
        return user == null ? null : BOOKS.computeIfAbsent(user, u -> new LinkedHashMap<>());
    }
}
