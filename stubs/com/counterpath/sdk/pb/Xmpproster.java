// Stand-in for the outside SIP/XMPP SDK: its XMPP roster messages (items, roster events, cloud roster states).
package com.counterpath.sdk.pb;

import java.util.ArrayList;
import java.util.List;

public final class Xmpproster {
    private Xmpproster() {}

    /** Subscription: 0 none, 1 none+out pending, 2 none+in pending, 3 none+both pending, 4 out, 5 out+in pending, 6 in, 7 in+out pending, 8 both. */
    public static class RosterItem {
        private final String address, displayName;
        private final int subscription;
        private final List<ResourceItem> resources;

        public RosterItem(String address, String displayName, int subscription, List<ResourceItem> resources) {
            this.address = address;
            this.displayName = displayName;
            this.subscription = subscription;
            this.resources = resources;
        }

        public String getAddress() { return address; }
        public String getDisplayName() { return displayName; }
        public int getSubscription() { return subscription; }
        public List<ResourceItem> getResourceList() { return resources; }
        public int getResourceCount() { return resources.size(); }
        public ResourceItem getResource(int i) { return resources.get(i); }
    }

    /** One online resource of a contact with its presence. */
    public static class ResourceItem {
        private final String resource, presenceStatusText;
        private final int presenceType, userActivityGeneralType, userActivitySpecificType;

        public ResourceItem(String resource, int presenceType, String statusText, int activityGeneralType, int activitySpecificType) {
            this.resource = resource;
            this.presenceType = presenceType;
            presenceStatusText = statusText;
            userActivityGeneralType = activityGeneralType;
            userActivitySpecificType = activitySpecificType;
        }

        public String getResource() { return resource; }
        public int getPresenceType() { return presenceType; }
        public String getPresenceStatusText() { return presenceStatusText; }
        public int getUserActivityGeneralType() { return userActivityGeneralType; }
        public int getUserActivitySpecificType() { return userActivitySpecificType; }
    }

    public static class XmppCannedPresence {
        private final int status;
        private final String note;

        public XmppCannedPresence(int status, String note) {
            this.status = status;
            this.note = note;
        }

        public int getStatus() { return status; }
        public String getNote() { return note; }
    }

    /** An item added to or changed in the roster. */
    public static class RosterChange {
        private final RosterItem item;

        public RosterChange(RosterItem item) { this.item = item; }

        public RosterItem getItem() { return item; }
    }

    /** An item removed from the roster. */
    public static class RosterRemoval {
        private final String address;

        public RosterRemoval(String address) { this.address = address; }

        public String getAddress() { return address; }
    }

    public static final class XmppRosterEvents {
        private XmppRosterEvents() {}

        /** A full update lists the whole roster as added. */
        public static class XmppRosterUpdateEvent {
            private final boolean fullUpdate;
            private final List<RosterChange> added = new ArrayList<>(), updated = new ArrayList<>();
            private final List<RosterRemoval> removed = new ArrayList<>();

            public XmppRosterUpdateEvent(boolean fullUpdate) { this.fullUpdate = fullUpdate; }

            public boolean getFullUpdate() { return fullUpdate; }
            public List<RosterChange> getAddedList() { return added; }
            public int getAddedCount() { return added.size(); }
            public RosterChange getAdded(int i) { return added.get(i); }
            public List<RosterChange> getUpdatedList() { return updated; }
            public int getUpdatedCount() { return updated.size(); }
            public RosterChange getUpdated(int i) { return updated.get(i); }
            public List<RosterRemoval> getRemovedList() { return removed; }
            public int getRemovedCount() { return removed.size(); }
            public RosterRemoval getRemoved(int i) { return removed.get(i); }
        }

        public static class XmppRosterUpdateFailedEvent {
            private final String address;

            public XmppRosterUpdateFailedEvent(String address) { this.address = address; }

            public String getAddress() { return address; }
        }

        public static class XmppRosterErrorEvent {
            private final String errorText;

            public XmppRosterErrorEvent(String errorText) { this.errorText = errorText; }

            public String getErrorText() { return errorText; }
        }

        public static class XmppRosterSubscriptionRequestEvent {
            private final String address;

            public XmppRosterSubscriptionRequestEvent(String address) { this.address = address; }

            public String getAddress() { return address; }
        }

        public static class XmppRosterUnsubscriptionRequestEvent {}

        /** Presence of one resource of a roster contact; the composite presence is null when it is not aggregated. */
        public static class XmppRosterPresenceEvent {
            private final RosterItem rosterItem;
            private final XmppCannedPresence compositeCannedPresence;
            private final String resource;

            public XmppRosterPresenceEvent(RosterItem item, XmppCannedPresence composite, String resource) {
                rosterItem = item;
                compositeCannedPresence = composite;
                this.resource = resource;
            }

            public RosterItem getRosterItem() { return rosterItem; }
            public XmppCannedPresence getCompositeCannedPresence() { return compositeCannedPresence; }
            public String getResource() { return resource; }
        }
    }

    public static final class XmppRosterJsonEvents {
        private XmppRosterJsonEvents() {}

        /** One roster held by the cloud XMPP agent. */
        public static class XmppRosterState {
            private final int xmppAccountHandle, xmppRosterHandle;
            private final List<RosterItem> rosterItems;

            public XmppRosterState(int accountHandle, int rosterHandle, List<RosterItem> items) {
                xmppAccountHandle = accountHandle;
                xmppRosterHandle = rosterHandle;
                rosterItems = items;
            }

            public int getXmppAccountHandle() { return xmppAccountHandle; }
            public int getXmppRosterHandle() { return xmppRosterHandle; }
            public List<RosterItem> getRosterItems() { return rosterItems; }
        }

        public static class XmppRosterStateEvent {
            private final List<XmppRosterState> xmppRosterStates;

            public XmppRosterStateEvent(List<XmppRosterState> states) { xmppRosterStates = states; }

            public List<XmppRosterState> getXmppRosterStates() { return xmppRosterStates; }
        }

        public static class XmppRosterItemsEvent {
            private final List<RosterItem> rosterItems;

            public XmppRosterItemsEvent(List<RosterItem> items) { rosterItems = items; }

            public List<RosterItem> getRosterItems() { return rosterItems; }
        }
    }
}
