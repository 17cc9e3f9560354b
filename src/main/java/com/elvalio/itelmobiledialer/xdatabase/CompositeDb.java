package com.elvalio.itelmobiledialer.xdatabase;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * A class which handles database operations related to two or more database tables.
 *
 */
public final class CompositeDb {

    static SQLiteDatabase readDb;
    private static SQLiteDatabase writeDb;
    private static XLogger logger;

    /**
     * Needs DialerDatabase.dbHelper already built. DialerDatabase.init calls this.
     */
    static void init() {
        readDb = DialerDatabase.dbHelper.getReadableDatabase();
        writeDb = DialerDatabase.dbHelper.getWritableDatabase();
        logger = new XLogger("XDatabaseLog XComposite", XLogger.LogLevel.INFO);
    }

    public static final class UnreadCounter {

        public UnreadCounter() {

        }

        /**
         * Deletes the confide messages with this caller id from single messages, or from group
         * messages when none was deleted there.
         *
         * @param callerIdOrPhoneNumber Caller id or phone number
         * @return count of deleted messages
         */
        public static long deleteConfidentialMessages(String callerIdOrPhoneNumber) {
            // The group result is used only when the first call returns 0. The two are never
            // summed, so results of 3 and 5 give 3.
            long count = MessageDatabase.MessageDeleter.deleteConfidentialByCallerId(callerIdOrPhoneNumber);
            if (count == 0) {
                count = GroupMessageDatabase.GroupMessageDeleter.deleteConfidentialMessages(callerIdOrPhoneNumber);
            }

            return count;
        }
    }

    /**
     * This class is dedicated to find out messages in both {@code messages} and {@code group_messages}
     * tables.
     */
    public static final class MessageQueries {

        public MessageQueries() {

        }

        public static Cursor queryMessagesByCaller(String callerIdOrPhoneNumber) {
            // UNION drops rows that are identical across both tables. "null as groupid" keeps
            // column count and order aligned with group_messages. Both placeholders bind the same
            // value.
            String query = "SELECT callerid, is_confide, confide_file_name, is_encrypted, number,null as groupid, ocid, qcid, quote_preview_content, quote_from_user, quote_file_path, mime_type, received, date, messagecontent as content, deliverystatus, messagetype, file_path, editcount, long_message FROM messages where callerid =?"
                    + " UNION SELECT callerid, is_confide, confide_file_name, is_encrypted, number,        groupid, ocid, qcid, quote_preview_content, quote_from_user, quote_file_path, mime_type, received, date, messagecontent as content, deliverystatus, messagetype, file_path, editcount, long_message FROM group_messages where callerid =?";

            return readDb.rawQuery(query, new String[]{
                    String.valueOf(callerIdOrPhoneNumber), String.valueOf(callerIdOrPhoneNumber)});
        }

        public static Cursor queryMessagesByOcid(String ocid) {
            // Same alignment as queryMessagesByCaller. This column list has no confide, encryption
            // or long_message fields, so callers must not read them here.
            String query = "SELECT  callerid, number, null as groupid, ocid, qcid, quote_preview_content, quote_from_user, quote_file_path,  mime_type, received, date, messagecontent as content, deliverystatus, messagetype, file_path , editcount FROM messages where ocid =?"
                    + " UNION SELECT  callerid, number, groupid, ocid, qcid, quote_preview_content, quote_from_user, quote_file_path, mime_type, received, date, messagecontent as content, deliverystatus, messagetype, file_path, editcount FROM group_messages where ocid =?";

            return readDb.rawQuery(query, new String[]{String.valueOf(ocid), String.valueOf(ocid)});
        }

        /**
         * Checks for any unsent messages in both {@code messages} and {@code group_messages} tables.
         *
         * @param callerIdOrPhoneNumber to look
         * @return {@code true} if has any undelivered message, {@code false} otherwise.
         */
        public static boolean hasUndelivered(String callerIdOrPhoneNumber) {
            boolean hasUnseenMessage = false;
            // Only existence matters, so just callerid is selected. Each branch must keep the same
            // single column for the UNION.
            String query = "SELECT  callerid FROM messages where callerid =?"
                    + " AND deliverystatus=3210  UNION SELECT  callerid FROM group_messages where callerid =?"
                    + " AND deliverystatus=3210 ";


            Cursor cursor = readDb.rawQuery(query, new String[]{
                    String.valueOf(callerIdOrPhoneNumber), String.valueOf(callerIdOrPhoneNumber)});

            // True when at least one row in either table has deliverystatus 3210.
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    if (cursor.getCount() > 0) {
                        hasUnseenMessage = true;
                    }
                }
                cursor.close();
            }
            return hasUnseenMessage;
        }

    }
}
