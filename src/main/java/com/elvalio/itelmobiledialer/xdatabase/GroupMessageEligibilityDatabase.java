/*
 * Writes rows recording a caller's eligibleCount within a group into group_message_eligible_table;
 * open() must run first to set the handles.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

@SuppressWarnings("all")
public final class GroupMessageEligibilityDatabase {
    public static SQLiteDatabase readDatabase;
    static SQLiteDatabase writeDatabase;
    private static XLogger logger;

    static void open() {
        readDatabase = DialerDatabase.dbHelper.getReadableDatabase();
        writeDatabase = DialerDatabase.dbHelper.getWritableDatabase();
        logger = new XLogger("XDatabaseLog XGroupMessageEligibility", XLogger.LogLevel.INFO);
    }

    public final static class GroupMessageEligibilityWriter {
        /**
         * Returns the new row id. CONFLICT_ABORT makes a clashing row fail the statement without
         * touching the existing row, and the resulting exception is not caught here.
         */
        public static long insertEligibility(String groupId, String callerId, int eligibleCount) {

            ContentValues values = new ContentValues();
            values.put("callerid", callerId);
            values.put("eligibleCount", eligibleCount);
            values.put("groupid", groupId);

            return writeDatabase.insertWithOnConflict("group_message_eligible_table", null, values, SQLiteDatabase.CONFLICT_ABORT);
        }
    }
}
