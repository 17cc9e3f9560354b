/*
 * Serves one SQLite table, chat, through the ContentProvider calls, whatever the uri's path. The
 * helper is built in onCreate, but the database file opens only on the first query or write.
 * Cursors are registered on the query uri and each write notifies its uri, so open cursors see
 * changes.
 */
package com.elvalio.revechatsdk.storage;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The chat history table behind ChatContract.getChatUri(). Every change notifies the uri, so the
 * chat list's loader reloads.
 */
public final class ChatProvider extends ContentProvider {
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "revechatsdk_chat.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // _id is the column name that cursor adapters require. Column names are used as
                // spelled.
                db.execSQL("CREATE TABLE chat (_id INTEGER PRIMARY KEY AUTOINCREMENT, pear_id TEXT, pear_name TEXT,"
                        + " message TEXT, time INTEGER, message_type INTEGER, is_seen INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Selection, arguments and sort order go straight to SQLite; the uri only picks the
        // notification target.
        Cursor cursor = helper.getReadableDatabase().query("chat", projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns -1 on failure, so the returned uri then ends in /-1.
        long id = helper.getWritableDatabase().insert("chat", null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A null selection deletes every row.
        int deleted = helper.getWritableDatabase().delete("chat", selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return deleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int updated = helper.getWritableDatabase().update("chat", values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return updated;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.revechatsdk.chat";
    }
}
