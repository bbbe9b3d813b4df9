/*
 * Maps XmppBuddyEntity objects to rows of the buddies table and back, using Room's Android
 * persistence classes over a RoomDatabase. The constructor builds one statement adapter each for
 * insert, delete and update, plus a shared statement that clears the table. Each write method runs
 * its adapter inside its own transaction on the shared database. The three read methods each bind
 * a query, read the columns by name, and build entities through the entity's full constructor.
 * Column order is shared by the insert and update SQL, their bind methods and the constructor call
 * in every read, so a schema change must touch all of them together.
 */
package com.lanvino.common.controller.contacts.buddy.repository;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.arch.persistence.room.util.StringUtil;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Every method works through the one RoomDatabase given to the constructor. The adapters and the
 * shared statement hold their SQL from construction on, so they can be reused across calls.
 */
public class BuddyDao_Impl implements BuddyDao {
    /**
     * Database used for every transaction and query here, and passed to each adapter so it can
     * compile its statement.
     */
    private final RoomDatabase __db;

    /**
     * Writes one entity per call with INSERT OR REPLACE and reports the new row id.
     */
    private final EntityInsertionAdapter __insertionAdapterOfXmppBuddyEntity;

    /**
     * Deletes a row matched by id alone; no other field of the entity is read.
     */
    private final EntityDeletionOrUpdateAdapter __deletionAdapterOfXmppBuddyEntity;

    /**
     * Rewrites every column of the row whose id equals the entity's id.
     */
    private final EntityDeletionOrUpdateAdapter __updateAdapterOfXmppBuddyEntity;

    /**
     * Statement that empties the whole table; it is acquired and released around each use rather
     * than rebuilt.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteAllInTable;

    /**
     * The adapters and the shared statement only hold their SQL and the database here; nothing
     * runs against the database until a DAO method is called.
     */
    public BuddyDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfXmppBuddyEntity = new EntityInsertionAdapter<XmppBuddyEntity>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) sends an id of 0 as NULL instead of the number 0, so an entity
                // built with a zero id does not write a literal 0 key. OR REPLACE means a row that
                // breaks a uniqueness constraint is removed first and the new one takes its place,
                // so the insert does not fail on a duplicate.
                return "INSERT OR REPLACE INTO `buddies`(`id`,`account_identifier`,`bare_jid`,`display_name`,`vc_given_name`,`vc_middle_name`,`vc_family_name`,`vc_formatted_name`,`vc_organization`,`vc_softphone`,`vc_url`,`vc_collab`,`vc_avatar`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, XmppBuddyEntity value) {
                // The id is always bound as a long, with no null check, since it is a primitive; a
                // value of 0 is then turned into NULL by the SQL above.
                stmt.bindLong(1, value.getId());
                // Each nullable text field is bound as SQL NULL when absent, because binding a
                // null Java string is not done; positions 2 to 12 follow the column list in the
                // INSERT text.
                if (value.getAccountIdentifier() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getAccountIdentifier());
                }
                if (value.getBareJid() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getBareJid());
                }
                if (value.getDisplayName() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getDisplayName());
                }
                if (value.getVcardGivenName() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getVcardGivenName());
                }
                if (value.getVcardMiddleName() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getVcardMiddleName());
                }
                if (value.getVcardFamilyName() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getVcardFamilyName());
                }
                if (value.getVcardFormattedName() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getVcardFormattedName());
                }
                if (value.getVcardOrganization() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.getVcardOrganization());
                }
                if (value.getVcardSoftphone() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.getVcardSoftphone());
                }
                if (value.getVcardUrl() == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.getVcardUrl());
                }
                if (value.getVcardCollab() == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, value.getVcardCollab());
                }
                // The avatar is the only binary column, so it is bound as a blob; a null array
                // becomes SQL NULL.
                if (value.getVcardAvatar() == null) {
                    stmt.bindNull(13);
                } else {
                    stmt.bindBlob(13, value.getVcardAvatar());
                }
            }
        };
        this.__deletionAdapterOfXmppBuddyEntity = new EntityDeletionOrUpdateAdapter<XmppBuddyEntity>(__db) {
            @Override
            public String createQuery() {
                // Matches on id alone, so two entities with the same id delete the same row
                // whatever their other fields hold.
                return "DELETE FROM `buddies` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, XmppBuddyEntity value) {
                // Only the key is bound; the single placeholder is the id in the WHERE clause.
                stmt.bindLong(1, value.getId());
            }
        };
        this.__updateAdapterOfXmppBuddyEntity = new EntityDeletionOrUpdateAdapter<XmppBuddyEntity>(__db) {
            @Override
            public String createQuery() {
                // The SET list and the WHERE clause both use the id, so the statement has 14
                // placeholders, where the insert has 13. OR REPLACE lets an update that clashes
                // with a uniqueness constraint replace the clashing row instead of failing.
                return "UPDATE OR REPLACE `buddies` SET `id` = ?,`account_identifier` = ?,`bare_jid` = ?,`display_name` = ?,`vc_given_name` = ?,`vc_middle_name` = ?,`vc_family_name` = ?,`vc_formatted_name` = ?,`vc_organization` = ?,`vc_softphone` = ?,`vc_url` = ?,`vc_collab` = ?,`vc_avatar` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, XmppBuddyEntity value) {
                // Position 1 is the new value for the id column, matching the first entry of the
                // SET list.
                stmt.bindLong(1, value.getId());
                if (value.getAccountIdentifier() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getAccountIdentifier());
                }
                if (value.getBareJid() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getBareJid());
                }
                if (value.getDisplayName() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getDisplayName());
                }
                if (value.getVcardGivenName() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getVcardGivenName());
                }
                if (value.getVcardMiddleName() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getVcardMiddleName());
                }
                if (value.getVcardFamilyName() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getVcardFamilyName());
                }
                if (value.getVcardFormattedName() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getVcardFormattedName());
                }
                if (value.getVcardOrganization() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.getVcardOrganization());
                }
                if (value.getVcardSoftphone() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.getVcardSoftphone());
                }
                if (value.getVcardUrl() == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.getVcardUrl());
                }
                if (value.getVcardCollab() == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, value.getVcardCollab());
                }
                // As in the insert adapter, the avatar is bound as a blob and a missing one as
                // NULL.
                if (value.getVcardAvatar() == null) {
                    stmt.bindNull(13);
                } else {
                    stmt.bindBlob(13, value.getVcardAvatar());
                }
                // Position 14 is the WHERE id = ? key; it is bound to the same id as position 1,
                // so the row keeps its key and is found by it. With id 5, both 1 and 14 receive 5.
                stmt.bindLong(14, value.getId());
            }
        };
        // Kept as a shared statement because the SQL has no parameters and is the same on every
        // call.
        this.__preparedStmtOfDeleteAllInTable = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // No WHERE clause, so every row of buddies is removed whatever account it belongs
                // to.
                final String _query = "\nDELETE\nFROM buddies\n    ";
                return _query;
            }
        };
    }

    /**
     * Returns the row id that insertAndReturnId reports for the inserted row. With OR REPLACE this
     * is also the result when an existing row was replaced.
     */
    @Override
    public long insert(XmppBuddyEntity xmppBuddyEntity) {
        // The transaction is opened before the insert and committed only if
        // setTransactionSuccessful runs; an exception skips that call, so endTransaction in
        // finally rolls back.
        __db.beginTransaction();
        try {
            long _result = __insertionAdapterOfXmppBuddyEntity.insertAndReturnId(xmppBuddyEntity);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Runs the id-only delete inside a transaction, so a failure rolls back and leaves the table
     * unchanged.
     */
    @Override
    public void delete(XmppBuddyEntity xmppBuddyEntity) {
        __db.beginTransaction();
        try {
            __deletionAdapterOfXmppBuddyEntity.handle(xmppBuddyEntity);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Same transaction pattern as delete; the update adapter binds all 14 placeholders before
     * running.
     */
    @Override
    public void update(XmppBuddyEntity entity) {
        __db.beginTransaction();
        try {
            __updateAdapterOfXmppBuddyEntity.handle(entity);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * The statement is acquired before the transaction starts and released in finally after
     * endTransaction, so it goes back to the shared pool even when the delete throws.
     */
    @Override
    public void deleteAllInTable() {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllInTable.acquire();
        __db.beginTransaction();
        try {
            // executeUpdateDelete returns the number of rows removed, but the result is not kept
            // here.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAllInTable.release(_stmt);
        }
    }

    /**
     * Loads every row of buddies without a filter, so the list covers every account.
     */
    @Override
    public List<XmppBuddyEntity> getAllBuddies() {
        final String _sql = "\nSELECT *\nFROM buddies\n";
        // Zero arguments are declared because the SQL has no placeholders; the query object is
        // taken from a pool and must be released afterwards.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = __db.query(_statement);
        try {
            // Column positions are looked up by name once, before the loop, so the read does not
            // depend on the table's column order; getColumnIndexOrThrow throws if a named column
            // is absent.
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfAccountIdentifier = _cursor.getColumnIndexOrThrow("account_identifier");
            final int _cursorIndexOfBareJid = _cursor.getColumnIndexOrThrow("bare_jid");
            final int _cursorIndexOfDisplayName = _cursor.getColumnIndexOrThrow("display_name");
            final int _cursorIndexOfVcardGivenName = _cursor.getColumnIndexOrThrow("vc_given_name");
            final int _cursorIndexOfVcardMiddleName = _cursor.getColumnIndexOrThrow("vc_middle_name");
            final int _cursorIndexOfVcardFamilyName = _cursor.getColumnIndexOrThrow("vc_family_name");
            final int _cursorIndexOfVcardFormattedName = _cursor.getColumnIndexOrThrow("vc_formatted_name");
            final int _cursorIndexOfVcardOrganization = _cursor.getColumnIndexOrThrow("vc_organization");
            final int _cursorIndexOfVcardSoftphone = _cursor.getColumnIndexOrThrow("vc_softphone");
            final int _cursorIndexOfVcardUrl = _cursor.getColumnIndexOrThrow("vc_url");
            final int _cursorIndexOfVcardCollab = _cursor.getColumnIndexOrThrow("vc_collab");
            final int _cursorIndexOfVcardAvatar = _cursor.getColumnIndexOrThrow("vc_avatar");
            // Sized to the cursor's row count so the list does not grow while rows are added; with
            // an empty table the loop never runs and an empty list is returned, never null.
            final List<XmppBuddyEntity> _result = new ArrayList<XmppBuddyEntity>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final XmppBuddyEntity _item;
                final long _tmpId;
                // The id is read with getLong, which returns 0 for a NULL value, so a row with no
                // id comes back with id 0.
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                final String _tmpAccountIdentifier;
                _tmpAccountIdentifier = _cursor.getString(_cursorIndexOfAccountIdentifier);
                final String _tmpBareJid;
                _tmpBareJid = _cursor.getString(_cursorIndexOfBareJid);
                final String _tmpDisplayName;
                _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
                final String _tmpVcardGivenName;
                _tmpVcardGivenName = _cursor.getString(_cursorIndexOfVcardGivenName);
                final String _tmpVcardMiddleName;
                _tmpVcardMiddleName = _cursor.getString(_cursorIndexOfVcardMiddleName);
                final String _tmpVcardFamilyName;
                _tmpVcardFamilyName = _cursor.getString(_cursorIndexOfVcardFamilyName);
                final String _tmpVcardFormattedName;
                _tmpVcardFormattedName = _cursor.getString(_cursorIndexOfVcardFormattedName);
                final String _tmpVcardOrganization;
                _tmpVcardOrganization = _cursor.getString(_cursorIndexOfVcardOrganization);
                final String _tmpVcardSoftphone;
                _tmpVcardSoftphone = _cursor.getString(_cursorIndexOfVcardSoftphone);
                final String _tmpVcardUrl;
                _tmpVcardUrl = _cursor.getString(_cursorIndexOfVcardUrl);
                final String _tmpVcardCollab;
                _tmpVcardCollab = _cursor.getString(_cursorIndexOfVcardCollab);
                final byte[] _tmpVcardAvatar;
                // getBlob returns null for a NULL column, so a buddy with no avatar gets a null
                // array.
                _tmpVcardAvatar = _cursor.getBlob(_cursorIndexOfVcardAvatar);
                // Arguments are passed in the same order as the columns in the insert SQL; the
                // constructor is the only way a read sets the fields.
                _item = new XmppBuddyEntity(_tmpId,_tmpAccountIdentifier,_tmpBareJid,_tmpDisplayName,_tmpVcardGivenName,_tmpVcardMiddleName,_tmpVcardFamilyName,_tmpVcardFormattedName,_tmpVcardOrganization,_tmpVcardSoftphone,_tmpVcardUrl,_tmpVcardCollab,_tmpVcardAvatar);
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed and the query returned to its pool even if a column lookup or a
            // read throws.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Builds the IN list at run time because the number of account ids is known only when called.
     * A null list throws at size() before any SQL runs.
     */
    @Override
    public List<XmppBuddyEntity> getAllBuddies(List<String> accountIds) {
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("\n");
        _stringBuilder.append("SELECT *");
        _stringBuilder.append("\n");
        _stringBuilder.append("FROM buddies");
        _stringBuilder.append("\n");
        // For accountIds ["a", "b"] the SQL ends with WHERE account_identifier IN (?,?), and "a"
        // and "b" are bound to positions 1 and 2.
        _stringBuilder.append("WHERE account_identifier IN (");
        final int _inputSize = accountIds.size();
        // appendPlaceholders writes one comma-separated ? for each id. An empty list leaves the
        // parentheses empty, which SQLite accepts, and such a query matches no row.
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        _stringBuilder.append("\n");
        final String _sql = _stringBuilder.toString();
        // One argument per placeholder; the 0 + term holds no fixed parameters, as the rest of the
        // query has none.
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
        // SQL parameter positions start at 1, not 0.
        int _argIndex = 1;
        for (String _item : accountIds) {
            // A null id is bound as NULL; since NULL never equals anything in an IN comparison, a
            // null entry matches no row rather than rows with a missing account.
            if (_item == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindString(_argIndex, _item);
            }
            // The index advances for every element, null or not, so each value stays in the
            // position of its own placeholder.
            _argIndex ++;
        }
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfAccountIdentifier = _cursor.getColumnIndexOrThrow("account_identifier");
            final int _cursorIndexOfBareJid = _cursor.getColumnIndexOrThrow("bare_jid");
            final int _cursorIndexOfDisplayName = _cursor.getColumnIndexOrThrow("display_name");
            final int _cursorIndexOfVcardGivenName = _cursor.getColumnIndexOrThrow("vc_given_name");
            final int _cursorIndexOfVcardMiddleName = _cursor.getColumnIndexOrThrow("vc_middle_name");
            final int _cursorIndexOfVcardFamilyName = _cursor.getColumnIndexOrThrow("vc_family_name");
            final int _cursorIndexOfVcardFormattedName = _cursor.getColumnIndexOrThrow("vc_formatted_name");
            final int _cursorIndexOfVcardOrganization = _cursor.getColumnIndexOrThrow("vc_organization");
            final int _cursorIndexOfVcardSoftphone = _cursor.getColumnIndexOrThrow("vc_softphone");
            final int _cursorIndexOfVcardUrl = _cursor.getColumnIndexOrThrow("vc_url");
            final int _cursorIndexOfVcardCollab = _cursor.getColumnIndexOrThrow("vc_collab");
            final int _cursorIndexOfVcardAvatar = _cursor.getColumnIndexOrThrow("vc_avatar");
            // As in the unfiltered read, the list is never null; a list of ids that match nothing
            // yields an empty list.
            final List<XmppBuddyEntity> _result = new ArrayList<XmppBuddyEntity>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                // Named _item_1 because _item is already the loop variable of the binding loop
                // above.
                final XmppBuddyEntity _item_1;
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                final String _tmpAccountIdentifier;
                _tmpAccountIdentifier = _cursor.getString(_cursorIndexOfAccountIdentifier);
                final String _tmpBareJid;
                _tmpBareJid = _cursor.getString(_cursorIndexOfBareJid);
                final String _tmpDisplayName;
                _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
                final String _tmpVcardGivenName;
                _tmpVcardGivenName = _cursor.getString(_cursorIndexOfVcardGivenName);
                final String _tmpVcardMiddleName;
                _tmpVcardMiddleName = _cursor.getString(_cursorIndexOfVcardMiddleName);
                final String _tmpVcardFamilyName;
                _tmpVcardFamilyName = _cursor.getString(_cursorIndexOfVcardFamilyName);
                final String _tmpVcardFormattedName;
                _tmpVcardFormattedName = _cursor.getString(_cursorIndexOfVcardFormattedName);
                final String _tmpVcardOrganization;
                _tmpVcardOrganization = _cursor.getString(_cursorIndexOfVcardOrganization);
                final String _tmpVcardSoftphone;
                _tmpVcardSoftphone = _cursor.getString(_cursorIndexOfVcardSoftphone);
                final String _tmpVcardUrl;
                _tmpVcardUrl = _cursor.getString(_cursorIndexOfVcardUrl);
                final String _tmpVcardCollab;
                _tmpVcardCollab = _cursor.getString(_cursorIndexOfVcardCollab);
                final byte[] _tmpVcardAvatar;
                _tmpVcardAvatar = _cursor.getBlob(_cursorIndexOfVcardAvatar);
                // Same constructor order as the other reads, so a row maps to the same entity
                // whichever query found it.
                _item_1 = new XmppBuddyEntity(_tmpId,_tmpAccountIdentifier,_tmpBareJid,_tmpDisplayName,_tmpVcardGivenName,_tmpVcardMiddleName,_tmpVcardFamilyName,_tmpVcardFormattedName,_tmpVcardOrganization,_tmpVcardSoftphone,_tmpVcardUrl,_tmpVcardCollab,_tmpVcardAvatar);
                _result.add(_item_1);
            }
            return _result;
        } finally {
            // Releasing the statement returns it to the pool for reuse; it must not be used after
            // this.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Looks up one buddy by account and bare JID and returns null when no row matches.
     */
    @Override
    public XmppBuddyEntity getBuddy(String accountIdentifier, String bareJid) {
        final String _sql = "\nSELECT *\nFROM buddies\nWHERE account_identifier = ? AND bare_jid = ?\n";
        // Two arguments, one for each placeholder in the WHERE clause.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        // A null accountIdentifier is bound as NULL, and = NULL is never true in SQL, so a null
        // argument always gives a null result.
        if (accountIdentifier == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, accountIdentifier);
        }
        // Position 2 is the bare_jid placeholder, the second ? in the SQL.
        _argIndex = 2;
        // A null bareJid likewise matches nothing, so getBuddy returns null.
        if (bareJid == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, bareJid);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfAccountIdentifier = _cursor.getColumnIndexOrThrow("account_identifier");
            final int _cursorIndexOfBareJid = _cursor.getColumnIndexOrThrow("bare_jid");
            final int _cursorIndexOfDisplayName = _cursor.getColumnIndexOrThrow("display_name");
            final int _cursorIndexOfVcardGivenName = _cursor.getColumnIndexOrThrow("vc_given_name");
            final int _cursorIndexOfVcardMiddleName = _cursor.getColumnIndexOrThrow("vc_middle_name");
            final int _cursorIndexOfVcardFamilyName = _cursor.getColumnIndexOrThrow("vc_family_name");
            final int _cursorIndexOfVcardFormattedName = _cursor.getColumnIndexOrThrow("vc_formatted_name");
            final int _cursorIndexOfVcardOrganization = _cursor.getColumnIndexOrThrow("vc_organization");
            final int _cursorIndexOfVcardSoftphone = _cursor.getColumnIndexOrThrow("vc_softphone");
            final int _cursorIndexOfVcardUrl = _cursor.getColumnIndexOrThrow("vc_url");
            final int _cursorIndexOfVcardCollab = _cursor.getColumnIndexOrThrow("vc_collab");
            final int _cursorIndexOfVcardAvatar = _cursor.getColumnIndexOrThrow("vc_avatar");
            final XmppBuddyEntity _result;
            // Only the first row is read; if several rows share the same account and JID, the rest
            // are ignored, and which one comes first is not fixed by the query.
            if(_cursor.moveToFirst()) {
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                final String _tmpAccountIdentifier;
                _tmpAccountIdentifier = _cursor.getString(_cursorIndexOfAccountIdentifier);
                final String _tmpBareJid;
                _tmpBareJid = _cursor.getString(_cursorIndexOfBareJid);
                final String _tmpDisplayName;
                _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
                final String _tmpVcardGivenName;
                _tmpVcardGivenName = _cursor.getString(_cursorIndexOfVcardGivenName);
                final String _tmpVcardMiddleName;
                _tmpVcardMiddleName = _cursor.getString(_cursorIndexOfVcardMiddleName);
                final String _tmpVcardFamilyName;
                _tmpVcardFamilyName = _cursor.getString(_cursorIndexOfVcardFamilyName);
                final String _tmpVcardFormattedName;
                _tmpVcardFormattedName = _cursor.getString(_cursorIndexOfVcardFormattedName);
                final String _tmpVcardOrganization;
                _tmpVcardOrganization = _cursor.getString(_cursorIndexOfVcardOrganization);
                final String _tmpVcardSoftphone;
                _tmpVcardSoftphone = _cursor.getString(_cursorIndexOfVcardSoftphone);
                final String _tmpVcardUrl;
                _tmpVcardUrl = _cursor.getString(_cursorIndexOfVcardUrl);
                final String _tmpVcardCollab;
                _tmpVcardCollab = _cursor.getString(_cursorIndexOfVcardCollab);
                final byte[] _tmpVcardAvatar;
                _tmpVcardAvatar = _cursor.getBlob(_cursorIndexOfVcardAvatar);
                _result = new XmppBuddyEntity(_tmpId,_tmpAccountIdentifier,_tmpBareJid,_tmpDisplayName,_tmpVcardGivenName,_tmpVcardMiddleName,_tmpVcardFamilyName,_tmpVcardFormattedName,_tmpVcardOrganization,_tmpVcardSoftphone,_tmpVcardUrl,_tmpVcardCollab,_tmpVcardAvatar);
            } else {
                // No matching row gives null rather than an exception, so callers must check the
                // result.
                _result = null;
            }
            return _result;
        } finally {
            // Cleanup happens on every path, including the null result and any exception thrown
            // while reading columns.
            _cursor.close();
            _statement.release();
        }
    }
}
