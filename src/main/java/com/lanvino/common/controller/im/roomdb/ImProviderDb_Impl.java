/*
 * Builds the SQLite open helper behind ImProviderDb for the chat_rooms and messages tables. A
 * RoomOpenHelper delegate creates both tables plus Room's master table holding the identity hash,
 * can drop the two tables, and passes create and open events on to the registered callbacks. The
 * configuration's factory builds the helper under the configured database name. The invalidation
 * tracker watches both tables, clearAllTables empties them together, and the DAO is built on first
 * request and then shared for the life of this database object.
 */
package com.lanvino.common.controller.im.roomdb;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;

/** What Room's compiler would generate for {@link ImProviderDb}: its tables and its DAO. */
public class ImProviderDb_Impl extends ImProviderDb {
  /**
   * Stored in room_master_table when the tables are created and passed as both identity and legacy
   * hash, so RoomOpenHelper refuses to open a file whose stored hash differs.
   */
  private static final String IDENTITY_HASH = "6c1f0d7f2a7e4bb0a1d2c3e4f5a6b7c8";
  /**
   * Volatile so the unlocked check in getChatRoomDao never sees a DAO that another thread has only
   * half built.
   */
  private volatile ChatRoomDao _chatRoomDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 1 given to the delegate matches version = 1 in the @Database annotation.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // One column per ChatRoom property, in declaration order; Boolean properties are INTEGER
        // columns and the enum and participant-set properties are TEXT columns.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `chat_rooms` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` INTEGER NOT NULL, `chatKey` TEXT NOT NULL, `accountId` TEXT NOT NULL, `receivedAt` INTEGER NOT NULL, `expire` INTEGER NOT NULL, `visibleAt` INTEGER NOT NULL, `name` TEXT NOT NULL, `description` TEXT NOT NULL, `topic` TEXT NOT NULL, `modTime` INTEGER NOT NULL, `state` TEXT NOT NULL, `isCollab` INTEGER NOT NULL, `publicRoom` INTEGER NOT NULL, `anonymousMode` TEXT NOT NULL, `members` TEXT NOT NULL, `owners` TEXT NOT NULL, `roomCreator` TEXT NOT NULL, `joinTime` INTEGER NOT NULL, `creationTime` INTEGER NOT NULL)");
        // participantKey and direction hold Message's remoteAddress and status, as renamed by its
        // @ColumnInfo annotations.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `chatId` INTEGER NOT NULL, `text` TEXT NOT NULL, `readState` TEXT NOT NULL, `creationTime` INTEGER NOT NULL, `externalId` TEXT NOT NULL, `timePlayed` INTEGER NOT NULL, `participantKey` TEXT NOT NULL, `direction` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 is the fixed row RoomOpenHelper reads the hash from; INSERT OR REPLACE keeps it a
        // single row.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"" + IDENTITY_HASH + "\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // room_master_table is left in place; createAllTables rewrites its row afterwards.
        _db.execSQL("DROP TABLE IF EXISTS `chat_rooms`");
        _db.execSQL("DROP TABLE IF EXISTS `messages`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Set before the tracker is initialised and the callbacks run, because both may use the
        // open database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Version 1 is the only version: there is no migration to check.
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both tables are listed, so a write to either one notifies observers that watch it.
    return new InvalidationTracker(this, "chat_rooms", "messages");
  }

  @Override
  public void clearAllTables() {
    // Room throws here when called on the main thread, unless main-thread queries were allowed.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `chat_rooms`");
      _db.execSQL("DELETE FROM `messages`");
      super.setTransactionSuccessful();
    } finally {
      // Runs even when a DELETE throws; without setTransactionSuccessful the transaction rolls
      // back, so both tables stay as they were.
      super.endTransaction();
    }
  }

  @Override
  public ChatRoomDao getChatRoomDao() {
    // The unlocked check serves every call after the first, and the second check inside the lock
    // stops two threads from each building a DAO.
    if (_chatRoomDao == null) {
      synchronized (this) {
        if (_chatRoomDao == null) {
          _chatRoomDao = new ChatRoomDao_Impl(this);
        }
      }
    }
    return _chatRoomDao;
  }
}
