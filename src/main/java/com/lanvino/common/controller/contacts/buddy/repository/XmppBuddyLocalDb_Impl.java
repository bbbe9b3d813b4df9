/*
 * Creates, checks and opens a local SQLite store of buddy records and their vCard phone and email
 * rows, using the Room persistence library. The open helper built in createOpenHelper drives the
 * schema callbacks: createAllTables on a fresh file, validateMigration to confirm that an existing
 * file has the expected tables, and onOpen to publish the database and start change tracking. The
 * invalidation tracker watches the same three tables that clearAllTables empties. The three DAO
 * getters each lazily build one access object that shares this database instance.
 */
package com.lanvino.common.controller.contacts.buddy.repository;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Concrete database class. The abstract parent declares the three DAO getters overridden below,
 * and Room's base class supplies mDatabase, mCallbacks and the transaction helpers used here.
 */
public class XmppBuddyLocalDb_Impl extends XmppBuddyLocalDb {
  /**
   * Cached DAO, volatile so that the unlocked first read in buddyDao sees a fully built instance
   * published by another thread. The other two DAO fields follow the same rule.
   */
  private volatile BuddyDao _buddyDao;

  private volatile VCardPhoneDao _vCardPhoneDao;

  private volatile VCardEmailDao _vCardEmailDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Schema version 1 is passed to the helper. The first string after the delegate must equal the
    // hash that createAllTables writes into room_master_table, because the helper compares the
    // stored value on open to catch a file whose schema does not match this code.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The buddies id is the row key that phones and emails point to through xmpp_buddy_id.
        // Only account_identifier and bare_jid are required, and every vc_ column and display_name
        // may be null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `buddies` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `account_identifier` TEXT NOT NULL, `bare_jid` TEXT NOT NULL, `display_name` TEXT, `vc_given_name` TEXT, `vc_middle_name` TEXT, `vc_family_name` TEXT, `vc_formatted_name` TEXT, `vc_organization` TEXT, `vc_softphone` TEXT, `vc_url` TEXT, `vc_collab` TEXT, `vc_avatar` BLOB)");
        // These indexes are non-unique, so several rows may share an account_identifier or a
        // bare_jid value. Lookups by either column avoid a full table scan.
        _db.execSQL("CREATE  INDEX `index_buddies_account_identifier` ON `buddies` (`account_identifier`)");
        _db.execSQL("CREATE  INDEX `index_buddies_bare_jid` ON `buddies` (`bare_jid`)");
        // Each type_ column is a separate required integer, so one phone row can mark several
        // types at once instead of holding a single type value.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `phones` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `xmpp_buddy_id` INTEGER NOT NULL, `phoneNumber` TEXT NOT NULL, `is_preferred` INTEGER NOT NULL, `type_cell` INTEGER NOT NULL, `type_home` INTEGER NOT NULL, `type_work` INTEGER NOT NULL, `type_voice` INTEGER NOT NULL, `type_fax` INTEGER NOT NULL, `type_pager` INTEGER NOT NULL, `type_video` INTEGER NOT NULL, `type_bbs` INTEGER NOT NULL, `type_modem` INTEGER NOT NULL, `type_isdn` INTEGER NOT NULL, `type_pcs` INTEGER NOT NULL)");
        _db.execSQL("CREATE  INDEX `index_phones_xmpp_buddy_id` ON `phones` (`xmpp_buddy_id`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `emails` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `xmpp_buddy_id` INTEGER NOT NULL, `email_address` TEXT NOT NULL, `is_preferred` INTEGER NOT NULL, `type_home` INTEGER NOT NULL, `type_work` INTEGER NOT NULL, `type_internet` INTEGER NOT NULL, `type_x400` INTEGER NOT NULL)");
        _db.execSQL("CREATE  INDEX `index_emails_xmpp_buddy_id` ON `emails` (`xmpp_buddy_id`)");
        // The master table keeps one row with id 42 holding the schema hash. INSERT OR REPLACE
        // overwrites that row rather than adding a second one.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"1ceba610239b14a911c654441c153ede\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops only the three data tables and leaves room_master_table in place.
        _db.execSQL("DROP TABLE IF EXISTS `buddies`");
        _db.execSQL("DROP TABLE IF EXISTS `phones`");
        _db.execSQL("DROP TABLE IF EXISTS `emails`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks holds callbacks registered when the database was built and is null when none
        // were added. Each one is told about creation in registration order.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set before the tracker is initialised and before the callbacks run, so both
        // can already reach the open database through this object.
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
        // Expected shape of buddies, which is compared with what the file actually holds. A
        // migration that loses a column or changes a type, nullability flag or index makes the
        // comparison fail.
        final HashMap<String, TableInfo.Column> _columnsBuddies = new HashMap<String, TableInfo.Column>(13);
        // The third argument is the NOT NULL flag and the last is the primary-key position. Here
        // id gets 1 as the only key column, while display_name gets false and 0 because it is
        // nullable and not part of the key.
        _columnsBuddies.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsBuddies.put("account_identifier", new TableInfo.Column("account_identifier", "TEXT", true, 0));
        _columnsBuddies.put("bare_jid", new TableInfo.Column("bare_jid", "TEXT", true, 0));
        _columnsBuddies.put("display_name", new TableInfo.Column("display_name", "TEXT", false, 0));
        _columnsBuddies.put("vc_given_name", new TableInfo.Column("vc_given_name", "TEXT", false, 0));
        _columnsBuddies.put("vc_middle_name", new TableInfo.Column("vc_middle_name", "TEXT", false, 0));
        _columnsBuddies.put("vc_family_name", new TableInfo.Column("vc_family_name", "TEXT", false, 0));
        _columnsBuddies.put("vc_formatted_name", new TableInfo.Column("vc_formatted_name", "TEXT", false, 0));
        _columnsBuddies.put("vc_organization", new TableInfo.Column("vc_organization", "TEXT", false, 0));
        _columnsBuddies.put("vc_softphone", new TableInfo.Column("vc_softphone", "TEXT", false, 0));
        _columnsBuddies.put("vc_url", new TableInfo.Column("vc_url", "TEXT", false, 0));
        _columnsBuddies.put("vc_collab", new TableInfo.Column("vc_collab", "TEXT", false, 0));
        _columnsBuddies.put("vc_avatar", new TableInfo.Column("vc_avatar", "BLOB", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBuddies = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBuddies = new HashSet<TableInfo.Index>(2);
        _indicesBuddies.add(new TableInfo.Index("index_buddies_account_identifier", false, Arrays.asList("account_identifier")));
        _indicesBuddies.add(new TableInfo.Index("index_buddies_bare_jid", false, Arrays.asList("bare_jid")));
        final TableInfo _infoBuddies = new TableInfo("buddies", _columnsBuddies, _foreignKeysBuddies, _indicesBuddies);
        // TableInfo.read inspects the live table. Equality covers columns, foreign keys and
        // indices together, so a missing index alone is enough to throw.
        final TableInfo _existingBuddies = TableInfo.read(_db, "buddies");
        if (! _infoBuddies.equals(_existingBuddies)) {
          // The message prints both descriptions so the differing column or index can be found by
          // comparing them.
          throw new IllegalStateException("Migration didn't properly handle buddies(com.lanvino.common.controller.contacts.buddy.repository.XmppBuddyEntity).\n"
                  + " Expected:\n" + _infoBuddies + "\n"
                  + " Found:\n" + _existingBuddies);
        }
        // Same check for phones. The expected foreign-key set is empty, so the link from
        // xmpp_buddy_id to buddies is not part of the checked schema.
        final HashMap<String, TableInfo.Column> _columnsPhones = new HashMap<String, TableInfo.Column>(15);
        _columnsPhones.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsPhones.put("xmpp_buddy_id", new TableInfo.Column("xmpp_buddy_id", "INTEGER", true, 0));
        _columnsPhones.put("phoneNumber", new TableInfo.Column("phoneNumber", "TEXT", true, 0));
        _columnsPhones.put("is_preferred", new TableInfo.Column("is_preferred", "INTEGER", true, 0));
        _columnsPhones.put("type_cell", new TableInfo.Column("type_cell", "INTEGER", true, 0));
        _columnsPhones.put("type_home", new TableInfo.Column("type_home", "INTEGER", true, 0));
        _columnsPhones.put("type_work", new TableInfo.Column("type_work", "INTEGER", true, 0));
        _columnsPhones.put("type_voice", new TableInfo.Column("type_voice", "INTEGER", true, 0));
        _columnsPhones.put("type_fax", new TableInfo.Column("type_fax", "INTEGER", true, 0));
        _columnsPhones.put("type_pager", new TableInfo.Column("type_pager", "INTEGER", true, 0));
        _columnsPhones.put("type_video", new TableInfo.Column("type_video", "INTEGER", true, 0));
        _columnsPhones.put("type_bbs", new TableInfo.Column("type_bbs", "INTEGER", true, 0));
        _columnsPhones.put("type_modem", new TableInfo.Column("type_modem", "INTEGER", true, 0));
        _columnsPhones.put("type_isdn", new TableInfo.Column("type_isdn", "INTEGER", true, 0));
        _columnsPhones.put("type_pcs", new TableInfo.Column("type_pcs", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPhones = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPhones = new HashSet<TableInfo.Index>(1);
        _indicesPhones.add(new TableInfo.Index("index_phones_xmpp_buddy_id", false, Arrays.asList("xmpp_buddy_id")));
        final TableInfo _infoPhones = new TableInfo("phones", _columnsPhones, _foreignKeysPhones, _indicesPhones);
        final TableInfo _existingPhones = TableInfo.read(_db, "phones");
        if (! _infoPhones.equals(_existingPhones)) {
          throw new IllegalStateException("Migration didn't properly handle phones(com.lanvino.common.controller.contacts.buddy.repository.VCardPhoneEntity).\n"
                  + " Expected:\n" + _infoPhones + "\n"
                  + " Found:\n" + _existingPhones);
        }
        // Same check for emails. The map capacities 13, 15 and 8 equal the column counts of the
        // three tables.
        final HashMap<String, TableInfo.Column> _columnsEmails = new HashMap<String, TableInfo.Column>(8);
        _columnsEmails.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsEmails.put("xmpp_buddy_id", new TableInfo.Column("xmpp_buddy_id", "INTEGER", true, 0));
        _columnsEmails.put("email_address", new TableInfo.Column("email_address", "TEXT", true, 0));
        _columnsEmails.put("is_preferred", new TableInfo.Column("is_preferred", "INTEGER", true, 0));
        _columnsEmails.put("type_home", new TableInfo.Column("type_home", "INTEGER", true, 0));
        _columnsEmails.put("type_work", new TableInfo.Column("type_work", "INTEGER", true, 0));
        _columnsEmails.put("type_internet", new TableInfo.Column("type_internet", "INTEGER", true, 0));
        _columnsEmails.put("type_x400", new TableInfo.Column("type_x400", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEmails = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEmails = new HashSet<TableInfo.Index>(1);
        _indicesEmails.add(new TableInfo.Index("index_emails_xmpp_buddy_id", false, Arrays.asList("xmpp_buddy_id")));
        final TableInfo _infoEmails = new TableInfo("emails", _columnsEmails, _foreignKeysEmails, _indicesEmails);
        final TableInfo _existingEmails = TableInfo.read(_db, "emails");
        if (! _infoEmails.equals(_existingEmails)) {
          throw new IllegalStateException("Migration didn't properly handle emails(com.lanvino.common.controller.contacts.buddy.repository.VCardEmailEntity).\n"
                  + " Expected:\n" + _infoEmails + "\n"
                  + " Found:\n" + _existingEmails);
        }
      }
    }, "1ceba610239b14a911c654441c153ede", "29734803b0ab67f153b0daa5182c036f");
    // The file name comes from the configuration, and the helper factory that the configuration
    // carries decides how the file is actually opened.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Naming the three tables lets observers learn when any of them changes through this database.
    return new InvalidationTracker(this, "buddies","phones","emails");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, because the deletes, checkpoint and VACUUM can block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The three deletes share one transaction, so a failure part way rolls all of them back
      // instead of, for example, leaving phones emptied while buddies remain.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `buddies`");
      _db.execSQL("DELETE FROM `phones`");
      _db.execSQL("DELETE FROM `emails`");
      super.setTransactionSuccessful();
    } finally {
      // Runs even when a delete throws. Without the successful mark, ending the transaction rolls
      // the deletes back.
      super.endTransaction();
      // A full checkpoint moves write-ahead log content into the main file before it is compacted.
      // The cursor is closed at once because its result is not read.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite rejects VACUUM inside a transaction, so it is skipped when this call ran inside an
      // outer transaction that is still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public BuddyDao buddyDao() {
    // The fast path returns the cached DAO without locking. The null check is repeated inside the
    // lock so that two racing threads still build only one instance.
    if (_buddyDao != null) {
      return _buddyDao;
    } else {
      synchronized(this) {
        if(_buddyDao == null) {
          _buddyDao = new BuddyDao_Impl(this);
        }
        return _buddyDao;
      }
    }
  }

  @Override
  public VCardPhoneDao phoneDao() {
    // Same lazy, locked construction as buddyDao, here for the phone DAO.
    if (_vCardPhoneDao != null) {
      return _vCardPhoneDao;
    } else {
      synchronized(this) {
        if(_vCardPhoneDao == null) {
          _vCardPhoneDao = new VCardPhoneDao_Impl(this);
        }
        return _vCardPhoneDao;
      }
    }
  }

  @Override
  public VCardEmailDao emailDao() {
    // Same lazy, locked construction as buddyDao, here for the email DAO.
    if (_vCardEmailDao != null) {
      return _vCardEmailDao;
    } else {
      synchronized(this) {
        if(_vCardEmailDao == null) {
          _vCardEmailDao = new VCardEmailDao_Impl(this);
        }
        return _vCardEmailDao;
      }
    }
  }
}
