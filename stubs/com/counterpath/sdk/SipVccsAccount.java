// Stand-in for the outside SIP/XMPP SDK: an account on the conference bridge (VCCS), with the bridge's conferences kept in-process.
package com.counterpath.sdk;

import android.net.Uri;

import com.counterpath.sdk.handler.SipVccsAccountHandler;
import com.counterpath.sdk.pb.VccsConference.ConferenceDetails;
import com.counterpath.sdk.pb.VccsConference.OnQueryConferenceInvite;
import com.counterpath.sdk.pb.VccsConference.ParticipantStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * enable() connects, or fails when the account names no server or group. A subscription with no
 * code enters the account's own conference as its moderator; one with a code enters that
 * conference (made on first use), after its PIN if it has one. Moderator requests of other participants are ignored.
 */
public class SipVccsAccount {
    /**
     * The bridge's conferences live in these static maps, shared by every account in the process,
     * and the codes of accounts' own conferences count up from 100000.
     */
    private static final Map<Integer, Conference> CONFERENCES = new HashMap<>();
    private static final Map<String, Conference> BY_CODE = new HashMap<>();
    private static int sNextCode = 100000;

    private final List<SipVccsAccountHandler> handlers = new CopyOnWriteArrayList<>();
    private final String url, group, token, displayName;
    private boolean connected;

    /**
     * The password and XMPP username are ignored in this stub: no login takes place, and the token
     * alone decides who owns a conference.
     */
    SipVccsAccount(String url, String group, String token, String password, String displayName, String xmppUsername) {
        this.url = url;
        this.group = group;
        this.token = token;
        this.displayName = displayName;
    }

    public void addHandler(SipVccsAccountHandler h) { handlers.add(h); }

    public void removeHandler(SipVccsAccountHandler h) { handlers.remove(h); }

    public void enable() {
        synchronized (SipVccsAccount.class) {
            if (connected) return;
            // Only the URL's host and the group are checked in this stub; no server is contacted,
            // so any URL with a host connects.
            String host = Uri.parse(url).getHost();
            connected = host != null && !host.isEmpty() && !group.isEmpty();
        }
        boolean ok = connected;
        Events.fire(handlers, h -> h.onAccountStatusChanged(this, ok, ok ? "" : "Missing server or group"));
    }

    /** Leaves every conference, then disconnects. */
    public void disable() {
        synchronized (SipVccsAccount.class) {
            if (!connected) return;
            for (Conference c : new ArrayList<>(CONFERENCES.values())) {
                if (c.members.containsKey(this)) unsubscribe(c.id);
            }
            connected = false;
        }
        Events.fire(handlers, h -> h.onAccountStatusChanged(this, false, ""));
    }

    public void subscribe(String code, String pin, String sipAddress, int participantType, int capabilities) {
        synchronized (SipVccsAccount.class) {
            if (!connected) {
                Events.fire(handlers, h -> h.onSubscribeResult(this, null, "Not connected", false, false));
                return;
            }
            boolean own = code.isEmpty();
            if (own && token.isEmpty()) {
                Events.fire(handlers, h -> h.onSubscribeResult(this, null, "No conference of your own without a login", false, false));
                return;
            }
            Conference c = null;
            if (own) {
                for (Conference o : CONFERENCES.values()) if (o.group.equals(group) && token.equals(o.owner)) c = o;
            } else {
                c = BY_CODE.get(group + "/" + code);
            }
            if (c == null) {
                c = new Conference(group, own ? String.valueOf(sNextCode++) : code, own ? token : "", own ? displayName : code, Uri.parse(url).getAuthority());
                CONFERENCES.put(c.id, c);
                BY_CODE.put(group + "/" + c.code, c);
            }
            boolean moderator = own || (!c.owner.isEmpty() && c.owner.equals(token) && c.group.equals(group));
            if (c.locked && !moderator) {
                Events.fire(handlers, h -> h.onSubscribeResult(this, null, "Conference is locked", true, false));
                return;
            }
            if (!moderator && !c.pin.isEmpty() && !c.pin.equals(pin)) {
                String error = pin.isEmpty() ? "PIN required" : "Wrong PIN";
                Events.fire(handlers, h -> h.onSubscribeResult(this, null, error, false, true));
                return;
            }
            c.members.put(this, new ParticipantStatus(c.nextParticipant++, displayName, sipAddress, participantType, capabilities, moderator, false));
            ConferenceDetails d = c.details();
            Events.fire(handlers, h -> h.onSubscribeResult(this, d, "", false, false));
            c.fireParticipants();
        }
    }

    public void unsubscribe(int conferenceId) {
        leave(conferenceId, this, false);
    }

    /** Mutes or unmutes at the bridge: oneself unless the moderator locked mute, anybody as moderator. */
    public void muteParticipant(int conferenceId, int participantNumber, boolean mute) {
        synchronized (SipVccsAccount.class) {
            Conference c = CONFERENCES.get(conferenceId);
            if (c == null || !c.members.containsKey(this)) return;
            ParticipantStatus self = c.members.get(this);
            boolean allowed = self.getModerator() || (self.getParticipantNumber() == participantNumber && (mute || !c.muteLocked));
            if (!allowed) return;
            for (Map.Entry<SipVccsAccount, ParticipantStatus> e : c.members.entrySet()) {
                if (e.getValue().getParticipantNumber() == participantNumber) e.setValue(muted(e.getValue(), mute));
            }
            c.fireParticipants();
        }
    }

    /** Mutes or unmutes every participant who is not a moderator. */
    public void muteAllParticipants(int conferenceId, boolean mute) {
        synchronized (SipVccsAccount.class) {
            Conference c = moderated(conferenceId);
            if (c == null) return;
            for (Map.Entry<SipVccsAccount, ParticipantStatus> e : c.members.entrySet()) {
                if (!e.getValue().getModerator()) e.setValue(muted(e.getValue(), mute));
            }
            c.fireParticipants();
        }
    }

    public void kickParticipant(int conferenceId, int participantNumber) {
        synchronized (SipVccsAccount.class) {
            Conference c = moderated(conferenceId);
            if (c == null) return;
            for (Map.Entry<SipVccsAccount, ParticipantStatus> e : new ArrayList<>(c.members.entrySet())) {
                if (e.getValue().getParticipantNumber() == participantNumber) leave(conferenceId, e.getKey(), true);
            }
        }
    }

    public void setRecording(int conferenceId, boolean recording) {
        update(conferenceId, c -> c.recording = recording);
    }

    public void setLocked(int conferenceId, boolean locked) {
        update(conferenceId, c -> c.locked = locked);
    }

    /** The PIN asked of participants who are not moderators; empty for none. */
    public void setPin(int conferenceId, String pin) {
        update(conferenceId, c -> c.pin = pin);
    }

    public void setMuteLocked(int conferenceId, boolean muteLocked) {
        update(conferenceId, c -> c.muteLocked = muteLocked);
    }

    public void setVideoLayout(int conferenceId, int layout) {
        update(conferenceId, c -> c.videoLayout = layout);
    }

    public void setVideoFloor(int conferenceId, int participantNumber) {
        update(conferenceId, c -> c.videoFloor = participantNumber);
    }

    /** -1 stops the sharing. */
    public void setScreenSharePresenter(int conferenceId, int participantNumber) {
        update(conferenceId, c -> c.presenter = participantNumber);
    }

    public void queryConferenceInvite(int conferenceId) {
        synchronized (SipVccsAccount.class) {
            Conference c = CONFERENCES.get(conferenceId);
            if (c == null || !c.members.containsKey(this)) return;
            // The invite link is built locally from the URL's authority, the group and the code,
            // with no request to a bridge.
            String link = "https://" + c.authority + "/" + c.group + "/" + c.code;
            OnQueryConferenceInvite invite = new OnQueryConferenceInvite(c.id, link, "Join the conference \"" + c.title + "\": " + link);
            Events.fire(handlers, h -> h.onConferenceInvite(this, invite));
        }
    }

    private static ParticipantStatus muted(ParticipantStatus p, boolean mute) {
        return new ParticipantStatus(p.getParticipantNumber(), p.getDisplayName(), p.getSipAddress(), p.getParticipantType(), p.getCapabilities(), p.getModerator(), mute);
    }

    private Conference moderated(int conferenceId) {
        Conference c = CONFERENCES.get(conferenceId);
        ParticipantStatus self = c == null ? null : c.members.get(this);
        return self != null && self.getModerator() ? c : null;
    }

    private void update(int conferenceId, java.util.function.Consumer<Conference> change) {
        synchronized (SipVccsAccount.class) {
            Conference c = moderated(conferenceId);
            if (c == null) return;
            change.accept(c);
            ConferenceDetails d = c.details();
            for (SipVccsAccount a : c.members.keySet()) Events.fire(a.handlers, h -> h.onConferenceUpdated(a, d));
        }
    }

    private static void leave(int conferenceId, SipVccsAccount account, boolean kicked) {
        synchronized (SipVccsAccount.class) {
            Conference c = CONFERENCES.get(conferenceId);
            if (c == null || c.members.remove(account) == null) return;
            Events.fire(account.handlers, h -> h.onUnsubscribed(account, conferenceId, kicked));
            c.fireParticipants();
        }
    }

    /** One conference of the bridge, with its participants by account. */
    private static final class Conference {
        final int id = Events.nextHandle();
        final String group, code, owner, title, authority;
        final Map<SipVccsAccount, ParticipantStatus> members = new LinkedHashMap<>();
        int nextParticipant = 1, videoLayout, videoFloor = -1, presenter = -1;
        boolean locked, muteLocked, recording;
        String pin = "";

        Conference(String group, String code, String owner, String title, String authority) {
            this.group = group;
            this.code = code;
            this.owner = owner;
            this.title = title;
            this.authority = authority;
        }

        ConferenceDetails details() {
            String share = presenter < 0 ? "" : "https://" + authority + "/screenshare/" + code;
            return new ConferenceDetails(id, title, code, code + "@" + Uri.parse("https://" + authority).getHost(), locked, muteLocked, recording,
                    videoLayout, videoFloor, presenter, share);
        }

        void fireParticipants() {
            List<ParticipantStatus> list = new ArrayList<>(members.values());
            for (Map.Entry<SipVccsAccount, ParticipantStatus> e : members.entrySet()) {
                SipVccsAccount a = e.getKey();
                int self = e.getValue().getParticipantNumber();
                Events.fire(a.handlers, h -> h.onParticipantListUpdated(a, id, self, list));
            }
        }
    }
}
