/*
 * Reads, updates and deletes rows in group_messages, and open() must run first because it sets the
 * shared handles and the logger. Writers notify listeners through XUriChangeNotifier after a
 * change: the updaters do so after any update that does not throw, and the deleters only when at
 * least one row was removed. Queries return raw cursors that the caller must close. The two search
 * methods return null instead of throwing when the SQL fails.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvalio.itelmobiledialer.ims.mimeType.MimeType;

import java.util.ArrayList;

@SuppressWarnings("all")
public final class GroupMessageDatabase {
    static SQLiteDatabase readDatabase;
    public static SQLiteDatabase writeDatabase;
    static XLogger logger;

    static void open() {
        readDatabase = DialerDatabase.dbHelper.getReadableDatabase();
        writeDatabase = DialerDatabase.dbHelper.getWritableDatabase();
        logger = new XLogger("XDatabaseLog XGroupMessage", XLogger.LogLevel.INFO);
    }

    public final static class GroupMessageUpdater {
        /**
         * Blanks the text and marks mime_type Deleted instead of removing the row. callerId is matched
         * against callerid, so every row with that callerid changes. Listeners are notified
         * whenever the update does not throw, even if no row matched.
         */
        public static void clearMessageContent(String callerId) {
            ContentValues values = new ContentValues();
            values.put("messagecontent", "");
            values.put("mime_type", MimeType.Deleted.toString());
            try {
                writeDatabase.update("group_messages", values, "callerid=?", new String[]{callerId});
                XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.GROUP_MESSAGE);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        /**
         * Sets deliverystatus on every row with this callerid, storing the short as the column
         * value.
         */
        public static void updateDeliveryStatus(String callerId, short status) {
            ContentValues values = new ContentValues();
            values.put("deliverystatus", status);
            try {
                writeDatabase.update("group_messages", values, "callerid=?", new String[]{callerId});
                XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.GROUP_MESSAGE);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    public final static class GroupMessageQuery {
        /**
         * When isFuture is true, selects scheduled rows (futuresendtime > 0) of messagetype 0;
         * when false, selects rows with futuresendtime 0. Both cases also require
         * is_im_ready_for_view = 1 and messagecontent containing searchString, sorted by date. An
         * empty searchString gives '%%', which matches any non-null content.
         */
        public static Cursor searchGroupMessages(String groupId, boolean isFuture, String searchString) {
            String qry = "SELECT * FROM group_messages where  " + (isFuture ? "futuresendtime>0 and messagetype=0 and " : "futuresendtime=0 and ") + "  groupid =?"
                    + "   AND  is_im_ready_for_view = 1   and messagecontent like ? ORDER BY date";
            Cursor cursor = null;
            try {
                cursor = readDatabase.rawQuery(qry, new String[]{String.valueOf(groupId), "%" + searchString + "%"});
            } catch (Exception ex) {

                logger.error(ex.getLocalizedMessage());
                ex.printStackTrace();
            }
            return cursor;
        }

        /**
         * Selects one caller's unscheduled rows in one group whose content contains searchString.
         * Rows of messagetype 1 are kept only when long_message is null, empty or the literal text
         * 'null', and rows of every other type are kept.
         */
        public static Cursor searchGroupMessagesByCaller(String groupID, String searchString, String callerId) {
            String qry = "SELECT * FROM group_messages where  futuresendtime=0 and   groupid =?"
                    + " AND callerid =?  AND  ( (messagetype = 1 AND (long_message is null or long_message = '' or long_message = 'null' )) OR messagetype != 1 )   and "
                    + "messagecontent like ? ORDER BY date";
            Cursor cursor = null;
            try {
                cursor = readDatabase.rawQuery(qry, new String[]{String.valueOf(groupID), String.valueOf(callerId), "%" + searchString + "%"});
            } catch (Exception ex) {

                logger.error(ex.getLocalizedMessage());
                ex.printStackTrace();
            }
            return cursor;
        }

        public static Cursor queryMessageByOcid(String ocid) {
            // No error handling here, so an SQL failure reaches the caller.
            return readDatabase.rawQuery("SELECT * FROM group_messages WHERE ocid=?", new String[]{ocid});
        }

        /**
         * The leading true argument requests DISTINCT rows, and the results are ordered by date.
         */
        public static Cursor queryMessagesByCaller(String callerId) {
            return readDatabase.query(
                    true,
                    "group_messages",
                    null,
                    "callerid=?",
                    new String[]{callerId},
                    null,
                    null,
                    "date",
                    null);
        }
    }

    public final static class GroupMessageDeleter {
        /**
         * The list is turned into SQL text by SqlListFormatter.format and appended after
         * "callerid" with no bind arguments, so that text must form a complete condition. Returns
         * the number of deleted rows, or 0 if the delete throws.
         */
        public static long deleteMessagesByCallerIds(ArrayList<String> callerIds) {
            String whereClause = "callerid " + SqlListFormatter.format(callerIds);
            long deleteCount = 0;
            try {
                deleteCount = writeDatabase.delete("group_messages", " " + whereClause, null);
                if (deleteCount > 0) {
                    XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.GROUP_MESSAGE);
                }

            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return deleteCount;
        }

        /**
         * Returns the number of deleted rows, which is 0 when none matched or when the delete
         * threw.
         */
        public static long deleteMessagesByCaller(String callerId) {
            long deleteCount = 0;
            try {
                deleteCount = writeDatabase.delete("group_messages", " callerid=?", new String[]{callerId});
                if (deleteCount > 0) {
                    XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.GROUP_MESSAGE);
                }

            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return deleteCount;
        }

        /**
         * Removes only this caller's rows flagged is_confide = 1, and when any row is removed it
         * notifies the MESSAGE type, not GROUP_MESSAGE.
         */
        static long deleteConfidentialMessages(String callerId) {
            long deleteCount = 0;
            try {
                deleteCount = writeDatabase.delete("group_messages", " callerid=? AND is_confide=1", new String[]{callerId});
                if (deleteCount > 0) {
                    XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.MESSAGE);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return deleteCount;
        }

    }

}
