/*
 * Wraps one SQLite database, reached through dbHelper, with query and delete helpers for topup and
 * mobile-money logs, call logs, subscribers, one-to-one and group messages, and burn-message
 * records. Query methods hand back live cursors that the caller must close, or they return plain
 * arrays. Delete and update methods change rows, then tell observers through the content resolver
 * on the static URIs. Message deletions also clear matching file-retry entries and send a local
 * broadcast. Most failures are caught and printed, so callers see null, false, an empty result or
 * no effect instead of an exception.
 */
package com.elvalio.itelmobiledialer.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.elvalio.itelmobiledialer.service.FileRetryManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Local database access: topup, subscriber, message, group and burn-message queries and deletions.
public class DataHelper
{

    private static DataHelper instance = null;
    /**
     * Opened for every query and write, so it must be set before any method runs; each method asks
     * it for a readable or writable database on each call.
     */
    public DialerDatabaseHelper dbHelper;
    String imReadyFilter = " AND is_im_ready_for_view=1 ";
    /**
     * Used for content-resolver notifications and local broadcasts; it must be set before any
     * delete or update, or the notification step throws and is swallowed by that method's catch.
     */
    public Context context;
    public static final Uri logUri;
    public static final Uri MESSAGES_URI;
    public static final Uri contactsUri;

    /**
     * Returns every topup row, newest date first, or null if the query throws; the caller owns the
     * cursor and must close it.
     */
    public final Cursor getTopupLog()
    {
        Cursor topuplog = null;
        try
        {
            topuplog = dbHelper.getWritableDatabase().query("topuplog", new String[] {
                "_id", "topupid", "number", "amount", "status", "date"
            }, null, null, null, null, "date desc");
            if (topuplog == null)
            {
                return topuplog;
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            return null;
        }
        // forces the query to execute
        topuplog.getCount();
        return topuplog;
    }

    public final String[] getTopupIds()
    {
        // Collects the ids of topups whose status is 2 or 3 into an array sized by the row count.
        // If rawQuery throws, null is returned; if reading fails midway, the array comes back with
        // trailing null slots. The cursor is always closed in finally.
        Cursor c = null;
        String[] topupIdList = null;
        int i = 0;
        try {
            c = dbHelper.getReadableDatabase().rawQuery("SELECT topupid from topuplog WHERE status=2 or status=3", null);
            topupIdList = new String[c.getCount()];
            if(c.moveToFirst()){
                do {
                    String topupId = c.getString(0);
                    topupIdList[i++]=topupId;
                        }
                while (c.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if(c!=null){
                c.close();
            }
        }
        return topupIdList;
    }

    public final boolean hasLogWithNativeCallId(String s)
    {
        try
        {
            // SQLite accepts == as equality, so this matches rows whose native_call_id equals s;
            // the cursor is only used for its count and is closed on both paths, and any error
            // yields false.
            Cursor c = dbHelper.getWritableDatabase().rawQuery("select * from log where native_call_id == ?", new String[] { s });
            if (c != null && c.getCount() > 0)
            {
                c.close();
                return true;
            }
            if (c != null)
            {
                c.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    public final Cursor getSubscribersByNumbers(String args[])
    {
        Cursor cursor = null;
        try
        {
            // The clause always has exactly one placeholder, so the query is number IN (?) bound
            // to args[0]; an empty args array throws inside the try and the method returns null.
            // Rows are ordered by presencestate, then name.
            StringBuilder stringbuilder = new StringBuilder();
            stringbuilder.append("(");
            // only the first number is looked up
            for (int i = 0; i <= 0; i++)
            {
                stringbuilder.append("?");
            }
            stringbuilder.append(")");
            cursor = dbHelper.getWritableDatabase().rawQuery((new StringBuilder("SELECT _id,  number, name, lookup_key,  presencestate, presencenote,last_online_time from subscriber WHERE number IN ")).
            append(stringbuilder.toString()).
            append(" ORDER BY presencestate ASC, name ASC").toString(), new String[] { args[0] });
            if (cursor == null)
            {
                return cursor;
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            return cursor;
        }
        // Running the count makes the query execute now, so errors show up here rather than when
        // the caller first reads the cursor.
        cursor.getCount();
        return cursor;
    }

    public final Cursor getLastIncomingMessage(String number)
    {
        Cursor cursor = null;
        try
        {
            // An aggregate with no GROUP BY always yields exactly one row: with no incoming
            // messages for the number, both columns are null. With max(), SQLite takes received
            // from the same row that holds the latest date.
            cursor = dbHelper.getWritableDatabase().rawQuery("SELECT received,Max(date)  as date from messages where number = ? AND messagetype = '1'", new String[] { number });
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        return cursor;
    }

    public final Cursor getSubscribersExcluding(String args[])
    {
        Cursor cursor = null; int i = 0;
        // Builds one placeholder per argument, e.g. args {"1","2"} gives (?, ?), and binds args to
        // them, so every number in args is excluded. Returns null if the query throws.
        try { StringBuilder stringbuilder = new StringBuilder();
        stringbuilder.append("("); i=0;
        while(i< args.length) {
            if (i == 0) {
                stringbuilder.append("?");
            } else {
                stringbuilder.append(", ?");
            }
            i++;
        }
        stringbuilder.append(")");
        cursor = dbHelper.getReadableDatabase().rawQuery((new StringBuilder("SELECT _id,  number, name, lookup_key,  presencestate, presencenote from subscriber WHERE number NOT IN ")).append(stringbuilder.toString()).
                append(" ORDER BY presencestate ASC, name ASC").toString(), args); }
        catch (Exception exception)
        { exception.printStackTrace(); }
        return cursor;
    }

    public final Cursor getSubscribersWithPlaceholders(String args[])
    {
        Cursor cursor = null; int i = 0;
        try
        {
            // Copies the requested numbers into a list; each number found in the subscriber table
            // is removed from it, and whatever is left gets a placeholder row.
            ArrayList arraylist = new ArrayList();
            StringBuilder stringbuilder = new StringBuilder();
            stringbuilder.append("(");
            for(i=0; i<args.length;i++)
            {arraylist.add(args[i]);
                if (i == 0) {
                    stringbuilder.append("?");
                } else {
                    stringbuilder.append(", ?");
                }
            }

            stringbuilder.append(")");
            Cursor cursor1;
            MatrixCursor cursorForSearchInFollow;
            cursor1 = dbHelper.getReadableDatabase().rawQuery((new StringBuilder("SELECT _id,  number, name, lookup_key,  presencestate, presencenote from subscriber WHERE number IN ")).append(stringbuilder.toString()).
                    append(" ORDER BY presencestate ASC, name ASC").toString(), args);
            cursorForSearchInFollow = new MatrixCursor(new String[] {
                    "s_id", "_id", "number", "name", "lookup_key", "presencestate", "presencenote"
            });
            if (cursor1!= null) {
                for (boolean b = cursor1.moveToFirst(); b; b = cursor1.moveToNext()) {
                    String num = cursor1.getString(cursor1.getColumnIndex("number"));
                    // remove drops only the first match, and the IN query returns each stored
                    // number once, so a number passed twice but stored once keeps one copy and
                    // still gets a placeholder row.
                    if (arraylist.contains(num)) {
                        arraylist.remove(num);
                    }
                }
                // numbers without a subscriber row get a placeholder row
                java.util.Iterator iterator = arraylist.iterator();
                while(iterator.hasNext()) {
                    String num2 = (String)iterator.next();
                    // Placeholder row: both id columns 1001, the number also used as lookup_key,
                    // empty name and note, presencestate 4. Example: args {"A","B"} with only A
                    // stored gives A's real row followed by one placeholder for B.
                    cursorForSearchInFollow.addRow(new Object[] { Integer.valueOf(1001), Integer.valueOf(1001), num2, "", num2, Integer.valueOf(4), "" });
                }

                // Real subscriber rows come first, then the placeholders, in one cursor the caller
                // must close.
                cursor = new MergeCursor(new Cursor[] {
                        cursor1, cursorForSearchInFollow
                });
            } else {
                // This branch runs only if rawQuery returned null without throwing; every
                // requested number then becomes a placeholder row.
                for (int i2=0; i2<arraylist.size();i2++) {
                    String num3 = (String)arraylist.get(i2);
                    cursorForSearchInFollow.addRow(new Object[] { Integer.valueOf(1001), Integer.valueOf(1001), num3, "", num3, Integer.valueOf(4), "" });
                }

                cursor = new MergeCursor(new Cursor[] {
                        cursorForSearchInFollow
                });
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            cursor = null;
        }
        return cursor;
    }

    public final void deleteMessage(String number, String callerId)
    {
        Log.v("DataHelper", "deleteMessage single");
        try
        {
            // File-retry entries are cleared only when at least one message row was really
            // deleted.
            if (dbHelper.getWritableDatabase().delete("messages", "number = ? and callerid=?", new String[] { number, callerId }) > 0)
            {
                context.getContentResolver().notifyChange(MESSAGES_URI, null);
                notifyFileRetryRemovedByCaller(callerId);
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public final void deleteMessagesByCallerId(String callerId)
    {
        try
        {
            // Unlike the single delete, this path sends no file-retry notification.
            if (dbHelper.getWritableDatabase().delete("messages", "callerid = ?", new String[] { callerId }) > 0)
            {
                context.getContentResolver().notifyChange(MESSAGES_URI, null);
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public final void deleteLogEntries(String logIds)
    {
        String logIds2[];
        // Ids are comma-separated and trimmed, so "12, 13" deletes ids 12 and 13. The split runs
        // outside the try, so a null argument throws to the caller.
        logIds2 =logIds.split(",");
        List<String> defaultLogIdList = Arrays.asList(logIds2);
        try
        {
            SQLiteDatabase db1 = dbHelper.getWritableDatabase();
            for(int i =0;i < defaultLogIdList.size();i++)
            {
                db1.delete("log", "_id = ?", new String[] { defaultLogIdList.get(i).trim() });
            }

            // Observers are told once, after the loop, even if no id matched.
            context.getContentResolver().notifyChange(DataHelper.logUri, null);

        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public final void deleteMessagesByNumbers(String numbers, int encrypted)
    {
        Log.v("DataHelper","deleteIMSLogByDelimitedNumbers"+ numbers);
        String imLogContacts[];
        imLogContacts =numbers.split(",");
        List<String> defaultIMDeleteList = Arrays.asList(imLogContacts);
        try
        {
            SQLiteDatabase db1 = dbHelper.getWritableDatabase();
            for(int i =0;i < defaultIMDeleteList.size();i++)
            {
                // Entries are not trimmed here, so in "a, b" the second number is " b" with its
                // leading space. The encrypted flag goes into the SQL as a number, so only rows
                // with that is_encrypted value are deleted.
                db1.delete("messages", "number = ? AND is_encrypted = "+encrypted, new String[] { defaultIMDeleteList.get(i) });
            }
            context.getContentResolver().notifyChange(MESSAGES_URI, null);
            // The whole comma-separated string, not each entry, is passed on to clear file
            // retries.
            notifyFileRetryRemovedByNumbers(numbers);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public final void deleteGroupMessagesByIds(String groupIds)
    {
        Log.v("DataHelper","deleteGroupMessageLogByDelimitedGroupIDs");
        String imLogContacts[];
        imLogContacts =groupIds.split(",");
        List<String> defaultIMDeleteList = Arrays.asList(imLogContacts);
        try
        {
            SQLiteDatabase db1 = dbHelper.getWritableDatabase();
            for(int i =0;i < defaultIMDeleteList.size();i++)
            {
                // Ids are trimmed before binding. The group ids are passed to the same file-retry
                // cleanup used for numbers.
                db1.delete("group_messages", "groupid = ?", new String[] { defaultIMDeleteList.get(i).trim() });

            }
            context.getContentResolver().notifyChange(MESSAGES_URI, null);
            notifyFileRetryRemovedByNumbers(groupIds);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    private void notifyFileRetryRemovedByNumbers(String numbers) {
        // Both notify helpers first remove the retry entries, then broadcast
        // FILE_RETRY_CHANGE_ACTION locally so listeners reload.
        FileRetryManager.removeByNumbers(numbers);

        Intent it = new Intent("FILE_RETRY_CHANGE_ACTION");
        LocalBroadcastManager.getInstance(context).sendBroadcast(it);
    }

    private void notifyFileRetryRemovedByCaller(String callId) {
        FileRetryManager.removeByCallId(callId);

        Intent it = new Intent("FILE_RETRY_CHANGE_ACTION");
        LocalBroadcastManager.getInstance(context).sendBroadcast(it);
    }

    public final void deleteGroupMessage(String number, String callerId)
    {
        Log.v("DataHelper", "deleteGroupMessage");
        try
        {
            // The number argument is matched against groupid. Observers are told only when a row
            // was deleted, but the file-retry cleanup below runs either way.
            if (dbHelper.getWritableDatabase().delete("group_messages", "groupid = ? and callerid=?", new String[] { number, callerId }) > 0)
            {
                context.getContentResolver().notifyChange(MESSAGES_URI, null);
            }

                notifyFileRetryRemovedByCaller(callerId);

        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }


    public final void deleteBurnMessage(String callerId)
    {
        Log.e("burn", "deleteBurnMessage");
        try
        {
            // Removes only the burn_message_info rows for this callerid; it sends no change
            // notification.
            dbHelper.getWritableDatabase().delete("burn_message_info", "callerid=?", new String[] { callerId });
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }

    }


    public final String[] getMobileMoneyTransactionIds()
    {
        Cursor c = null;
        String[] rtlidList=null;
        int i = 0;
        try {
            c = dbHelper.getReadableDatabase().rawQuery("SELECT transactionid from mobilemoneylog WHERE status=2 or status=3 or status=5",null);
            rtlidList = new String[c.getCount()];
            if(c.moveToFirst()){
                do {
                    String rtlId = c.getString(0);
                    rtlidList[i++]=rtlId;
                        }
                while (c.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if(c!=null){
                c.close();
            }
        }
        return rtlidList;
    }

    public final Cursor getTextMessagesByNumber(String chatId, int isEncrypted)
    {
        Cursor cursor = null;
        try
        {
            // Because messagetype=1 is also required, the OR clause reduces to long_message being
            // null, empty or the text 'null'. Rows must also have deliverystatus 200, one of the
            // listed mime types and is_confide 0. isEncrypted is concatenated into the SQL.
            cursor = dbHelper.getReadableDatabase().rawQuery("SELECT * from messages WHERE number = ?   AND  ( (messagetype = 1 AND (long_message is null or long_message = '' or long_message = 'null' )) OR messagetype != 1 )    AND is_encrypted = "
                    + isEncrypted
                    + " and deliverystatus=200 AND messagetype=1 AND (mime_type='Text' OR mime_type='Deleted' OR mime_type='Link' OR mime_type='Location' OR mime_type='StaticSticker' OR mime_type='LocationRequest')  AND is_confide=0",
                    new String[] { chatId });
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        return cursor;
    }

    public final Cursor getUndecryptedMessages(String chatId, int isEncrypted)
    {
        Cursor cursor = null;
        try
        {
            // Same long_message and messagetype filter, but it selects rows with is_decrypted 0
            // for this number and encryption flag, with no delivery-status or mime-type check.
            cursor = dbHelper.getReadableDatabase().rawQuery("SELECT * from messages WHERE number = ?   AND  ( (messagetype = 1 AND (long_message is null or long_message = '' or long_message = 'null' )) OR messagetype != 1 )    AND is_encrypted = "
                    + isEncrypted + " and is_decrypted=0 AND messagetype=1", new String[] { chatId });
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        return cursor;
    }

    public final Cursor getGroupTextMessages(String chatId)
    {
        Cursor cursor = null;
        try
        {
            // Group version of the text query: rows are matched by groupid and have no encryption
            // filter; the other conditions are the same.
            cursor = dbHelper.getReadableDatabase().rawQuery("SELECT * from group_messages WHERE groupid = ?   AND  ( (messagetype = 1 AND (long_message is null or long_message = '' or long_message = 'null' )) OR messagetype != 1 )   AND deliverystatus=200 AND messagetype=1 AND (mime_type='Text' OR mime_type='Deleted' OR mime_type='Link' OR mime_type='Location' OR mime_type='StaticSticker' OR mime_type='LocationRequest')  AND is_confide=0 ",
                    new String[] { chatId });
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        return cursor;
    }

    public final Cursor getUndecryptedGroupMessages(String chatId)
    {
        Cursor cursor = null;
        try
        {
            // Group rows with messagetype 1, an empty-style long_message and is_decrypted 0.
            cursor = dbHelper.getReadableDatabase().rawQuery("SELECT * from group_messages WHERE groupid = ?   AND  ( (messagetype = 1 AND (long_message is null or long_message = '' or long_message = 'null' )) OR messagetype != 1 )    AND is_decrypted=0 AND messagetype=1",
                    new String[] { chatId });
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        return cursor;
    }

    public final Cursor getPendingMessagesByNumber(String chatId)
    {
        Cursor cursor = null;
        try
        {
            // Selects rows with deliverystatus 100 and messagetype 3 for one number; the group
            // version below does the same by groupid.
            cursor = dbHelper.getReadableDatabase().rawQuery("SELECT * from messages WHERE number = ? AND deliverystatus=100 AND messagetype=3", new String[] { chatId });
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        return cursor;
    }

    public final Cursor getPendingGroupMessages(String chatId)
    {
        Cursor cursor = null;
        try
        {
            cursor = dbHelper.getReadableDatabase().rawQuery("SELECT * from group_messages WHERE groupid = ? AND deliverystatus=100 AND messagetype=3", new String[] { chatId });
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        return cursor;
    }

    public final void markMessageSeen(String messageCallerId)
    {
        Log.e("DataHelper", "updateMessageSeenStatus, seen: "+3210+", callId: "+messageCallerId);

        Cursor cursor = null;
        try
        {
            int futureTime = 0;
            long currentTime = 0;

            ContentValues values = new ContentValues();
            // Reads futuresendtime from the first row with this callerid, or keeps 0 if there is
            // no row.
            cursor = dbHelper.getReadableDatabase().query("messages", null, "callerid=?", new String[]{messageCallerId}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                currentTime = cursor.getLong( cursor.getColumnIndex("futuresendtime"));
                Log.v("Trace-log1", "setMessageDeliveryStatus: currenttime " + currentTime);
            }
            if (cursor != null) {
                cursor.close();
            }

            // a scheduled message takes its scheduled time as its date
            if(currentTime>0){
                // Example: futuresendtime 1500 sets date and received to 1500; with 0 or no row,
                // both columns keep their values.
                values.put("date", currentTime);
                values.put("received", currentTime);
            }
            // futuresendtime is always reset to 0, deliverystatus is set to 3210 and seentime to
            // now, for every row with this callerid.
            values.put("futuresendtime", futureTime);

            values.put("deliverystatus", Integer.valueOf(3210));

            values.put("seentime",System.currentTimeMillis());

            int j = dbHelper.getWritableDatabase().update("messages", values, "callerid = ? ", new String[] { messageCallerId });
            // Called after the update and before the notification, whether or not any row was
            // updated.
            burnMessageIfNeeded(messageCallerId);
            if (j > 0)
            {
                context.getContentResolver().notifyChange(MESSAGES_URI, null);
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();

        }
    }

    public final boolean isFullySeen(String callerId)
    {
        Cursor rcursor1= null;
        Cursor cursor=null;
        try
        {
            // Counts status rows for the callerid that have a nonzero seen_time and compares the
            // count with the stored eligibleCount.
            rcursor1 = dbHelper.getWritableDatabase().rawQuery("SELECT count(*) as cnt from message_status_table where callerid = ? and seen_time != 0", new String[] { callerId });
            cursor = dbHelper.getWritableDatabase().rawQuery("SELECT eligibleCount from group_message_eligible_table where callerid = ?", new String[] { callerId });
        }
         catch (Exception exception)
        {
            exception.printStackTrace();
        }
        int i = 0;
        // If a query failed or found no row, its count stays 0. So when no eligible row exists,
        // the result is true only when no seen rows exist; for example, 3 seen rows against an
        // eligibleCount of 3 gives true.
        if (rcursor1 != null && rcursor1.moveToFirst()) {
            i = rcursor1.getInt(rcursor1.getColumnIndex("cnt"));
            rcursor1.close();
        }
        int j = 0;
        if (cursor != null && cursor.moveToFirst()) {
            j = cursor.getInt(cursor.getColumnIndex("eligibleCount"));
        }
        if (cursor != null) {
            cursor.close();
        }
        if (i == j)
        {
            return true;
        } else
        {
            return false;
        }
    }


    static 
    {
        // These URIs are used only as notifyChange keys, so observers registered on them hear
        // about log and message changes.
        logUri = Uri.parse("content://com.countrycom.bubbletone/log");
        MESSAGES_URI = Uri.parse("content://com.countrycom.bubbletone/messages");
        contactsUri = Uri.parse("content://com.countrycom.bubbletone/contacts");
    }

}
