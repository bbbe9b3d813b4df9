// Stand-in for the outside SIP/XMPP SDK: its XMPP vCard (XEP-0054) messages and events.
package com.counterpath.sdk.pb;

import java.util.ArrayList;
import java.util.List;

public final class Xmppvcard {
    private Xmppvcard() {}

    /** A vCard; a new one is empty (no photo). */
    public static class XmppVCardDetail {
        /**
         * These strings, like the Name and Organization fields below, are fixed to empty in this
         * stub and no constructor or setter can change them, so every vCard detail built here
         * reads as blank, unlike the SDK's vCard detail, which carries the fields of the fetched
         * vCard.
         */
        private final String formattedname = "", url = "", cpCollab = "";
        private final Name name = new Name();
        private final Organization organization = new Organization();
        /**
         * Always null in this stub, so getPhoto gives null for every vCard and callers reading it
         * take their no-photo path, unlike the SDK, where a fetched vCard can carry a photo.
         */
        private final Photo photo = null;
        private final List<Telephone> telephones = new ArrayList<>();
        private final List<Email> emails = new ArrayList<>();
        private final com.counterpath.sdk.pb.nano.Xmppvcard.XmppVCardDetail nano = new com.counterpath.sdk.pb.nano.Xmppvcard.XmppVCardDetail();

        public String getFormattedname() { return formattedname; }
        public String getUrl() { return url; }
        public String getCpCollab() { return cpCollab; }
        public Name getName() { return name; }
        public Organization getOrganization() { return organization; }
        public Photo getPhoto() { return photo; }
        public List<Telephone> getTelephoneListList() { return telephones; }
        public List<Email> getEmailListList() { return emails; }
        /** The extension fields (softphone address). */
        public com.counterpath.sdk.pb.nano.Xmppvcard.XmppVCardDetail getNano() { return nano; }

        public static class Name {
            private final String given = "", family = "", middle = "";

            public String getGiven() { return given; }
            public String getFamily() { return family; }
            public String getMiddle() { return middle; }
        }

        public static class Organization {
            private final String name = "";

            public String getName() { return name; }
        }

        public static class Photo {
            private final byte[] binval;

            public Photo(byte[] binval) { this.binval = binval; }

            public byte[] getBinval() { return binval; }
        }

        public static class Telephone {
            private final String number;
            private final boolean fax, pager, cell, video, bbs, modem, isdn, pcs, home, work, voice, pref;

            public Telephone(String number, boolean home, boolean work, boolean cell, boolean voice, boolean fax, boolean pager,
                             boolean video, boolean bbs, boolean modem, boolean isdn, boolean pcs, boolean pref) {
                this.number = number;
                this.home = home;
                this.work = work;
                this.cell = cell;
                this.voice = voice;
                this.fax = fax;
                this.pager = pager;
                this.video = video;
                this.bbs = bbs;
                this.modem = modem;
                this.isdn = isdn;
                this.pcs = pcs;
                this.pref = pref;
            }

            public String getNumber() { return number; }
            public boolean getFax() { return fax; }
            public boolean getPager() { return pager; }
            public boolean getCell() { return cell; }
            public boolean getVideo() { return video; }
            public boolean getBbs() { return bbs; }
            public boolean getModem() { return modem; }
            public boolean getIsdn() { return isdn; }
            public boolean getPcs() { return pcs; }
            public boolean getHome() { return home; }
            public boolean getWork() { return work; }
            public boolean getVoice() { return voice; }
            public boolean getPref() { return pref; }
        }

        public static class Email {
            private final String userid;
            private final boolean home, work, internet, x400, pref;

            public Email(String userid, boolean home, boolean work, boolean internet, boolean x400, boolean pref) {
                this.userid = userid;
                this.home = home;
                this.work = work;
                this.internet = internet;
                this.x400 = x400;
                this.pref = pref;
            }

            public String getUserid() { return userid; }
            public boolean getHome() { return home; }
            public boolean getWork() { return work; }
            public boolean getInternet() { return internet; }
            public boolean getX400() { return x400; }
            public boolean getPref() { return pref; }
        }
    }

    public static final class XmppVCardEvents {
        private XmppVCardEvents() {}

        public static class VCardFetchedEvent {
            private final String jid;
            private final XmppVCardDetail detail;

            public VCardFetchedEvent(String jid, XmppVCardDetail detail) {
                this.jid = jid;
                this.detail = detail;
            }

            public String getJid() { return jid; }
            public XmppVCardDetail getDetail() { return detail; }
        }

        public static class VCardOperationResultEvent {}

        public static class ErrorEvent {}
    }

    public static final class XmppVCardJsonEvents {
        private XmppVCardJsonEvents() {}

        /** One vCard object held by the cloud XMPP agent. */
        public static class XmppVCardStateInfo {
            private final int xmppAccountHandle, xmppVCardHandle;

            public XmppVCardStateInfo(int accountHandle, int vCardHandle) {
                xmppAccountHandle = accountHandle;
                xmppVCardHandle = vCardHandle;
            }

            public int getXmppAccountHandle() { return xmppAccountHandle; }
            public int getXmppVCardHandle() { return xmppVCardHandle; }
        }

        public static class XmppVCardStateEvent {
            private final List<XmppVCardStateInfo> xmppVCardStateInfos;

            public XmppVCardStateEvent(List<XmppVCardStateInfo> infos) { xmppVCardStateInfos = infos; }

            public List<XmppVCardStateInfo> getXmppVCardStateInfos() { return xmppVCardStateInfos; }
        }
    }
}
