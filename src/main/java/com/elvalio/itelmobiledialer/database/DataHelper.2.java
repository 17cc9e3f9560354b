/*
 * Stores one-to-one and group chat messages in the local SQLite database and builds the cursors
 * that list and search conversations. The save paths first drop duplicates, delete requests, sent
 * messages with a local edit count, and messages older than the stored deletion time. For shared
 * locations they rewrite the coordinate text with a geocoded address, then write the row with an
 * SQLite replace. Batch saves run each entry through shouldSkipMessage, save it without notifying,
 * and send one change notification on MESSAGES_URI at the end. The context, dbHelper and geocoder
 * fields are read by these methods and must be set before any call.
 */
package com.elvalio.itelmobiledialer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.elvalio.itelmobiledialer.data.AppPrefs;
import com.elvalio.itelmobiledialer.data.CommonData;
import com.elvalio.itelmobiledialer.ims.chatWindow.ChatMessage;
import com.elvalio.itelmobiledialer.ims.chatWindow.group.Group;
import com.elvalio.itelmobiledialer.ims.mimeType.MimeType;
import com.elvalio.itelmobiledialer.ims.mimeType.MimeTypeLabels;
import com.elvalio.itelmobiledialer.util.ToastUtil;
import com.elvalio.itelmobiledialer.xdatabase.GroupDatabase;
import com.elvalio.itelmobiledialer.xdatabase.GroupMessageDatabase;
import com.elvalio.itelmobiledialer.xdatabase.GroupMessageEligibilityDatabase;
import com.elvalio.itelmobiledialer.xdatabase.MessageDatabase;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the database helper, context and geocoder that every query and save below reads.
 */
public class DataHelper {

    /**
     * Both the one-to-one and the group save paths send their change notifications on this same
     * URI, so one observer sees both kinds of writes.
     */
    public static final Uri MESSAGES_URI = Uri
            .parse("content://com.countrycom.bubbletone/messages");
    public final static Uri contactsUri = Uri
            .parse("content://com.countrycom.bubbletone/contacts");

    public static final Uri BLOCK_URI = Uri
            .parse("content://com.countrycom.bubbletone/block");
    private static DataHelper instance = null;
    /**
     * Incremented each time shouldSkipMessage finds a local copy; it only feeds the debug log
     * text.
     */
    int localMessageCount = 0;
    public Context context;
    public DialerDatabaseHelper dbHelper;
    /**
     * Used only by resolveLocationText to turn coordinates into an address line.
     */
    Geocoder geocoder;


    /**
     * Starts with AND, so it must follow an existing WHERE condition. Because the save methods
     * write message.version into is_im_ready_for_view, only rows saved with version 1 appear in
     * the conversation list and search results.
     */
    String imReadyFilter = " AND is_im_ready_for_view=1 ";

    /**
     * Reads the creator column of the first group_table row for the group. It returns 1 both when
     * no row matches and when the query throws, so 1 is also the fallback value.
     */
    public final int getGroupCreator(String groupId) {
        int count = 0;
        Cursor cur = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // String.valueOf on a null groupId yields the text "null", so the query then matches
            // that literal instead of throwing.
            cur = db.rawQuery("SELECT creator FROM group_table where groupid = ?",
                    new String[] { String.valueOf(groupId) });
        } catch (Exception e) {
            e.printStackTrace();
            return 1;

        }
        if (cur != null)
            count = cur.getCount();
        // Positions the cursor so getInt(0) reads the first row; with zero rows the move fails and
        // the branch below only closes the cursor.
        cur.moveToFirst();
        if (count == 0) {
            cur.close();
            return 1;
        } else {
            int creator = cur.getInt(0);
            cur.close();
            return creator;
        }
    }

    /**
     * Same pattern as getGroupCreator, but reads the member column and falls back to 0 on no row
     * or on a query error.
     */
    public final int getGroupMemberCount(String groupId) {
        int count = 0;
        Cursor cur = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cur = db.rawQuery("SELECT member FROM group_table where groupid = ?",
                    new String[] { String.valueOf(groupId) });
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        if (cur != null)
            count = cur.getCount();
        cur.moveToFirst();
        if (count == 0) {
            cur.close();
            return 0;
        } else {
            int member = cur.getInt(0);
            cur.close();
            return member;
        }
    }

    /**
     * Counts the hidden_messages rows for this number; 0 covers both "not hidden" and a failed
     * query, and any other count is returned unchanged.
     */
    public final int countHiddenMessages(String number) {
        Cursor cur = null;
        int count = 0;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cur = db.rawQuery("SELECT number FROM hidden_messages where number = ?",
                    new String[] { String.valueOf(number) });
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        if (cur != null)
            count = cur.getCount();
        cur.moveToFirst();
        cur.close();
        if (count == 0) {

            return 0;
        } else {
            return count;
        }

    }

    /**
     * Returns the number column of the first matching group row split on ";". For example,
     * "111;222" gives ["111", "222"], and an empty stored value gives a one-element array holding
     * "". It returns null when no row matches or the query fails.
     */
    public final String[] getGroupNumbers(String groupId) {
        Cursor cur = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cur = db.rawQuery("SELECT number FROM group_table where groupid = ?",
                    new String[] { String.valueOf(groupId) });
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        String[] numbers = null;
        if (cur != null && cur.moveToFirst()) {
            numbers = cur.getString(0).split(";");
        }
        if (cur != null)
            cur.close();
        return numbers;
    }


    /**
     * Treats a message as present only when date, number and content all match exactly. The long
     * time is concatenated into the SQL, while number and content are bound. A query error yields
     * false.
     */
    public final boolean messageExists(long time, String number, String message) {
        Cursor cur = null;
        boolean exists = false;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            cur = db.query("messages", new String[] { "_id" }, "date = "
                    + time + " and number = ? and messagecontent = ?", new String[] { number, message }, null, null,
                    null);
            if (cur.getCount() > 0) {
                exists = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return exists;
    }

    // Replaces the coordinates of a location body with coordinates and address
    private String resolveLocationText(String messageContent) {
        // Example: "location:{{23.5, 90.4}}" loses its prefix and every "}}", leaving "23.5,
        // 90.4". Splitting on "," and trimming gives 23.5 and 90.4. With fewer than two parts, or
        // a parse error, the affected coordinates stay 0.0 and the geocoder is still queried.
        double lattitude = 0.0;
        double longitude = 0.0;
        String lctnBody = messageContent.replace("location:{{", "");
        String lctnBody2 = lctnBody.replace("}}", "");
        String latlong = lctnBody2;
        String[] latlongArr = latlong.split(",");

        try {
            if (latlongArr.length >= 2) {
                lattitude = Double.parseDouble(latlongArr[0].trim());
                longitude = Double.parseDouble(latlongArr[1].trim());
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        // Produces "location:{{lat,long,addressLine}}" only when the geocoder returns at least one
        // result with a first address line. Empty results, a null line or an IOException return
        // the input unchanged. Only the first two comma parts are parsed, so an input that already
        // carries an address is resolved again.
        List<Address> addresses;
        try {
            addresses = geocoder.getFromLocation(lattitude, longitude, 1);
            if (addresses.size() > 0) {
                String address = addresses.get(0).getAddressLine(0);
                String city = addresses.get(0).getLocality();
                String subCity = addresses.get(0).getSubLocality();
                String area = addresses.get(0).getSubAdminArea();
                String state = addresses.get(0).getAdminArea();
                String country = addresses.get(0).getCountryName();

                if( address != null) {
                    return ("location:{{"
                            + lattitude
                            + ","
                            + longitude
                            + "," + address + "}}");
                } else {
                    return messageContent;
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return messageContent;
    }

    /**
     * Applies its guards in order before writing. Along the way it changes the caller's object:
     * editCount goes from -2 to 0, and a zero lastUpdateTime is set to time.
     */
    public final void saveMessage(MessageEntry message, boolean notifyObservers) {
        if (hasMessage(message)) {
            return;
        }
        if (message.editCount == -1)
            return;// never store request delete as new message
        if (message.type == 0 && message.editCount == -2) // a sent message with a local edit count is not stored
            return;

        // check if its a message that deleted before
        if (message.time < MessageDatabase.DeletedTimeStore.getDeletedTime(message.number, message.isEncrypted)) {

            return;
        }
        // Sent messages with -2 returned earlier, so only non-sent messages reach this line; they
        // are stored as edit count 0.
        if (message.editCount == -2)
            message.editCount = 0;

        long rowNo = -1;

        StringBuilder newMessageType = new StringBuilder();

        try {
            long startTime = System.currentTimeMillis();
            String messagecontent = message.content;

            // resolve the address of a shared location
            if (messagecontent.startsWith("location:{{") && messagecontent.endsWith("}}")) {
                messagecontent = resolveLocationText(messagecontent);
            }

            // Keeps original_timestamp from being 0 when the entry carries no update time.
            if (message.lastUpdateTime == 0)
                message.lastUpdateTime = message.time;

            ContentValues cv = new ContentValues();

            cv.put("number", message.number);
            cv.put("notification", message.status);
            Log.e("printing database entry ", messagecontent);
            cv.put("messagecontent", messagecontent);
            cv.put("messagetype", message.type);
            cv.put("deliverystatus", message.deliveryStatus);
            cv.put("editcount", message.editCount);
            cv.put("broadcast_id", message.broadcastId);

            // Stores an empty string rather than null when there is no file path.
            if (TextUtils.isEmpty(message.filePath) == false)
                cv.put("file_path", message.filePath);
            else
                cv.put("file_path", "");

            cv.put("query_id", message.queryId);
            cv.put("send_original_timestamp_flag",
                    message.sendOriginalTimestampFlag);

            cv.put("original_timestamp", message.lastUpdateTime);
            cv.put("futuresendtime", message.futureSendTime);
            cv.put("is_encrypted", message.isEncrypted);
            cv.put("is_decrypted", message.isDecrypted);
            cv.put("long_message", message.subject);

            cv.put("is_im_ready_for_view", message.version);
            cv.put("date", message.time);

            cv.put("true_timestamp", message.time);
            // Example: time 1,000,000 with an adjustment of 5,000 stores 995,000 in received. The
            // date and true_timestamp columns keep the unadjusted 1,000,000.
            long typeUtcTime = message.time - AppPrefs.getTimeAdjustment();
            cv.put("received", typeUtcTime);
            cv.put("callerid", message.callerId);
            cv.put("burn_time", message.burnTimeInSec);
            cv.put("is_confide", message.isConfide ? 1 : 0);
            cv.put("ocid", message.ocid);
            cv.put("qcid", message.qcid);
            cv.put("quote_preview_content", message.quoteData);
            cv.put("quote_from_user", message.quoteFromUser);
            cv.put("quote_file_path", message.quoteMessageFilePath);
            cv.put("quote_mime_type",
                    MimeTypeLabels.getMimeType(message.quoteData).toString());
            // String.matches must cover the whole content, and the class is repeated with *. So
            // the flag is 1 only when every character is in the listed set, and an empty content
            // also gives 1.
            cv.put("is_emo_only",
                    messagecontent.matches(
                            "([\\u20a0-\\u32ff\\ud83c\\udc00-\\ud83d\\udeff\\udbb9\\udce5-\\udbb9\\udcee\\uDD13\\uD83E\\uDD11\\uD83E\\uDD17\\uD83E\\uDD12\\uD83E\\uDD15\\uD83E\\uDD14\\uD83E\\uDD16\\uD83E\\uDD13]*)") ? 1 : 0);
            // Derived from the possibly rewritten location text, not from message.content.
            cv.put("mime_type",
                    MimeTypeLabels.getMimeType(messagecontent).toString());
            // When fromTag is empty the column is left out. A replace that overwrites an existing
            // row then stores the column default rather than the old tag.
            if (TextUtils.isEmpty(message.fromTag) == false) {
                cv.put("from_tag", message.fromTag);
            }
            cv.put("confide_file_name", message.confideFileName);

            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // SQLite replace returns the new row id, or -1 on failure. Observers are notified only
            // for a written row, and only when the caller asked for it.
            rowNo = db.replace("messages", null, cv);
            if (rowNo >= 0 && notifyObservers)
                context.getContentResolver().notifyChange(MESSAGES_URI, null);

        } catch (Exception e) {
            // Exceptions are printed and swallowed, so the caller gets no signal that the save
            // failed.
            e.printStackTrace();
        }
    }


    /**
     * Each entry is saved with notifications off. When isObservable is true, one notification
     * follows the whole batch, even if every entry was skipped.
     */
    public final void saveMessages(ArrayList<MessageEntry> messageEntries, boolean isObservable) {
        for (MessageEntry entry : messageEntries) {
            if (!shouldSkipMessage(entry)) {
                saveMessage(entry, false);
            } else {
                Log.d("localMessage", "createHistoryFetchingMessageLog: skipped");
            }
        }
        if (isObservable) {
            context.getContentResolver().notifyChange(MESSAGES_URI, null);
        }
    }

    /**
     * Returns true when the entry must not be inserted as a new row. Example for the first check:
     * time 1,000,000 ms with a 30-second burn expires at 1,030,000, so at now = 1,040,000 the
     * entry is skipped.
     */
    private boolean shouldSkipMessage(MessageEntry message) {

        if (message.burnTimeInSec > 0 && (message.time + (message.burnTimeInSec * 1000L)) < System.currentTimeMillis()) {
            return true;
        }

        // A future send time beyond now plus the time adjustment skips only non-sent messages; a
        // scheduled sent message (type 0) still goes on.
        if (message.futureSendTime > System.currentTimeMillis() + AppPrefs.getTimeAdjustment()) {
            if (message.type != 0) {
                return true;
            }
        }

        // Looks up an existing local message by caller id in the group or the one-to-one store.
        // The first row, if any, becomes the ChatMessage compared below.
        Cursor cursor;
        ChatMessage localMessage = null;
        if (message.isGroup) {
            cursor = ((GroupMessageDatabase.GroupMessageQuery) null).queryMessagesByCaller(message.callerId);
        } else {
            cursor = ((MessageDatabase.MessageQuery) null).getMessagesByCaller(message.callerId);
        }
        if (cursor != null && cursor.moveToFirst()) {
            localMessage = new ChatMessage(cursor);
        }
        if (cursor != null)
            cursor.close();

        // Any local copy leads to a skip; the branches only choose a side effect. A Deleted local
        // copy gets nothing. An incoming delete request over a non-deleted copy clears its
        // content. Otherwise, if the incoming edit count is at least the local one and the
        // delivery status differs, the status is copied; content is never replaced here.
        if (localMessage != null) {
            Log.d("localMessage", "defineSkipAndUpdateStatusIfNeeded: localMessage found " + (localMessageCount++));
            if(localMessage.mimeType == MimeType.Deleted) {
                return true;
            } else if (message.editCount == -1 && localMessage.editCount != -1) {
                if (message.isGroup) {
                    GroupMessageDatabase.GroupMessageUpdater.clearMessageContent(localMessage.callerId);
                } else {
                    MessageDatabase.MessageUpdater.clearMessageContent(localMessage.callerId);
                }
                return true;
            } else if (message.editCount >= localMessage.editCount) {
                if (message.deliveryStatus != localMessage.deliveryStatus) {
                    if (message.isGroup) {
                        GroupMessageDatabase.GroupMessageUpdater.updateDeliveryStatus(localMessage.callerId, message.deliveryStatus);
                    } else {
                        MessageDatabase.MessageUpdater.updateDeliveryStatus(localMessage.callerId, message.deliveryStatus);
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Mirrors saveMessage for group_messages, with the same guard order. Existence is checked by
     * groupMessageExists, and the deletion time is looked up by groupId instead of number.
     */
    public final void saveGroupMessage(MessageEntry message, boolean notifyObservers) {
        // check if message exist before
        if (groupMessageExists(message))
            return;
        if (message.editCount == -1)
            return;// never store request delete as new message
        if (message.type == 0 && message.editCount == -2) // a sent message with a local edit count is not stored
            return;
        // check if its a message that deleted before
        if (message.time < MessageDatabase.DeletedTimeStore.getDeletedTime(message.groupId, message.isEncrypted)) {
            return;
        }
        if (message.editCount == -2)
            message.editCount = 0;
        long rowNo = -1;

        StringBuilder newMessageType = new StringBuilder();

        try {
            long startTime = System.currentTimeMillis();
            String messagecontent = message.content;

            // resolve the address of a shared location
            if (messagecontent.startsWith("location:{{") && messagecontent.endsWith("}}")) {
                messagecontent = resolveLocationText(messagecontent);
            }
            if (message.lastUpdateTime == 0)
                message.lastUpdateTime = message.time;
            ContentValues cv = new ContentValues();
            cv.put("number", message.number);
            // Sent messages (type 0) always store notification 0, so they never add to the unread
            // sum in getConversations.
            cv.put(
                    "notification",
                    message.type == 0 ? 0
                            : message.status);
            cv.put("messagecontent", messagecontent);
            cv.put("messagetype", message.type);
            cv.put("groupid", message.groupId);
            cv.put("deliverystatus", message.deliveryStatus);
            cv.put("editcount", message.editCount);
            cv.put("broadcast_id", message.broadcastId);
            if (TextUtils.isEmpty(message.filePath) == false)
                cv.put("file_path", message.filePath);
            else
                cv.put("file_path", "");
            cv.put("send_original_timestamp_flag",
                    message.sendOriginalTimestampFlag);

            cv.put("original_timestamp", message.lastUpdateTime);
            cv.put("futuresendtime", message.futureSendTime);
            cv.put("is_encrypted", message.isEncrypted);
            cv.put("is_decrypted", message.isDecrypted);

            cv.put("date", message.time);
            cv.put("true_timestamp", message.time);
            long typeUtcTime = message.time - AppPrefs.getTimeAdjustment();
            cv.put("received", typeUtcTime);
            cv.put("callerid", message.callerId);
            cv.put("burn_time", message.burnTimeInSec);
            cv.put("ocid", message.ocid);
            cv.put("qcid", message.qcid);
            cv.put("quote_preview_content", message.quoteData);
            cv.put("quote_from_user", message.quoteFromUser);
            cv.put("quote_file_path", message.quoteMessageFilePath);
            cv.put("quote_mime_type",
                    MimeTypeLabels.getMimeType(message.quoteData).toString());
            cv.put("long_message", message.subject);
            cv.put("is_im_ready_for_view", message.version);
            // Unlike saveMessage, the emoji flag and mime_type below are computed from the
            // original message.content. For a location message they use the coordinate text, not
            // the rewritten address text.
            cv.put("is_emo_only",
                    message.content.matches("([\\u20a0-\\u32ff\\ud83c\\udc00-\\ud83d\\udeff\\udbb9\\udce5-\\udbb9\\udcee\\uDD13\\uD83E\\uDD11\\uD83E\\uDD17\\uD83E\\uDD12\\uD83E\\uDD15\\uD83E\\uDD14\\uD83E\\uDD16\\uD83E\\uDD13]*)") ? 1 : 0);
            cv.put("is_confide", message.isConfide ? 1 : 0);
            if (TextUtils.isEmpty(message.fromTag) == false) {
                cv.put("from_tag", message.fromTag);
            }
            cv.put("confide_file_name", message.confideFileName);
            cv.put("mime_type", MimeTypeLabels.getMimeType(message.content).toString());

            SQLiteDatabase db = dbHelper.getWritableDatabase();
            rowNo = db.replace("group_messages", null, cv);
            // A sent message registers an eligibility row sized by the member count excluding the
            // sender. The count comes from the CommonData cache when it has the group, otherwise
            // from the group row. This step runs after the replace, whatever its result.
            if (message.type == 0) {
                int memberCount;
                if (CommonData.groupMemberCounts.containsKey(message.groupId)) {
                    memberCount = CommonData.groupMemberCounts.get(message.groupId);
                } else {
                    Cursor groupCursor = GroupDatabase.GroupQuery.queryGroupById(message.groupId);
                    Group group = null;
                    if (groupCursor != null && groupCursor.moveToFirst()) {
                        group = new Group(groupCursor);
                    }
                    if (groupCursor != null)
                        groupCursor.close();
                    memberCount = group.memberCountButMe;
                }
                long affectedRows = GroupMessageEligibilityDatabase.GroupMessageEligibilityWriter.insertEligibility(message.groupId, message.callerId, memberCount);
                ToastUtil.logDebug("affectedRows = " + affectedRows);
            } else {
                ToastUtil.logDebug("received");
            }


            // As in saveMessage, observers are notified only for a written row and only when
            // requested.
            if (rowNo >= 0 && notifyObservers)
                context.getContentResolver().notifyChange(MESSAGES_URI, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * All five of callerid, number, groupid, editcount and content must match. So a message whose
     * caller id matches but whose edit count is higher is not treated as existing, and it gets
     * stored. The integer edit count is concatenated into the SQL; the other values are bound.
     */
    private boolean groupMessageExists(MessageEntry message) {
        Cursor cur = null;
        boolean exists = false;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cur = db.query("group_messages", new String[] { "_id" },
                    "callerid =? and number =? and "
                            + "groupid =?"
                            + " and editcount =" + message.editCount + " and messagecontent =?",
                    new String[] { String.valueOf(message.callerId), String.valueOf(message.number),
                            String.valueOf(message.groupId), message.content }, null, null, null);

            if (cur.getCount() > 0) {
                exists = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return exists;
    }

    /**
     * Same batch flow as saveMessages, but each surviving entry goes through saveGroupMessage.
     */
    public final void saveGroupMessages(ArrayList<MessageEntry> entries, boolean isObservable) {

        for (MessageEntry entry : entries) {
            if (!shouldSkipMessage(entry)) {
                saveGroupMessage(entry, false);
            } else {
                Log.d("localMessage", "createHistoryFetchingMessageLog: skipped");
            }
        }
        if (isObservable) {
            context.getContentResolver().notifyChange(MESSAGES_URI, null);
        }
    }

    /**
     * Builds one row per conversation. The first SELECT gives the latest one-to-one message per
     * number and encryption flag; the second gives the latest group message per group, with the
     * name taken from group_table. UNION matches columns by position, so both SELECT lists must
     * keep the same order. That is why the one-to-one side fills groupid and name with null.
     * Unread is the sum of the notification column. On error the method returns null; otherwise
     * the caller owns the cursor and must close it.
     */
    public final Cursor getConversations() {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Hidden one-to-one threads are excluded only when the hidden row has the same
            // is_encrypted value. For example, a number hidden as encrypted still shows its
            // unencrypted thread. Groups are excluded by any hidden row with is_group_chat = 1.
            String query = "SELECT ocid, mime_type, is_confide" +
                    ", Max(_id) as _id, key_thread_id, "
                    + "null as groupid, "
                    + "number, sum(notification) as unread, "
                    + "messagecontent, is_encrypted, messagetype, deliverystatus, null as name,"
                    + " broadcast_id, Max(date) as date FROM messages WHERE number NOT IN (SELECT number FROM hidden_messages WHERE messages.is_encrypted" +
                    " = hidden_messages.is_encrypted) " + imReadyFilter + " GROUP BY number,is_encrypted HAVING " +
                    "messages.date = max(messages.date)"
                    + " UNION "
                    + "SELECT ocid, mime_type, is_confide" +
                    ", Max(_id) as _id, key_thread_id, "
                    + "group_messages.groupid"
                    + " as groupid, "
                    + "group_messages.number as number, sum(notification) as unread, "
                    + "messagecontent, is_encrypted_group as is_encrypted, "
                    + "messagetype, deliverystatus, groupname as name, broadcast_id,"
                    + " Max(date) as date FROM group_messages LEFT JOIN  group_table "
                    + "ON group_messages.groupid = group_table.groupid WHERE group_messages.groupid NOT IN (SELECT groupid FROM hidden_messages WHERE " +
                    "is_group_chat = 1) " + imReadyFilter + " GROUP BY group_messages.groupid HAVING group_messages.date = max(group_messages.date) ORDER BY date DESC";
            cursor = db.rawQuery(
                    query, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    public final Cursor searchConversations(String searchString, boolean isReadStatus) {
        // When isReadStatus is false, hidden threads are filtered out inside the subqueries. When
        // it is true, that filter is dropped and the OR clauses below add hidden threads to the
        // results.
        String andIsReadStatus = isReadStatus ? "" : " WHERE messages.number NOT IN (SELECT number FROM hidden_messages WHERE messages.is_encrypted =" +
                " hidden_messages.is_encrypted)";
        // Appended after imReadyFilter inside the outer parentheses. Because AND binds tighter
        // than OR, a hidden number matches whatever the search text or ready flag is.
        String singleMsgIsReadStatus = isReadStatus ? " OR number IN (SELECT number FROM hidden_messages)" :
                "";
        String groupMsgIsReadStatus = isReadStatus ? "" : " WHERE group_messages.groupid NOT IN (SELECT groupid" +
                " FROM hidden_messages WHERE is_group_chat = 1)";
        String groupMsgUnionDistinct = isReadStatus ? " OR groupid IN (SELECT groupid FROM hidden_messages WHERE is_group_chat = 1)" : "";
        // The search text is wrapped in % and bound six times. Its own % and _ characters still
        // act as LIKE wildcards because they are not escaped.
        String likePattern = "%" + searchString + "%";
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // The one-to-one side joins contacts on processed_number so the contact name can be
            // searched. The pattern is matched against name, content and number there, and against
            // number, content and group name on the group side. Results are ordered newest first,
            // and the method returns null on error.
            cursor = db.rawQuery(
                    "SELECT ocid, mime_type, is_confide" +
                            ", Max(_id) as _id, key_thread_id, null as groupid, "
                            + "number,sum(notification) as unread, "
                            + "messagecontent, is_encrypted, messagetype, deliverystatus,"
                            + "name, broadcast_id, Max(date) as date FROM (SELECT * FROM messages LEFT JOIN contacts ON messages.number=contacts.processed_number"
                            + andIsReadStatus
                            + ") WHERE ( ( name like ?"
                            + " OR messagecontent like ?"
                            + " OR number like ? )"
                            + imReadyFilter + singleMsgIsReadStatus + ") GROUP BY number,is_encrypted HAVING date =" +
                            " max(date) UNION SELECT ocid, mime_type, is_confide" +
                            ", Max(_id) as _id, key_thread_id, "
                            + "groupid, number,sum(notification) as unread ,messagecontent,"
                            + " is_encrypted_group as is_encrypted, messagetype, deliverystatus,"
                            + "groupname as name, broadcast_id, Max(date) as date FROM ( SELECT * from group_messages " +
                            "LEFT JOIN  group_table ON group_messages.groupid = group_table.groupid"
                            + groupMsgIsReadStatus +
                            " ) WHERE ( ( " +
                            "number like ?"
                            + " OR messagecontent like ?"
                            + " OR name like ? )" + imReadyFilter + groupMsgUnionDistinct + ") GROUP BY " +
                            "groupid HAVING date = max(date) "
                            + " ORDER BY date DESC",
                    new String[] { likePattern, likePattern, likePattern, likePattern, likePattern, likePattern });

        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }
}
