/*
 * Records when a callerid and number pair was seen in message_status_table. markSeen tries an
 * insert that is ignored on conflict, then falls back to updating the existing row's seen_time.
 * initialize() must run first to fill the static handles. Unless both steps fail, it broadcasts
 * SEEN_DELIVERED_STATUS_UPDATED and notifies MESSAGE_STATUS observers.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public final class MessageStatusDatabase {
    public static SQLiteDatabase readDb;
    public static SQLiteDatabase writeDb;
    private static XLogger logger;

    static void initialize() {
        readDb = DialerDatabase.dbHelper.getReadableDatabase();
        writeDb = DialerDatabase.dbHelper.getWritableDatabase();
        logger = new XLogger("XDatabaseLog XMessageStatus", XLogger.LogLevel.INFO);
    }

    public static final class MessageStatusWriter {
        /**
         * Returns the new row id after an insert, or the updated-row count after the fallback, and
         * catches no exceptions. Example: a first call inserts and returns its row id; if a
         * constraint blocks a repeat insert, CONFLICT_IGNORE yields -1 and the update then returns
         * 1.
         */
        public static long markSeen(String callerId, String number, long seentime) {
            ContentValues values = new ContentValues();
            values.put(
                    "callerid",
                    callerId);
            values.put(
                    "number",
                    number);
            values.put(
                    "seen_time",
                    seentime);

            long rowAffected = writeDb.insertWithOnConflict(
                    "message_status_table",
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_IGNORE
            );
            Log.i("status", "CallID: " + callerId + " number : " + number + " seen time: " + seentime + " rowAffected: " + rowAffected);
            // Row already exists: update its seen time instead
            if (rowAffected == -1) {
                ContentValues seenTimeValues = new ContentValues();
                seenTimeValues.put(
                        "seen_time",
                        seentime);

                // With CONFLICT_REPLACE, any other row that clashes on a unique key with the
                // updated values is deleted first.
                rowAffected = writeDb.updateWithOnConflict(
                        "message_status_table",
                        seenTimeValues,
                        "callerid" + "=?" + " and " + "number" + "=?",
                        new String[]{callerId, number},
                        SQLiteDatabase.CONFLICT_REPLACE
                );
            }

            // An update that matches nothing returns 0, not -1, so the notifications still fire in
            // that case.
            if (rowAffected != -1) {
                XBroadcaster.broadcastChange("SEEN_DELIVERED_STATUS_UPDATED");
                XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.MESSAGE_STATUS);
            }
            return rowAffected;
        }
    }
}
