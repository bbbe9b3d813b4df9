/*
 * Keeps softphone numbers and extension entries (number, domain, account), each keyed by a contact
 * id, in a local SQLite database with two tables. Callers get the single ContactsDB instance
 * through get(), which first moves any device-protected copy of the database file into normal
 * storage and then opens the helper on the application context; onCreate builds the tables and
 * onUpgrade applies version steps. Each query opens the database, turns cursor rows into lists,
 * maps, strings or ContactExtensionData objects, and most readers log and swallow exceptions so
 * callers get empty or null results. migrationReadContacts copies every row into a
 * ContactDbMigrationHelper parcel, and migrationWriteContacts writes a parcel back while skipping
 * rows that already exist.
 */
package com.lanvino.common.controller.contacts.local.data;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Pair;

import com.lanvino.common.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * DB for persistent storage of extensions and softphones.
 */
public class ContactsDB extends SQLiteOpenHelper
{
    
    private static final String TAG = "ContactsDB";

    private static final String TABLE_NAME_SOFTPHONES     = "Softphones";
    private static final String TABLE_NAME_EXTENSIONS     = "Extensions";

    /**
     * Column names are shared by the create statements, the queries and the ContentValues keys;
     * renaming one here without a matching onUpgrade step leaves existing installs with the old
     * column, and queries on it fail.
     */
    private static final String DB_SOFTPHONES_KEY_ROWID   = "_id";
    private static final String DB_SOFTPHONES_CONTACT_ID  = "contact_id";
    private static final String DB_SOFTPHONES_NUMBER      = "softphone_number";

    private static final String DB_EXTENSIONS_KEY_ROWID   = "_id";
    private static final String DB_EXTENSIONS_CONTACT_ID  = "contact_id";
    private static final String DB_EXTENSIONS_NUMBER      = "extension_number";
    private static final String DB_EXTENSIONS_DOMAIN      = "extension_domain";
    private static final String DB_EXTENSIONS_ACCOUNT     = "account_id";
    
    /**
     * Selection templates use a ? placeholder, and every caller passes the value separately in
     * selectionArgs, so contact ids, numbers and domains are bound, not spliced into the SQL text.
     */
    private static final String WHERE_SOFTPHONES_ID       = String.format("%s = ?", DB_SOFTPHONES_CONTACT_ID);
    private static final String WHERE_EXTENSIONS_ID       = String.format("%s = ?", DB_EXTENSIONS_CONTACT_ID);
    private static final String WHERE_SOFTPHONES_NUMBER   = String.format("%s = ?", DB_SOFTPHONES_NUMBER);
    private static final String WHERE_EXTENSIONS_DOMAIN   = String.format("%s = ?", DB_EXTENSIONS_DOMAIN);
    /**
     * The two placeholders are bound in order, number first and domain second, matching the {ext,
     * domain} array in getContactIdForExtension.
     */
    private static final String WHERE_NUMBER_AND_DOMAIN   = String.format("(%s = ?) and (%s = ?)", DB_EXTENSIONS_NUMBER, DB_EXTENSIONS_DOMAIN);

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases with the old and
     * new values; a fresh install only runs onCreate.
     */
    private static final int    CONTACTS_DATABASE_VERSION = 3;
    private static final String CONTACTS_DATABASE_NAME    = "Contacts.db";
    
    // Database creation SQL statement
    private static final String CONTACTS_SOFTPHONES_CREATE = "create table " + TABLE_NAME_SOFTPHONES + " ("  +
                                 DB_SOFTPHONES_KEY_ROWID                 + " integer primary key autoincrement," +
                                 DB_SOFTPHONES_CONTACT_ID + " integer not null,"        +
                                 DB_SOFTPHONES_NUMBER     + " text"                     + ");";

    /**
     * contact_id is declared integer, so SQLite's integer affinity stores numeric id strings from
     * the insert methods as integers and getString reads them back as text; neither table has a
     * uniqueness constraint, so one contact can own several rows.
     */
    private static final String CONTACTS_EXTENSIONS_CREATE = "create table " + TABLE_NAME_EXTENSIONS + " (" +
                                 DB_EXTENSIONS_KEY_ROWID                  + " integer primary key autoincrement," +
                                 DB_EXTENSIONS_CONTACT_ID + " integer not null,"        +
                                 DB_EXTENSIONS_NUMBER     + " text,"                    +
                                 DB_EXTENSIONS_DOMAIN     + " text,"                    +
                                 DB_EXTENSIONS_ACCOUNT    + " text"                     + ");";

    
    /**
     * Lazily created, process-wide instance; it is assigned only inside the locked block of get().
     */
    private static ContactsDB       sInstance = null;
    private final static Object     mLock = new Object();
    
    /**
     * Private so that every instance comes from get(); the null factory gives default cursors.
     */
    private ContactsDB(Context context) {
        super(context, CONTACTS_DATABASE_NAME, null, CONTACTS_DATABASE_VERSION);
    }
    
    /**
     * Double-checked creation: the file move in upgrade runs before the helper is built, so it
     * happens once per process and before any connection opens the file; the application context
     * keeps the instance from holding an Activity.
     */
    public static ContactsDB get(final Context context) {
        if (sInstance == null) {
            synchronized (mLock) {
                if (sInstance == null) {
                    upgrade(context.getApplicationContext());
                    sInstance = new ContactsDB(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }
    
    @TargetApi(Build.VERSION_CODES.N)
    private static void upgrade(Context context) {
        // On API 24 and later, looks for a database of the same name in device-protected storage
        // and moves it into the passed context's normal database location. A failed move is only
        // logged, and the helper then opens whatever file is at the normal path; if there is none,
        // onCreate builds empty tables.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Context deContext = context.createDeviceProtectedStorageContext();
            File deDatabaseFile = deContext.getDatabasePath(CONTACTS_DATABASE_NAME);
            // The exists check means nothing is moved on devices that never had a device-protected
            // copy.
            if (deDatabaseFile != null && deDatabaseFile.exists()) {
                if (!context.moveDatabaseFrom(deContext, CONTACTS_DATABASE_NAME)) {
                    Log.w(TAG, "Failed to migrate database: " + CONTACTS_DATABASE_NAME);
                }
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when no database file exists at first open, and builds just the two tables; no
        // Favourites table is created here.
        Log.d(TAG, "Creating database " + db.getPath());
        db.execSQL(CONTACTS_SOFTPHONES_CREATE);
        db.execSQL(CONTACTS_EXTENSIONS_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "Upgrading database " + db.getPath() + " from version:" + oldVersion + " to version:" + newVersion);
        // Visits each version after oldVersion up to newVersion so an install that skipped
        // versions still runs every step; for example 1 to 3 visits 2 (no change) and then 3
        // (drops Favourites). "if exists" keeps the drop harmless when the table is absent.
        // Further steps belong here as more version checks.
        for(int version = oldVersion+1; version <= newVersion; ++version) {
            if(version == 3) {
                db.execSQL("drop table if exists Favourites");
            }
        }
    }

    public int insertSoftphone(@NonNull final String contactId, @NonNull final String contactNumber)
    {
        // Adds a row without checking for an equal one, and returns the new row id cut to int, or
        // -1 when SQLiteDatabase.insert fails.
        ContentValues ph = new ContentValues();
        ph.put(DB_SOFTPHONES_CONTACT_ID, contactId);
        ph.put(DB_SOFTPHONES_NUMBER, contactNumber);
        SQLiteDatabase db = getWritableDatabase();
        return (int) db.insert(TABLE_NAME_SOFTPHONES, null, ph);
    }

    //FIXME: are MULTIPLE results required here?  [make it singular if needed]
    @NonNull
    public ArrayList<String> getContactIds(@NonNull final String adrContactId) {
        // Collects the contact ids of rows whose softphone number equals the argument, sorted by
        // contact id and with duplicates kept; on an error it logs and returns whatever it had
        // collected, possibly nothing.
        ArrayList<String> contactIds = new ArrayList<>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            try (Cursor c = db.query(TABLE_NAME_SOFTPHONES,
                            new String[]{DB_SOFTPHONES_CONTACT_ID},
                            WHERE_SOFTPHONES_NUMBER,
                            new String[]{adrContactId},
                            null, null, DB_SOFTPHONES_CONTACT_ID)) {
                // Reading the first row before the loop gives the same rows as a plain moveToNext
                // loop; an empty cursor leaves the list empty.
                if (c != null && c.moveToFirst()) {
                    int columnIndex = c.getColumnIndex(DB_SOFTPHONES_CONTACT_ID);
                    String softphone = c.getString(columnIndex);
                    contactIds.add(softphone);
                    while(c.moveToNext()) {
                        softphone = c.getString(columnIndex);
                        contactIds.add(softphone);
                    }
                }
            }
        } catch(Exception e) {
            Log.fail(TAG, "DB exception", e);
        }
        return contactIds;
    }

    //FIXME: are MULTIPLE results required here?  [make it singular if needed]
    @NonNull
    public ArrayList<PhoneNumber> getAllSoftphones(@NonNull final String adrContactId) {
        // Returns the distinct, non-null softphone numbers stored for the contact id given as the
        // argument.
        ArrayList<PhoneNumber> numbers = new ArrayList<PhoneNumber>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            try (Cursor c = db.query(TABLE_NAME_SOFTPHONES,
                            new String[]{DB_SOFTPHONES_NUMBER},
                            WHERE_SOFTPHONES_ID,
                            new String[]{adrContactId},
                            null, null, DB_SOFTPHONES_NUMBER)) {
                // Sorting by number places equal numbers next to each other, so comparing with the
                // previously kept one drops duplicates; rows 200, 100, 100 come back as 100, 100,
                // 200 and yield [100, 200]. A null number is skipped and does not reset prev.
                if (c != null) {
                    int columnIndex = c.getColumnIndex(DB_SOFTPHONES_NUMBER);
                    String softphone, prev = "";
                    while (c.moveToNext()) {
                        softphone = c.getString(columnIndex);
                        if (softphone != null && !softphone.equals(prev)) {
                            numbers.add(new PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, PhoneNumber.SUB_TYPE_SOFTPHONE, softphone));
                            prev = softphone;
                        }
                    }
                }
            }
        } catch(Exception e) {
            Log.fail("ContactsDB", "DB exception", e);
        }
        return numbers;
    }

    /**
     * Deletes every softphone row of the contact; returns true when at least one row was removed.
     */
    public boolean deleteAllSoftphones(@NonNull final String adrContactId) {
        SQLiteDatabase db = getWritableDatabase();

        return db.delete(TABLE_NAME_SOFTPHONES,
                         WHERE_SOFTPHONES_ID, new String[] { adrContactId }) > 0;
    }

    @NonNull
    public String getContactIdsWithSoftphones()
    {
        // Builds a comma-separated list of distinct contact ids that have softphones, followed by
        // ids found only in Extensions; with softphone ids 1, 1, 2 and extension ids 2, 3, 3 the
        // result is "1,2,3". The database is opened outside the try blocks, so a failure to open
        // it propagates to the caller.
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<String> contacts = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        String prev = "";
        String softphone , ext;
        // Sorting by contact id makes equal ids adjacent; the contacts list remembers each
        // softphone id so the second pass can skip it.
        try(Cursor c = db.query(TABLE_NAME_SOFTPHONES, new String[] { DB_SOFTPHONES_CONTACT_ID},
                null, null, null, null,
                DB_SOFTPHONES_CONTACT_ID)) {
            if(c != null) {
                int columnIndex = c.getColumnIndex(DB_SOFTPHONES_CONTACT_ID);
                while (c.moveToNext()) {
                    softphone = c.getString(columnIndex);
                    if (!softphone.equals(prev)) {
                        sb.append(softphone).append(",");
                        contacts.add(softphone);
                        prev = softphone;
                    }
                }
            }
        } catch(Exception e) {
            Log.fail(TAG, "DB exception", e);
        }

        // A failure in the first query is logged and this second query still runs, so the result
        // can hold extension ids only.
        try(Cursor c = db.query(TABLE_NAME_EXTENSIONS, new String[] { DB_EXTENSIONS_CONTACT_ID},
                null, null, null, null,
                DB_EXTENSIONS_CONTACT_ID)) {
            if (c != null) {
                int columnIndex = c.getColumnIndex(DB_EXTENSIONS_CONTACT_ID);
                while (c.moveToNext()) {
                    ext = c.getString(columnIndex);
                    // An id is appended only when it differs from the previous row and was not
                    // listed from softphones; prev moves on every row, and the last softphone id
                    // it starts with is also covered by the contains check.
                    if (!ext.equals(prev) && !contacts.contains(ext)) {
                        sb.append(ext).append(",");
                    }
                    prev = ext;
                }
            }
        } catch(Exception e) {
            Log.fail(TAG, "DB exception", e);
        }

        // Drops the trailing comma; when neither table has rows the result is an empty string.
        if(sb.length()>0) {
            return sb.substring(0, sb.length() - 1);
        } else {
            return "";
        }
    }

    @Deprecated
    @NonNull
    public synchronized ArrayList<String> getExtensions(@NonNull final String domain)
    {
        // Returns "number@domain" for each extension row in the given domain, in query order;
        // number 101 in domain d gives "101@d", and a null number is formatted as the text "null".
        // Like the other synchronized extension readers, it locks on this instance.
        ArrayList<String> ExtensionNumbers = new ArrayList<String>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            try (Cursor c = db.query(TABLE_NAME_EXTENSIONS,
                    new String[]{DB_EXTENSIONS_NUMBER},
                    WHERE_EXTENSIONS_DOMAIN, new String[]{domain},
                    null, null, null)) {
                if (c != null) {
                    int columnIndex = c.getColumnIndex(DB_EXTENSIONS_NUMBER);
                    while (c.moveToNext()) {
                        ExtensionNumbers.add(String.format("%s@%s", c.getString(columnIndex), domain));
                    }
                }
            }
        } catch(Exception e) {
            Log.fail(TAG, "DB exception", e);
        }
        return ExtensionNumbers;
    }

    /**
     * this method gets all data (all rows) from the Contacts Extensions table, and returns them in form data structure
     */
    @NonNull
    public synchronized ArrayList<ContactExtensionData> getAllExtensionsData()
    {

        // One ContactExtensionData per row, with no ordering or deduplication; column indexes are
        // looked up once. The constructor takes row id, contact id, account id, number and domain
        // in that order.
        ArrayList<ContactExtensionData> ret = new ArrayList<>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            try (Cursor c = db.query(TABLE_NAME_EXTENSIONS,
                          null, null, null, null, null,
                          null)) {
                if (c != null) {
                    int columnIndex_id = c.getColumnIndex(DB_EXTENSIONS_KEY_ROWID);
                    int columnIndex_contactId = c.getColumnIndex(DB_EXTENSIONS_CONTACT_ID);
                    int columnIndex_accountId = c.getColumnIndex(DB_EXTENSIONS_ACCOUNT);
                    int columnIndex_number = c.getColumnIndex(DB_EXTENSIONS_NUMBER);
                    int columnIndex_domain = c.getColumnIndex(DB_EXTENSIONS_DOMAIN);

                    while (c.moveToNext()) {
                        ret.add(new ContactExtensionData(
                                c.getInt(columnIndex_id),
                                c.getString(columnIndex_contactId),
                                c.getString(columnIndex_accountId),
                                c.getString(columnIndex_number),
                                c.getString(columnIndex_domain)));
                    }
                }
            }
        } catch (Exception e) {
            Log.fail(TAG, "DB exception", e);
        }
        return ret;
    }


    @NonNull
    public Map<String, List<String>> getIdSoftphonePairForQuery(@NonNull final String query)
    {
      // Groups softphone numbers that start with the query by contact id: "12" matches "123" and
      // "1299" but not "312". Any % or _ inside the query also acts as a LIKE wildcard, SQLite's
      // LIKE ignores ASCII case, and an empty query matches every row.
      Map<String, List<String>> ret = new HashMap<>();

        String contactId, softphone;
        try {
            SQLiteDatabase db = getReadableDatabase();
            try (Cursor c = db.query(
                    TABLE_NAME_SOFTPHONES,
                    new String[]{DB_SOFTPHONES_CONTACT_ID, DB_SOFTPHONES_NUMBER},
                    DB_SOFTPHONES_NUMBER + " LIKE ?",
                    new String[] {query + "%"},
                    null, null, null)) {
                if (c != null) {
                    while (c.moveToNext()) {
                        // Positions 0 and 1 follow the order of the projection array above.
                        contactId = c.getString(0);
                        softphone = c.getString(1);
                        // The first hit for a contact creates its list and later hits append to
                        // it, so numbers keep cursor order and are not sorted.
                        List<String> softPh4This = ret.get(contactId);
                        if (softPh4This == null) {
                            List<String> initList = new ArrayList<>();
                            initList.add(softphone);
                            ret.put(contactId, initList);
                        } else {
                            softPh4This.add(softphone);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.fail(TAG, "DB exception", e);
        }
        return ret;
    }

    @NonNull
    public Map<String, List<String>> getIdSoftphonePairForIds(@NonNull final Set<String> contactIds)
    {
      // Reads every softphone row and filters in memory by set membership, so its cost grows with
      // the table, not with the set. Ids without rows are absent from the map, and an empty set
      // gives an empty map.
      Map<String, List<String>> ret = new HashMap<>();

        String contactId, softphone;
        try {
            SQLiteDatabase db = getReadableDatabase();
            try (Cursor c = db.query(
                    TABLE_NAME_SOFTPHONES,
                    new String[]{DB_SOFTPHONES_CONTACT_ID, DB_SOFTPHONES_NUMBER},
                    null, null, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    do {
                        contactId = c.getString(0);
                        // Matching is exact on the text read back, so the set must hold ids in the
                        // same form that getString returns, such as "7" for a stored 7.
                        if (contactIds.contains(contactId)) {
                            softphone = c.getString(1);
                            List<String> softPh4This = ret.get(contactId);
                            if (softPh4This == null) {
                                List<String> initList = new ArrayList<>();
                                initList.add(softphone);
                                ret.put(contactId, initList);
                            } else {
                                softPh4This.add(softphone);
                            }
                        }
                    } while (c.moveToNext());
                }
            }
        } catch (Exception e) {
            Log.fail(TAG, "DB exception", e);
        }
        return ret;
    }




    /*
     * Extensions
     */

    //FIXME: are MULTIPLE results required here?  [make it singular if needed]
    @NonNull
    public synchronized ArrayList<String> getAllContactIdsWithExtensions()
    {
        // Returns each contact id that has an extension row once, in sorted order; sorting makes
        // equal ids adjacent, so the prev check drops repeats.
        ArrayList<String> contactIds = new ArrayList<>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            try (Cursor c = db.query(TABLE_NAME_EXTENSIONS,
                            new String[]{DB_EXTENSIONS_CONTACT_ID},
                            null, null, null, null, DB_EXTENSIONS_CONTACT_ID)) {
                if (c != null) {
                    int columnIndex = c.getColumnIndex(DB_EXTENSIONS_CONTACT_ID);
                    String contactId, prev = "";
                    while (c.moveToNext()) {
                        contactId = c.getString(columnIndex);
                        if (!prev.equals(contactId)) {
                            contactIds.add(contactId);
                            prev = contactId;
                        }
                    }
                }
            }
        } catch(Exception e) {
            Log.fail("ContactsDB", "DB exception", e);
        }
        return contactIds;
    }

    public boolean insertExtension(@NonNull final String contactId,
                                   @NonNull final String extension,
                                   @NonNull final String domain,
                                   @NonNull final String accountId)
    {
        // Insert or update keyed by contact id: when getExtension finds no number (no row, an
        // empty number, or a read error), a new row is inserted; otherwise every row of that
        // contact is overwritten with all four values. Returns true when the insert gives a
        // positive row id or the update touches at least one row.
        ContentValues ph = new ContentValues();
        ph.put(DB_EXTENSIONS_CONTACT_ID, contactId);
        ph.put(DB_EXTENSIONS_NUMBER, extension);
        ph.put(DB_EXTENSIONS_DOMAIN, domain);
        ph.put(DB_EXTENSIONS_ACCOUNT, accountId);

        final SQLiteDatabase db = getWritableDatabase();

        if( TextUtils.isEmpty( getExtension(contactId)) )
        {
            //create new
            return 0 < db.insert(TABLE_NAME_EXTENSIONS, null, ph);
        }else
        {
            //or update existing
            return 0 < db.update(TABLE_NAME_EXTENSIONS, ph, WHERE_EXTENSIONS_ID, new String[] {contactId});
        }
    }

    @Nullable
    public String getExtension(@NonNull final String contactId)
    {
        // Number from the first matching row, or null when there is none or the query fails; with
        // several rows for one contact, no ORDER BY fixes which row comes first.
        try {
            SQLiteDatabase db = getReadableDatabase();
            try (Cursor c = db.query(TABLE_NAME_EXTENSIONS,
                            new String[]{DB_EXTENSIONS_NUMBER},
                            WHERE_EXTENSIONS_ID, new String[]{contactId},
                            null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    return c.getString(c.getColumnIndex(DB_EXTENSIONS_NUMBER));
                }
            }
        } catch(Exception e) {
            Log.fail("ContactsDB", "DB exception", e);
        }
        return null;
    }

    public boolean deleteExtension(@NonNull final String adrContactId)
    {
        // Removes all extension rows of the contact; returns true when any were deleted.
        SQLiteDatabase db = getWritableDatabase();

        return db.delete(TABLE_NAME_EXTENSIONS,
                         WHERE_EXTENSIONS_ID, new String[] { adrContactId }) > 0;
    }

    @Nullable
    public String getDomain(@NonNull final String adrContactId)
    {
        // Domain of the first matching row, or null when there is none or the query fails.
        try {
            SQLiteDatabase db = getReadableDatabase();
            try (Cursor c = db.query(TABLE_NAME_EXTENSIONS,
                        new String[]{DB_EXTENSIONS_DOMAIN},
                        WHERE_EXTENSIONS_ID, new String[]{adrContactId},
                        null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    return c.getString(c.getColumnIndex(DB_EXTENSIONS_DOMAIN));
                }
            }
        } catch(Exception e) {
            Log.fail("ContactsDB", "DB exception", e);
        }
        return null;
    }

    @Nullable
    public String getExtensionWithDomain(@NonNull final String adrContactId)
    {
        // Joins number and domain of the first matching row as "number@domain"; a null column
        // appears as the text "null", and no row gives null.
        try {
            SQLiteDatabase db = getReadableDatabase();
            try (Cursor c = db.query(TABLE_NAME_EXTENSIONS,
                        new String[]{DB_EXTENSIONS_NUMBER, DB_EXTENSIONS_DOMAIN},
                        WHERE_EXTENSIONS_ID, new String[]{adrContactId},
                        null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    return String.format("%s@%s",
                            c.getString(c.getColumnIndex(DB_EXTENSIONS_NUMBER)),
                            c.getString(c.getColumnIndex(DB_EXTENSIONS_DOMAIN)));
                }
            }
        } catch(Exception e) {
            Log.fail("ContactsDB", "DB exception", e);
        }
        return null;
    }

    @Nullable
    public String getAccount(@NonNull final String adrContactId)
    {
        // Account id of the first matching row, or null when there is none or the query fails.
        try {
            SQLiteDatabase db = getReadableDatabase();
            try (Cursor c = db.query(TABLE_NAME_EXTENSIONS,
                            new String[]{DB_EXTENSIONS_ACCOUNT},
                            WHERE_EXTENSIONS_ID, new String[]{adrContactId},
                            null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    return c.getString(c.getColumnIndex(DB_EXTENSIONS_ACCOUNT));
                }
            }
        } catch(Exception e) {
            Log.fail("ContactsDB", "DB exception", e);
        }
        return null;
    }

    @Nullable
    public ContactExtensionData getExtensionObject(@NonNull final String adrContactId)
    {
        // Full first matching row as ContactExtensionData, built with the same argument order as
        // getAllExtensionsData; null when nothing matches.
        try {
            SQLiteDatabase db = getReadableDatabase();
            try (Cursor c = db.query(TABLE_NAME_EXTENSIONS,
                            null,
                            WHERE_EXTENSIONS_ID, new String[]{adrContactId},
                            null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    int columnIndex_id = c.getColumnIndex(DB_EXTENSIONS_KEY_ROWID);
                    int columnIndex_contactId = c.getColumnIndex(DB_EXTENSIONS_CONTACT_ID);
                    int columnIndex_accountId = c.getColumnIndex(DB_EXTENSIONS_ACCOUNT);
                    int columnIndex_number = c.getColumnIndex(DB_EXTENSIONS_NUMBER);
                    int columnIndex_domain = c.getColumnIndex(DB_EXTENSIONS_DOMAIN);

                    return new ContactExtensionData(
                            c.getInt(columnIndex_id),
                            c.getString(columnIndex_contactId),
                            c.getString(columnIndex_accountId),
                            c.getString(columnIndex_number),
                            c.getString(columnIndex_domain));
                }
            }
        } catch(Exception e) {
            Log.fail("ContactsDB", "DB exception", e);
        }
        return null;
    }

    @Nullable
    public String getContactIdForExtension(@NonNull final String ext, @NonNull final String domain)
    {
        // Contact id of the first row whose number and domain both match. Unlike the other
        // single-value lookups it returns an empty string, not null, when nothing matches or the
        // query fails, so a null check alone does not detect a miss.
        try {
            SQLiteDatabase db = getReadableDatabase();
            try (Cursor c = db.query(TABLE_NAME_EXTENSIONS,
                            new String[]{DB_EXTENSIONS_CONTACT_ID},
                            WHERE_NUMBER_AND_DOMAIN, new String[]{ext, domain},
                            null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    return c.getString(c.getColumnIndex(DB_EXTENSIONS_CONTACT_ID));
                }
            }
        } catch(Exception e) {
            Log.fail("ContactsDB", "DB exception", e);
        }
        return "";
    }
    
    /**
     * reads all extensions and softphones (only names and numbers , without setting from or any other field )
     *
     * @return the contact DB migrator parcel
     */
    @NonNull ContactDbMigrationHelper.ContactDbParcel migrationReadContacts() {
        // Package-private; copies every row of both tables, all columns except row ids, into a new
        // parcel. Each table has its own try, so an error while reading softphones still leaves
        // the extensions copied, while a failure to open the database propagates.
        Log.d(TAG, "migrationReadContacts - start!");
        long startTime = System.currentTimeMillis();
        SQLiteDatabase db = getReadableDatabase();
        
        ContactDbMigrationHelper.ContactDbParcel parcel = new ContactDbMigrationHelper.ContactDbParcel();
        
        //copy all softphones
        try (Cursor c = db.query(TABLE_NAME_SOFTPHONES, null, null, null, null, null, null)) {
            if(c != null && c.moveToFirst()) {
                do {
                    // The parcel entry is added to the list before its fields are filled; both
                    // steps happen in the same iteration.
                    ContactDbMigrationHelper.SoftphoneParcel softphoneParcel = new ContactDbMigrationHelper.SoftphoneParcel();
                    parcel.softphoneParcels.add(softphoneParcel);
    
                    softphoneParcel.contactId   = c.getString(c.getColumnIndex(DB_SOFTPHONES_CONTACT_ID));
                    softphoneParcel.softphone   = c.getString(c.getColumnIndex(DB_SOFTPHONES_NUMBER));
                } while (c.moveToNext());
            }
        }catch(Exception e) {
            Log.fail("ContactsDB", "DB exception", e);
        }
        
        //copy all extensions
        try(Cursor c = db.query(TABLE_NAME_EXTENSIONS, null, null, null, null, null, null)) {
            if(c != null && c.moveToFirst()) {
                do {
                    ContactDbMigrationHelper.ExtensionParcel extensionParcel = new ContactDbMigrationHelper.ExtensionParcel();
                    parcel.extensionParcels.add(extensionParcel);

                    extensionParcel.contactId       = c.getString(c.getColumnIndex(DB_EXTENSIONS_CONTACT_ID));
                    extensionParcel.extensionNumber = c.getString(c.getColumnIndex(DB_EXTENSIONS_NUMBER));
                    extensionParcel.extensionDomain = c.getString(c.getColumnIndex(DB_EXTENSIONS_DOMAIN));
                    extensionParcel.accountId       = c.getString(c.getColumnIndex(DB_EXTENSIONS_ACCOUNT));
                } while (c.moveToNext());
            }
        }catch(Exception e) {
            Log.fail("ContactsDB", "DB exception", e);
        }
        Log.d(TAG, "migrationReadContacts - end! time(ms): " + (System.currentTimeMillis() - startTime));
        return parcel;
    }
    
    /**
     * will add contacts into SoftPhone and Extension Tables , only if they not already exist there.
     *
     * @param contactParcel input parcel for migration
     */
    void migrationWriteContacts(ContactDbMigrationHelper.ContactDbParcel contactParcel) {
        // Rejects a null parcel or null lists before the database is opened, so nothing is
        // written.
        if (contactParcel==null || contactParcel.softphoneParcels==null || contactParcel.extensionParcels==null) {
            Log.w(TAG, "migrationWriteContacts - invalid params, abort migration");
            return;
        }
        Log.d(TAG, "migrationWriteContacts - start!"
                + " softphones:"+ contactParcel.softphoneParcels.size()
                + " extensions:"+ contactParcel.extensionParcels.size() );
        long startTime = System.currentTimeMillis();
        SQLiteDatabase db = getWritableDatabase();
        
        // get all contacts
        List<Pair<String, PhoneNumber>> allSoftphones = getAllSoftphones();
        for (ContactDbMigrationHelper.SoftphoneParcel parcel : contactParcel.softphoneParcels) {
            boolean alreadyExist = false;
            for(Pair<String, PhoneNumber> entryFromDatabase : allSoftphones) {
                if (TextUtils.equals(entryFromDatabase.first, parcel.contactId) &&
                        TextUtils.equals(entryFromDatabase.second.getNumber() , parcel.softphone)   ){  //dont compare accountId
                    alreadyExist=true;
                    break;
                }
            }
            if(!alreadyExist) {
                ContentValues values = new ContentValues();
                values.put(DB_SOFTPHONES_CONTACT_ID, parcel.contactId);
                values.put(DB_SOFTPHONES_NUMBER, parcel.softphone);
                // The insert result is ignored; SQLiteDatabase.insert returns -1 on a failed row
                // and the loop moves on, and with no surrounding transaction each insert is
                // committed on its own.
                db.insert(TABLE_NAME_SOFTPHONES, null, values);
            }else {
                Log.d(TAG, "migrationWriteContacts - softphone " + parcel.softphone + " already exists");
            }
        }

        // get all extensions
        ArrayList<ContactExtensionData> allExtensionsData = getAllExtensionsData();
        for (ContactDbMigrationHelper.ExtensionParcel parcel : contactParcel.extensionParcels) {
            boolean alreadyExist = false;
            for(ContactExtensionData dataFromDatabase: allExtensionsData) {
                if (TextUtils.equals(dataFromDatabase.contactId, parcel.contactId)   &&
                    TextUtils.equals(dataFromDatabase.number,    parcel.extensionNumber)   &&
                    TextUtils.equals(dataFromDatabase.domain,    parcel.extensionDomain)   &&
                    TextUtils.equals(dataFromDatabase.accountId, parcel.accountId)   ){
                    alreadyExist=true;
                    break;
                }
            }
            if(!alreadyExist) {
                ContentValues values = new ContentValues();
                values.put(DB_EXTENSIONS_CONTACT_ID, parcel.contactId);
                values.put(DB_EXTENSIONS_NUMBER, parcel.extensionNumber);
                values.put(DB_EXTENSIONS_DOMAIN, parcel.extensionDomain);
                values.put(DB_EXTENSIONS_ACCOUNT, parcel.accountId);
                db.insert(TABLE_NAME_EXTENSIONS, null, values);
            }else {
                Log.d(TAG, "migrationWriteContacts - extension " + parcel.extensionNumber + "@"+parcel.extensionDomain + " already exists");
            }
        }

        Log.d(TAG, "migrationWriteContacts - end! time(ms)" + (System.currentTimeMillis() - startTime));
    }

    @NonNull
    private List<Pair<String, PhoneNumber>> getAllSoftphones() {
        
        // Returns every softphone row as a contact id and PhoneNumber pair, with no ordering,
        // deduplication or null filtering; migrationWriteContacts uses it to detect existing rows.
        List<Pair<String, PhoneNumber>> ret =  new ArrayList<>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            try(Cursor c = db.query(TABLE_NAME_SOFTPHONES, new String[]{DB_SOFTPHONES_CONTACT_ID, DB_SOFTPHONES_NUMBER}, null, null, null, null, null)) {
                if(c!=null) {
                    int contactidIndex = c.getColumnIndex(DB_SOFTPHONES_CONTACT_ID);
                    int phoneNumberIndex = c.getColumnIndex(DB_SOFTPHONES_NUMBER);
                    while (c.moveToNext()) {
                        PhoneNumber phoneNumber = new PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, PhoneNumber.SUB_TYPE_SOFTPHONE, c.getString(phoneNumberIndex) );
                        ret.add(new Pair<>(c.getString(contactidIndex), phoneNumber));
                    }
                }
            }
        }catch(Exception e) {
            Log.fail("ContactsDB", "DB exception", e);
        }
        
        return ret;
        
    }
}
