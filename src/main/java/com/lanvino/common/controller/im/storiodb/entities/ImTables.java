/*
 * Holds the SQL that creates the conversations and messages tables and their indexes, and maps
 * rows to ImConversationData and InstantMessageData by hand. The toContentValues methods write
 * every stored column except _id, so SQLite assigns the id on insert. The cursor readers look up
 * each column by name and fill every field, including _id. Booleans are written as 1 or 0 and read
 * back as not zero. Sharing the entities' package lets this code set their package-private fields
 * directly.
 */
package com.lanvino.common.controller.im.storiodb.entities;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * The SQLite tables behind ImConversationData and InstantMessageData: their columns (the names in
 * the entities' StorIOSQLiteColumn annotations), and the mapping of rows to entities and back.
 */
public final class ImTables {

	/**
	 * Apart from _id, no column has NOT NULL or a default, so a value missing from the
	 * ContentValues is stored as NULL.
	 */
	public static final String CREATE_CONVERSATIONS = "CREATE TABLE " + ImConversationData.TABLE + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, account_id TEXT, type INTEGER, participants TEXT, "
			+ "display_name TEXT, mod_time INTEGER, remote_key TEXT, contact_id INTEGER, deleted INTEGER)";

	public static final String CREATE_MESSAGES = "CREATE TABLE " + InstantMessageData.TABLE + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, conversation_id INTEGER, remote_address TEXT, status INTEGER, "
			+ "error INTEGER, message TEXT, external_id TEXT, time INTEGER, mod_time INTEGER, read INTEGER, "
			+ "xmpp_thread_id TEXT, file_path TEXT, file_size INTEGER, file_transfer_state INTEGER, deleted INTEGER, "
			+ "server_id INTEGER, sync_rev INTEGER)";

	/**
	 * Conversations are indexed by remote key and then type, and messages by conversation and then
	 * time or by external id.
	 */
	public static final String[] CREATE_INDEXES = {
			"CREATE INDEX conversations_remote_key ON " + ImConversationData.TABLE + " (remote_key, type)",
			"CREATE INDEX messages_conversation ON " + InstantMessageData.TABLE + " (conversation_id, time)",
			"CREATE INDEX messages_external_id ON " + InstantMessageData.TABLE + " (external_id)"};

	/**
	 * Only static members, so no instance is made.
	 */
	private ImTables() {
	}

	public static ContentValues toContentValues(ImConversationData c) {
		ContentValues v = new ContentValues();
		v.put("account_id", c.accountId);
		v.put("type", c.type);
		v.put("participants", c.participants);
		v.put("display_name", c.displayName);
		v.put("mod_time", c.modTime);
		v.put("remote_key", c.remoteKey);
		v.put("contact_id", c.contactId);
		// A deleted conversation is stored as 1 and a live one as 0.
		v.put("deleted", c.deleted ? 1 : 0);
		return v;
	}

	public static ImConversationData conversationFromCursor(Cursor cursor) {
		ImConversationData c = new ImConversationData();
		// getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks a column, so
		// the query must return every column these readers use.
		c.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		// getString gives null for a NULL column, so the "" defaults of the entity do not survive
		// a read.
		c.accountId = cursor.getString(cursor.getColumnIndexOrThrow("account_id"));
		c.type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
		c.participants = cursor.getString(cursor.getColumnIndexOrThrow("participants"));
		c.displayName = cursor.getString(cursor.getColumnIndexOrThrow("display_name"));
		c.modTime = cursor.getLong(cursor.getColumnIndexOrThrow("mod_time"));
		c.remoteKey = cursor.getString(cursor.getColumnIndexOrThrow("remote_key"));
		// A conversation built without setContactId keeps the default -1, and that value is stored
		// here.
		c.contactId = cursor.getLong(cursor.getColumnIndexOrThrow("contact_id"));
		// Any nonzero value counts as deleted, not only 1.
		c.deleted = cursor.getInt(cursor.getColumnIndexOrThrow("deleted")) != 0;
		return c;
	}

	/**
	 * syncMe is not a column, so a message read back from the table has it true again.
	 */
	public static ContentValues toContentValues(InstantMessageData m) {
		ContentValues v = new ContentValues();
		v.put("conversation_id", m.conversationId);
		v.put("remote_address", m.remoteAddress);
		// The whole status is stored, transfer prefix included; for example 785 keeps both its
		// prefix 768 (incoming file) and its state 17.
		v.put("status", m.status);
		v.put("error", m.error);
		v.put("message", m.message);
		v.put("external_id", m.externalId);
		v.put("time", m.time);
		v.put("mod_time", m.modTime);
		v.put("read", m.read ? 1 : 0);
		v.put("xmpp_thread_id", m.xmppThreadId);
		v.put("file_path", m.filePath);
		v.put("file_size", m.fileSize);
		v.put("file_transfer_state", m.fileTransferState);
		v.put("deleted", m.deleted ? 1 : 0);
		// A server_id of 0 is what isAlreadySynced treats as not yet synced.
		v.put("server_id", m.serverId);
		v.put("sync_rev", m.syncRev);
		return v;
	}

	public static InstantMessageData messageFromCursor(Cursor cursor) {
		InstantMessageData m = new InstantMessageData();
		// The id is read back so that a later write can address the same row.
		m.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		m.conversationId = cursor.getLong(cursor.getColumnIndexOrThrow("conversation_id"));
		m.remoteAddress = cursor.getString(cursor.getColumnIndexOrThrow("remote_address"));
		m.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
		m.error = cursor.getInt(cursor.getColumnIndexOrThrow("error"));
		m.message = cursor.getString(cursor.getColumnIndexOrThrow("message"));
		m.externalId = cursor.getString(cursor.getColumnIndexOrThrow("external_id"));
		m.time = cursor.getLong(cursor.getColumnIndexOrThrow("time"));
		m.modTime = cursor.getLong(cursor.getColumnIndexOrThrow("mod_time"));
		m.read = cursor.getInt(cursor.getColumnIndexOrThrow("read")) != 0;
		// xmpp_thread_id and file_path have no default in the entity, so they are null both when
		// unset and when the column is NULL.
		m.xmppThreadId = cursor.getString(cursor.getColumnIndexOrThrow("xmpp_thread_id"));
		m.filePath = cursor.getString(cursor.getColumnIndexOrThrow("file_path"));
		m.fileSize = cursor.getLong(cursor.getColumnIndexOrThrow("file_size"));
		m.fileTransferState = cursor.getInt(cursor.getColumnIndexOrThrow("file_transfer_state"));
		m.deleted = cursor.getInt(cursor.getColumnIndexOrThrow("deleted")) != 0;
		m.serverId = cursor.getLong(cursor.getColumnIndexOrThrow("server_id"));
		// sync_rev is read like server_id, so a NULL column gives whatever getLong returns for it.
		m.syncRev = cursor.getLong(cursor.getColumnIndexOrThrow("sync_rev"));
		return m;
	}
}
