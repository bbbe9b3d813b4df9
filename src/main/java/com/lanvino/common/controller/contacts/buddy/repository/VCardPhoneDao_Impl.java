/*
 * Maps VCardPhoneEntity objects to and from rows of the phones table through a Room database, and
 * each row belongs to one buddy via xmpp_buddy_id. Besides the number and a preferred flag, each
 * row carries eleven type flags, stored as 0 or 1 and read back as booleans. There are three
 * writes: a batch insert, a delete of all rows and a delete by buddy. Each runs in its own
 * transaction on the shared handle, using an insertion adapter and two delete statements built
 * once in the constructor. Two reads, one filtered by buddy and one unfiltered, rebuild one entity
 * per row.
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
public class VCardPhoneDao_Impl implements VCardPhoneDao {
  /**
   * Shared database handle on which every transaction and query of this class runs.
   */
  private final RoomDatabase __db;

  /**
   * This field has a raw type, so the class suppresses unchecked warnings; the constructor creates
   * it for VCardPhoneEntity only.
   */
  private final EntityInsertionAdapter __insertionAdapterOfVCardPhoneEntity;

  /**
   * Compiled once for each DAO instance. Each call acquires the statement, uses it under a
   * transaction and then releases it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllInTable;

  private final SharedSQLiteStatement __preparedStmtOfDeleteForBuddy;

  public VCardPhoneDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The adapter supplies the INSERT text once and binds each entity of a batch into that same
    // statement.
    this.__insertionAdapterOfVCardPhoneEntity = new EntityInsertionAdapter<VCardPhoneEntity>(__db) {
      @Override
      public String createQuery() {
        // Fifteen placeholders match fifteen columns. nullif(?, 0) turns an id of 0 into NULL and
        // passes any other id through. OR REPLACE overwrites a row that clashes on a key instead
        // of aborting the batch. The number column is named phoneNumber rather than snake_case
        // like the rest, and the reads must use that exact name.
        return "INSERT OR REPLACE INTO `phones`(`id`,`xmpp_buddy_id`,`phoneNumber`,`is_preferred`,`type_cell`,`type_home`,`type_work`,`type_voice`,`type_fax`,`type_pager`,`type_video`,`type_bbs`,`type_modem`,`type_isdn`,`type_pcs`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VCardPhoneEntity value) {
        // Positions 1 to 15 follow the column list of the INSERT, so inserting a new flag means
        // renumbering every bind after it.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getXmppBuddyId());
        // Null numbers are bound as SQL NULL, because bindString takes a non-null string.
        if (value.getPhoneNumber() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getPhoneNumber());
        }
        final int _tmp;
        // Each flag is stored as 1 for true and 0 for false. For example, a cell number that is
        // not preferred binds 0 at position 4 and 1 at position 5.
        _tmp = value.isPreferred() ? 1 : 0;
        stmt.bindLong(4, _tmp);
        final int _tmp_1;
        _tmp_1 = value.getTypeCell() ? 1 : 0;
        stmt.bindLong(5, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.getTypeHome() ? 1 : 0;
        stmt.bindLong(6, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.getTypeWork() ? 1 : 0;
        stmt.bindLong(7, _tmp_3);
        final int _tmp_4;
        _tmp_4 = value.getTypeVoice() ? 1 : 0;
        stmt.bindLong(8, _tmp_4);
        final int _tmp_5;
        _tmp_5 = value.getTypeFax() ? 1 : 0;
        stmt.bindLong(9, _tmp_5);
        final int _tmp_6;
        _tmp_6 = value.getTypePager() ? 1 : 0;
        stmt.bindLong(10, _tmp_6);
        final int _tmp_7;
        _tmp_7 = value.getTypeVideo() ? 1 : 0;
        stmt.bindLong(11, _tmp_7);
        final int _tmp_8;
        _tmp_8 = value.getTypeBbs() ? 1 : 0;
        stmt.bindLong(12, _tmp_8);
        final int _tmp_9;
        _tmp_9 = value.getTypeModem() ? 1 : 0;
        stmt.bindLong(13, _tmp_9);
        final int _tmp_10;
        _tmp_10 = value.getTypeIsdn() ? 1 : 0;
        stmt.bindLong(14, _tmp_10);
        final int _tmp_11;
        _tmp_11 = value.getTypePcs() ? 1 : 0;
        stmt.bindLong(15, _tmp_11);
      }
    };
    // There is no WHERE clause, so executing this removes the phones of every buddy.
    this.__preparedStmtOfDeleteAllInTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "\n"
                + "DELETE\n"
                + "FROM phones\n"
                + "    ";
        return _query;
      }
    };
    // The single placeholder takes the buddy id that deleteForBuddy binds.
    this.__preparedStmtOfDeleteForBuddy = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "\n"
                + "DELETE\n"
                + "FROM phones\n"
                + "WHERE xmpp_buddy_id = ?\n"
                + "    ";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(List<VCardPhoneEntity> vCards) {
    // The whole list goes in one transaction. An exception from any insert skips
    // setTransactionSuccessful, so endTransaction rolls back every row written so far.
    __db.beginTransaction();
    try {
      __insertionAdapterOfVCardPhoneEntity.insert(vCards);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAllInTable() {
    // The statement is acquired before the transaction opens and released in the finally block
    // only after it ends. That way it goes back to the shared pool even on failure.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllInTable.acquire();
    __db.beginTransaction();
    try {
      // The number of rows deleted is returned but ignored, so an empty table is not an error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllInTable.release(_stmt);
    }
  }

  @Override
  public void deleteForBuddy(long buddyId) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteForBuddy.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // A buddy with no phones deletes nothing, and the transaction still commits.
      _stmt.bindLong(_argIndex, buddyId);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteForBuddy.release(_stmt);
    }
  }

  @Override
  public List<VCardPhoneEntity> getAllPhonesForBuddy(long buddyId) {
    final String _sql = "\n"
            + "SELECT *\n"
            + "FROM phones\n"
            + "WHERE xmpp_buddy_id = ?\n";
    // The 1 is the bind argument count. The pooled query is released in the finally block once the
    // cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, buddyId);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Each index is resolved once by column name. A renamed or missing column throws
      // IllegalArgumentException before any row is read.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfXmppBuddyId = _cursor.getColumnIndexOrThrow("xmpp_buddy_id");
      final int _cursorIndexOfPhoneNumber = _cursor.getColumnIndexOrThrow("phoneNumber");
      final int _cursorIndexOfIsPreferred = _cursor.getColumnIndexOrThrow("is_preferred");
      final int _cursorIndexOfTypeCell = _cursor.getColumnIndexOrThrow("type_cell");
      final int _cursorIndexOfTypeHome = _cursor.getColumnIndexOrThrow("type_home");
      final int _cursorIndexOfTypeWork = _cursor.getColumnIndexOrThrow("type_work");
      final int _cursorIndexOfTypeVoice = _cursor.getColumnIndexOrThrow("type_voice");
      final int _cursorIndexOfTypeFax = _cursor.getColumnIndexOrThrow("type_fax");
      final int _cursorIndexOfTypePager = _cursor.getColumnIndexOrThrow("type_pager");
      final int _cursorIndexOfTypeVideo = _cursor.getColumnIndexOrThrow("type_video");
      final int _cursorIndexOfTypeBbs = _cursor.getColumnIndexOrThrow("type_bbs");
      final int _cursorIndexOfTypeModem = _cursor.getColumnIndexOrThrow("type_modem");
      final int _cursorIndexOfTypeIsdn = _cursor.getColumnIndexOrThrow("type_isdn");
      final int _cursorIndexOfTypePcs = _cursor.getColumnIndexOrThrow("type_pcs");
      // Sized from the row count. An unknown buddy id yields an empty list, not null.
      final List<VCardPhoneEntity> _result = new ArrayList<VCardPhoneEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final VCardPhoneEntity _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpXmppBuddyId;
        _tmpXmppBuddyId = _cursor.getLong(_cursorIndexOfXmppBuddyId);
        final String _tmpPhoneNumber;
        _tmpPhoneNumber = _cursor.getString(_cursorIndexOfPhoneNumber);
        final boolean _tmpIsPreferred;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsPreferred);
        // Any nonzero integer reads as true, so 1 gives true and 0 gives false, the reverse of the
        // binding in the insert adapter.
        _tmpIsPreferred = _tmp != 0;
        final boolean _tmpTypeCell;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfTypeCell);
        _tmpTypeCell = _tmp_1 != 0;
        final boolean _tmpTypeHome;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfTypeHome);
        _tmpTypeHome = _tmp_2 != 0;
        final boolean _tmpTypeWork;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfTypeWork);
        _tmpTypeWork = _tmp_3 != 0;
        final boolean _tmpTypeVoice;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfTypeVoice);
        _tmpTypeVoice = _tmp_4 != 0;
        final boolean _tmpTypeFax;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfTypeFax);
        _tmpTypeFax = _tmp_5 != 0;
        final boolean _tmpTypePager;
        final int _tmp_6;
        _tmp_6 = _cursor.getInt(_cursorIndexOfTypePager);
        _tmpTypePager = _tmp_6 != 0;
        final boolean _tmpTypeVideo;
        final int _tmp_7;
        _tmp_7 = _cursor.getInt(_cursorIndexOfTypeVideo);
        _tmpTypeVideo = _tmp_7 != 0;
        final boolean _tmpTypeBbs;
        final int _tmp_8;
        _tmp_8 = _cursor.getInt(_cursorIndexOfTypeBbs);
        _tmpTypeBbs = _tmp_8 != 0;
        final boolean _tmpTypeModem;
        final int _tmp_9;
        _tmp_9 = _cursor.getInt(_cursorIndexOfTypeModem);
        _tmpTypeModem = _tmp_9 != 0;
        final boolean _tmpTypeIsdn;
        final int _tmp_10;
        _tmp_10 = _cursor.getInt(_cursorIndexOfTypeIsdn);
        _tmpTypeIsdn = _tmp_10 != 0;
        final boolean _tmpTypePcs;
        final int _tmp_11;
        _tmp_11 = _cursor.getInt(_cursorIndexOfTypePcs);
        _tmpTypePcs = _tmp_11 != 0;
        // Argument order must match the fifteen parameters of VCardPhoneEntity. Swapping two flags
        // here would still compile but would silently mix up the types.
        _item = new VCardPhoneEntity(_tmpId,_tmpXmppBuddyId,_tmpPhoneNumber,_tmpIsPreferred,_tmpTypeCell,_tmpTypeHome,_tmpTypeWork,_tmpTypeVoice,_tmpTypeFax,_tmpTypePager,_tmpTypeVideo,_tmpTypeBbs,_tmpTypeModem,_tmpTypeIsdn,_tmpTypePcs);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs whether the loop finishes or throws, so the cursor is closed and the query goes back
      // to its pool.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<VCardPhoneEntity> getAllPhones() {
    final String _sql = "\n"
            + "SELECT *\n"
            + "FROM phones\n";
    // No bind arguments: every row of phones is returned, across all buddies.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Uses the same name-based lookup as the buddy query, so both reads keep working if the
      // column order of the table changes.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfXmppBuddyId = _cursor.getColumnIndexOrThrow("xmpp_buddy_id");
      final int _cursorIndexOfPhoneNumber = _cursor.getColumnIndexOrThrow("phoneNumber");
      final int _cursorIndexOfIsPreferred = _cursor.getColumnIndexOrThrow("is_preferred");
      final int _cursorIndexOfTypeCell = _cursor.getColumnIndexOrThrow("type_cell");
      final int _cursorIndexOfTypeHome = _cursor.getColumnIndexOrThrow("type_home");
      final int _cursorIndexOfTypeWork = _cursor.getColumnIndexOrThrow("type_work");
      final int _cursorIndexOfTypeVoice = _cursor.getColumnIndexOrThrow("type_voice");
      final int _cursorIndexOfTypeFax = _cursor.getColumnIndexOrThrow("type_fax");
      final int _cursorIndexOfTypePager = _cursor.getColumnIndexOrThrow("type_pager");
      final int _cursorIndexOfTypeVideo = _cursor.getColumnIndexOrThrow("type_video");
      final int _cursorIndexOfTypeBbs = _cursor.getColumnIndexOrThrow("type_bbs");
      final int _cursorIndexOfTypeModem = _cursor.getColumnIndexOrThrow("type_modem");
      final int _cursorIndexOfTypeIsdn = _cursor.getColumnIndexOrThrow("type_isdn");
      final int _cursorIndexOfTypePcs = _cursor.getColumnIndexOrThrow("type_pcs");
      // For an empty table getCount is 0 and an empty list is returned.
      final List<VCardPhoneEntity> _result = new ArrayList<VCardPhoneEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final VCardPhoneEntity _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpXmppBuddyId;
        _tmpXmppBuddyId = _cursor.getLong(_cursorIndexOfXmppBuddyId);
        final String _tmpPhoneNumber;
        _tmpPhoneNumber = _cursor.getString(_cursorIndexOfPhoneNumber);
        final boolean _tmpIsPreferred;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsPreferred);
        _tmpIsPreferred = _tmp != 0;
        final boolean _tmpTypeCell;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfTypeCell);
        _tmpTypeCell = _tmp_1 != 0;
        final boolean _tmpTypeHome;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfTypeHome);
        _tmpTypeHome = _tmp_2 != 0;
        final boolean _tmpTypeWork;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfTypeWork);
        _tmpTypeWork = _tmp_3 != 0;
        final boolean _tmpTypeVoice;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfTypeVoice);
        _tmpTypeVoice = _tmp_4 != 0;
        final boolean _tmpTypeFax;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfTypeFax);
        _tmpTypeFax = _tmp_5 != 0;
        final boolean _tmpTypePager;
        final int _tmp_6;
        _tmp_6 = _cursor.getInt(_cursorIndexOfTypePager);
        _tmpTypePager = _tmp_6 != 0;
        final boolean _tmpTypeVideo;
        final int _tmp_7;
        _tmp_7 = _cursor.getInt(_cursorIndexOfTypeVideo);
        _tmpTypeVideo = _tmp_7 != 0;
        final boolean _tmpTypeBbs;
        final int _tmp_8;
        _tmp_8 = _cursor.getInt(_cursorIndexOfTypeBbs);
        _tmpTypeBbs = _tmp_8 != 0;
        final boolean _tmpTypeModem;
        final int _tmp_9;
        _tmp_9 = _cursor.getInt(_cursorIndexOfTypeModem);
        _tmpTypeModem = _tmp_9 != 0;
        final boolean _tmpTypeIsdn;
        final int _tmp_10;
        _tmp_10 = _cursor.getInt(_cursorIndexOfTypeIsdn);
        _tmpTypeIsdn = _tmp_10 != 0;
        final boolean _tmpTypePcs;
        final int _tmp_11;
        _tmp_11 = _cursor.getInt(_cursorIndexOfTypePcs);
        _tmpTypePcs = _tmp_11 != 0;
        // Built exactly as in getAllPhonesForBuddy, so both must change together if a column is
        // added.
        _item = new VCardPhoneEntity(_tmpId,_tmpXmppBuddyId,_tmpPhoneNumber,_tmpIsPreferred,_tmpTypeCell,_tmpTypeHome,_tmpTypeWork,_tmpTypeVoice,_tmpTypeFax,_tmpTypePager,_tmpTypeVideo,_tmpTypeBbs,_tmpTypeModem,_tmpTypeIsdn,_tmpTypePcs);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
