/*
 * Wraps the shared dialer SQLite helper for chat messages, querying, updating and deleting rows in
 * the messages table and keeping two side tables of deleted callers and per-number deletion times.
 * initialize() must run before any nested class is used, because every method goes through the
 * static readDb or writeDb handles it fills. Most write paths notify MESSAGE observers through
 * XUriChangeNotifier. Most methods print and swallow database exceptions and return null, 0 or -1
 * instead.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvalio.itelmobiledialer.ims.chatWindow.ChatMessage;
import com.elvalio.itelmobiledialer.ims.mimeType.MimeType;
import com.elvalio.itelmobiledialer.util.ToastUtil;

import java.util.ArrayList;

public final class MessageDatabase {
    static SQLiteDatabase readDb;
    public static SQLiteDatabase writeDb;
    static XLogger logger;

    /**
     * Fills both handles from DialerDatabase.dbHelper and builds a fresh logger. Calling it again
     * replaces all three. Skipping it leaves the handles null, so every method fails on its first
     * database call.
     */
    static void initialize() {
        readDb = DialerDatabase.dbHelper.getReadableDatabase();
        writeDb = DialerDatabase.dbHelper.getWritableDatabase();
        logger = new XLogger("XDatabaseLog XMessage", XLogger.LogLevel.INFO);
    }

    // Message Related Store Classes

    public static final class MessageQuery {
        /**
         * Returns a cursor over one number's view-ready messages whose content contains
         * constraint, oldest first, or null if the query throws; the caller must close it. The two
         * booleans are spliced in as literal SQL: showFutureMessages selects futuresendtime>0
         * versus =0, and isEncrypted selects is_encrypted 1 versus 0. Number and pattern are
         * bound. Example: constraint "hi" becomes "%hi%", matching "this" too. A null number binds
         * the text "null" through String.valueOf.
         */
        public static Cursor searchMessages(String number, String constraint, boolean showFutureMessages, boolean isEncrypted) {
            String futuresend = showFutureMessages ? "futuresendtime>0  and " : "futuresendtime=0 and ";
            String is_encrypted = isEncrypted ? "is_encrypted=1 and " : "is_encrypted=0 and ";
            String queryString =
                    "SELECT * "
                            + "from "
                            + "messages"
                            + " where "

                            + futuresend
                            + is_encrypted
                            + " "

                            + "number"
                            + " =? "
                            + "     AND "
                            + " "
                            + "is_im_ready_for_view"
                            + " = 1 "
                            + " and "
                            + "messagecontent"
                            + " like ? "
                            + "ORDER BY "
                            + "date"
                            + " ASC";

            // Only the SQL text is logged; the bound number and pattern are not part of it.
            ToastUtil.logDebug(queryString);

            Cursor cursor = null;
            try {
                cursor = readDb.rawQuery(queryString, new String[]{String.valueOf(number), "%" + constraint + "%"});
            } catch (Exception e) {
                e.printStackTrace();
            }

            return cursor;
        }

        /**
         * No try/catch here, so SQL errors reach the caller, and a null ocid is rejected when the
         * argument is bound. The caller closes the cursor.
         */
        public static Cursor getMessageByOcid(String ocid) {
            final String selection = "ocid" + "=?";
            final String selectionArgs[] = {ocid};
            return MessageDatabase.readDb.rawQuery("SELECT * FROM " + "messages" + " WHERE " + selection, selectionArgs);
        }

        /**
         * Distinct query over all columns for one callerid, sorted by date in SQLite's default
         * ascending order. DISTINCT only collapses rows identical in every column, and exceptions
         * propagate.
         */
        public static Cursor getMessagesByCaller(String caller) {
            return MessageDatabase.readDb.query(true, "messages", null, "callerid" + "=?",
                    new String[]{caller}, null, null, "date"
                    , null);
        }
    }

    public static final class MessageUpdater {

        /**
         * Zeroes notification on the number's rows that are encrypted and not confide. Returns the
         * changed-row count, which is 0 when nothing matched or the update threw. Unlike the other
         * updaters, it sends no change notification.
         */
        public static int clearNotificationFlags(String number) {
            final ContentValues contentValues = new ContentValues();
            contentValues.put("notification", (short) 0);

            int affectedRowCount = 0;
            try {
                affectedRowCount = writeDb.update("messages", contentValues,
                        "number" + "=?" + " AND "
                                + "is_encrypted" + "=1 and " + "is_confide" + "=0",
                        new String[]{String.valueOf(number)});
            } catch (Exception e) {
                e.printStackTrace();
            }

            return affectedRowCount;
        }

        /**
         * Blanks the content and sets mime_type to MimeType.Deleted's string for every row with
         * this callerid, so the rows themselves stay. Observers are notified even when zero rows
         * matched.
         */
        public static void markDeleted(String callerId) {
            final ContentValues contentValues = new ContentValues();
            contentValues.put("messagecontent", "");
            contentValues.put("mime_type", MimeType.Deleted.toString());

            try {
                writeDb.update("messages", contentValues,
                        "callerid" + "=?",
                        new String[]{callerId});

                XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.MESSAGE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Stores deliveryStatus on every row with this callerid and notifies observers regardless
         * of the affected count.
         */
        public static void updateDeliveryStatus(String callerId, short deliveryStatus) {
            final ContentValues contentValues = new ContentValues();
            contentValues.put("deliverystatus", deliveryStatus);

            try {
                writeDb.update("messages", contentValues,
                        "callerid" + "=?",
                        new String[]{callerId});

                XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.MESSAGE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public static final class MessageDeleter {
        /**
         * The text from SqlListFormatter is appended after "callerid " and used as the whole WHERE
         * clause with no bound arguments, so the condition depends entirely on that output.
         * Returns the deleted count, or -1 if the delete threw. Observers hear only when something
         * was removed.
         */
        public static long deleteByCallerIds(final ArrayList<String> callerIds) {
            String callersQuery = SqlListFormatter.format(callerIds);
            String whereClause = "callerid" + " " + callersQuery;
            long affectedRowCount = -1;
            try {
                affectedRowCount = writeDb.delete("messages", whereClause, null);
                if (affectedRowCount > 0) {
                    XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.MESSAGE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return affectedRowCount;
        }

        /**
         * Single-caller form with a bound argument. It returns -1 on exception, otherwise the
         * count, and notifies only when the count is above zero.
         */
        public static long deleteByCallerId(final String callerId) {
            long rowsAffected = -1;
            try {
                rowsAffected = writeDb.delete("messages", "callerid" + "=?", new String[]{callerId});
                if (rowsAffected > 0) {
                    XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.MESSAGE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return rowsAffected;
        }

        /**
         * Removes only the caller's rows flagged is_confide=1 and leaves its other messages.
         */
        static long deleteConfidentialByCallerId(final String callerId) {
            long rowsAffected = -1;
            try {
                final String selection = "callerid" + "=?" + " AND " + "is_confide" + "=1" ;
                rowsAffected =
                        writeDb.delete("messages",
                                selection,
                                new String[]{callerId});
                if (rowsAffected > 0) {
                    XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.MESSAGE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return rowsAffected;
        }
    }

    public static final class DeletedCallerStore {
        /**
         * replace is SQLite INSERT OR REPLACE, so a row clashing on a unique key is overwritten
         * rather than rejected. The logged row id is -1 when replace fails, and a null chatMessage
         * is caught by the surrounding catch.
         */
        public static void insertDeletedCaller(ChatMessage chatMessage) {
            try {
                ContentValues initialValues = new ContentValues();
                initialValues.put("callerid", chatMessage.callerId);
                long rowId = writeDb.replace("deleted_CallerId", null, initialValues);
                logger.log("message inserted " + rowId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * True when at least one row holds this callerid. It returns false on no match or when the
         * query throws, and it closes the cursor itself.
         */
        public static boolean hasDeletedCaller(String callerId) {
            int matchCount = 0;
            Cursor cursor;
            try {
                String queryString = "SELECT * from deleted_CallerId where " + "callerid" + " = ?";
                cursor = readDb.rawQuery(queryString, new String[]{String.valueOf(callerId)});
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            if (cursor != null && cursor.moveToFirst()) {
                matchCount = cursor.getCount();
            }
            if (cursor != null) {
                cursor.close();
            }

            return matchCount > 0;
        }
    }


    public static final class DeletedTimeStore {
        /**
         * Writes number, flag and time with the same overwrite-on-conflict replace used for
         * deleted callers.
         */
        public static void insertDeletedTime(String number, int isEncrypted, long time) {
            try {
                ContentValues initialValues = new ContentValues();
                initialValues.put("number", number);
                initialValues.put("is_encrypted", isEncrypted);
                initialValues.put("date", time);

                long rowId = writeDb.replace("deleted_time", null, initialValues);
                logger.log("message inserted " + rowId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns the date of the first matching row, or 0 when none matches or the query throws.
         * isEncrypted is an int, so it goes into the SQL as a numeric literal while number is
         * bound. Example: ("555", 1) queries number = ? AND is_encrypted =1.
         */
        public static long getDeletedTime(String number, int isEncrypted) {
            Cursor cursor;
            long deletedTime = 0;
            try {
                String queryString = "SELECT * from deleted_time where " + "number" + " = ? AND " + "is_encrypted" +
                        " =" + isEncrypted;
                cursor = readDb.rawQuery(queryString, new String[]{String.valueOf(number)});
            } catch (Exception e) {
                e.printStackTrace();
                return deletedTime;
            }

            if (cursor != null && cursor.moveToFirst()) {
                deletedTime = cursor.getLong(cursor.getColumnIndex("date"));
            }
            if (cursor != null) {
                cursor.close();
            }

            return deletedTime;
        }
    }
}
