/*
 * Carries out CallLogDao on the Room call-log database. Inserts bind each CallLogEntity field to
 * its column and stamp the row with the database's current owner. Bulk per-owner deletes and the
 * mark-read update reuse shared statements through execute, each in its own transaction. Reads
 * bind their arguments when the method is called but query only when the returned Maybe, Single or
 * Flowable is subscribed. list turns rows into entities and count reads one number. getAll and the
 * unread count rerun their query each time the call_log table changes.
 */
package com.lanvino.common.controller.calllog.db;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EmptyResultSetException;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.RxRoom;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.Single;

public class CallLogDao_Impl implements CallLogDao {
  private final CallLogDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfCallLogEntity;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfCallLogEntity;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfMarkAllRead;

  public CallLogDao_Impl(CallLogDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCallLogEntity = new EntityInsertionAdapter<CallLogEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif turns a bound id of 0 into NULL so SQLite assigns the next id: an entity with id
        // 0 gets a fresh id, while one with id 7 is stored as 7. OR ABORT makes an id that is
        // already taken fail the insert.
        return "INSERT OR ABORT INTO `call_log`(`id`,`number`,`call_type`,`date`,`duration`,`provisioning_user`,`account_id`,`account_user`,`account_domain`,`remote_domain`,`remote_display_name`,`record_file_name`,`forward_uri`,`hosted_collab`,`external_id`,`is_new`,`owner`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CallLogEntity value) {
        // Indexes follow the column list in the query, 1 through 17; a new column must go into
        // both at the same position.
        stmt.bindLong(1, value.getId());
        stmt.bindString(2, value.getNumber());
        stmt.bindString(3, value.getCallType().name());
        stmt.bindLong(4, value.getDate());
        stmt.bindLong(5, value.getDuration());
        stmt.bindString(6, value.getProvisioningUser());
        stmt.bindLong(7, value.getAccountId());
        stmt.bindString(8, value.getAccountUser());
        stmt.bindString(9, value.getAccountDomain());
        stmt.bindString(10, value.getRemoteDomain());
        stmt.bindString(11, value.getRemoteDisplayName());
        stmt.bindString(12, value.getRecordFileName());
        stmt.bindString(13, value.getForwardUri());
        // Booleans are stored as 1 or 0; list reads them back with != 0, and the unread query
        // matches is_new = 1.
        stmt.bindLong(14, value.getHostedCollab() ? 1 : 0);
        stmt.bindString(15, value.getExternalId());
        stmt.bindLong(16, value.isNew() ? 1 : 0);
        // The entry belongs to whoever owns the settings when it is written.
        stmt.bindString(17, __db.getOwner());
      }
    };
    this.__deletionAdapterOfCallLogEntity = new EntityDeletionOrUpdateAdapter<CallLogEntity>(__db) {
      @Override
      public String createQuery() {
        // Only the id is matched, not the owner, so the id alone decides which row goes.
        return "DELETE FROM `call_log` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CallLogEntity value) {
        stmt.bindLong(1, value.getId());
      }
    };
    // Each shared statement is compiled once and handed out by acquire; execute gives it back with
    // release.
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM call_log WHERE call_type = ? AND owner = ?";
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM call_log WHERE owner = ?";
      }
    };
    this.__preparedStmtOfMarkAllRead = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE call_log SET is_new = 0 WHERE owner = ?";
      }
    };
  }

  @Override
  public List<Long> put(CallLogEntity... entities) {
    // All entities share one transaction. If any insert fails, setTransactionSuccessful is skipped
    // and endTransaction rolls all of them back, so put stores every entity or none.
    __db.beginTransaction();
    try {
      // The new row ids come back in the order of the entities.
      List<Long> _result = __insertionAdapterOfCallLogEntity.insertAndReturnIdsList(entities);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(CallLogEntity... entities) {
    __db.beginTransaction();
    try {
      // An entity whose id matches no row is passed over without error.
      __deletionAdapterOfCallLogEntity.handleMultiple(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(CallType callType, String owner) {
    // Arguments go in placeholder order: the call type's name first, then the owner.
    execute(__preparedStmtOfDelete, callType.name(), owner);
  }

  @Override
  public void deleteAll(String owner) {
    execute(__preparedStmtOfDeleteAll, owner);
  }

  @Override
  public void markAllRead(String owner) {
    execute(__preparedStmtOfMarkAllRead, owner);
  }

  /**
   * Binds args as strings to placeholders 1, 2 and so on, and runs the update or delete in a
   * transaction. The statement is released even when this fails, so the next caller can acquire
   * it.
   */
  private void execute(SharedSQLiteStatement statement, String... args) {
    final SupportSQLiteStatement _stmt = statement.acquire();
    __db.beginTransaction();
    try {
      for (int _i = 0; _i < args.length; _i++) {
        _stmt.bindString(_i + 1, args[_i]);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      statement.release(_stmt);
    }
  }

  @Override
  public Maybe<CallLogEntity> get(long id, String owner) {
    // The statement is bound now but runs only when the Maybe is subscribed, on the subscriber's
    // thread.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM call_log WHERE id = ? AND owner = ?", 2);
    _statement.bindLong(1, id);
    _statement.bindString(2, owner);
    // first releases the statement after its single run.
    return Maybe.fromCallable(() -> first(_statement));
  }

  @Override
  public Maybe<CallLogEntity> getLast(CallType callType, String owner) {
    // The newest entry of this type by date, at most one row.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM call_log WHERE call_type = ? AND owner = ? ORDER BY date DESC LIMIT 1", 2);
    _statement.bindString(1, callType.name());
    _statement.bindString(2, owner);
    return Maybe.fromCallable(() -> first(_statement));
  }

  /** The first row, or null (an empty Maybe) when there is none. */
  private CallLogEntity first(RoomSQLiteQuery _statement) {
    try {
      List<CallLogEntity> _list = list(_statement);
      return _list.isEmpty() ? null : _list.get(0);
    } finally {
      _statement.release();
    }
  }

  @Override
  public Flowable<List<CallLogEntity>> getAll(String owner) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM call_log WHERE owner = ? ORDER BY date DESC", 1);
    _statement.bindString(1, owner);
    // RxRoom reruns call on each invalidation of call_log and emits the new list; any write to the
    // table, under any owner, causes a rerun.
    return RxRoom.createFlowable(__db, new String[]{"call_log"}, new Callable<List<CallLogEntity>>() {
      @Override
      public List<CallLogEntity> call() {
        return list(_statement);
      }

      @Override
      protected void finalize() {
        // The one statement serves every rerun, so it is released only when the callable is
        // collected.
        _statement.release();
      }
    });
  }

  @Override
  public Flowable<Integer> getCountOfUnreadMissedCalls(String owner) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM call_log WHERE call_type = 'MISSED' AND is_new = 1 AND owner = ?", 1);
    _statement.bindString(1, owner);
    return RxRoom.createFlowable(__db, new String[]{"call_log"}, new Callable<Integer>() {
      @Override
      public Integer call() {
        return count(_statement);
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Single<Integer> getCount(String owner) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM call_log WHERE owner = ?", 1);
    _statement.bindString(1, owner);
    // COUNT(*) always yields a row, so count returns null only if no row came back; that case
    // becomes an EmptyResultSetException delivered as the Single's error.
    return Single.fromCallable(() -> {
      try {
        Integer _result = count(_statement);
        if (_result == null) {
          throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
        }
        return _result;
      } finally {
        _statement.release();
      }
    });
  }

  private Integer count(RoomSQLiteQuery _statement) {
    final Cursor _cursor = __db.query(_statement);
    try {
      // Reads column 0 of the first row; the result is null when there is no row or the value is
      // NULL.
      return _cursor.moveToFirst() && !_cursor.isNull(0) ? _cursor.getInt(0) : null;
    } finally {
      _cursor.close();
    }
  }

  private List<CallLogEntity> list(RoomSQLiteQuery _statement) {
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up by name once, before the loop, so the order of the SELECT *
      // columns does not matter; the owner column is not read into the entity.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfNumber = _cursor.getColumnIndexOrThrow("number");
      final int _cursorIndexOfCallType = _cursor.getColumnIndexOrThrow("call_type");
      final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
      final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
      final int _cursorIndexOfProvisioningUser = _cursor.getColumnIndexOrThrow("provisioning_user");
      final int _cursorIndexOfAccountId = _cursor.getColumnIndexOrThrow("account_id");
      final int _cursorIndexOfAccountUser = _cursor.getColumnIndexOrThrow("account_user");
      final int _cursorIndexOfAccountDomain = _cursor.getColumnIndexOrThrow("account_domain");
      final int _cursorIndexOfRemoteDomain = _cursor.getColumnIndexOrThrow("remote_domain");
      final int _cursorIndexOfRemoteDisplayName = _cursor.getColumnIndexOrThrow("remote_display_name");
      final int _cursorIndexOfRecordFileName = _cursor.getColumnIndexOrThrow("record_file_name");
      final int _cursorIndexOfForwardUri = _cursor.getColumnIndexOrThrow("forward_uri");
      final int _cursorIndexOfHostedCollab = _cursor.getColumnIndexOrThrow("hosted_collab");
      final int _cursorIndexOfExternalId = _cursor.getColumnIndexOrThrow("external_id");
      final int _cursorIndexOfIsNew = _cursor.getColumnIndexOrThrow("is_new");
      // Sized to the row count, so the list does not grow while it is filled.
      final List<CallLogEntity> _result = new ArrayList<CallLogEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        // call_type holds the enum name written by bind, and valueOf turns it back; a name with no
        // matching constant throws IllegalArgumentException.
        _result.add(new CallLogEntity(
                _cursor.getLong(_cursorIndexOfId),
                _cursor.getString(_cursorIndexOfNumber),
                CallType.valueOf(_cursor.getString(_cursorIndexOfCallType)),
                _cursor.getLong(_cursorIndexOfDate),
                _cursor.getInt(_cursorIndexOfDuration),
                _cursor.getString(_cursorIndexOfProvisioningUser),
                _cursor.getInt(_cursorIndexOfAccountId),
                _cursor.getString(_cursorIndexOfAccountUser),
                _cursor.getString(_cursorIndexOfAccountDomain),
                _cursor.getString(_cursorIndexOfRemoteDomain),
                _cursor.getString(_cursorIndexOfRemoteDisplayName),
                _cursor.getString(_cursorIndexOfRecordFileName),
                _cursor.getString(_cursorIndexOfForwardUri),
                _cursor.getInt(_cursorIndexOfHostedCollab) != 0,
                _cursor.getString(_cursorIndexOfExternalId),
                _cursor.getInt(_cursorIndexOfIsNew) != 0));
      }
      return _result;
    } finally {
      // Closed whether the mapping succeeds or throws.
      _cursor.close();
    }
  }
}
