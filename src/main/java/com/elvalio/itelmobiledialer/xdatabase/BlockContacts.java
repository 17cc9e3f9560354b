package com.elvalio.itelmobiledialer.xdatabase;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Helps to make database queries regarding blocking contacts
 *
 */
public final class BlockContacts {

    private static SQLiteDatabase readDb;
    private static SQLiteDatabase writeDb;
    private static XLogger logger;

    /**
     * Needs DialerDatabase.dbHelper already built. DialerDatabase.init calls this.
     */
    static void init() {
        readDb = DialerDatabase.dbHelper.getReadableDatabase();
        writeDb = DialerDatabase.dbHelper.getWritableDatabase();
        logger = new XLogger("XDatabaseLog XBlockContact", XLogger.LogLevel.INFO);
    }

    /**
     * Checks if the number is blocked
     *
     * @param number to check
     * @return {@code true} if caller id is blocked, {@code false} otherwise.
     */
    public static boolean isBlocked(String number) {
        // Stays false when the query throws, so a failed lookup reads as not blocked.
        boolean exists = false;
        Cursor cursor = null;

        try {
            String query = "SELECT _id from block where number=?";
            // The number must match block.number exactly. String.valueOf turns a null number
            // into the text "null", not a SQL NULL.
            cursor = readDb.rawQuery(query, new String[]{String.valueOf(number)});

            /* count > 0 means the entry exists=true */
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                exists = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return exists;
    }

    public static Cursor getBlockedContacts() {
        // LEFT JOIN keeps blocked numbers that have no contact, with null contact columns.
        // Grouping by block.number gives one row per blocked number even when several contacts
        // share it.
        String query = "SELECT block._id,block.number,contacts.name,contacts.processed_number " +
                ",contacts.contact_id,contacts.photo_uri,contacts.lookup_key from " +
                "block LEFT JOIN contacts ON block.number=contacts.processed_number group by block.number";
        Cursor cursor = null;
        try {
            cursor = readDb.rawQuery(query, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null if the query threw. Otherwise the caller owns the cursor and must close it.
        return cursor;
    }
}
