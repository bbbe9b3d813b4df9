/*
 * Opens one SQLite database per owner through a private SQLiteOpenHelper, with insert, update,
 * delete, list and count calls over the conversation and message tables. changeOwner swaps the
 * helper under the object's lock, and db() reads it under the same lock. Each call therefore works
 * on whichever owner's database is current when it starts. Observers are told after the swap,
 * outside the lock.
 */
package com.lanvino.common.controller.im;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.im.storiodb.entities.ImConversationData;
import com.lanvino.common.controller.im.storiodb.entities.ImTables;
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData;
import com.lanvino.common.util.SyncObservableDelegate;

import java.util.ArrayList;
import java.util.List;

/**
 * The SQLite store of conversations and messages, one database per settings owner ("imdata" +
 * owner). Every query takes its values as parameters.
 */
class ImLocalStorage implements IImLocalStorage {

	/**
	 * Version handed to SQLiteOpenHelper; onCreate builds the schema only for a database file that
	 * does not exist yet.
	 */
	private static final int VERSION = 1;

	private final Context mContext;
	private final SyncObservableDelegate<IImLocalStorageObserver> mObservers = new SyncObservableDelegate<>();
	private Helper mHelper;

	ImLocalStorage(Context context, @Nullable String owner) {
		mContext = context;
		mHelper = new Helper(context, owner);
	}

	@Override
	public void attachObserver(IImLocalStorageObserver observer) {
		mObservers.attachWeakObserver(observer);
	}

	@Override
	public void detachObserver(IImLocalStorageObserver observer) {
		mObservers.detachObserver(observer);
	}

	/**
	 * Closes the current owner's database and opens the new owner's.
	 */
	void changeOwner(@Nullable String owner) {
		synchronized (this) {
			mHelper.close();
			mHelper = new Helper(mContext, owner);
		}
		// Notifying after leaving the lock keeps observer callbacks from running while it is held.
		// Any db() call they make already gets the new owner's database.
		mObservers.notifyObservers(observer -> observer.onStorageReopened(owner));
	}

	synchronized void close() {
		// SQLiteOpenHelper reopens its database on the next getWritableDatabase, so a call after
		// close opens the same owner's file again.
		mHelper.close();
	}

	private synchronized SQLiteDatabase db() {
		// Opens or creates the file on first use, running onCreate for a new file. The lock keeps
		// this from racing a helper swap.
		return mHelper.getWritableDatabase();
	}

	long insert(ImConversationData conversation) {
		return db().insert(ImConversationData.TABLE, null, ImTables.toContentValues(conversation));
	}

	void update(ImConversationData conversation) {
		db().update(ImConversationData.TABLE, ImTables.toContentValues(conversation), "_id = ?", args(conversation.getId()));
	}

	/** Removes the conversation with its messages. */
	void delete(ImConversationData conversation) {
		SQLiteDatabase db = db();
		// Messages go first, and both deletes commit together. If either throws, endTransaction
		// runs without setTransactionSuccessful and rolls both back.
		db.beginTransaction();
		try {
			db.delete(InstantMessageData.TABLE, "conversation_id = ?", args(conversation.getId()));
			db.delete(ImConversationData.TABLE, "_id = ?", args(conversation.getId()));
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	long insert(InstantMessageData message) {
		return db().insert(InstantMessageData.TABLE, null, ImTables.toContentValues(message));
	}

	void update(InstantMessageData message) {
		db().update(InstantMessageData.TABLE, ImTables.toContentValues(message), "_id = ?", args(message.getId()));
	}

	void delete(InstantMessageData message) {
		db().delete(InstantMessageData.TABLE, "_id = ?", args(message.getId()));
	}

	List<ImConversationData> conversations(@Nullable String where, @Nullable String[] whereArgs, @Nullable String orderBy, @Nullable String limit) {
		List<ImConversationData> result = new ArrayList<>();
		// Null columns select every column. try-with-resources closes the cursor even when a row
		// fails to convert.
		try (Cursor cursor = db().query(ImConversationData.TABLE, null, where, whereArgs, null, null, orderBy, limit)) {
			while (cursor.moveToNext()) {
				result.add(ImTables.conversationFromCursor(cursor));
			}
		}
		return result;
	}

	List<InstantMessageData> messages(@Nullable String where, @Nullable String[] whereArgs, @Nullable String orderBy, @Nullable String limit) {
		List<InstantMessageData> result = new ArrayList<>();
		try (Cursor cursor = db().query(InstantMessageData.TABLE, null, where, whereArgs, null, null, orderBy, limit)) {
			while (cursor.moveToNext()) {
				result.add(ImTables.messageFromCursor(cursor));
			}
		}
		return result;
	}

	int count(String table, @Nullable String where, @Nullable String[] whereArgs) {
		// Only whereArgs are bound; the table name and clause are joined into the text. A null
		// where counts every row, and a cursor with no first row gives 0.
		try (Cursor cursor = db().rawQuery("SELECT COUNT(*) FROM " + table + (where == null ? "" : " WHERE " + where), whereArgs)) {
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		}
	}

	static String[] args(Object... values) {
		String[] result = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			// String.valueOf gives each value's text for binding: args(42L) gives {"42"}, and a
			// null value gives "null".
			result[i] = String.valueOf(values[i]);
		}
		return result;
	}

	private static class Helper extends SQLiteOpenHelper {
		Helper(Context context, @Nullable String owner) {
			// A null owner gives the file name "imdata"; owner "bob" gives "imdatabob".
			super(context, "imdata" + (owner == null ? "" : owner), null, VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Conversations, then messages, then the indexes, since each index needs its table to
			// exist.
			db.execSQL(ImTables.CREATE_CONVERSATIONS);
			db.execSQL(ImTables.CREATE_MESSAGES);
			for (String index : ImTables.CREATE_INDEXES) {
				db.execSQL(index);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
