package com.lanvino.common.controller.im.storiodb.entities;

import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteColumn;
import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteType;
import com.lanvino.common.controller.im.filetransfer.FileTransferApi;

/**
 * One stored instant message (IM, SMS or file transfer) of a conversation. Status: 1 pending, 2
 * sent, 3 send failed, 4 delivered, 5 delivery error, 6 displayed; 10 unread, 11 read, 12 unread
 * not swiped (incoming); 20 local. A file or image transfer carries its kind in the high bits (see
 * getStatusPrefix).
 */
@StorIOSQLiteType(table = InstantMessageData.TABLE)
public class InstantMessageData {

	public static final String TABLE = "messages";

	@StorIOSQLiteColumn(name = "_id", key = true)
	Long id;
	@StorIOSQLiteColumn(name = "conversation_id")
	long conversationId = -1L;
	@StorIOSQLiteColumn(name = "remote_address")
	String remoteAddress = "";
	@StorIOSQLiteColumn(name = "status")
	int status;
	@StorIOSQLiteColumn(name = "error")
	int error;
	@StorIOSQLiteColumn(name = "message")
	String message = "";
	@StorIOSQLiteColumn(name = "external_id")
	String externalId = "";
	@StorIOSQLiteColumn(name = "time")
	long time;
	@StorIOSQLiteColumn(name = "mod_time")
	long modTime;
	@StorIOSQLiteColumn(name = "read")
	boolean read;
	@StorIOSQLiteColumn(name = "xmpp_thread_id")
	String xmppThreadId;
	@StorIOSQLiteColumn(name = "file_path")
	String filePath;
	@StorIOSQLiteColumn(name = "file_size")
	long fileSize;
	@StorIOSQLiteColumn(name = "file_transfer_state")
	int fileTransferState;
	@StorIOSQLiteColumn(name = "deleted")
	boolean deleted;
	@StorIOSQLiteColumn(name = "server_id")
	long serverId;
	@StorIOSQLiteColumn(name = "sync_rev")
	long syncRev;

	/** Not stored: cleared by ImData unless the conversation's account is synced remotely, and by remote sync for what it writes (that goes back to no server). */
	private boolean mSyncMe = true;

	public InstantMessageData() {
	}

	public Long getId() { return id; }
	public void setId(Long id) { this.id = id; }

	public Long getConversationId() { return conversationId; }
	public void setConversationId(long conversationId) { this.conversationId = conversationId; }

	public String getRemoteAddress() { return remoteAddress; }

	public int getStatus() { return status; }
	public void setStatus(int status) { this.status = status; }

	public int getError() { return error; }
	public void setError(int error) { this.error = error; }

	public String getMessage() { return message; }
	public void setMessage(String message) { this.message = message; }

	public String getExternalId() { return externalId; }
	public void setExternalId(String externalId) { this.externalId = externalId; }

	public long getTime() { return time; }

	public long getModTime() { return modTime; }
	public void setModTime(long modTime) { this.modTime = modTime; }

	public boolean isRead() { return read; }
	public void setRead(boolean read) { this.read = read; }

	public String getXmppThreadId() { return xmppThreadId; }

	public String getFilePath() { return filePath; }
	public void setFilePath(String filePath) { this.filePath = filePath; }
	public long getFileSize() { return fileSize; }
	public int getFileTransferState() { return fileTransferState; }
	public void setFileTransferState(int fileTransferState) { this.fileTransferState = fileTransferState; }

	public boolean getDeleted() { return deleted; }
	public void setDeleted(boolean deleted) { this.deleted = deleted; }

	public long getServerId() { return serverId; }
	public void setServerId(long serverId) { this.serverId = serverId; }

	public long getSyncRev() { return syncRev; }
	public void setSyncRev(long syncRev) { this.syncRev = syncRev; }

	public boolean syncMe() { return mSyncMe; }
	public void setSyncMe(boolean syncMe) { mSyncMe = syncMe; }

	/** Outgoing: statuses below 10, and outgoing file (256) or image (512) transfers. */
	public boolean isOutgoing() {
		int prefix = getStatusPrefix(status);
		return prefix == 0 ? status < 10 : prefix == FileTransferApi.OUTGOING_FILE || prefix == FileTransferApi.OUTGOING_IMAGE;
	}

	/** Incoming: statuses 10 to 12, and incoming file (768) or image (1024) transfers. */
	public boolean isIncoming() {
		int prefix = getStatusPrefix(status);
		return prefix == 0 ? status >= 10 && status <= 12 : prefix == FileTransferApi.INCOMING_FILE || prefix == FileTransferApi.INCOMING_IMAGE;
	}

	/** Only text messages (not transfers, not local notes) go to remote sync. */
	public boolean isSyncable() {
		return getStatusPrefix(status) == 0 && status != 20;
	}

	/** The sync server has given the message its id. */
	public boolean isAlreadySynced() {
		return serverId != 0;
	}

	/**
	 * The kind of a file transfer, kept in the status's high bits: 256 outgoing file, 512 outgoing
	 * image, 768 incoming file, 1024 incoming image; 0 for a text message. For example 785 is an
	 * incoming file in state 17.
	 */
	public static int getStatusPrefix(int status) {
		return status & 0xFF00;
	}

	@Override
	public String toString() {
		return "InstantMessageData{id=" + id + ", conversationId=" + conversationId + ", status=" + status
				+ ", externalId=" + externalId + ", time=" + time + ", read=" + read + "}";
	}

	public static class InstantMessageDataBuilder {
		private final InstantMessageData mData = new InstantMessageData();

		public InstantMessageDataBuilder setConversationId(long conversationId) { mData.conversationId = conversationId; return this; }
		public InstantMessageDataBuilder setRemoteAddress(String remoteAddress) { mData.remoteAddress = remoteAddress; return this; }
		public InstantMessageDataBuilder setStatus(int status) { mData.status = status; return this; }
		public InstantMessageDataBuilder setMessage(String message) { mData.message = message; return this; }
		public InstantMessageDataBuilder setExternalId(String externalId) { mData.externalId = externalId; return this; }
		public InstantMessageDataBuilder setTime(long time) { mData.time = time; return this; }
		public InstantMessageDataBuilder setModTime(long modTime) { mData.modTime = modTime; return this; }
		public InstantMessageDataBuilder setXmppThreadId(String xmppThreadId) { mData.xmppThreadId = xmppThreadId; return this; }
		public InstantMessageDataBuilder setDeleted(boolean deleted) { mData.deleted = deleted; return this; }
		public InstantMessageDataBuilder setServerId(long serverId) { mData.serverId = serverId; return this; }
		public InstantMessageDataBuilder setFilePath(String filePath) { mData.filePath = filePath; return this; }
		public InstantMessageDataBuilder setFileSize(long fileSize) { mData.fileSize = fileSize; return this; }

		/** Outgoing and local messages are read from the start; incoming ones when status is 11. */
		public InstantMessageData createInstantMessageData() {
			mData.read = !mData.isIncoming() || mData.status == 11;
			return mData;
		}
	}
}
