package com.elvalio.itelmobiledialer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.elvalio.itelmobiledialer.ims.chatWindow.ChatMessage;
import com.elvalio.itelmobiledialer.ims.mimeType.MimeType;
import com.elvalio.itelmobiledialer.service.history.TimelineItem;
import com.elvalio.itelmobiledialer.util.ToastUtil;
import java.util.ArrayList;

// This part of the DataHelper class holds queries and updates for messages,
// group messages, settings, the message history timeline and the last chat exit time.
public class DataHelper {

    public Context context;
    public DialerDatabaseHelper dbHelper;

    public static final Uri logUri = Uri.parse("content://com.countrycom.bubbletone/log");
    /**
     * Notified after message writes so that registered observers refresh.
     */
    public static final Uri MESSAGES_URI = Uri.parse("content://com.countrycom.bubbletone/messages");
    public static final Uri contactsUri = Uri.parse("content://com.countrycom.bubbletone/contacts");
    /**
     * Starts with " AND " so it can be appended directly after another condition.
     */
    String imReadyFilter = " AND is_im_ready_for_view=1 ";

    /**
     * Returns the number of the first matching row, or "" when there is none or the query fails.
     */
    public final String getNumberByCallerId(String callerId) {
        String number = "";
        Cursor cursor = null;
        try {
            cursor = dbHelper.getReadableDatabase().query("messages", new String[]{"number"}, "callerid= ?", new String[]{callerId}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                number = cursor.getString(cursor.getColumnIndex("number"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return number;

    }


    public final boolean hasLongMessage(String callerId, boolean isGroup) {
        Cursor cursor = null;
        if (isGroup)
            try {
                // Rows holding the literal text 'null' are excluded, as well as empty values.
                cursor = dbHelper.getReadableDatabase().rawQuery("SELECT long_message FROM group_messages where callerid = ? and length(long_message) > 0 and long_message != 'null' ", new String[]{callerId});


            } catch (Exception e) {
                e.printStackTrace();
            }
        else
            try {
                cursor = dbHelper.getReadableDatabase().rawQuery("SELECT long_message FROM messages where callerid = ? and length(long_message) > 0 and long_message != 'null' ", new String[]{callerId});

            } catch (Exception e) {
                e.printStackTrace();
            }
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.moveToFirst();
        }
        // True when at least one matching row exists. A failed query leaves the cursor null and
        // yields false.
        return !(count == 0);
    }

    public final Cursor getFailedLongMessages() {
        Cursor cursor = null;
        try {
            dbHelper.getReadableDatabase();
            // Delivery status 404 marks a failed send, and rows come back oldest first. The caller
            // owns the cursor and must close it. The result is null if the query throws.
            cursor = dbHelper.getReadableDatabase().rawQuery("select * from messages WHERE  LENGTH(long_message)>0 " +
                    "  and deliverystatus=404  " +
                    "  order by date asc ", null);
        } catch (Exception e) {
            ToastUtil.reportException(e);
            e.printStackTrace();
        }
        return cursor;
    }


    public final Cursor getFailedGroupLongMessages() {
        Cursor cursor = null;
        try {
            // Same failure filter for group messages, oldest first. The caller closes the returned
            // cursor.
            cursor = dbHelper.getReadableDatabase().rawQuery("select * from group_messages where LENGTH(long_message) > 0 and  deliverystatus = 404  " +
                    "  order by date asc ", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    public final Cursor getFailedGroupLongMessagesById(String id) {
        Cursor cursor = null;
        try {
            // Limited to one group. The caller closes the returned cursor.
            cursor = dbHelper.getReadableDatabase().rawQuery("select * from group_messages where groupid=? and " +
                    "   LENGTH(long_message) > 0 and  deliverystatus = 404  " +
                    "  order by date asc ", new String[]{id});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    public final Cursor getFailedLongMessagesByNumber(String number) {
        Cursor cursor = null;

            try {
                dbHelper.getReadableDatabase();
                // Limited to one number. The caller closes the returned cursor.
                cursor = dbHelper.getReadableDatabase().rawQuery("select * from messages " +
                        "where number=? and " +
                        " LENGTH(long_message)>0 " +
                        "  and deliverystatus=404 " +
                        "  order by date asc ", new String[]{number});
            } catch (Exception e) {
                ToastUtil.reportException(e);
                e.printStackTrace();
            }

        return cursor;
    }


    public final Cursor searchConversations2(String key, boolean isGroup) {
        Cursor cursor = null;
        // In non-group mode, groups listed as hidden group chats are removed inside the subquery
        // before any text matching.
        String joinFilter = isGroup ? "" : " WHERE group_messages.groupid NOT IN (SELECT groupid FROM hidden_messages WHERE is_group_chat = 1)";
        // In group mode, hidden groups are added through an OR, so they match even when no field
        // contains the key.
        String groupIdFilter = isGroup ? " OR groupid IN (SELECT groupid FROM hidden_messages WHERE is_group_chat = 1)" : "";
        // Wrapping the key in % gives a substring match. Any % or _ in the key also acts as a
        // wildcard. The key is bound as an argument, so quotes in it need no escaping.
        String likeKey = "%" + key + "%";
        try {
            cursor = dbHelper.getReadableDatabase().rawQuery("SELECT ocid, mime_type, is_confide, " +
                    "Max(_id) as _id, key_thread_id, groupid, number," +
                    "sum(notification) as unread ," +
                    "messagecontent, is_encrypted_group as is_encrypted, messagetype," +
                    " deliverystatus,groupname as name, broadcast_id," +
                    " Max(date) as date FROM (" +
                    " SELECT * from group_messages LEFT JOIN  group_table ON group_messages.groupid = group_table.groupid" + joinFilter + " )" +
                    " WHERE ( number like ? OR messagecontent like ? OR name like ?" + imReadyFilter + groupIdFilter + ")" +
                    " GROUP BY groupid" +
                    " HAVING date = max(date) " +
                    " ORDER BY date DESC", new String[]{likeKey, likeKey, likeKey});

        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    public final String getGroupFilePath2(String callerId) {

        String filePath = null;
        Cursor cursor = null;
        try {
            // Returns null when no row matches. This method has no catch, so query exceptions
            // reach the caller.
            cursor = dbHelper.getReadableDatabase().query("group_messages", new String[]{"file_path"}, "callerid= ?", new String[]{callerId}, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst())
                    filePath = cursor.getString(0);
            }

        } finally {
            if (cursor != null)
                cursor.close();
        }
        return filePath;
    }

    /**
     * Returns "" when the log has no row for this caller id.
     */
    public final String getLogNumber(String callerId) {
        String result = "";
        Cursor cursor = null;
        try {
            cursor = dbHelper.getReadableDatabase().rawQuery("select * from log where callerid=?", new String[]{callerId});
            if (cursor.getCount() > 0)
                if (cursor.moveToFirst())
                    result = cursor.getString(cursor.getColumnIndex("number"));

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return result;
    }


    public final long getGroupMessageDate(String callerId) {
        // Falls back to the current time when no row matches or the query throws.
        long date = System.currentTimeMillis();
        Cursor cursor = null;
        try {
            cursor = dbHelper.getReadableDatabase().rawQuery("select date from group_messages where callerid=?", new String[]{callerId});
            if (cursor.getCount() > 0)
                if (cursor.moveToFirst())
                    date = cursor.getLong(cursor.getColumnIndex("date"));

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        // A stored negative date is also replaced by the current time.
        return (date < 0) ? System.currentTimeMillis() : date;
    }

    /**
     * Returns "" when no group message has this caller id.
     */
    public final String getGroupId(String callerId) {

        String groupId = "";
        Cursor cursor = null;
        try {
            cursor = dbHelper.getReadableDatabase().rawQuery("select groupid from group_messages where callerid=?", new String[]{callerId});
            if (cursor.getCount() > 0)
                if (cursor.moveToFirst())
                    groupId = cursor.getString(cursor.getColumnIndex("groupid"));

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return groupId;
    }

    public final void normalizeGroupCallerId(String cId) {
        // Only the part before the first separator is kept as the plain caller id. For example,
        // "12aYWtSeBeHtToNsIhTx" becomes "12". The separator has no regex metacharacters, so split
        // matches it literally. If cId holds no separator, callerId equals cId and the delete
        // below removes the very rows the update would rename.
        String callerId = cId.split("aYWtSeBeHtToNsIhT")[0];

        // The delete comes before the update so the renamed rows never sit beside an older row
        // with the same plain id. Reversing the steps would delete the freshly renamed rows.
        dbHelper.getWritableDatabase().delete("group_messages", "callerid = ?", new String[]{callerId});

        ContentValues callerIdCv = new ContentValues();
        callerIdCv.put("callerid", callerId);
        dbHelper.getWritableDatabase().update("group_messages", callerIdCv, "callerid=?", new String[]{cId});

        context.getContentResolver().notifyChange(MESSAGES_URI, null);
    }

    public final void normalizeCallerId(String cId) {
        // Same split as the group variant, applied to the one-to-one messages table.
        String callerId = cId.split("aYWtSeBeHtToNsIhT")[0];

        // Rows already holding the plain id are dropped first, so the suffixed rows become the
        // only ones left with that id.
        dbHelper.getWritableDatabase().delete("messages", "callerid = ?", new String[]{callerId});

        ContentValues callerIdCv = new ContentValues();
        callerIdCv.put("callerid", callerId);
        dbHelper.getWritableDatabase().update("messages", callerIdCv, "callerid=?", new String[]{cId});

        context.getContentResolver().notifyChange(MESSAGES_URI, null);
    }

    public final void updateGroupMessageContent(String callerId, String number, MimeType mimeType) {
        Log.v("DataHelper", "updateGroupMessageContent");
        try {

            ContentValues values = new ContentValues();
            values.put("messagecontent", number);
            values.put("mime_type", mimeType.toString());

            dbHelper.getWritableDatabase().update("group_messages", values, "callerid=?", new String[]{callerId});
            // Observers of the messages URI are told to reload after the write.
            context.getContentResolver().notifyChange(MESSAGES_URI, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void updateMessageContent(String callerId, String messageContent, MimeType mimeType) {
        Log.v("DataHelper", "updateMessageContent");
        try {

            ContentValues values = new ContentValues();
            values.put("messagecontent", messageContent);
            values.put("mime_type", mimeType.toString());

            dbHelper.getWritableDatabase().update("messages", values, "callerid=?", new String[]{callerId});
            context.getContentResolver().notifyChange(MESSAGES_URI, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void updateMessageDates(ArrayList<ChatMessage> messageList) {
        Log.v("DataHelper", "updateMessageContent");
        ContentValues values;
        for (int i = 0; i < messageList.size(); i++) {
            // Each message has its own try, so one failing update does not stop the rest of the
            // list.
            try {
                values = new ContentValues();
                // The scheduled send time is cleared together with the new date.
                values.put("futuresendtime", 0);
                values.put("date", messageList.get(i).date);

                SQLiteDatabase db = dbHelper.getWritableDatabase();
                // not a one-to-one message, so try the group messages
                if (db.update("messages", values, "callerid=?", new String[]{messageList.get(i).callerId}) == 0) {
                    db.update("group_messages", values, "callerid=?", new String[]{messageList.get(i).callerId});
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // One change notification is sent after the whole batch rather than one per message.
        context.getContentResolver().notifyChange(MESSAGES_URI, null);

    }

    public final void markMessageReady(String callerId) {
        try {

            ContentValues values = new ContentValues();
            // Setting this flag to 1 lets the row pass imReadyFilter in searches.
            values.put("is_im_ready_for_view", 1);

            dbHelper.getWritableDatabase().update("messages", values, "callerid=?", new String[]{callerId});
            context.getContentResolver().notifyChange(MESSAGES_URI, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void markGroupMessageReady(String callerId) {
        try {

            ContentValues values = new ContentValues();
            // Same ready flag for a group message row.
            values.put("is_im_ready_for_view", 1);

            dbHelper.getWritableDatabase().update("group_messages", values, "callerid=?", new String[]{callerId});


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final String getMessageFilePath(String callerId) {

        String filePath = null;
        Cursor cursor = null;
        try {
            // Returns null when no row matches. Exceptions are not caught here.
            cursor = dbHelper.getReadableDatabase().query("messages", new String[]{"file_path"}, "callerid= ?", new String[]{callerId}, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst())
                    filePath = cursor.getString(0);
            }

        } finally {
            if (cursor != null)
                cursor.close();
        }
        return filePath;

    }

    public final void updateMessageFilePath2(String callerId, String newPath) {

        Log.v("DataHelper", "updateMessageDeliveryStatus");
        System.out.println("DataHelper updateMessageDeliveryStatus: " + callerId);
        try {
            ContentValues values = new ContentValues();
            values.put("file_path", newPath);
            // Clearing long_message drops the row from hasLongMessage and from the failed
            // long-message queries, which all require a non-empty long_message.
            values.put("long_message", "");

            dbHelper.getWritableDatabase().update("messages", values, "callerid=?", new String[]{callerId});
            context.getContentResolver().notifyChange(MESSAGES_URI, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final boolean saveSetting(String id, String value) {
        ContentValues cvs = new ContentValues();
        cvs.put("id", id);
        cvs.put("value", value);
        String nValue = getSetting(id);
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // An existing non-empty value is updated. A missing row, or one holding an empty
            // value, leads to an insert.
            if (!TextUtils.isEmpty(nValue))
                db.update("persistant_settings", cvs, "id=?", new String[]{id});
            else
                db.insert("persistant_settings", null, cvs);
        } catch (Exception e) {
            e.printStackTrace();
            // False only when opening the database or the write throws. An update that matches no
            // rows still returns true.
            return false;
        }

        return true;
    }

    public final String getSetting(String id) {
        String result = null;
        try {
            Cursor cursor = dbHelper.getReadableDatabase().rawQuery("SELECT value from persistant_settings where id = ?;", new String[]{id});
            if (cursor.moveToFirst() && cursor.getCount() > 0) {
                result = cursor.getString(cursor.getColumnIndex("value"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public final void insertTimelineItem(TimelineItem item) {
        try {
            ContentValues cvs = new ContentValues();
            cvs.put("target", item.target);
            // Both dates are stored as given, with no check that from_date precedes to_date.
            cvs.put("from_date", item.fromDate);
            cvs.put("to_date", item.toDate);

            dbHelper.getWritableDatabase().insert("messageHistoryTimeline", null, cvs);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final ArrayList<TimelineItem> getMessageHistory(String target) {
        ArrayList<TimelineItem> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Each stored row becomes one TimelineItem. An empty list is returned when there are
            // no rows or the query fails.
            cursor = dbHelper.getWritableDatabase().rawQuery("SELECT * FROM messageHistoryTimeline WHERE target =?", new String[]{target});
            if (cursor.moveToFirst()) {
                do {
                    String id = cursor.getString(cursor.getColumnIndex("_id"));
                    String itemTarget = cursor.getString(cursor.getColumnIndex("target"));
                    long fromDate = cursor.getLong(cursor.getColumnIndex("from_date"));
                    long toDate = cursor.getLong(cursor.getColumnIndex("to_date"));
                    result.add(new TimelineItem(id, itemTarget, fromDate, toDate));
                }
                while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("HistoryTimeline", "error", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        Log.i("HistoryTimeline", "" + result.size());
        return result;
    }

    public final void deleteMessageHistory(String id) {
        // Deletes a single timeline entry by its _id.
        dbHelper.getWritableDatabase().delete("messageHistoryTimeline", " _id=? ", new String[]{id});
    }

    public final boolean isConfidential(String callerId) {
        Cursor cursor = null;
        int isConfidential = 0;

        try {
            cursor = dbHelper.getReadableDatabase().rawQuery("select is_confide from messages where callerid=?", new String[]{callerId});
            if (cursor.getCount() > 0)
                if (cursor.moveToFirst())
                    isConfidential = cursor.getInt(cursor.getColumnIndex("is_confide"));

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        // Only a stored value of exactly 1 counts as confidential.
        return isConfidential == 1;
    }

    public final int getMessageType(String callerId, boolean isGroup) {
        Cursor cursor = null;
        // -1 is returned when no row matches or the query fails.
        int messageType = -1;
        String table = isGroup ? "group_messages" : "messages";

        try {
            cursor = dbHelper.getReadableDatabase().query(table, null, "callerid=?", new String[]{callerId}, null, null, null);
            if (cursor != null)
                if (cursor.moveToFirst())
                    messageType = cursor.getInt(cursor.getColumnIndex("messagetype"));

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return messageType;
    }

    /**
     * Tables are tried in order: multipartmessages, then messages, then group_messages. The first
     * non-empty from_tag wins, and "" is returned if none has one.
     */
    public final String getFromTag(String callerId) {
        Cursor cursor = null;
        String toTag = "";

        try {
            // find from multipartmessages
            cursor = dbHelper.getReadableDatabase().query("multipartmessages", new String[]{"from_tag"}, "callerid=?", new String[]{callerId}, null, null, null);
            if (cursor != null)
                if (cursor.moveToFirst())
                    toTag = cursor.getString(cursor.getColumnIndex("from_tag"));

            if (TextUtils.isEmpty(toTag)) {
                cursor = dbHelper.getReadableDatabase().query("messages", new String[]{"from_tag"}, "callerid=?", new String[]{callerId}, null, null, null);
                if (cursor != null)
                    if (cursor.moveToFirst())
                        toTag = cursor.getString(cursor.getColumnIndex("from_tag"));
            }
            if (TextUtils.isEmpty(toTag)) {
                cursor = dbHelper.getReadableDatabase().query("group_messages", new String[]{"from_tag"}, "callerid=?", new String[]{callerId}, null, null, null);
                if (cursor != null)
                    if (cursor.moveToFirst())
                        toTag = cursor.getString(cursor.getColumnIndex("from_tag"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return toTag;
    }

    public final void setLastExitTime(long exitTime) {
        try {
            ContentValues cvs = new ContentValues();
            cvs.put("last_exit_time", exitTime);
            // The "1=1" clause writes the same exit time into every row, whatever its target. If
            // the table is empty, nothing is inserted and the call has no effect.
            dbHelper.getWritableDatabase().update("chat_exit_time", cvs, "1=1", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final long getLastExitTime(String target) {

        long lastExitTime = 0;
        Cursor cursor = null;
        try {
            // Reads the time for one target. The result is 0 when no row exists for it or the
            // query fails.
            cursor = dbHelper.getReadableDatabase().query("chat_exit_time", new String[]{"last_exit_time"}, "target=?", new String[]{target}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                lastExitTime = cursor.getLong(cursor.getColumnIndex("last_exit_time"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return lastExitTime;
    }

}
