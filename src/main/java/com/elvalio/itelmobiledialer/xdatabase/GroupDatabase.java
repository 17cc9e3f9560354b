/*
 * Gives read access to group_table; open() must run first to set the shared handles and the logger
 * that queryGroupById uses.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

@SuppressWarnings("all")
public final class GroupDatabase {
    public static SQLiteDatabase readDatabase;
    private static SQLiteDatabase writeDatabase;
    static XLogger logger;

    static void open() {
        readDatabase = DialerDatabase.dbHelper.getReadableDatabase();
        writeDatabase = DialerDatabase.dbHelper.getWritableDatabase();
        logger = new XLogger("XDatabaseLog XGroup", XLogger.LogLevel.INFO);
    }

    public final static class GroupQuery {
        /**
         * Returns a cursor over distinct rows of all columns whose groupid equals groupId, in no
         * set order. The id is logged first, and the caller must close the cursor.
         */
        public static Cursor queryGroupById(String groupId) {
            logger.log(groupId);
            return readDatabase.query(
                    true,
                    "group_table",
                    null,
                    "groupid=?",
                    new String[]{groupId},
                    null,
                    null,
                    null,
                    null);
        }
    }
}
