package com.elvalio.itelmobiledialer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;
import com.elvalio.itelmobiledialer.util.AppReset;

/**
 * Query helper over dbHelper's database. Most methods catch and print exceptions, returning null,
 * false, 0 or "" instead of throwing.
 */
public class DataHelper {
    /**
     * Content URI notified after message rows change, so observers reload.
     */
    public static final Uri MESSAGES_URI = Uri.parse("content://com.countrycom.bubbletone/messages");
    public static final Uri burnMessageInfoUri = Uri.parse("content://com.countrycom.bubbletone/burn_message_info");
    public static final Uri BLOCK_URI = Uri.parse("content://com.countrycom.bubbletone/block");
    private static DataHelper instance = null;

    /**
     * Starts with AND, so it can only follow an existing condition. The surrounding spaces keep it
     * from fusing with the SQL it is joined to.
     */
    String imReadyFilter = " AND is_im_ready_for_view=1 ";
    public Context context;
    public DialerDatabaseHelper dbHelper;

    /**
     * Loads history view for main messages
     */
    public final Cursor loadMainHistory() {
        Cursor loadMainHistoryCursor = null;
        try {
            // Each half yields one row per conversation. One-to-one chats are grouped by number
            // and is_encrypted, so a plain chat and an encrypted chat with the same number stay
            // separate rows. Groups are grouped by groupid. Both halves must keep the same column
            // count and order for UNION, with null columns padding the one-to-one half. Result
            // names come from the first half, so the group half's "unseen" is read as "unread".
            loadMainHistoryCursor = dbHelper.getReadableDatabase().rawQuery("SELECT ocid, mime_type, is_confide, Max(_id) as _id, key_thread_id, null as groupid, number, sum(notification) as unread, messagecontent, messagetype, is_encrypted, deliverystatus, null as name, broadcast_id, Max(date) as date FROM messages WHERE (messagetype!=3 AND messagetype!=4 AND messagetype!=4 AND messagetype!=5) AND number NOT IN (SELECT number FROM hidden_messages WHERE messages.is_encrypted = hidden_messages.is_encrypted) " + imReadyFilter + " GROUP BY number,is_encrypted HAVING messages.date = max(messages.date) " + "UNION SELECT ocid, mime_type, is_confide, Max(_id) as _id, key_thread_id, group_messages.groupid, group_messages.number,sum(notification) as unseen,  messagecontent, messagetype, is_encrypted_group as is_encrypted, deliverystatus, groupname as name, broadcast_id, Max(date) as date FROM group_messages LEFT JOIN  group_table " + "ON group_messages.groupid = group_table.groupid " + "WHERE (messagetype!=3 AND messagetype!=4 AND messagetype!=4 AND messagetype!=5) " + "AND group_messages.groupid NOT IN (SELECT groupid FROM hidden_messages WHERE is_group_chat = 1) " + imReadyFilter + " GROUP BY group_messages.groupid HAVING group_messages.date = max(group_messages.date) ORDER BY date DESC", null);
        } catch (Exception e) {
            e.printStackTrace();
            // On a query failure this returns null and the stored timestamp is not touched.
            return loadMainHistoryCursor;
        }
        if (loadMainHistoryCursor != null) {
            // forces the query to run before the cursor is moved
            loadMainHistoryCursor.getCount();
            // Rows are sorted newest first, so the last row holds the oldest conversation date. An
            // empty result leaves the stored timestamp unchanged.
            if (loadMainHistoryCursor.moveToLast()) {
                context.getSharedPreferences("DialerPref", 0).edit().putLong("MAIN_HISTORY_OLDEST_TIMESTAMP", loadMainHistoryCursor.getLong(loadMainHistoryCursor.getColumnIndex("date"))).commit();
            }
        }
        return loadMainHistoryCursor;
    }

    /**
     * Loads history view for group messages
     */
    public final Cursor loadGroupHistory() {
        Cursor cursor = null;
        try {
            cursor = dbHelper.getReadableDatabase().rawQuery("SELECT ocid, mime_type, is_confide, Max(_id) as _id, key_thread_id, group_messages.groupid, group_messages.number, sum(notification) as unread, messagecontent, is_encrypted_group as is_encrypted, messagetype, deliverystatus, groupname as name, broadcast_id, Max(date) as date FROM group_messages LEFT JOIN  group_table ON group_messages.groupid = group_table.groupid WHERE group_messages.groupid NOT IN (SELECT groupid FROM hidden_messages WHERE is_group_chat = 1) " + imReadyFilter + " GROUP BY group_messages.groupid HAVING group_messages.date = max(group_messages.date) ORDER BY date DESC", null);
            return cursor;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return cursor;
    }

    public final Cursor searchHistory(String keyword, boolean isImQueue) {
        // When isImQueue is true, hidden conversations are not excluded, and the OR clauses below
        // make every hidden conversation match whatever the keyword is.
        String messageHiddenQuery = isImQueue ? "" : " WHERE messages.number NOT IN (SELECT number FROM hidden_messages WHERE messages.is_encrypted = hidden_messages.is_encrypted)";
        String messageHiddenQueryOR = isImQueue ? " OR number IN (SELECT number FROM hidden_messages)" : "";
        String groupHiddenQuery = isImQueue ? "" : " AND group_messages.groupid NOT IN (SELECT groupid FROM hidden_messages WHERE is_group_chat = 1)";
        String groupHiddenQueryOR = isImQueue ? " OR groupid IN (SELECT groupid FROM hidden_messages WHERE is_group_chat = 1)" : "";
        // The keyword becomes a substring pattern, e.g. "ab" gives "%ab%". A % or _ typed in the
        // keyword acts as a wildcard, and a null keyword searches for the text "null".
        String pattern = "%" + keyword + "%";
        // There are six placeholders, three in each half of the UNION. All share the same pattern,
        // but the count must stay six.
        String[] args = new String[]{pattern, pattern, pattern, pattern, pattern, pattern};

        Cursor searchHistoryCursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            searchHistoryCursor = db.rawQuery("SELECT ocid, mime_type, is_confide, Max(_id) as _id, key_thread_id, null as groupid, number,sum(notification) as unread,  messagecontent, messagetype, is_encrypted,deliverystatus,name, broadcast_id, Max(date) as date FROM (SELECT * FROM messages LEFT JOIN contacts ON messages.number=contacts.processed_number" + messageHiddenQuery + ") WHERE (messagetype!=3 AND messagetype!=4 AND messagetype!=4 AND messagetype!=5) AND ( name like ? OR messagecontent like ? OR number like ?" + imReadyFilter + messageHiddenQueryOR + ") GROUP BY number ,is_encrypted HAVING date = max(date) " + "UNION SELECT ocid, mime_type, is_confide, Max(_id) as _id, key_thread_id, groupid, number, sum(notification) as unread,  messagecontent, messagetype, is_encrypted_group as is_encrypted, deliverystatus,groupname as name, broadcast_id, Max(date) as date FROM ( SELECT * from group_messages LEFT JOIN  group_table ON group_messages.groupid = group_table.groupid WHERE group_type !=2 " + groupHiddenQuery + ") " + "WHERE (messagetype!=3 AND messagetype!=4 AND messagetype!=4 AND messagetype!=5) AND ( number like ? OR messagecontent like ? OR name like ?" + imReadyFilter + groupHiddenQueryOR + ") GROUP BY groupid HAVING date = max(date)  ORDER BY date DESC", args);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return searchHistoryCursor;
    }

    /**
     * Loads scheduled message (pending message) history
     */
    public final Cursor loadScheduledMessages() {
        Cursor cursor = null;
        try {
            SQLiteDatabase writeableDb = dbHelper.getReadableDatabase();
            // futuresendtime > 0 marks a scheduled message. The extra futuresendtime column
            // appears in both halves so the UNION lines up.
            cursor = writeableDb.rawQuery("SELECT ocid, mime_type, is_confide, Max(_id) as _id, key_thread_id, null as groupid, number, sum(notification) as unread, messagecontent, is_encrypted, messagetype, deliverystatus, null as name, broadcast_id, Max(date) as date, futuresendtime FROM messages WHERE messages.futuresendtime > 0 " + imReadyFilter + " GROUP BY number,is_encrypted HAVING messages.date = max(messages.date) " + "UNION SELECT ocid, mime_type, is_confide, Max(_id) as _id, key_thread_id, group_messages.groupid, group_messages.number, sum(notification) as unread, messagecontent, is_encrypted_group as is_encrypted, messagetype, deliverystatus, groupname as name, broadcast_id, Max(date) as date, futuresendtime FROM group_messages LEFT JOIN  group_table " + "ON group_messages.groupid = group_table.groupid " + "WHERE group_messages.futuresendtime > 0 " + imReadyFilter + " GROUP BY group_messages.groupid HAVING group_messages.date = max(group_messages.date) ORDER BY date DESC", null);
            return cursor;
        } catch (Exception ex) {
            ex.printStackTrace();
            return cursor;
        }
    }

    /**
     * Loads scheduled message (pending message) history with query filter
     */
    public final Cursor searchScheduledMessages(String keyword) {
        String pattern = "%" + keyword + "%";
        String[] args = new String[]{pattern, pattern, pattern, pattern, pattern, pattern};
        Cursor cursor = null;
        try {
            SQLiteDatabase writeableDb = dbHelper.getReadableDatabase();
            cursor = writeableDb.rawQuery("SELECT ocid, mime_type, is_confide, Max(_id) as _id, key_thread_id, null as groupid, number,sum(notification) as unread, messagecontent, is_encrypted, messagetype, deliverystatus,name, broadcast_id, Max(date) as date, futuresendtime FROM (SELECT * FROM messages LEFT JOIN contacts ON messages.number=contacts.processed_number) WHERE futuresendtime > 0 AND ( number like ? OR name like ? OR messagecontent like ?)" + imReadyFilter + " GROUP BY number,is_encrypted HAVING date = max(date) " + "UNION SELECT ocid, mime_type, is_confide, Max(_id) as _id, key_thread_id, groupid, number,sum(notification) as unread ,messagecontent, is_encrypted_group as is_encrypted, messagetype, deliverystatus,groupname as name, broadcast_id, Max(date) as date, futuresendtime FROM  ( SELECT * from group_messages LEFT JOIN  group_table ON group_messages.groupid = group_table.groupid ) " + "WHERE futuresendtime > 0 " + "AND ( number like ? OR name like ? OR messagecontent like ? )" + imReadyFilter + " GROUP BY groupid HAVING date = max(date) ORDER BY date DESC", args);
            return cursor;
        } catch (Exception ex) {
            ex.printStackTrace();
            return cursor;
        }
    }

    public final Cursor loadGroupFileMessages() {
        Cursor cursor = null;
        try {
            // Selects messagetype 1 rows whose content carries the sendFILE:{{{ marker and whose
            // deliverystatus is 200 or 3210.
            cursor = dbHelper.getReadableDatabase().rawQuery("SELECT   callerid,  deliverystatus, file_path FROM group_messages WHERE " + " deliverystatus IN( " + "200" + ", " + "3210" + " ) AND " + " messagetype = " + "1" + " AND " + "( messagecontent like '%sendFILE:{{{%' ) "
                    + " ", null);
            return cursor;
        } catch (Exception ex) {
            ex.printStackTrace();
            return cursor;
        }
    }

    /**
     * Column order here differs from loadGroupFileMessages (file_path comes before
     * deliverystatus), so read columns by name, not by index.
     */
    public final Cursor loadFileMessages() {
        Cursor cursor = null;
        try {
            cursor = dbHelper.getReadableDatabase().rawQuery("SELECT   callerid,  file_path, deliverystatus FROM messages WHERE " + " deliverystatus IN(" + "200" + ", " + "3210" + ")  "

                    + "AND messagetype = " + "1" + " AND " + "( messagecontent like '%sendFILE:{{{%' ) "
                    + " ",

                    null);

            return cursor;
        } catch (Exception ex) {
            ex.printStackTrace();
            return cursor;
        }
    }

    public final String getLastLogNumber() {
        Cursor cursor = null;
        try {
            // The LIMIT rides in the orderBy argument because query() appends that text after
            // ORDER BY. Exceptions here are not caught and reach the caller.
            cursor = dbHelper.getWritableDatabase().query("log", new String[]{"number"}, null, null, null, null, "date desc limit 1");
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
            // An empty log table gives "", not null.
            return "";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Used to check if MessageEntry is same as Message in DB . read {@link MessageEntry}
     */
    private boolean hasMessage(MessageEntry messageEntry) {
        boolean isMessageInDB = false;
        Cursor cursor = null;
        try {
            // A copy of the message with a different editcount counts as a different message. A
            // null content becomes a null bind argument, which throws and is caught, so the result
            // is false.
            cursor = dbHelper.getReadableDatabase().query("messages", new String[]{"_id"}, "callerid =? and number =? and editcount =" + messageEntry.editCount + " and messagecontent =?", new String[]{String.valueOf(messageEntry.callerId), String.valueOf(messageEntry.number), messageEntry.content}, null, null, null);
            if (cursor.getCount() > 0) {
                isMessageInDB = true;
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isMessageInDB;
    }

    /**
     * Checks if any subscriber in the database has a number ending with {@param suffix}
     */
    public final boolean hasSubscriberSuffix(String suffix) {
        boolean isSubscriberinDB = false;
        // An empty suffix would build the pattern "%", which matches every subscriber, so it is
        // rejected before querying.
        if (suffix == null || suffix.length() == 0) {
            return false;
        }
        Cursor cursor = null;
        try {
            // LIKE matches the suffix case-insensitively for ASCII letters, and a % or _ in the
            // suffix acts as a wildcard.
            cursor = dbHelper.getWritableDatabase().query("subscriber", new String[]{"_id"}, "number like ?", new String[]{"%" + suffix}, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                isSubscriberinDB = true;
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isSubscriberinDB;
    }

    /**
     * Checks if Group exists in DB
     */
    public final boolean hasGroup(String groupId) {
        boolean isGroupInDB = false;
        Cursor cursor = null;
        try {
            // String.valueOf on a null id yields "null", which is then matched as literal text.
            cursor = dbHelper.getWritableDatabase().query("group_table", new String[]{"groupid"}, "groupid =?", new String[]{String.valueOf(groupId)}, null, null, null);
            if (cursor.getCount() > 0) {
                isGroupInDB = true;
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isGroupInDB;
    }

    /**
     * Checks if a subscriber with exactly this number exists in DB
     */
    public final boolean hasSubscriber(String number) {
        boolean isSubscriberInDB = false;
        Cursor cursor = null;
        try {
            cursor = dbHelper.getWritableDatabase().query("subscriber", new String[]{"_id"}, "number=?", new String[]{String.valueOf(number)}, null, null, null);
            if (cursor.getCount() > 0) {
                isSubscriberInDB = true;
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isSubscriberInDB;
    }

    public final String getSubscriberImageHash(String subscriberNumber) {
        Cursor subscriberImageHashCusor = null;
        try {
            subscriberImageHashCusor = dbHelper.getReadableDatabase().query("subscriber", new String[]{"subscriberimagehash"}, "number=?", new String[]{String.valueOf(subscriberNumber)}, null, null, null);
            // Returns null when no subscriber matches or the query fails.
            if (subscriberImageHashCusor != null && subscriberImageHashCusor.moveToFirst()) {
                return subscriberImageHashCusor.getString(subscriberImageHashCusor.getColumnIndex("subscriberimagehash"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (subscriberImageHashCusor != null) {
                subscriberImageHashCusor.close();
            }
        }
        return null;
    }

    /**
     * Sets the presence state of all subscribers to 4
     */
    public final void resetPresenceStates() {
        Log.i("database", "hello there");
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("presencestate", Integer.valueOf(4));
            // "1=1" matches every row, so all subscribers are reset.
            String useBy = "1=1";
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            int rowsAffected = db.update("subscriber", contentValues, useBy, null);
            Log.i("database", "hello there" + rowsAffected);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns 1 when a subscriber row exists for the number, and 0 when it does not or the query
     * fails. The presence value itself is not read.
     */
    private int hasPresenceState(String number) {
        int i = 0;
        Cursor cursor = null;
        try {
            cursor = dbHelper.getReadableDatabase().rawQuery("select presencestate from subscriber where number=?", new String[]{String.valueOf(number)});
            i = cursor.moveToFirst() ? 1 : 0;
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return i;
    }

    public final String getPresenceNote(String number) {
        String presenceString = "";
        Cursor cursor = null;
        try {
            cursor = dbHelper.getReadableDatabase().rawQuery("select presencestate,presencenote from subscriber  where number=? ", new String[]{String.valueOf(number)});
            if (cursor.moveToFirst()) {
                // Stays "" when no subscriber matches or the query fails. A stored null note comes
                // back as null.
                presenceString = cursor.getString(cursor.getColumnIndex("presencenote"));
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return presenceString;
    }

    /**
     * The returned cursor stays open and sits on the first row when one exists. The caller must
     * close it.
     */
    public final Cursor getPresenceNoteCursor(String number) {
        Cursor cursor = null;
        try {
            cursor = dbHelper.getReadableDatabase().rawQuery("select presencenote from subscriber  where number=? ", new String[]{String.valueOf(number)});
            Log.v("count messages for " + number, "" + cursor.getCount());
            if (cursor.moveToFirst()) {
                cursor.getString(cursor.getColumnIndex("presencenote"));
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return cursor;
    }

    public final void markMessagesSeen(String number, int isEncrypted) {
        Log.v("DataHelper", "updateMessageNotification");
        try {
            SQLiteDatabase writeableDb = dbHelper.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("notification", Short.valueOf((short) 0));

            // Only non-confide rows of the matching encryption have their unread flag cleared.
            writeableDb.update("messages", contentValues, "number=? and is_encrypted=" + isEncrypted + " and is_confide=0", new String[]{String.valueOf(number)});

            contentValues = new ContentValues();
            contentValues.put("seentime", Long.valueOf(System.currentTimeMillis()));

            // seentime is stamped on every row for the number, whatever its encryption or confide
            // flag, except file messages.
            writeableDb.update("messages", contentValues, "number=? AND messagecontent NOT LIKE 'sendFILE:{{{%'", new String[]{String.valueOf(number)});

            Log.i("DataHelper", "updateMessageNotification: ");
            // Observers of MESSAGES_URI are told to reload only after both updates have run.
            context.getContentResolver().notifyChange(DataHelper.MESSAGES_URI, null);
            AppReset.refresh();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public final void markGroupMessagesSeen(String groupID) {
        Log.v("DataHelper", "updateGroupMessageNotification");
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("notification", Short.valueOf((short) 0));
            contentValues.put("seentime", Long.valueOf(System.currentTimeMillis()));
            // Confide rows keep both their unread flag and their seentime.
            dbHelper.getWritableDatabase().update("group_messages", contentValues, "groupid=? and is_confide=0", new String[]{String.valueOf(groupID)});
            context.getContentResolver().notifyChange(DataHelper.MESSAGES_URI, null);
            AppReset.refresh();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public final void updateFilePathByCallerId(String filePath, String callerID) {
        Log.v("DataHelper", "updateFilepathBycallerID");
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("file_path", filePath);
            // Every messages row with this callerid gets the path. group_messages is not touched.
            dbHelper.getWritableDatabase().update("messages", contentValues, "callerid=?", new String[]{String.valueOf(callerID)});
            context.getContentResolver().notifyChange(DataHelper.MESSAGES_URI, null);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public final int getUnseenCountForNumber(String number) {
        int unseenCount = 0;
        Cursor cursor = null;
        try {
            // Counts only messagetype 1 rows still flagged unread, across encrypted and plain
            // chats alike.
            cursor = dbHelper.getReadableDatabase().rawQuery("select count(notification) as cnt from messages where number=? and messagetype =1 and notification =1", new String[]{String.valueOf(number)});
            if (cursor.moveToFirst()) {
                unseenCount = cursor.getInt(cursor.getColumnIndex("cnt"));
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return unseenCount;
    }

    public final int getTotalUnseenCount() {
        int sum = 0;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // sum(notification) equals the unread count as long as the flag is only 0 or 1. It
            // covers all message types, unlike getUnseenCountForNumber.
            cursor = db.rawQuery("select sum(notification) as cnt from messages", null);
            if (cursor.moveToFirst()) {
                sum += cursor.getInt(cursor.getColumnIndex("cnt"));
            }
            // The first cursor is closed before the variable is reused, since the finally block
            // only sees the second one.
            cursor.close();
            cursor = db.rawQuery("select sum(notification) as cnt from group_messages", null);
            if (cursor.moveToFirst()) {
                sum += cursor.getInt(cursor.getColumnIndex("cnt"));
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return sum;
    }


}
