/*
 * Stands in for the phone's own call-log system provider (authority "call_log"), which
 * Robolectric does not have. It is a stand-in for the tests and the start, not part of the app.
 * The calls live in an in-memory SQLite table with the CallLog.Calls columns the app reads and
 * writes: _id, number, date, duration, type and name (CACHED_NAME). The app only uses
 * content://call_log/calls, with its own projection, selection, arguments and sort order.
 */
package com.hcl.balajishankar.bshcalllogspro.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CallLog;

public class CallLogProvider extends ContentProvider {

    private static final Uri ROOT = Uri.parse("content://" + CallLog.AUTHORITY);

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        // A null name keeps the database in memory, so every run starts with an empty log.
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT,"
                        + " date INTEGER, duration INTEGER, type INTEGER, name TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        check(uri);
        Cursor cursor = mHelper.getReadableDatabase().query("calls", projection, selection, selectionArgs,
                null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), ROOT);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        check(uri);
        long id = mHelper.getWritableDatabase().insert("calls", null, values);
        if (id < 0)
            return null;
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        check(uri);
        int count = mHelper.getWritableDatabase().delete("calls", selection, selectionArgs);
        if (count > 0)
            getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    // The app changes no call; it only adds and deletes them.
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update " + uri);
    }

    @Override
    public String getType(Uri uri) {
        check(uri);
        return CallLog.Calls.CONTENT_TYPE;
    }

    private static void check(Uri uri) {
        if (!CallLog.Calls.CONTENT_URI.getPath().equals(uri.getPath()))
            throw new IllegalArgumentException("Unknown URI " + uri);
    }
}
