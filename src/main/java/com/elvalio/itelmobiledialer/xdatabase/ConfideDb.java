/*
 * Stores and reads rows of confide_message_table. ConfideWriter.insert first asks
 * ConfideQueries.messageExists whether a row with the same caller id, number and content is
 * already there, and returns quietly if so. Otherwise it builds the row and writes it with
 * replace. Query methods return open cursors that the caller must close, or null when the query
 * fails. init, run from DialerDatabase.init, sets the handles and logger used by both nested
 * classes.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.elvalio.itelmobiledialer.database.MessageEntry;
import com.elvalio.itelmobiledialer.ims.mimeType.MimeTypeLabels;

/**
 * Database operations on {@code confide_message_table}.
 *
 */
public final class ConfideDb {

    static SQLiteDatabase readDb;
    static SQLiteDatabase writeDb;
    static XLogger logger;

    public static void init() {
        readDb = DialerDatabase.dbHelper.getReadableDatabase();
        writeDb = DialerDatabase.dbHelper.getWritableDatabase();
        logger = new XLogger("XDatabaseLog XConfideMessage", XLogger.LogLevel.INFO);
    }

    public static final class ConfideQueries {

        /**
         * Returns the confide messages of a caller id.
         *
         * @param callerId to confide message
         * @return Cursor containing confide messages, {@code null} if the query failed
         */
        public static Cursor queryByCallerId(String callerId) {

            String query = "SELECT * from confide_message_table where callerid=?";
            Cursor cursor = null;
            // Only the SQL text is logged, at error level; the caller id is not.
            Log.e("readNumberbyCallID", query);
            try {
                // A null callerId becomes the text "null", so it matches only rows that hold that
                // text.
                cursor = readDb.rawQuery(query, new String[]{String.valueOf(callerId)});
            } catch (Exception e) {

                e.printStackTrace();
                logger.log(e.getLocalizedMessage());
            }
            return cursor;
        }

        /**
         * All three columns must match exactly. Null fields are turned into "null" text. A query
         * error returns false, so insert then goes ahead.
         */
        static boolean messageExists(MessageEntry messageEntry) {
            boolean exists = false;
            Cursor cursor = null;
            try {
                cursor = readDb.query("confide_message_table", new String[]{"callerid"},
                        "callerid =? and number =? and messagecontent =?",
                        new String[]{String.valueOf(messageEntry.callerId),
                                String.valueOf(messageEntry.number),
                                String.valueOf(messageEntry.content)}, null, null, null);
                if (cursor.getCount() > 0) {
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

        /**
         * Counts rows with messagetype 0 for the number. The cursor returned is already on its
         * single row, so column 0 holds the count; it is null if rawQuery threw.
         */
        public static Cursor countReceived(String number) {
            Cursor cursor = null;
            try {
                String query = "SELECT COUNT(*) FROM confide_message_table WHERE number=? and messagetype=0";

                cursor = readDb.rawQuery(query, new String[]{String.valueOf(number)});
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return cursor;
        }

        /**
         * Same as countReceived but for messagetype 1; the caller must close the cursor.
         */
        public static Cursor countSent(String number) {

            Cursor cursor = null;

            try {
                String query = "SELECT COUNT(*) FROM confide_message_table WHERE number=? and messagetype=1";

                cursor = readDb.rawQuery(query, new String[]{String.valueOf(number)});
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return cursor;
        }
    }

    public static final class ConfideWriter {

        /**
         * Inserts a new confide message in {@code confide_message_table} unless an
         * equal one already exists.
         *
         * @param messageEntry the message entry to insert.
         */
        public static void insert(MessageEntry messageEntry) {
            if (ConfideQueries.messageExists(messageEntry)) {
                return;
            }

            try {
                ContentValues cv = new ContentValues();
                cv.put("callerid", messageEntry.callerId);
                cv.put("number", messageEntry.number);
                cv.put("messagetype", messageEntry.type);
                cv.put("deliverystatus", messageEntry.deliveryStatus);
                // received_time is the time of insertion, not a time carried by the entry.
                cv.put("received_time", System.currentTimeMillis());
                cv.put("messagecontent", messageEntry.content);
                cv.put("notification", messageEntry.status);
                // Empty or null metadata and file path are left out, so those columns keep
                // whatever the table gives them by default.
                if (!TextUtils.isEmpty(messageEntry.metadata)) {
                    cv.put("server_file_path", messageEntry.metadata);
                }
                if (!TextUtils.isEmpty(messageEntry.filePath)) {
                    cv.put("filepath", messageEntry.filePath);
                }
                cv.put("is_decrypted", messageEntry.isDecrypted);
                // The MIME label is derived from the message content, not from the file path.
                cv.put("mime_type", MimeTypeLabels.getMimeType(messageEntry.content).toString());
                // replace inserts the row, or deletes a row that clashes on a unique constraint
                // and then inserts; it returns -1 on failure.
                long rowId = writeDb.replace("confide_message_table", null, cv);
                logger.log("confide message inserted " + rowId);
            } catch (Exception e) {
                // Failures are only printed; the caller gets no result.
                e.printStackTrace();
            }
        }
    }
}
