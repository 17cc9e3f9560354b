package com.elvalio.itelmobiledialer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;
import com.elvalio.itelmobiledialer.ims.retry.BurnTimerCreator;
import java.util.ArrayList;

/**
 * Helpers over the messages, group_messages and hidden_messages tables, keyed mostly by callerid.
 * Both context and dbHelper must be set before any call. Most methods catch and print exceptions,
 * but the burn checks, getGroupIdByQueryId and getContacts let them propagate.
 */
public class DataHelper {

    public static final Uri MESSAGES_URI = Uri.parse("content://com.countrycom.bubbletone/messages");
    public static final Uri contactsUri = Uri.parse("content://com.countrycom.bubbletone/contacts");
    public static final Uri burnMessageInfoUri = Uri.parse("content://com.countrycom.bubbletone/burn_message_info");
    public static final Uri BLOCK_URI = Uri.parse("content://com.countrycom.bubbletone/block");

    public Context context;
    public DialerDatabaseHelper dbHelper;

    /**
     * True when any row for this callerid has a nonzero futuresendtime, or when there is no
     * group_messages row at all. Otherwise the result compares the count of message_status_table
     * rows with the stored eligibleCount. For example, 3 status rows with eligibleCount 3 gives
     * true, and 2 with 3 gives false.
     */
    public final boolean allGroupMessagesEligible(String callerID){
        int totalEligibles = 0;
        int totalCount = 0;
        Cursor cursor = null;
        Cursor cursor2 = null;
        try {
            String[] args = new String[]{String.valueOf(callerID)};
            String query = "SELECT * from group_messages where callerid = ? and futuresendtime != 0";
            Cursor c = dbHelper.getWritableDatabase().rawQuery(query, args);
            // A pending scheduled send makes the message eligible whatever the counts say.
            if (c != null && c.getCount() > 0) {
                return true;
            }
            query = "SELECT * from group_messages where callerid = ?";
            c = dbHelper.getWritableDatabase().rawQuery(query, args);
            if (c != null && c.getCount() == 0) {
                return true;
            }
            query = "SELECT count(*) as cnt from message_status_table where callerid = ?";
            cursor = dbHelper.getWritableDatabase().rawQuery(query, args);
            query = "SELECT eligibleCount from group_message_eligible_table where callerid = ?";
            cursor2 = dbHelper.getWritableDatabase().rawQuery(query, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A count that cannot be read stays 0. So a missing eligible row with no status rows, or
        // an exception in the queries, compares 0 == 0 and returns true.
        if(cursor != null && cursor.moveToFirst()){
            totalCount = cursor.getInt(cursor.getColumnIndex("cnt"));
            cursor.close();
        }
        if(cursor2 != null && cursor2.moveToFirst()){
            totalEligibles = cursor2.getInt(cursor2.getColumnIndex("eligibleCount"));
            cursor2.close();
        }
        if (totalCount == totalEligibles)
            return true;
        else
            return false;
    }

    /**
     * The id is matched against callerid. The row is marked 3210 with the current time as
     * seentime.
     */
    public final void markGroupMessageSeen(String messageId) {
        Log.v("DataHelper", "updateGroupMessageSeenStatus");
        System.out.println("robin "+"updateGroupMessageSeenStatus- callID: "+messageId+" status: 3210");
        try {
            ContentValues valuesToUpdate = new ContentValues();
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.query("group_messages", null,
                    "callerid=?",
                    new String[]{messageId}, null, null, null);

            long futureSendTime = 0;
            // Only the first matching row is read. With no row, futureSendTime stays 0 and date
            // and received are left alone.
            if (cursor != null && cursor.moveToFirst()) {
                futureSendTime = (cursor.getLong(cursor.getColumnIndex("futuresendtime")));
                cursor.close();
            }
            // A scheduled message takes its scheduled time as date and received. futuresendtime is
            // then cleared in every case so it no longer counts as pending.
            if (futureSendTime > 0) {
                valuesToUpdate.put("date", futureSendTime);
                valuesToUpdate.put("received", futureSendTime);
            }
            valuesToUpdate.put("futuresendtime", 0);
            valuesToUpdate.put("deliverystatus", 3210);
            long currentTime = System.currentTimeMillis();
            valuesToUpdate.put("seentime", currentTime);
            SQLiteDatabase rowsUpdated = dbHelper.getWritableDatabase();
            String sql = "callerid = ? ";
            int i = rowsUpdated.update("group_messages", valuesToUpdate, sql, new String[]{String.valueOf(messageId)});
            // This must run after the update so the burn check reads the new status 3210, which
            // starts the timer for messagetype 1. It runs even when no row was updated. The change
            // notification is sent only when one was.
            burnGroupMessageIfNeeded(messageId);
            if (i > 0) {
                context.getContentResolver().notifyChange(MESSAGES_URI, null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only a 200 goes through the read below. Any other status is written as given, with date,
     * received and futuresendtime untouched.
     */
    public final void updateMessageDeliveryStatus(String callerId, int status) {
        Log.e("DataHelper", "updateMessageDeliveryStatus, status: " + status + ", callerid: " + " " + callerId);
        try {
            ContentValues valuesToUpdate = new ContentValues();
            valuesToUpdate.put("deliverystatus", status);
            if (status == 200) {
                Log.e("Morgan-log1", "setMessageDeliveryStatus: success 200 ok  " + callerId);
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                Cursor cursor = db.query("messages", null,
                        "callerid=?",
                        new String[]{callerId}, null, null, null);

                long futureSendTime = 0;
                int curr_deliverystatus = 0;
                if (cursor != null && cursor.moveToFirst()) {
                    futureSendTime = (cursor.getLong(cursor.getColumnIndex("futuresendtime")));
                    curr_deliverystatus = (cursor.getInt(cursor.getColumnIndex("deliverystatus")));
                    Log.v("Morgan-log1", "setMessageDeliveryStatus: currenttime " + futureSendTime);
                    cursor.close();
                }
                // For example, a futuresendtime of 5000 sets date and received to 5000 and
                // futuresendtime to 0.
                if (futureSendTime > 0) {
                    valuesToUpdate.put("date", futureSendTime);
                    valuesToUpdate.put("received", futureSendTime);
                }
                valuesToUpdate.put("futuresendtime", 0);
                // never move the status backwards
                if (curr_deliverystatus > status) {
                    // For example, a stored 3210 with an incoming 200 keeps 3210, while the date
                    // and futuresendtime changes still apply.
                    valuesToUpdate.put("deliverystatus", curr_deliverystatus);
                }
            }
            SQLiteDatabase rowsUpdated = dbHelper.getWritableDatabase();
            int i = rowsUpdated.update("messages", valuesToUpdate, "callerid=?", new String[]{callerId});
            if (i > 0) {
                context.getContentResolver().notifyChange(MESSAGES_URI, null);
            }
            // This runs after the update so the burn check sees the status just written.
            burnMessageIfNeeded(callerId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Group counterpart of updateMessageDeliveryStatus. It follows the same 200 handling on
     * group_messages and ends with the group burn check.
     */
    public final void updateGroupMessageDeliveryStatus(String callerId, int status) {
        Log.v("DataHelper", "updateGroupMessageDeliveryStatus");
        try {
            ContentValues valuesToUpdate = new ContentValues();
            valuesToUpdate.put("deliverystatus", status);
            if (status == 200) {
                Log.e("Morgan-log1", "setMessageDeliveryStatus: success 200 ok  " + callerId);
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                Cursor cursor = db.query("group_messages", null,
                        "callerid=?",
                        new String[]{callerId}, null, null, null);

                long futureSendTime = 0;
                int curr_deliverystatus = 0;
                if (cursor != null && cursor.moveToFirst()) {
                    futureSendTime = (cursor.getLong(cursor.getColumnIndex("futuresendtime")));
                    curr_deliverystatus = (cursor.getInt(cursor.getColumnIndex("deliverystatus")));
                    Log.v("Morgan-log1", "setMessageDeliveryStatus: currenttime " + futureSendTime);
                    cursor.close();
                }
                if (futureSendTime > 0) {
                    valuesToUpdate.put("date", futureSendTime);
                    valuesToUpdate.put("received", futureSendTime);
                }
                valuesToUpdate.put("futuresendtime", 0);
                // never move the status backwards
                if (curr_deliverystatus > status) {
                    valuesToUpdate.put("deliverystatus", curr_deliverystatus);
                }
            }
            SQLiteDatabase rowsUpdated = dbHelper.getWritableDatabase();
            int i = rowsUpdated.update("group_messages", valuesToUpdate, "callerid=?", new String[]{callerId});
            if (i > 0) {
                context.getContentResolver().notifyChange(MESSAGES_URI, null);
            }
            burnGroupMessageIfNeeded(callerId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void updateMessageFilePath(String callerId, String filePath) {
        Log.v("DataHelper", "updating message filePath: CallerID: " + callerId + " FilePath: " + filePath);
        try {
            ContentValues valuesToUpdate = new ContentValues();
            valuesToUpdate.put("file_path", filePath);
            dbHelper.getWritableDatabase().update("messages", valuesToUpdate, "callerid=?", new String[]{callerId});
            Uri uri = MESSAGES_URI;
            context.getContentResolver().notifyChange(uri, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only the first row for callerid is looked at, and no row means no timer. For messagetype 0,
     * a timer is created on every call whatever the status. For messagetype 1, a timer is created
     * only at status 3210 or 200. The number column is passed, with false for a one-to-one chat.
     */
    public final void burnMessageIfNeeded(String callerId) {

        Cursor cursor = dbHelper.getWritableDatabase().rawQuery("Select * from messages WHERE callerid = ?",
                new String[]{String.valueOf(callerId)});
        int msgtype = 0;
        int d_status = 0;
        String number = null;
        long burn_time = 0;
        if (cursor != null && cursor.moveToFirst()) {
            msgtype = cursor.getInt(cursor.getColumnIndex("messagetype"));
            d_status = cursor.getInt(cursor.getColumnIndex("deliverystatus"));
            number = cursor.getString(cursor.getColumnIndex("number"));
            burn_time = cursor.getLong(cursor.getColumnIndex("burn_time"));
            Log.e("burnafter", "d status: " + d_status+"burn time: "+burn_time);
            if(msgtype == 0){
                Log.e("burnafter", "setting burn after");
                new BurnTimerCreator();
                BurnTimerCreator.createBurnTimer(callerId, burn_time, context,number, false, msgtype);
            }else if(msgtype == 1 && (d_status == 3210 || d_status == 200)){
                Log.e("burnafter", "setting burn after");
                new BurnTimerCreator();
                BurnTimerCreator.createBurnTimer(callerId, burn_time, context, number, false, msgtype);
            }
            cursor.close();
        }
    }

    /**
     * Unlike the one-to-one check, messagetype 0 needs status 100 here. The groupid column is
     * passed in the number position, with true for a group.
     */
    public final void burnGroupMessageIfNeeded(String callerId) {
        Cursor cursor = dbHelper.getWritableDatabase().rawQuery("Select * from group_messages WHERE callerid = ?",
                new String[]{String.valueOf(callerId)});
        int msgtype = 0;
        int d_status = 0;
        String number = null;
        long burn_time = 0;
        if (cursor != null && cursor.moveToFirst()) {
            msgtype = cursor.getInt(cursor.getColumnIndex("messagetype"));
            d_status = cursor.getInt(cursor.getColumnIndex("deliverystatus"));
            number = cursor.getString(cursor.getColumnIndex("groupid"));
            burn_time = cursor.getLong(cursor.getColumnIndex("burn_time"));
            Log.e("burnafter", "d status: " + d_status);
            if(msgtype == 0 && d_status == 100){
                Log.e("burnafter", "setting burn after");
                new BurnTimerCreator();
                BurnTimerCreator.createBurnTimer(callerId, burn_time, context, number, true, msgtype);
            }else if(msgtype == 1 && (d_status == 3210 || d_status == 200)){
                Log.e("burnafter", "setting burn after");
                new BurnTimerCreator();
                BurnTimerCreator.createBurnTimer(callerId, burn_time, context, number, true, msgtype);
            }
            cursor.close();
        }
    }

    public final void updateGroupMessageFilePath(String callerId, String filePath) {
        Log.v("DataHelper", "updateGroup message file path:CallerId: " + callerId + " FilePath" + filePath);
        try {
            ContentValues valuesToUpdate = new ContentValues();
            valuesToUpdate.put("file_path", filePath);
            // long_message is set to an empty string whenever the group file path changes.
            valuesToUpdate.put("long_message", "");
            dbHelper.getWritableDatabase().update("group_messages", valuesToUpdate, "callerid=?", new String[]{callerId});
            context.getContentResolver().notifyChange(MESSAGES_URI, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void updateCompressedFilePaths(String callerId, boolean isGroup, String filePath, String originalFilePath) {
        Log.v("DataHelper", "updatecompressdatapath");
        try {
            ContentValues valuesToUpdate = new ContentValues();
            valuesToUpdate.put("file_path", filePath);
            valuesToUpdate.put("original_file_path", originalFilePath);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (isGroup) {
                db.update("group_messages", valuesToUpdate, "callerid=?", new String[]{callerId});
            } else {
                db.update("messages", valuesToUpdate, "callerid=?", new String[]{callerId});
            }
            // One notification URI covers both tables.
            context.getContentResolver().notifyChange(MESSAGES_URI, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * A group query matches on groupid alone. Otherwise it matches on number and is_encrypted, and
     * isEncrypted is an int placed straight into the SQL. Only the first row is checked. A null
     * column there throws, which is caught and gives false.
     */
    public final boolean isChatHidden(String number, int isEncrypted, String groupid, boolean isGroup) {
        Log.d("DataHelper", "checking chats hiddend status");
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String query = "";
            String[] args;
            Cursor cursor;
            if (isGroup) {
                query = "SELECT * FROM hidden_messages WHERE groupid = ? ;";
                args = new String[]{String.valueOf(groupid)};
            } else {
                query = "SELECT * FROM hidden_messages WHERE number = ? " +
                        "AND is_encrypted = " + isEncrypted + ";";
                args = new String[]{String.valueOf(number)};
            }
            cursor = db.rawQuery(query, args);
            if (cursor != null && cursor.moveToFirst()) {
                if (isGroup) {
                    if (cursor.getString(cursor.getColumnIndex("groupid")).equals(groupid)) {
                        return true;
                    }
                } else {
                    if (cursor.getString(cursor.getColumnIndex("number")).equals(number)) {
                        return true;
                    }
                }

            }
        } catch (Exception ex) {
            Log.e("DataHelper", "checking chats hiddend status error " + ex.getLocalizedMessage());
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Returns is_encrypted of the first row for callerid. It returns 0 when there is no row or on
     * error.
     */
    public final int getEncryptionStatus(String callerId, boolean isGroup) {
        Log.e("DataHelper", "checking chats encryption status");
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            Cursor cursor;
            if (isGroup) {
                cursor = db.rawQuery("SELECT * FROM group_messages WHERE callerid = ? ;",
                        new String[]{String.valueOf(callerId)});
            } else {
                cursor = db.rawQuery("SELECT * FROM messages WHERE callerid = ?  ;",
                        new String[]{String.valueOf(callerId)});
            }
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndex("is_encrypted"));
            }
        } catch (Exception ex) {
            Log.e("DataHelper", "checking chats hiddend status error " + ex.getLocalizedMessage());
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * A one-to-one row stores groupid as "" and is_group_chat as 0. Hiding inserts without
     * checking for an existing row. Unhiding deletes every row with this number and is_encrypted,
     * so repeated hides are removed together.
     */
    public final void setChatHidden(String number, int isEncrypted, boolean hiddendStatus) {
        Log.e("DataHelper", "update chats hiddend status");
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("number", number);
            cv.put("groupid", "");
            cv.put("is_encrypted", isEncrypted);
            cv.put("pin_code", "");
            cv.put("is_group_chat", 0);
            if (hiddendStatus) {
                db.insert("hidden_messages", null, cv);
            } else {
                db.delete("hidden_messages",
                        "number=? AND is_encrypted=?",
                        new String[]{number, Integer.toString(isEncrypted)});
            }
            context.getContentResolver().notifyChange(MESSAGES_URI, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A group row stores number as "", is_encrypted as 0 and is_group_chat as 1. Unhiding deletes
     * every row with this groupid.
     */
    public final void setGroupChatHidden(String groupId, boolean hiddendStatus) {
        Log.v("DataHelper", "update group chats hiddend status");
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("number", "");
            cv.put("groupid", groupId);
            cv.put("is_encrypted", 0);
            cv.put("pin_code", "");
            cv.put("is_group_chat", 1);
            if (hiddendStatus) {
                db.insert("hidden_messages", null, cv);
            } else {
                db.delete("hidden_messages",
                        "groupid=?",
                        new String[]{groupId});
            }
            context.getContentResolver().notifyChange(MESSAGES_URI, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the groupid of the first row with this query_id, or "" when there is none.
     */
    public final String getGroupIdByQueryId(String query_id) {
        String groupId = "";
        Cursor cursor;
        cursor = dbHelper.getWritableDatabase().rawQuery("Select * from group_messages WHERE query_id = ?",
                new String[]{String.valueOf(query_id)});
        if (cursor != null && cursor.moveToFirst()) {
            groupId = cursor.getString(cursor.getColumnIndex("groupid"));
            cursor.close();
        }
        return groupId;
    }

    /**
     * Unlike updateGroupMessageDeliveryStatus, this runs no burn check.
     */
    public final void updateGroupDeliveryResult(String callerId, int delivery_result) {
        Log.v("DataHelper", "updateGroupMessageDeliveryStatus");
        try {
            ContentValues valuesToUpdate = new ContentValues();
            // 1 -> delivered, 0 -> not found, anything else stays queued
            int status = 100;
            if (delivery_result == 1) {
                status = 200;
                // futuresendtime is cleared only for results 1 and 0. Any other result writes 100
                // and leaves a scheduled send pending.
                valuesToUpdate.put("futuresendtime", 0);
            }
            if (delivery_result == 0) {
                status = 404;
                valuesToUpdate.put("futuresendtime", 0);
            }
            valuesToUpdate.put("deliverystatus", status);
            dbHelper.getWritableDatabase().update("group_messages", valuesToUpdate, "callerid=?", new String[]{callerId});
            context.getContentResolver().notifyChange(MESSAGES_URI, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void updateMessageContent(String callerId, String content) {
        Log.v("DataHelper","updateMessageContent, content: "+content+", callerid: "+callerId);
        try {
            ContentValues valuesToUpdate = new ContentValues();
            valuesToUpdate.put("messagecontent", content);
            dbHelper.getWritableDatabase().update("messages", valuesToUpdate, "callerid=?", new String[]{callerId});
            context.getContentResolver().notifyChange(MESSAGES_URI, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void updateGroupMessageContent(String callerId, String content) {
        Log.v("DataHelper", "updateGroupMessageContent");
        try {
            ContentValues valuesToUpdate = new ContentValues();
            valuesToUpdate.put("messagecontent", content);
            dbHelper.getWritableDatabase().update("group_messages", valuesToUpdate, "callerid=?", new String[]{callerId});
            context.getContentResolver().notifyChange(MESSAGES_URI, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * True when at least one acceptance from this number falls within the last hour by two checks.
     * The first is received within 3600000 ms, in SQL. The second is the time embedded in the
     * content within 3600 s.
     */
    public final boolean hasRecentLocationAccept(String address_number) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            int res = 0;
            long currentTime = System.currentTimeMillis();
            String query = "SELECT * FROM messages where " + currentTime + "-received <= 3600000 and " + "number=? and messagetype=1 and messagecontent LIKE 'askLocationAccepted:{{{%'";
            cursor = db.rawQuery(query, new String[]{String.valueOf(address_number)});
            // The query does not return null here. An empty result skips the loop and returns
            // false.
            if (cursor.moveToFirst()) {
                do {
                    String messageContent = cursor.getString(cursor.getColumnIndex("messagecontent"));
                    // Content has the form askLocationAccepted:{{{a||t}}}. After stripping the
                    // wrapper and splitting on "||", t is the second field.
                    messageContent = messageContent.replace("askLocationAccepted:{{{", "");
                    messageContent = messageContent.replace("}}}", "");
                    // second field holds the acceptance time in seconds
                    String[] content = messageContent.split("\\|\\|");
                    if (content.length > 1) {
                        // A non-numeric time field throws and is caught, so the call returns false
                        // even if earlier rows had counted.
                        Float utc_time = Float.parseFloat(content[1]);
                        // Milliseconds are divided by 1000 to compare in seconds. For example, an
                        // acceptance 1800 s before now passes the 3600 s test.
                        float c = (float) currentTime / 1000;
                        Log.v("AskLocation", "messageContent: " + messageContent + "  curr time: " + c + " utc:" + content[1]);
                        if (c - utc_time <= 3600.0F) {
                            res++;
                        }
                    }
                } while (cursor.moveToNext());
                Log.v("AskLocation", "Accepted count: " + res);
                if (res > 0)
                    return true;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return false;
    }

    /**
     * Group counterpart matched by groupid. currentTime here is already in seconds, so the
     * embedded time is compared without conversion.
     */
    public final boolean hasRecentGroupLocationAccept(String groupid) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            int res = 0;
            float currentTime = (float) System.currentTimeMillis() / 1000;
            String query = "SELECT * FROM group_messages where " + currentTime + "-received <= 3600000 and " + "groupid=? and messagetype=1 and messagecontent LIKE 'askLocationAccepted:{{{%'";
            cursor = db.rawQuery(query, new String[]{String.valueOf(groupid)});
            if (cursor.moveToFirst()) {
                do {
                    String messageContent = cursor.getString(cursor.getColumnIndex("messagecontent"));
                    messageContent = messageContent.replace("askLocationAccepted:{{{", "");
                    messageContent = messageContent.replace("}}}", "");
                    String[] content = messageContent.split("\\|\\|");
                    if (content.length > 1) {
                        Float utc_time = Float.parseFloat(content[1]);
                        float c = currentTime;
                        Log.v("AskLocation", "messageContent: " + messageContent + "  curr time: " + c + " utc:" + content[1]);
                        if (c - utc_time <= 3600.0F) {
                            res++;
                        }
                    }
                } while (cursor.moveToNext());
                Log.v("AskLocation", "Accepted count: " + res);
                if (res > 0)
                    return true;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return false;
    }

    /**
     * groupID is a long, so the concatenated value is digits only. Grouping by number yields one
     * row per number. The result is never null and is empty when nothing matches.
     */
    public final ArrayList<Contact> getContacts(long groupID) {
        ArrayList<Contact> cList = new ArrayList<>();
        Cursor cursor;
        String sql = "select name,number,is_favourite from contacts where contact_id='" + groupID + "' group by number";
        cursor = dbHelper.getWritableDatabase().rawQuery(sql, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Contact contact = new Contact();
                contact.name = cursor.getString(0);
                contact.number = cursor.getString(1);
                contact.favourite = cursor.getString(2);
                contact.presenceState = hasPresenceState(cursor.getString(0));
                cList.add(contact);
            } while (cursor.moveToNext());
        }
        return cList;
    }
}
