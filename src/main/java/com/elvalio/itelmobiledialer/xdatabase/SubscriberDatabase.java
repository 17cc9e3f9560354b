/*
 * Reads and clears the subscriber table through static handles set by initialize(), which must run
 * first.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public final class SubscriberDatabase {
    static SQLiteDatabase readDb;
    static SQLiteDatabase writeDb;
    private static XLogger logger;

    static void initialize() {
        readDb = DialerDatabase.dbHelper.getReadableDatabase();
        writeDb = DialerDatabase.dbHelper.getWritableDatabase();
        logger = new XLogger("XDatabaseLog XSubscriber", XLogger.LogLevel.INFO);
    }

    public static final class SubscriberQuery {
        /**
         * Returns a cursor over lookup_key and number already positioned on its first row, so
         * callers can read at once but must close it. It returns null when the table is empty or
         * the query throws SQLiteException.
         */
        public static Cursor getSubscriberCursor() {
            Cursor cursor;

            try {
                cursor = readDb.rawQuery("SELECT " + "lookup_key" + ", " + "number" + " FROM " + "subscriber", null);
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor;
                } else {
                    if (cursor != null) {
                        cursor.close();
                    }
                    return null;
                }
            } catch (SQLiteException e) {
                e.printStackTrace();
                return null;
            }

        }
    }

    public static final class SubscriberClearer {
        public static void clearAll() {
            // The always-true condition removes every row. The deleted count is discarded and
            // exceptions propagate.
            writeDb.delete("subscriber", "1=1", null);
        }
    }
}
