// Stand-in for the outside SIP/XMPP SDK: its messages for the SOPI address book server (personal address book, global directory).
package com.counterpath.sdk.pb;

import java.util.List;

public final class Genbandsopi {
    private Genbandsopi() {}

    public static class GenbandSopiClientSettings {
        private String username = "", password = "", userAgent = "", serverUrl = "";
        private boolean ignoreCertValidation;

        public String getUsername() { return username; }
        public void setUsername(String v) { username = v; }
        public void setPassword(String v) { password = v; }
        public void setUserAgent(String v) { userAgent = v; }
        public String getServerUrl() { return serverUrl; }
        public void setServerUrl(String v) { serverUrl = v; }
        public void ignoreCertValidation(boolean v) { ignoreCertValidation = v; }
    }

    /** A personal address book entry, named by its nickname. */
    public static class AddressBookEntry {
        private String nickname = "", firstName = "", lastName = "", primaryContact = "", homePhone = "", businessPhone = "", mobile = "", fax = "", pager = "", email = "", photoUrl = "";
        private boolean buddy;

        public String getNickname() { return nickname; }
        public void setNickname(String v) { nickname = v; }
        public String getFirstName() { return firstName; }
        public void setFirstName(String v) { firstName = v; }
        public String getLastName() { return lastName; }
        public void setLastName(String v) { lastName = v; }
        /** The softphone (SIP) address. */
        public String getPrimaryContact() { return primaryContact; }
        public void setPrimaryContact(String v) { primaryContact = v; }
        public String getHomePhone() { return homePhone; }
        public void setHomePhone(String v) { homePhone = v; }
        public String getBusinessPhone() { return businessPhone; }
        public void setBusinessPhone(String v) { businessPhone = v; }
        public String getMobile() { return mobile; }
        public void setMobile(String v) { mobile = v; }
        public String getFax() { return fax; }
        public void setFax(String v) { fax = v; }
        public String getPager() { return pager; }
        public void setPager(String v) { pager = v; }
        public String getEmail() { return email; }
        public void setEmail(String v) { email = v; }
        public String getPhotoUrl() { return photoUrl; }
        public void setPhotoUrl(String v) { photoUrl = v; }
        /** Whether the entry's presence is watched. */
        public boolean getBuddy() { return buddy; }
        public void setBuddy(boolean v) { buddy = v; }
    }

    public static final class GenbandSopiEvents {
        private GenbandSopiEvents() {}

        public static class AddressBookUpdatedEvent {
            private final List<AddressBookEntry> addressEntries;

            public AddressBookUpdatedEvent(List<AddressBookEntry> entries) { addressEntries = entries; }

            public List<AddressBookEntry> getAddressEntriesList() { return addressEntries; }
        }

        public static class PersonalAddressBookUpdated {
            private final AddressBookUpdatedEvent addressBookUpdatedEvent;

            public PersonalAddressBookUpdated(AddressBookUpdatedEvent e) { addressBookUpdatedEvent = e; }

            public AddressBookUpdatedEvent getAddressBookUpdatedEvent() { return addressBookUpdatedEvent; }
        }

        public static class SearchGlobalAddressBookResultEvent {
            private final List<AddressBookEntry> addressBookEntries;

            public SearchGlobalAddressBookResultEvent(List<AddressBookEntry> entries) { addressBookEntries = entries; }

            public List<AddressBookEntry> getAddressBookEntryList() { return addressBookEntries; }
        }

        public static class GlobalAddressBookSearchResult {
            private final SearchGlobalAddressBookResultEvent searchGlobalAddressBookResultEvent;

            public GlobalAddressBookSearchResult(SearchGlobalAddressBookResultEvent e) { searchGlobalAddressBookResultEvent = e; }

            public SearchGlobalAddressBookResultEvent getSearchGlobalAddressBookResultEvent() { return searchGlobalAddressBookResultEvent; }
        }

        public static class GetAuthorizedUsers {}

        public static class GetBannedUsers {}

        public static class GetPoliteBlockedUsers {}

        public static class PersonalAddressBookGroupsUpdated {}

        public static class onErrorEvent {
            private final String errorText;

            public onErrorEvent(String errorText) { this.errorText = errorText; }

            public String getErrorText() { return errorText; }
        }
    }
}
