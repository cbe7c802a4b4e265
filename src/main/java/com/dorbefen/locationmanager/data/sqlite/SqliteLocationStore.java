/*
 * Stores location JSON as rows of a SQLite table and hands them back as LocationRecord objects
 * that callers claim, release or delete. The one shared state is the cached database handle, which
 * getDatabase reopens from the DatabaseHelper instance when it is null or closed. Every method
 * except close fetches that handle and then synchronizes on it, so this store's reads and writes
 * run one at a time. takeBatch and takeNext read rows and set a column on them to 1, while
 * release, releaseBatch and resetAll set that column back to 0. readRecord and toContentValues
 * convert between rows and records.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dorbefen.locationmanager.TSLog;
import com.dorbefen.locationmanager.data.LocationRecord;
import com.dorbefen.locationmanager.data.LocationStore;
import com.dorbefen.locationmanager.data.sqlite.DatabaseHelper.StringCrypt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SqliteLocationStore implements LocationStore {

    private static final String TAG = StringCrypt.decrypt("");

    private Context context;
    /**
     * Cached handle shared by all methods; close shuts it but keeps the reference, so the next
     * getDatabase call sees it closed and opens a new one.
     */
    private SQLiteDatabase database;

    public SqliteLocationStore(Context context) {
        this.context = context;
        // Opening here means a failure to open is logged when the store is built rather than on
        // its first use.
        getDatabase();
    }

    /**
     * Access SQLiteDatabase, reopening it when needed
     * @return SQLiteDatabase accessor
     */
    private SQLiteDatabase getDatabase() {
        // Reopens both on the first call and after close; an open handle is reused unchanged.
        if ((database == null) || (!database.isOpen())) {
            try {
                database = DatabaseHelper.getInstance(context).getWritableDatabase();
                TSLog.logVerbose(StringCrypt.decrypt(""));
            } catch (SQLiteCantOpenDatabaseException e) {
                TSLog.logError(StringCrypt.decrypt(""));
                e.printStackTrace();
            }
        }
        return database;
    }

    @Override
    public List getAll() {
        Cursor cursor = null;
        List result = new ArrayList();
        SQLiteDatabase db = getDatabase();

        // Locking the handle makes this read wait for any write on the same handle to finish, so
        // it sees either all or none of that write.
        synchronized (db) {
            try {
                // All columns and all rows, with no order, so records come back in the order
                // SQLite returns them.
                cursor = db.query(
                        false,
                        StringCrypt.decrypt(""),
                        null,//columns,
                        null, //selection,
                        null, //selectionArgs,
                        null, //groupBy
                        null, //having
                        null, //order by
                        null //limit
                );
                while (cursor.moveToNext()) {
                    result.add(readRecord(cursor));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return result;
    }

    /**
     * Reads a batch of records and flags them in the database
     * @param limit maximum number of records; no limit when not positive
     * @return the records read
     */
    @Override
    public List takeBatch(Integer limit) {
        Cursor cursor = null;
        List result = new ArrayList();
        SQLiteDatabase db = getDatabase();

        String limitArg = null;
        // A limit of 0 or below leaves limitArg null, so the query returns every matching row; a
        // limit of 50 becomes the string "50".
        if (limit > 0) {
            limitArg = limit.toString();
        }

        synchronized (db) {
            try {
                cursor = db.query(
                        false,
                        StringCrypt.decrypt(""),
                        null,//columns,
                        StringCrypt.decrypt(""), //selection,
                        null, //selectionArgs,
                        null, //groupBy
                        null, //having
                        null, //order by
                        limitArg //limit
                );

                // Ids are gathered in the same pass that builds the records, so the update below
                // flags exactly the rows handed to the caller.
                List locationIds = new ArrayList();

                while (cursor.moveToNext()) {
                    // With all columns selected, this relies on the id being the first column,
                    // whereas readRecord looks columns up by name.
                    locationIds.add(cursor.getInt(0));
                    result.add(readRecord(cursor));
                }
                ContentValues v = new ContentValues();
                v.put(StringCrypt.decrypt(""), 1);
                // The where clause is built by joining the collected ids into the query text, and
                // the number of rows changed is only logged, not checked.
                int rows = db.update(StringCrypt.decrypt(""), v, StringCrypt.decrypt("") + TextUtils.join(StringCrypt.decrypt(""), locationIds) + StringCrypt.decrypt(""), null);
                TSLog.logVerbose(StringCrypt.decrypt("") + rows + StringCrypt.decrypt(""));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return result;
    }
    /**
     * Reads the next record and flags it in the database
     * @return the record, or null if no row matches
     */
    @Override
    @Nullable
    public LocationRecord takeNext() {
        Cursor cursor = null;
        LocationRecord result = null;

        SQLiteDatabase db = getDatabase();
        synchronized (db) {
            try {
                // A selection, an ordering and a limit are passed so that a single row is picked.
                cursor = db.query(
                        false,
                        StringCrypt.decrypt(""),
                        null,//columns,
                        StringCrypt.decrypt(""), //selection
                        null, //selectionArgs,
                        null, //groupBy
                        null, //having
                        StringCrypt.decrypt(""), //order by
                        StringCrypt.decrypt("") //limit
                );
                // When no row matches, nothing is updated and null is returned.
                if (cursor.moveToFirst()) {
                    result = readRecord(cursor);

                    ContentValues v = new ContentValues();
                    v.put(StringCrypt.decrypt(""), 1);
                    // Flags only the row just read, matched by the id taken from the record.
                    int rows = db.update(StringCrypt.decrypt(""), v, StringCrypt.decrypt("") + result.id, null);
                    TSLog.logVerbose(StringCrypt.decrypt("") + rows + StringCrypt.decrypt(""));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }
    /**
     * Clears the flag on a single LocationRecord
     * @param location
     */
    @Override
    public boolean release(LocationRecord location) {
        SQLiteDatabase db = getDatabase();
        synchronized (db) {
            db.beginTransaction();

            ContentValues map = new ContentValues();
            map.put(StringCrypt.decrypt(""), 0);

            // The id is passed as a bound argument rather than joined into the query text.
            int rows = db.update(StringCrypt.decrypt(""), map, StringCrypt.decrypt(""), new String[]{ location.id.toString() });
            db.setTransactionSuccessful();
            db.endTransaction();

            TSLog.logVerbose(StringCrypt.decrypt("") + location.key);

            // True only when exactly one row changed; a record whose row was already deleted
            // changes 0 rows and gives false.
            return (rows == 1);
        }
    }

    /**
     * Clears the flag on a list of LocationRecords
     * @param locations
     */
    @Override
    public boolean releaseBatch(List locations) {
        SQLiteDatabase db = getDatabase();

        List locationIds = new ArrayList();
        // Each element is cast to LocationRecord, so a list holding another type throws
        // ClassCastException before any database work.
        for (LocationRecord location : (List<LocationRecord>) locations) {
            locationIds.add(location.id);
        }

        ContentValues values = new ContentValues();
        values.put(StringCrypt.decrypt(""), 0);

        synchronized (db) {
            db.beginTransaction();
            Integer rows = db.update(StringCrypt.decrypt(""), values, StringCrypt.decrypt("") + TextUtils.join(StringCrypt.decrypt(""), locationIds) + StringCrypt.decrypt(""), null);
            // Success means one updated row per list entry; a list holding the same record twice
            // has size 2 but updates 1 row, giving false.
            boolean success = (rows == locations.size());

            if (success) {
                TSLog.logVerbose(StringCrypt.decrypt("") + rows + StringCrypt.decrypt(""));
            } else {
                TSLog.logError(StringCrypt.decrypt("") + rows + StringCrypt.decrypt(""));
            }

            // The transaction is committed whether or not the counts matched, so a partial update
            // is kept.
            db.setTransactionSuccessful();
            db.endTransaction();
            return success;
        }
    }

    @Override
    public boolean resetAll() {
        SQLiteDatabase db = getDatabase();

        boolean result = false;
        synchronized (db) {
            db.beginTransaction();

            ContentValues map = new ContentValues();
            map.put(StringCrypt.decrypt(""), 0);

            // No where clause, so the column is set to 0 on every row of the table.
            int rows = db.update(StringCrypt.decrypt(""), map, null, null);
            db.setTransactionSuccessful();
            db.endTransaction();
            result = (rows == 1);
        }
        return result;
    }

    @Override
    public boolean insert(JSONObject locationData, int key) {
        SQLiteDatabase db = getDatabase();

        // Built before taking the lock; if the JSON lacks the extracted field, values is only
        // partly filled (see toContentValues).
        ContentValues values = toContentValues(locationData);
        long rowId = 0;

        synchronized (db) {
            db.beginTransaction();

            // SQLiteDatabase.insert returns -1 on failure instead of throwing, which the check
            // below relies on.
            rowId = db.insert(StringCrypt.decrypt(""), null, values);

            try {
                // This read only feeds the log line; a JSONException here does not stop the insert
                // from being committed.
                String value = locationData.getString(StringCrypt.decrypt(""));
                TSLog.logVerbose(StringCrypt.decrypt("") + value);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            db.setTransactionSuccessful();
            db.endTransaction();
        }

        // The deletion by key runs after the insert's transaction has ended and takes the lock
        // again, so the two steps are not atomic; a negative key such as -1 skips it.
        if (rowId > -1) {
            if (key >= 0) {
                deleteById(key);
            }
            return true;
        }
        return false;
    }

    public void deleteById(int id) {

        SQLiteDatabase db = getDatabase();

        synchronized (db) {
            db.beginTransaction();

            TSLog.logVerbose(StringCrypt.decrypt("") + id);
            // The id is joined into the where clause text, unlike delete, which binds it as an
            // argument.
            String where = StringCrypt.decrypt("") + id + StringCrypt.decrypt("");
            db.delete(StringCrypt.decrypt(""), where, null);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Deletes the rows matched by a where clause built from the given key, inside its own
     * transaction.
     */
    @Override
    public void deleteByKey(int key) {
        SQLiteDatabase db = getDatabase();

        synchronized (db) {
            db.beginTransaction();

            TSLog.logVerbose(StringCrypt.decrypt("") + key + StringCrypt.decrypt(""));
            String where = StringCrypt.decrypt("") + key + StringCrypt.decrypt("");
            db.delete(StringCrypt.decrypt(""), where, null);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    @Override
    public boolean delete(LocationRecord location) {
        SQLiteDatabase db = getDatabase();

        boolean result = false;
        synchronized (db) {
            db.beginTransaction();
            // Matches the row by the record's id passed as a bound argument, and logs a warning
            // rather than failing when no single row was removed.
            int rows = db.delete(StringCrypt.decrypt(""), StringCrypt.decrypt(""), new String[] { location.id.toString() });
            if (rows == 1) {
                TSLog.logVerbose(StringCrypt.decrypt("") + location.key);
            } else {
                TSLog.logWarning(StringCrypt.decrypt("") + location.key);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            result = (rows == 1);
        }
        return result;
    }


    @Override
    public void deleteBatch(List locations) {
        SQLiteDatabase db = getDatabase();

        List locationIds = new ArrayList();
        for (LocationRecord location : (List<LocationRecord>) locations) {
            locationIds.add(location.id);
        }

        synchronized (db) {
            db.beginTransaction();
            Integer rows = db.delete(StringCrypt.decrypt(""), StringCrypt.decrypt("") + TextUtils.join(StringCrypt.decrypt(""), locationIds) + StringCrypt.decrypt(""), null);
            // Records are marked deleted only when every listed id removed a row; on a mismatch
            // none of them are marked, though the deletions are still committed.
            if (rows == locations.size()) {
                TSLog.logVerbose(StringCrypt.decrypt("") + rows + StringCrypt.decrypt(""));

                Iterator<LocationRecord> it = locations.iterator();
                while (it.hasNext()) {
                    LocationRecord location = it.next();
                    location.deleted = true;
                }
            } else {
                TSLog.logWarning(StringCrypt.decrypt("") + rows + StringCrypt.decrypt(""));
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    @Override
    public boolean clear() {
        SQLiteDatabase db = getDatabase();
        synchronized (db) {
            db.beginTransaction();
            // Removes every row; the method returns true without checking the result.
            db.delete(StringCrypt.decrypt(""), null, null);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return true;
    }

    @Override
    public int count() {
        SQLiteDatabase db = getDatabase();
        Cursor cursor = null;
        String query = StringCrypt.decrypt("");

        int count = 0;
        synchronized (db) {
            try {
                // The query is run as raw SQL, and its first column of its first row is read as
                // the count.
                cursor = db.rawQuery(query, null);
                // Relies on the query always producing one row; the moveToFirst result is not
                // checked.
                cursor.moveToFirst();
                count = cursor.getInt(0);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return count;
    }

    /**
     * Closes the database if it is open
     */
    @Override
    public void close() {
        // Does not take the lock, unlike the other methods.
        if (database != null && database.isOpen()) {
            TSLog.logPrefixed(StringCrypt.decrypt(""));
            database.close();
        }
    }

    /**
     * Cursor -> LocationRecord
     * @param cursor cursor positioned on a row
     * @return the record built from the current row
     */
    private LocationRecord readRecord(Cursor cursor) {
        // Columns are found by name, so this works regardless of column order in the query result.
        int id = cursor.getInt(cursor.getColumnIndex(StringCrypt.decrypt("")));
        String key = cursor.getString(cursor.getColumnIndex(StringCrypt.decrypt("")));
        String data = cursor.getString(cursor.getColumnIndex(StringCrypt.decrypt("")));

        // The record keeps a reference to this store.
        return new LocationRecord(this, id, key, data);
    }

    /**
     * JSONObject -> ContentValues
     * @param locationData location JSON
     * @return ContentValues
     */
    private ContentValues toContentValues(JSONObject locationData) {
        ContentValues values = new ContentValues();

        try {
            values.put(StringCrypt.decrypt(""), locationData.toString());
            // getString throws when the field is missing, leaving values with only the JSON text
            // and without the column set to 0.
            values.put(StringCrypt.decrypt(""), locationData.getString(StringCrypt.decrypt("")));
            values.put(StringCrypt.decrypt(""), 0);
        } catch (JSONException e) {
            TSLog.logError(e.getMessage());
            e.printStackTrace();
        }
        return values;
    }
}
