/*
 * Opens and checks, through Room, the SQLite file behind CallLogDatabase. On a new file the open
 * helper's delegate creates the call_log table and its owner index. On each open it starts change
 * tracking, so the DAO's Flowables can re-emit. On a migration it compares the table it finds with
 * the expected shape. clearAllTables empties the table off the main thread, and callLogDao hands
 * out one DAO per database instance, created on first use.
 */
package com.lanvino.common.controller.calllog.db;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class CallLogDatabase_Impl extends CallLogDatabase {
  /**
   * volatile, so a DAO set under the lock is seen by threads that read the field without the lock.
   */
  private volatile CallLogDao _callLogDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(1) carries schema version 1, the version declared on CallLogDatabase.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // AUTOINCREMENT keeps SQLite from reusing the ids of deleted rows; every column is NOT
        // NULL, so each value bound on insert must be present.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `call_log` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `number` TEXT NOT NULL, `call_type` TEXT NOT NULL, `date` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `provisioning_user` TEXT NOT NULL, `account_id` INTEGER NOT NULL, `account_user` TEXT NOT NULL, `account_domain` TEXT NOT NULL, `remote_domain` TEXT NOT NULL, `remote_display_name` TEXT NOT NULL, `record_file_name` TEXT NOT NULL, `forward_uri` TEXT NOT NULL, `hosted_collab` INTEGER NOT NULL, `external_id` TEXT NOT NULL, `is_new` INTEGER NOT NULL, `owner` TEXT NOT NULL)");
        // Serves the owner = ? filter that every per-owner query applies.
        _db.execSQL("CREATE  INDEX `index_call_log_owner` ON `call_log` (`owner`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Room keeps this row and, when it opens an existing file, compares it with the hash
        // passed to RoomOpenHelper below.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"b3d4810f148f28787874255ddd2ca3fa\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only call_log is dropped; room_master_table stays.
        _db.execSQL("DROP TABLE IF EXISTS `call_log`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Runs the callbacks added on the database builder; when the list is null there is nothing
        // to run.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Keeps the open database and starts the invalidation tracker; without it, getAll and the
        // unread count would not emit again after a write.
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
        // The expected shape gives, for each column, its name, type, not-null flag and primary key
        // position: 1 for id, 0 for the rest.
        final HashMap<String, TableInfo.Column> _columnsCallLog = new HashMap<String, TableInfo.Column>(17);
        _columnsCallLog.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsCallLog.put("number", new TableInfo.Column("number", "TEXT", true, 0));
        _columnsCallLog.put("call_type", new TableInfo.Column("call_type", "TEXT", true, 0));
        _columnsCallLog.put("date", new TableInfo.Column("date", "INTEGER", true, 0));
        _columnsCallLog.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0));
        _columnsCallLog.put("provisioning_user", new TableInfo.Column("provisioning_user", "TEXT", true, 0));
        _columnsCallLog.put("account_id", new TableInfo.Column("account_id", "INTEGER", true, 0));
        _columnsCallLog.put("account_user", new TableInfo.Column("account_user", "TEXT", true, 0));
        _columnsCallLog.put("account_domain", new TableInfo.Column("account_domain", "TEXT", true, 0));
        _columnsCallLog.put("remote_domain", new TableInfo.Column("remote_domain", "TEXT", true, 0));
        _columnsCallLog.put("remote_display_name", new TableInfo.Column("remote_display_name", "TEXT", true, 0));
        _columnsCallLog.put("record_file_name", new TableInfo.Column("record_file_name", "TEXT", true, 0));
        _columnsCallLog.put("forward_uri", new TableInfo.Column("forward_uri", "TEXT", true, 0));
        _columnsCallLog.put("hosted_collab", new TableInfo.Column("hosted_collab", "INTEGER", true, 0));
        _columnsCallLog.put("external_id", new TableInfo.Column("external_id", "TEXT", true, 0));
        _columnsCallLog.put("is_new", new TableInfo.Column("is_new", "INTEGER", true, 0));
        _columnsCallLog.put("owner", new TableInfo.Column("owner", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCallLog = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCallLog = new HashSet<TableInfo.Index>(1);
        _indicesCallLog.add(new TableInfo.Index("index_call_log_owner", false, Arrays.asList("owner")));
        final TableInfo _infoCallLog = new TableInfo("call_log", _columnsCallLog, _foreignKeysCallLog, _indicesCallLog);
        final TableInfo _existingCallLog = TableInfo.read(_db, "call_log");
        // Any difference stops the open and puts both shapes in the message, so a change to
        // CallLogEntity's columns needs the same change here and in createAllTables.
        if (! _infoCallLog.equals(_existingCallLog)) {
          throw new IllegalStateException("Migration didn't properly handle call_log(com.lanvino.common.controller.calllog.db.CallLogEntity).\n"
                  + " Expected:\n" + _infoCallLog + "\n"
                  + " Found:\n" + _existingCallLog);
        }
      }
    }, "b3d4810f148f28787874255ddd2ca3fa", "b3d4810f148f28787874255ddd2ca3fa");
    // configuration.name is the file name given to the builder, call_log.db.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only call_log is tracked, the one table the DAO's Flowables name.
    return new InvalidationTracker(this, "call_log");
  }

  @Override
  public void clearAllTables() {
    // Throws if called on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `call_log`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint writes the log back into the main file. VACUUM, which SQLite refuses inside
      // a transaction, runs only when none is open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public CallLogDao callLogDao() {
    // Double-checked: the lock is taken only while the DAO is unset, and the second check keeps
    // two threads from creating two DAOs.
    if (_callLogDao != null) {
      return _callLogDao;
    } else {
      synchronized(this) {
        if(_callLogDao == null) {
          _callLogDao = new CallLogDao_Impl(this);
        }
        return _callLogDao;
      }
    }
  }
}
