/*
 * Reads and writes the dialer's local SQLite tables: contact and subscriber listings with optional
 * keyword search, group names, pending messages, file-retry rows, burn-message settings and the
 * block list. Methods that return a Cursor hand it to the caller, who must close it, and return
 * null when the query throws. Scalar lookups close their own cursors and fall back to null, -1 or
 * false. The retry and block writers also notify listeners through the context field, so dbHelper
 * must be set before any call and context before those writers.
 */
package com.elvalio.itelmobiledialer.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.elvalio.itelmobiledialer.ims.a.PendingItem;
import com.elvalio.itelmobiledialer.service.FileRetryManager;
import com.elvalio.itelmobiledialer.util.MessageUtil;

public class DataHelper {

    /**
     * The Uri to query the subscriber data.
     **/
    public static final Uri subscriberUri = Uri.parse("content://com.countrycom.bubbletone/subscriber");

    /**
     * The Uri to query the message data.
     **/
    public static final Uri MESSAGES_URI = Uri.parse("content://com.countrycom.bubbletone/messages");


    /**
     * Notified together with BLOCK_URI and subscriberUri after each block-list change, so
     * observers of any of the three reload.
     */
    public static final Uri contactsUri = Uri
            .parse("content://com.countrycom.bubbletone/contacts");


    public static final Uri BLOCK_URI=Uri.parse("content://com.countrycom.bubbletone/block");


    /**
     * Used only for the local broadcast in createRetryEntry and the content-resolver notifications
     * in the block methods; if it is null there, the call throws inside their try blocks after the
     * database write, so the row changes but no listener is told.
     */
    public Context context;

    /**
     * Every method fetches its database handle from here on each call, and no method closes that
     * handle.
     */
    public DialerDatabaseHelper dbHelper;

    /**
     * Returns one list of all contacts, with subscriber details where a number matches; the caller
     * closes the cursor, and it is null if the query throws.
     */
    public final Cursor getAllContacts() {
        Cursor cursor = null;
        SQLiteDatabase db = null;

        try {
            db = dbHelper.getWritableDatabase();
            // The first branch takes contacts none of whose numbers matches a subscriber and keeps
            // one row per contact_id, with null subscriber columns. The second branch joins
            // contacts, deduplicated by number, to subscriber on processed_number and fills those
            // columns. UNION merges both, and the result is sorted by name using the LOCALIZED
            // collation.
            cursor = db
                    .rawQuery(
                            " SELECT DISTINCT c._id as _id, c.contact_id as cid, c.name as name, c.number as number, c.is_favourite as is_favourite, " +
                                    "c.contact_id as contact_id, c.lookup_key as lookup_key,  c.photo_uri as photo_uri, c.processed_number as processed_number, null as subscribed_number, null as presencestate,  null as presencenote " +
                                    "FROM contacts c WHERE  c.contact_id NOT IN ( SELECT DISTINCT c.contact_id as cid  FROM contacts c, subscriber s WHERE c.processed_number = s.number) GROUP BY c.contact_id  " +
                                    "UNION " +
                                    "SELECT DISTINCT c._id as _id , c.contact_id as cid, c.name as name, c.number as number, c.is_favourite as is_favourite, c.contact_id as contact_id, c.lookup_key as lookup_key, c.photo_uri as photo_uri, c.processed_number as processed_number, s.number as subscribed_number, s.presencestate as presencestate,s.presencenote as presencenote " +
                                    "FROM (select * FROM  contacts GROUP BY number )  c, subscriber s WHERE c.processed_number = s.number  ORDER BY name COLLATE LOCALIZED ASC",
                            null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cursor;
    }


    /**
     * Same two-branch shape as getAllContacts, but the second branch keeps only subscriber matches
     * whose number has no '@'. The first branch's exclusion subquery also takes in contacts that
     * have an '@' number.
     */
    public final Cursor getContactNumbersOnly2() {
        Log.d("tarique", "getContactNumbersOnly()");
        Cursor cursor = null;
        SQLiteDatabase db = null;


        try {
            db = dbHelper.getWritableDatabase();
            cursor = db
                    .rawQuery(
                            " SELECT DISTINCT c._id as _id, c.contact_id as cid, c.name as name, c.number as number, c.is_favourite as is_favourite, " +
                                    "c.contact_id as contact_id, c.lookup_key as lookup_key,  c.photo_uri as photo_uri, c.processed_number as processed_number, null as subscribed_number, null as presencestate,  null as presencenote " +
                                    "FROM contacts c WHERE  c.contact_id NOT IN ( SELECT DISTINCT c.contact_id as cid  FROM contacts c, subscriber s WHERE (c.processed_number = s.number OR c.number LIKE '%@%')) GROUP BY c.contact_id  " +
                                    "UNION " +
                                    "SELECT DISTINCT c._id as _id , c.contact_id as cid, c.name as name, c.number as number, c.is_favourite as is_favourite, c.contact_id as contact_id, c.lookup_key as lookup_key, c.photo_uri as photo_uri, c.processed_number as processed_number, s.number as subscribed_number, s.presencestate as presencestate,s.presencenote as presencenote " +
                                    "FROM (select * FROM  contacts GROUP BY number )  c, subscriber s WHERE (c.processed_number = s.number AND c.number NOT LIKE '%@%') ORDER BY name COLLATE LOCALIZED ASC",
                            null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }



    /**
     * Works per number, not per contact: each number whose processed form is not in subscriber
     * appears once. A contact with one subscribed and one unsubscribed number therefore still
     * lists the unsubscribed one.
     */
    public final Cursor getUnsubscribedContacts() {
        Cursor cursor = null;

        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            cursor = db.rawQuery("SELECT DISTINCT _id,  name,  number, is_favourite, contact_id, lookup_key, photo_uri, processed_number FROM contacts WHERE processed_number not in (SELECT number from subscriber) GROUP BY number ORDER BY name COLLATE LOCALIZED ASC", null);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return cursor;
    }

    /**
     * The keyword is bound twice, once for name and once for number, and each is matched as a
     * substring. SQLite LIKE ignores ASCII case, and any '%' or '_' in the keyword acts as a
     * wildcard.
     */
    public final Cursor searchUnsubscribedContacts(String keyword) {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            cursor = db.rawQuery("SELECT DISTINCT _id,  name,  number, is_favourite, contact_id, lookup_key, photo_uri, processed_number FROM contacts WHERE (name LIKE '%' || ? || '%' OR number LIKE '%' || ? || '%') AND processed_number not in (SELECT number from subscriber) GROUP BY number ORDER BY name COLLATE LOCALIZED ASC", new String[]{keyword, keyword});
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cursor;
    }

    /**
     * Applies the same name-or-number substring filter inside both UNION branches of
     * getAllContacts, so the keyword is bound four times in order. For example, "55" keeps any row
     * whose number contains "55", whether or not it is a subscriber.
     */
    public final Cursor searchContacts(String keyword) {
        Cursor cursor = null;

        SQLiteDatabase db = null;


        try {
            db = dbHelper.getWritableDatabase();
            cursor = db
                    .rawQuery(

                            " SELECT DISTINCT c._id as _id, c.contact_id as cid, c.name as name, c.number as number, c.is_favourite as is_favourite, " +
                                    "c.contact_id as contact_id, c.lookup_key as lookup_key,  c.photo_uri as photo_uri, c.processed_number as processed_number, null as subscribed_number, null as presencestate,  null as presencenote " +
                                    "FROM contacts c WHERE  c.contact_id NOT IN ( SELECT DISTINCT c.contact_id as cid  FROM contacts c, subscriber s WHERE c.processed_number = s.number) AND ( c.name LIKE '%' || ? || '%' OR c.number LIKE '%' || ? || '%' ) GROUP BY c.contact_id  " +
                                    "UNION " +
                                    "SELECT DISTINCT c._id as _id , c.contact_id as cid, c.name as name, c.number as number, c.is_favourite as is_favourite, c.contact_id as contact_id, c.lookup_key as lookup_key, c.photo_uri as photo_uri, c.processed_number as processed_number, s.number as subscribed_number, s.presencestate as presencestate,s.presencenote as presencenote " +
                                    "FROM (select * FROM  contacts GROUP BY number ) " +
                                    "c, subscriber s WHERE c.processed_number = s.number  AND ( c.name LIKE '%' || ? || '%' OR c.number LIKE '%' || ? || '%' ) ORDER BY name COLLATE LOCALIZED ASC",
                            new String[]{keyword, keyword, keyword, keyword});


        } catch (Exception e) {
            e.printStackTrace();
        }

        return cursor;
    }

    /**
     * Adds number NOT LIKE '%@%' to both branches. In the first branch this test runs per row
     * before GROUP BY contact_id, so a contact with both a phone number and an '@' number still
     * appears through its phone row.
     */
    public final Cursor searchContactsWithoutEmail(String keyword) {
        Cursor cursor = null;

        SQLiteDatabase db = null;


        try {
            db = dbHelper.getWritableDatabase();
            cursor = db
                    .rawQuery(

                            " SELECT DISTINCT c._id as _id, c.contact_id as cid, c.name as name, c.number as number, c.is_favourite as is_favourite, " +
                                    "c.contact_id as contact_id, c.lookup_key as lookup_key,  c.photo_uri as photo_uri, c.processed_number as processed_number, null as subscribed_number, null as presencestate,  null as presencenote " +
                                    "FROM contacts c WHERE  c.contact_id NOT IN ( SELECT DISTINCT c.contact_id as cid  FROM contacts c, subscriber s WHERE c.processed_number = s.number) AND ( c.name LIKE '%' || ? || '%' OR c.number LIKE '%' || ? || '%' )AND c.number NOT LIKE '%@%' GROUP BY c.contact_id  " +
                                    "UNION " +
                                    "SELECT DISTINCT c._id as _id , c.contact_id as cid, c.name as name, c.number as number, c.is_favourite as is_favourite, c.contact_id as contact_id, c.lookup_key as lookup_key, c.photo_uri as photo_uri, c.processed_number as processed_number, s.number as subscribed_number, s.presencestate as presencestate,s.presencenote as presencenote " +
                                    "FROM (select * FROM  contacts GROUP BY number ) " +
                                    "c, subscriber s WHERE c.processed_number = s.number  AND ( c.name LIKE '%' || ? || '%' OR c.number LIKE '%' || ? || '%' ) AND c.number NOT LIKE '%@%' ORDER BY name COLLATE LOCALIZED ASC",
                            new String[]{keyword, keyword, keyword, keyword});


        } catch (Exception e) {
            e.printStackTrace();
        }

        return cursor;
    }

    /**
     * An inner join, so a subscriber without a matching contact, or a contact without a matching
     * subscriber, is left out. GROUP BY subscribed_number collapses contacts that share a
     * processed number into one row per subscriber.
     */
    public final Cursor getSubscribers() {
        Cursor cursor = null;

        SQLiteDatabase db = null;
        try {
            db = dbHelper.getReadableDatabase();
            cursor = db
                    .rawQuery(
                            "SELECT * FROM (SELECT c._id as _id, c.is_favourite as is_favourite, c.name as name, c.number as number, c.contact_id as contact_id, c.lookup_key as lookup_key,  c.photo_uri as photo_uri, c.processed_number as processed_number, s.number as subscribed_number, s.presencestate as presencestate, s.presencenote as presencenote, s.name FROM subscriber s, contacts c where s.number = c.processed_number) as temps  " +
                                    "GROUP BY temps.subscribed_number ORDER BY temps.name COLLATE LOCALIZED ASC",
                            null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cursor;
    }

    /**
     * The name and subscribed_number filter runs on the joined rows before grouping, so a
     * subscriber is listed if any of its matched contact rows fits the keyword.
     */
    public final Cursor searchSubscribers(String keyword) {
        Cursor cursor = null;

        SQLiteDatabase db = null;

        try {
            db = dbHelper.getReadableDatabase();
            cursor = db
                    .rawQuery(
                            "SELECT * FROM (SELECT c._id as _id, c.is_favourite as is_favourite, c.name as name, c.number as number, c.contact_id as contact_id, c.lookup_key as lookup_key,  c.photo_uri as photo_uri, c.processed_number as processed_number, s.number as subscribed_number, s.presencestate as presencestate, s.presencenote as presencenote, s.name FROM subscriber s, contacts c where s.number = c.processed_number) as temp  " +
                                    "WHERE temp.name LIKE '%' || ? || '%' OR temp.subscribed_number LIKE '%' || ? || '%'  GROUP BY temp.subscribed_number ORDER BY temp.name COLLATE LOCALIZED ASC",
                            new String[]{keyword, keyword});
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cursor;
    }

    /**
     * Like getSubscribers, but keeps only subscribers whose buddy_public_key and buddy_seed are
     * both non-empty. A NULL in either column also drops the row, because != against NULL is not
     * true in SQL.
     */
    public final Cursor getBuddySubscribers() {
        Cursor cursor = null;

        SQLiteDatabase db = null;

        try {
            db = dbHelper.getReadableDatabase();
            cursor = db
                    .rawQuery(
                            "SELECT * FROM (SELECT c._id as _id, c.is_favourite as is_favourite, c.name as name, c.number as number, c.contact_id as contact_id, c.lookup_key as lookup_key,  c.photo_uri as photo_uri, c.processed_number as processed_number, s.number as subscribed_number, s.presencestate as presencestate, s.presencenote as presencenote, s.name FROM subscriber s, contacts c where s.number = c.processed_number AND s.buddy_public_key != '' AND s.buddy_seed != '') as temps  " +
                                    "GROUP BY temps.subscribed_number ORDER BY temps.name COLLATE LOCALIZED ASC",
                            null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cursor;
    }

    /**
     * Applies the searchSubscribers keyword filter to the same buddy-only join as
     * getBuddySubscribers.
     */
    public final Cursor searchBuddySubscribers(String keyword) {
        Cursor cursor = null;

        SQLiteDatabase db = null;

        try {
            db = dbHelper.getReadableDatabase();
            cursor = db
                    .rawQuery(
                            "SELECT * FROM (SELECT c._id as _id, c.is_favourite as is_favourite, c.name as name, c.number as number, c.contact_id as contact_id, c.lookup_key as lookup_key,  c.photo_uri as photo_uri, c.processed_number as processed_number, s.number as subscribed_number, s.presencestate as presencestate, s.presencenote as presencenote, s.name FROM subscriber s, contacts c where s.number = c.processed_number AND s.buddy_public_key != '' AND s.buddy_seed != '') as temp  " +
                                    "WHERE temp.name LIKE '%' || ? || '%' OR temp.subscribed_number LIKE '%' || ? || '%'  GROUP BY temp.subscribed_number ORDER BY temp.name COLLATE LOCALIZED ASC",
                            new String[]{keyword, keyword});
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cursor;
    }



    /**
     * Returns the groupname from the first matching row, or null when no row matches or the query
     * fails. The cursor is closed here.
     */
    public final String getGroupName(String groupID) {

        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {

            db = dbHelper.getWritableDatabase();

            cursor = db.rawQuery("select groupname from group_table where groupid=? ", new String[]{groupID});

        } catch (Exception e) {
            e.printStackTrace();
        }

        String groupName = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                groupName = cursor.getString(cursor.getColumnIndex("groupname"));
            }
            cursor.close();
        }
        return groupName;
    }

    /**
     * A negative gap returns early, with no row, no tracking and no broadcast. Otherwise the gap
     * is scaled by 1000, and because *= writes back, the entry itself changes. For example, a gap
     * of 30 is logged as 30000, stored as 30000, and the entry handed to FileRetryManager.track
     * holds 30000.
     */
    public final void createRetryEntry(RetryEntry entry) {
        Log.v("retry entry", "createRetryEntry " + entry.retryTimeGap * 1000);
        if (entry.retryTimeGap < 0) {
            return;
        }
        SQLiteDatabase db = null;
        try {
            ContentValues values = new ContentValues();

            values.put("callerid", entry.callerId);
            values.put("number", entry.number);
            values.put("message_type", entry.messageType);
            // the stored gap is in milliseconds
            values.put("retry_time_gap", entry.retryTimeGap *= 1000);
            values.put("retry_time", Long.valueOf(entry.retryTime));
            values.put("retry_count", entry.retryCount);
            db = dbHelper.getWritableDatabase();
            // insert returns -1 instead of throwing when the row can't be written, and that id is
            // only logged. Tracking and the broadcast below still run in that case.
            long id = db.insert("table_file_retry", null, (values));
            Log.e("fileretry", "is inserted: " + String.valueOf(id));
            FileRetryManager.track(entry);


            // Sent after the insert, so receivers of this action that read table_file_retry see
            // the new row.
            Intent intent = new Intent("FILE_RETRY_CHANGE_ACTION");
            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads retry_count from the first row whose callerid matches. It returns -1 when no row
     * exists or the query fails, and the finally block logs the value in either case.
     */
    public final int getRetryCount(String callrIdWithTime) {

        int count = -1;
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            String selectQuery = "SELECT callerid, retry_count from table_file_retry WHERE callerid=? ";


            Cursor cursor = db.rawQuery(selectQuery, new String[]{callrIdWithTime});

            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        count = cursor.getInt(cursor.getColumnIndex("retry_count"));
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Log.e("fileretry", " retry count:  " + String.valueOf(count));
        }
        return count;
    }

    /**
     * Removes every row with this callerid. A missing id does nothing, and errors are only
     * printed.
     */
    public final void deleteRetryEntry(String callrIdWithTime) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete("table_file_retry", "callerid=?", new String[]{callrIdWithTime});
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Loads the first row for this callerid from group_messages or messages and wraps its content,
     * type and futuresendtime in a PendingItem. It returns null when no row matches or any step
     * throws. For types other than 3, file-message content is rewritten before wrapping; the
     * branches below show how.
     */
    public final PendingItem getMessage(String locaID, boolean isGroup) {


        PendingItem pendingItem = null;

        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {

            db = dbHelper.getWritableDatabase();

            // The flag chooses the table, and both tables are looked up by the same callerid
            // column.
            if (isGroup) {
                cursor = db.rawQuery("SELECT * from group_messages WHERE callerid=? ",
                        new String[]{String.valueOf(locaID)});
            } else {
                cursor = db.rawQuery("SELECT * from messages WHERE callerid=? ",
                        new String[]{String.valueOf(locaID)});
            }


            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String messageContent = cursor.getString(cursor.getColumnIndex("messagecontent"));
                    int messageType = cursor.getInt(cursor.getColumnIndex("messagetype"));
                    // Type 3 skips all file handling, so its content is passed on as stored.
                    if (messageType != 3) {
                        String local_file_path = cursor.getString(cursor.getColumnIndex("file_path"));
                        Log.e("fileretry", " fileMessage:  " + messageContent + " " + local_file_path);
                        MessageUtil messageUtil = new MessageUtil();

                        // Only content starting with one of the two file markers is rewritten; any
                        // other content of a non-3 type is kept unchanged.
                        if (messageContent.startsWith("sendFILE:{{{") || messageContent.startsWith("senderSendFILESender:{{{")) {

                            // The sender form is reduced to its bare payload: the marker and every
                            // "}}}" are removed, and no "sendFILE:" wrapper is added back.
                            if (messageContent.startsWith("senderSendFILESender:{{{")) {
                                messageContent = messageContent.replace("senderSendFILESender:{{{", "")
                                        .replace("}}}", "");
                                Log.e("HTTP", "content: " + messageContent);
                            } else {

                                Log.e("HTTP", "content && local: " + messageContent + "   " + local_file_path);
                                // For example, "sendFILE:{{{a:::::{{b}}}}}" loses its prefix, and
                                // replace then removes the first "}}}" of the five, leaving
                                // "a:::::{{b}}". The split gives ["a", "{{b}}"].
                                String[] fileParts = messageContent.replace("sendFILE:{{{", "").replace("}}}", "").split(":::::");


                                // Without this, a null column would be concatenated as the text
                                // "null" into the rebuilt content.
                                if (local_file_path == null) {
                                    local_file_path = "";
                                }

                                // only the part after the first separator is appended to the local path
                                if (fileParts.length > 1) {
                                    String filepath = fileParts[1];
                                    // For "{{b}}", x is the first '{' index plus 2, which is 2,
                                    // and y is the first '}' index, which is 3. substring(2, 3)
                                    // gives "b".
                                    if (filepath.contains("{{")) {
                                        int x = filepath.indexOf("{") + 2;
                                        int y = filepath.indexOf("}");
                                        // The guard keeps substring from throwing when '}' comes
                                        // before the computed start. "{{}}" gives x = y = 2, an
                                        // empty string that the trim check then refuses to append.
                                        if (x >= 0 && y >= 0 && x <= y) {
                                            String newPath = filepath.substring(x,
                                                    y);
                                            if (newPath.trim().length() > 0) {
                                                local_file_path += ":::::" + newPath;
                                            }
                                        }
                                    } else {
                                        // Without braces, the part after the separator is appended
                                        // as is. A local path "/x" with part "b" becomes
                                        // "/x:::::b".
                                        local_file_path += ":::::" + filepath;
                                    }

                                }
                                // The local path, plus any appended part, replaces the received
                                // path, as in "sendFILE:{{{/x:::::b}}}". With no second part, the
                                // content carries the local path alone.
                                messageContent = "sendFILE:{{{" + local_file_path + "}}}";
                                Log.e("HTTP: ", "forwarding filepath: " + messageContent);
                            }
                        }
                    }
                    // futuresendtime is read for every message type, whether or not the content
                    // was rewritten.
                    long futureSendTime = cursor.getLong(cursor.getColumnIndex("futuresendtime"));

                    pendingItem = new PendingItem(messageContent, messageType, futureSendTime);

                }

            }
        } catch (Exception e) {
            // This also covers null message content for types other than 3, where startsWith
            // throws. pendingItem then stays null.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return pendingItem;
    }


    /**
     * True only when exactly one row holds this number. Zero rows, duplicate rows and query errors
     * all give false.
     */
    public final boolean isBurnMessage(String number) {
        boolean isBurn = false;

        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            cursor = db.query("burn_message_info", null, "number =?", new String[]{number}, null, null, null);

            if (cursor != null && cursor.getCount() == 1) {
                isBurn = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The finally block still runs before this return, so the cursor is closed on the
            // error path too.
            return false;
        } finally {
            if (cursor != null)
                cursor.close();
        }


        return isBurn;

    }

    /**
     * Returns burn_timer_index only when exactly one row matches, and -1 for no row, duplicates or
     * failure. This mirrors the isBurnMessage test.
     */
    public final int getBurnTimerIndex(String number) {
        int burnTimerIndex = -1;

        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            cursor = db.query("burn_message_info", new String[]{"burn_timer_index"}, "number =?", new String[]{number}, null, null, null);

            if (cursor != null && cursor.getCount() == 1) {
                if (cursor.moveToFirst()) {
                    burnTimerIndex = cursor.getInt(cursor.getColumnIndex("burn_timer_index"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }


        return burnTimerIndex;

    }

    /**
     * Returns every column of every burn-setting row; the caller closes the cursor, and it is null
     * on failure.
     */
    public final Cursor getBurnMessageInfo() {
        Cursor cursor = null;

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.query("burn_message_info", null, null, null, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Returns all retry rows with every column, including retry_time_gap stored in milliseconds by
     * createRetryEntry. The caller closes the cursor, and it is null on failure.
     */
    public final Cursor getFileRetryEntries() {

        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            cursor = db.query("table_file_retry", null, null, null, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cursor;

    }

    /**
     * Inserts without first checking for the number, so repeated calls can leave several rows for
     * one number. isBlocked still reports it, getBlockedContacts groups them into one row, and
     * deleteBlockContact removes them all. The three notifications make contact, subscriber and
     * block-list observers reload.
     */
    public final void addBlockContact(String number) {
        try {
            ContentValues values = new ContentValues();
            values.put("number", number);
            // Inserting Row
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            long _id = db.insert("block", null, values);

            // update ui
            context.getContentResolver()
                    .notifyChange(BLOCK_URI, null);
            context.getContentResolver()
                    .notifyChange(contactsUri, null);

            Log.i("DataHelper", "addBlockContact: ");
            context.getContentResolver()
                    .notifyChange(subscriberUri, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every row for this number, then sends the same three notifications as
     * addBlockContact so each list drops or restores the entry.
     */
    public final void deleteBlockContact(String number) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete("block", "number=?", new String[]{number});

            // update ui
            context.getContentResolver()
                    .notifyChange(BLOCK_URI, null);
            context.getContentResolver()
                    .notifyChange(contactsUri, null);

            Log.i("DataHelper", "deleteBlockContact: ");
            context.getContentResolver()
                    .notifyChange(subscriberUri, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches the stored number exactly, so the caller must pass it in the same form it was
     * blocked with. Errors give false.
     */
    public final boolean isBlocked(String contactNumber) {
        Cursor cursor = null;
        boolean isBlocked = false;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            cursor = db.rawQuery("SELECT _id from block where number=?", new String[]{contactNumber});
            // moveToFirst is true when at least one row exists, which also covers duplicate block
            // rows.
            isBlocked = cursor.moveToFirst();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isBlocked;
    }

    /**
     * LEFT JOIN keeps blocked numbers that match no contact, with null name, contact_id and
     * photo_uri. GROUP BY block.number gives one row per number even when several contacts or
     * duplicate block rows match. The caller closes the cursor.
     */
    public final Cursor getBlockedContacts() {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            cursor = db.rawQuery("SELECT block._id,block.number,contacts.name,contacts.processed_number,contacts.contact_id,contacts.photo_uri from block LEFT JOIN contacts ON block.number=contacts.processed_number group by block.number", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }
}
