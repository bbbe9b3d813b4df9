package com.lanvino.common.controller.im.storiodb.entities;

import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteColumn;
import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteType;

/**
 * One stored conversation. Type: 1 XMPP IM, 2 SIP IM, 3 SIP SMS, 4 SMS API; 11 XMPP group chat, 12
 * SIP group IM, 13 SIP group SMS, 14 collaboration chat (MUC). The remote key is the serialized
 * buddy keys of the participants (the group's id for 11 and 14).
 */
@StorIOSQLiteType(table = ImConversationData.TABLE)
public class ImConversationData {

	public static final String TABLE = "conversations";

	@StorIOSQLiteColumn(name = "_id", key = true)
	Long id;
	@StorIOSQLiteColumn(name = "account_id")
	String accountId = "";
	@StorIOSQLiteColumn(name = "type")
	int type;
	@StorIOSQLiteColumn(name = "participants")
	String participants = "";
	@StorIOSQLiteColumn(name = "display_name")
	String displayName = "";
	@StorIOSQLiteColumn(name = "mod_time")
	long modTime;
	@StorIOSQLiteColumn(name = "remote_key")
	String remoteKey = "";
	@StorIOSQLiteColumn(name = "contact_id")
	long contactId = -1;
	@StorIOSQLiteColumn(name = "deleted")
	boolean deleted;

	/** Not stored: cleared by ImData unless the conversation's account is synced remotely, and by remote sync for what it writes (that goes back to no server). */
	private boolean mSyncMe = true;

	public ImConversationData() {
	}

	public Long getId() { return id; }
	public void setId(Long id) { this.id = id; }

	public String getAccountId() { return accountId; }

	public int getType() { return type; }

	public String getParticipants() { return participants; }
	public void setParticipants(String participants) { this.participants = participants; }

	public String getDisplayName() { return displayName; }
	public void setDisplayName(String displayName) { this.displayName = displayName; }

	public long getModTime() { return modTime; }
	public void setModTime(long modTime) { this.modTime = modTime; }

	public String getRemoteKey() { return remoteKey; }

	public long getContactId() { return contactId; }

	public boolean isDeleted() { return deleted; }
	public void setDeleted(boolean deleted) { this.deleted = deleted; }

	public boolean syncMe() { return mSyncMe; }
	public void setSyncMe(boolean syncMe) { mSyncMe = syncMe; }

	public boolean isImType() {
		return type == 1 || type == 2 || type == 11 || type == 12 || type == 14;
	}

	public boolean isSMSType() {
		return type == 3 || type == 4 || type == 13;
	}

	public boolean isSMSApiType() {
		return type == 4;
	}

	public boolean isGroupChat() {
		return type == 11 || type == 12 || type == 13 || type == 14;
	}

	/** An ad-hoc XMPP group; a collaboration chat (14) is a MUC room and is not one. */
	public boolean isGroupXMPPChat() {
		return type == 11;
	}

	@Override
	public String toString() {
		return "ImConversationData{id=" + id + ", type=" + type + ", accountId=" + accountId + ", remoteKey=" + remoteKey + "}";
	}

	public static class ImConversationDataBuilder {
		private final ImConversationData mData = new ImConversationData();

		public ImConversationDataBuilder setAccountId(String accountId) { mData.accountId = accountId; return this; }
		public ImConversationDataBuilder setDisplayName(String displayName) { mData.displayName = displayName; return this; }
		public ImConversationDataBuilder setModTime(long modTime) { mData.modTime = modTime; return this; }
		public ImConversationDataBuilder setType(int type) { mData.type = type; return this; }
		public ImConversationDataBuilder setParticipants(String participants) { mData.participants = participants; return this; }
		public ImConversationDataBuilder setRemoteKey(String remoteKey) { mData.remoteKey = remoteKey; return this; }
		public ImConversationDataBuilder setContactId(long contactId) { mData.contactId = contactId; return this; }
		public ImConversationDataBuilder setDeleted(boolean deleted) { mData.deleted = deleted; return this; }

		public ImConversationData createImConversationData() {
			return mData;
		}
	}
}
