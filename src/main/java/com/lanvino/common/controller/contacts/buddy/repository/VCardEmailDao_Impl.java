/*
 * Maps VCardEmailEntity objects to and from rows of the emails table through a Room database, and
 * each row is tied to one buddy by xmpp_buddy_id. There are three writes: a batch insert, a delete
 * of every row and a delete by buddy, and each runs in its own transaction on the shared database
 * handle. The two reads run SELECT * with or without a buddy filter and build one entity per row.
 * On the way back they turn the preferred flag and the four type flags from 0 or 1 integers into
 * booleans. The insert adapter and the two delete statements are built once in the constructor and
 * reused on every call.
 */
package com.lanvino.common.controller.contacts.buddy.repository;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class VCardEmailDao_Impl implements VCardEmailDao {
  /**
   * Database handle that every method uses; all transactions and queries below run on it.
   */
  private final RoomDatabase __db;

  /**
   * This field has a raw type, which is why the class suppresses unchecked warnings; the
   * constructor builds it for VCardEmailEntity and nothing else uses it.
   */
  private final EntityInsertionAdapter __insertionAdapterOfVCardEmailEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllInTable;

  private final SharedSQLiteStatement __preparedStmtOfDeleteForBuddy;

  public VCardEmailDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Bind positions must stay in step with the column list of the INSERT. If a column is added to
    // one and not the other, every later value shifts into the wrong column.
    this.__insertionAdapterOfVCardEmailEntity = new EntityInsertionAdapter<VCardEmailEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) sends an id of 0 as NULL and keeps any other id. OR REPLACE overwrites a
        // row that clashes on a key instead of failing the batch.
        return "INSERT OR REPLACE INTO `emails`(`id`,`xmpp_buddy_id`,`email_address`,`is_preferred`,`type_home`,`type_work`,`type_internet`,`type_x400`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VCardEmailEntity value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getXmppBuddyId());
        // A null address is bound as SQL NULL explicitly, because bindString takes a non-null
        // string.
        if (value.getEmailAddress() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getEmailAddress());
        }
        final int _tmp;
        // Booleans are stored as 1 or 0; the reads below map any nonzero value back to true.
        _tmp = value.isPreferred() ? 1 : 0;
        stmt.bindLong(4, _tmp);
        final int _tmp_1;
        _tmp_1 = value.getTypeHome() ? 1 : 0;
        stmt.bindLong(5, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.getTypeWork() ? 1 : 0;
        stmt.bindLong(6, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.getTypeInternet() ? 1 : 0;
        stmt.bindLong(7, _tmp_3);
        final int _tmp_4;
        _tmp_4 = value.getTypeX400() ? 1 : 0;
        stmt.bindLong(8, _tmp_4);
      }
    };
    // Built once here and acquired on each call, so the compiled statement is reused instead of
    // being prepared every time.
    this.__preparedStmtOfDeleteAllInTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The leading newline and trailing spaces are only whitespace. The statement has no WHERE
        // clause, so it clears the e-mails of every buddy.
        final String _query = "\n"
                + "DELETE\n"
                + "FROM emails\n"
                + "    ";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteForBuddy = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "\n"
                + "DELETE\n"
                + "FROM emails\n"
                + "WHERE xmpp_buddy_id = ?\n"
                + "    ";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(List<VCardEmailEntity> vCards) {
    // All rows are written in one transaction. If any insert throws, setTransactionSuccessful is
    // skipped and endTransaction rolls back the whole list. An empty list commits an empty
    // transaction.
    __db.beginTransaction();
    try {
      __insertionAdapterOfVCardEmailEntity.insert(vCards);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAllInTable() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllInTable.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after endTransaction inside the finally block, so the shared statement is handed
      // back even when the delete throws.
      __preparedStmtOfDeleteAllInTable.release(_stmt);
    }
  }

  @Override
  public void deleteForBuddy(long buddyId) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteForBuddy.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // Index 1 is the only placeholder in the WHERE clause. A buddy with no rows makes this a
      // no-op that still commits.
      _stmt.bindLong(_argIndex, buddyId);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteForBuddy.release(_stmt);
    }
  }

  @Override
  public List<VCardEmailEntity> getAllEmailsForBuddy(long buddyId) {
    final String _sql = "\n"
            + "SELECT *\n"
            + "FROM emails\n"
            + "WHERE xmpp_buddy_id = ?\n";
    // The 1 is the number of bind arguments. The query object is pooled and must be released,
    // which the finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, buddyId);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up once by name before the loop. A missing column throws here
      // instead of returning partial data.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfXmppBuddyId = _cursor.getColumnIndexOrThrow("xmpp_buddy_id");
      final int _cursorIndexOfEmailAddress = _cursor.getColumnIndexOrThrow("email_address");
      final int _cursorIndexOfIsPreferred = _cursor.getColumnIndexOrThrow("is_preferred");
      final int _cursorIndexOfTypeHome = _cursor.getColumnIndexOrThrow("type_home");
      final int _cursorIndexOfTypeWork = _cursor.getColumnIndexOrThrow("type_work");
      final int _cursorIndexOfTypeInternet = _cursor.getColumnIndexOrThrow("type_internet");
      final int _cursorIndexOfTypeX400 = _cursor.getColumnIndexOrThrow("type_x400");
      // getCount sizes the list up front. When nothing matches, the result is an empty list, never
      // null.
      final List<VCardEmailEntity> _result = new ArrayList<VCardEmailEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final VCardEmailEntity _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpXmppBuddyId;
        _tmpXmppBuddyId = _cursor.getLong(_cursorIndexOfXmppBuddyId);
        final String _tmpEmailAddress;
        _tmpEmailAddress = _cursor.getString(_cursorIndexOfEmailAddress);
        final boolean _tmpIsPreferred;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsPreferred);
        // For example, a stored 1 gives true and a stored 0 gives false.
        _tmpIsPreferred = _tmp != 0;
        final boolean _tmpTypeHome;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfTypeHome);
        _tmpTypeHome = _tmp_1 != 0;
        final boolean _tmpTypeWork;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfTypeWork);
        _tmpTypeWork = _tmp_2 != 0;
        final boolean _tmpTypeInternet;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfTypeInternet);
        _tmpTypeInternet = _tmp_3 != 0;
        final boolean _tmpTypeX400;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfTypeX400);
        _tmpTypeX400 = _tmp_4 != 0;
        // Argument order must follow the entity constructor. The column order of SELECT * does not
        // matter, because each value was fetched by name.
        _item = new VCardEmailEntity(_tmpId,_tmpXmppBuddyId,_tmpEmailAddress,_tmpIsPreferred,_tmpTypeHome,_tmpTypeWork,_tmpTypeInternet,_tmpTypeX400);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the statement is released, and both happen even when reading a
      // row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<VCardEmailEntity> getAllEmails() {
    final String _sql = "\n"
            + "SELECT *\n"
            + "FROM emails\n";
    // Zero bind arguments, because this query returns every row of the table whatever its buddy.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfXmppBuddyId = _cursor.getColumnIndexOrThrow("xmpp_buddy_id");
      final int _cursorIndexOfEmailAddress = _cursor.getColumnIndexOrThrow("email_address");
      final int _cursorIndexOfIsPreferred = _cursor.getColumnIndexOrThrow("is_preferred");
      final int _cursorIndexOfTypeHome = _cursor.getColumnIndexOrThrow("type_home");
      final int _cursorIndexOfTypeWork = _cursor.getColumnIndexOrThrow("type_work");
      final int _cursorIndexOfTypeInternet = _cursor.getColumnIndexOrThrow("type_internet");
      final int _cursorIndexOfTypeX400 = _cursor.getColumnIndexOrThrow("type_x400");
      final List<VCardEmailEntity> _result = new ArrayList<VCardEmailEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final VCardEmailEntity _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpXmppBuddyId;
        _tmpXmppBuddyId = _cursor.getLong(_cursorIndexOfXmppBuddyId);
        final String _tmpEmailAddress;
        _tmpEmailAddress = _cursor.getString(_cursorIndexOfEmailAddress);
        final boolean _tmpIsPreferred;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsPreferred);
        _tmpIsPreferred = _tmp != 0;
        final boolean _tmpTypeHome;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfTypeHome);
        _tmpTypeHome = _tmp_1 != 0;
        final boolean _tmpTypeWork;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfTypeWork);
        _tmpTypeWork = _tmp_2 != 0;
        final boolean _tmpTypeInternet;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfTypeInternet);
        _tmpTypeInternet = _tmp_3 != 0;
        final boolean _tmpTypeX400;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfTypeX400);
        _tmpTypeX400 = _tmp_4 != 0;
        _item = new VCardEmailEntity(_tmpId,_tmpXmppBuddyId,_tmpEmailAddress,_tmpIsPreferred,_tmpTypeHome,_tmpTypeWork,_tmpTypeInternet,_tmpTypeX400);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
