package com.quasarel.android.localwifispeedtesterpro.providers;

import wifi.storage.WifiDatabaseHelper;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public class WSTContentProvider extends ContentProvider {

    // authority as called by clients
    private static final String AUTHORITY = "com.quasarel.android.localwifispeedtesterpro.contentprovider";
    // path to "todos" directory
    private static final String BASE_PATH = "todos";

    public static final Uri contentUri = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);
    /**
     * query passes this constant, so rows come back newest id first whatever sortOrder the caller
     * supplies.
     */
    private static final String DEFAULT_SORT_ORDER = " _id DESC";

    /**
     * Built in onCreate and shared by all four operations, each of which opens the writable
     * database from it.
     */
    private WifiDatabaseHelper database;

    // Codes to identify URI
    private static final int RESULTS = 10;
    private static final int RESULT_ID = 20;

    private static final UriMatcher uriMatcher =
            new UriMatcher(UriMatcher.NO_MATCH);
    static {
        uriMatcher.addURI(AUTHORITY, BASE_PATH, RESULTS);
        uriMatcher.addURI(AUTHORITY, BASE_PATH + "/#", RESULT_ID);
    }

    /**
     * Returns null for every URI, including unmatched ones.
     */
    @Override
    public String getType(Uri uri) {
        // not implemented
        return null;
    }

    @Override
    public boolean onCreate() {
        // Only the helper object is created here; each operation opens the database itself when it
        // runs.
        database = new WifiDatabaseHelper(getContext());

        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("results");

        // Determine the requested URI
        switch (uriMatcher.match(uri)) {
            case RESULT_ID:
                queryBuilder.appendWhere("_id="
                        + uri.getLastPathSegment());
                break;
            case RESULTS:
                // Do nothing
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        SQLiteDatabase db = database.getWritableDatabase();
        // No grouping or having clause is applied.
        Cursor cursor = queryBuilder.query(db, projection, selection,
                selectionArgs, null, null, DEFAULT_SORT_ORDER);
        // Make sure that potential listeners are getting notified
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int uriType = uriMatcher.match(uri);
        SQLiteDatabase sqlDB = database.getWritableDatabase();

        long id = 0;
        switch (uriType) {
            case RESULTS:
                id = sqlDB.insert("results", null, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Observers of the URI are notified after every matched insert, whether or not a row was
        // added.
        getContext().getContentResolver().notifyChange(uri, null);
        // The result is a relative Uri holding only the row id as text, such as "7", or "-1" when
        // SQLiteDatabase.insert reports a failure.
        return Uri.parse(String.valueOf(id));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int uriType = uriMatcher.match(uri);
        SQLiteDatabase sqlDB = database.getWritableDatabase();
        int rowsDeleted = 0;
        String id;
        switch (uriType) {
            case RESULTS:
                // A null selection makes SQLiteDatabase.delete remove every row and return how
                // many it removed.
                rowsDeleted = sqlDB.delete("results", selection,
                        selectionArgs);
                break;
            case RESULT_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = sqlDB.delete("results",
                            "_id=" + id,
                            null);
                } else {
                    rowsDeleted = sqlDB.delete("results",
                            "_id=" + id
                                    + " and " + selection,
                            selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Sent after every matched delete, even when zero rows were removed.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int uriType = uriMatcher.match(uri);
        SQLiteDatabase sqlDB = database.getWritableDatabase();
        int rowsUpdated = 0;
        String id;
        switch (uriType) {
            case RESULTS:
                // A null selection updates every row of the table.
                rowsUpdated = sqlDB.update("results",
                        values,
                        selection,
                        selectionArgs);
                break;
            case RESULT_ID:
                id = uri.getLastPathSegment();
                // Same id handling as delete: the id alone, or "_id=" plus the id, " and ", and
                // the caller's clause.
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("results",
                            values,
                            "_id=" + id,
                            null);
                } else {
                    rowsUpdated = sqlDB.update("results",
                            values,
                            "_id=" + id
                                    + " and "
                                    + selection,
                            selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Sent even when no rows changed; the returned count is what SQLiteDatabase.update
        // reports.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
    }
}
