package com.elvalio.itelmobiledialer.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.data.AppPrefs;
import com.elvalio.itelmobiledialer.data.CommonData;
import com.elvalio.itelmobiledialer.e2eencryption.ContactKeys;
import com.elvalio.itelmobiledialer.ims.a.PendingItem;
import com.elvalio.itelmobiledialer.ims.chatWindow.ChatMessage;
import com.elvalio.itelmobiledialer.ims.chatWindow.group.Group;
import com.elvalio.itelmobiledialer.ims.mimeType.MimeType;
import com.elvalio.itelmobiledialer.ims.mimeType.MimeTypeLabels;
import com.elvalio.itelmobiledialer.ims.retry.BurnTimerCreator;
import com.elvalio.itelmobiledialer.service.FileRetryManager;
import com.elvalio.itelmobiledialer.service.history.TimelineItem;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.AppReset;
import com.elvalio.itelmobiledialer.util.ConfigUtil;
import com.elvalio.itelmobiledialer.util.MessageUtil;
import com.elvalio.itelmobiledialer.util.ToastUtil;
import com.elvalio.itelmobiledialer.xdatabase.DialerDatabase;
import com.elvalio.itelmobiledialer.xdatabase.GroupDatabase;
import com.elvalio.itelmobiledialer.xdatabase.GroupMessageDatabase;
import com.elvalio.itelmobiledialer.xdatabase.GroupMessageEligibilityDatabase;
import com.elvalio.itelmobiledialer.xdatabase.MessageDatabase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class DataHelper {
    /**
     * Notified by insertCallLog and deleteLogEntries after they change the log table.
     */
    public static final Uri logUri = Uri.parse("content://com.countrycom.bubbletone/log");
    /**
     * Notified only by updateDeliveryStatus, together with MESSAGES_URI, after a delivery status
     * write.
     */
    public static final Uri smsLogUri = Uri.parse("content://com.countrycom.bubbletone/sms_log");
    /**
     * The Uri to query the subscriber data.
     **/
    public static final Uri subscriberUri = Uri.parse("content://com.countrycom.bubbletone/subscriber");
    /**
     * The Uri to query the message data.
     * Content URI notified after message rows change, so observers reload.
     * Notified after message writes so that registered observers refresh.
     */
    public static final Uri MESSAGES_URI = Uri.parse("content://com.countrycom.bubbletone/messages");
    public static final Uri topupLogUri = Uri.parse("content://com.countrycom.bubbletone/topuplog");
    public static final Uri mobileMoneyLogUri = Uri.parse("content://com.countrycom.bubbletone/mobilemoneylog");
    /**
     * Notified by the block-list writers (addBlockContact, deleteBlockContact, addBlockedNumbers,
     * deleteBlockNotIn) together with BLOCK_URI.
     */
    public static final Uri contactsUri = Uri.parse("content://com.countrycom.bubbletone/contacts");
    /**
     * Notified by createGroup, insertMessage and updateGroupName, each alongside MESSAGES_URI.
     */
    public static final Uri groupsUri = Uri.parse("content://com.countrycom.bubbletone/groups");
    public static final Uri burnMessageInfoUri = Uri.parse("content://com.countrycom.bubbletone/burn_message_info");
    /**
     * Notified after rows are added to or removed from the block table.
     */
    public static final Uri BLOCK_URI = Uri.parse("content://com.countrycom.bubbletone/block");
    /**
     * Shared instance: close sets it to null so the next getter builds a new one, and
     * resetInstance replaces it outright.
     */
    private static DataHelper instance = null;
    /**
     * Only shouldSkipMessage increments this, and only to number its debug log lines when a local
     * copy is found.
     */
    int localMessageCount = 0;
    /**
     * Starts with AND, so it can only be appended after an existing WHERE condition. Only rows
     * flagged 1 in is_im_ready_for_view are listed.
     * Starts with AND, so it can only follow an existing condition. The surrounding spaces keep it
     * from fusing with the SQL it is joined to.
     * Starts with " AND " so it can be appended directly after another condition.
     */
    String imReadyFilter = " AND is_im_ready_for_view=1 ";
    /**
     * Application context, set by the constructor; it stays null when the constructor was given a
     * null context.
     */
    public Context context;
    /**
     * Owner of the mobiledialer.db file; the queries and writes in this class go through it.
     */
    public DialerDatabaseHelper dbHelper;
    /**
     * Used only by resolveLocationText, with the device's default locale, to turn coordinates into
     * an address line.
     */
    Geocoder geocoder;

    private DataHelper(Context context) {
        // With a null context the constructor returns at once, leaving context, dbHelper and
        // geocoder all null.
        if (context == null) {
            return;
        }
        this.context = context.getApplicationContext();
        // Builds the app's databases directory path from the package name and creates it when
        // absent; the log line records whether mkdirs returned true.
        File file = new File("/data/data/" + this.context.getPackageName() + "/databases");
        if (!file.exists()) {
            Log.e("DataHelper", "Directory not found creating directory: " + file.getAbsolutePath() + " " + file.mkdirs());
        }
        // The helper receives the context passed in, while the fields keep its application
        // context.
        this.dbHelper = new DialerDatabaseHelper(context, "mobiledialer.db");
        this.geocoder = new Geocoder(this.context, Locale.getDefault());
        // The xdatabase stores work on the same file; they open with the first DataHelper.
        DialerDatabase.init(this.context);
    }

    /**
     * Closes the open helper and drops the shared instance, so the next getInstance or
     * getDefaultInstance call constructs a fresh DataHelper and helper.
     */
    public final void close() {
        if (this.dbHelper != null) {
            this.dbHelper.close();
        }
        instance = null;
    }

    /**
     * Double-checked creation: the context matters only on the call that actually creates the
     * instance; later calls return the existing object and ignore their argument.
     */
    public static DataHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (DataHelper.class) {
                if (instance == null) {
                    instance = new DataHelper(context);
                }
            }
        }
        return instance;
    }

    /**
     * Same creation path as getInstance, but takes the application context from AppContextHolder,
     * for callers that hold no Context.
     */
    public static DataHelper getDefaultInstance() {
        if (instance == null) {
            synchronized (DataHelper.class) {
                if (instance == null) {
                    instance = new DataHelper(AppContextHolder.getInstance().appContext);
                }
            }
        }
        return instance;
    }

    /**
     * Unlike the two getters, this constructs a new DataHelper even when one already exists and
     * makes it the shared instance; the old object is not closed here.
     */
    public static synchronized DataHelper resetInstance(Context context) {
        synchronized (DataHelper.class) {
            DataHelper dataHelper = new DataHelper(context);
            instance = dataHelper;
            return dataHelper;
        }
    }

    /**
     * Writes one call-log row, notifies logUri, and for type 2 adds a missed-call chat entry. If
     * anything throws, the rest of the steps, including the notification and the chat entry, are
     * skipped and the exception is only printed.
     */
    public final void insertCallLog(SubscriberEntry subscriberEntry) {
        try {
            ContentValues contentValues = new ContentValues();

            contentValues.put("native_call_id", subscriberEntry.nativeCallId);
            contentValues.put("number", subscriberEntry.number);
            contentValues.put("type", subscriberEntry.type);
            // date, duration and callType are boxed as Long and the rate as Double so
            // ContentValues picks the matching column types.
            contentValues.put("date", Long.valueOf(subscriberEntry.date));
            contentValues.put("duration", Long.valueOf(subscriberEntry.duration));
            contentValues.put("calltype", Long.valueOf(subscriberEntry.callType));
            contentValues.put("callRate", Double.valueOf(subscriberEntry.rate));
            // The boolean is stored as 1 or 0.
            contentValues.put("is_video_call", subscriberEntry.isVideoCall ? 1 : 0);

            // groupid is written only when groupId is non-null, and the file path only when
            // recordingPath is non-empty. Otherwise those columns keep their defaults.
            if (subscriberEntry.groupId != null) {
                contentValues.put("groupid", subscriberEntry.groupId);
            }
            if (subscriberEntry.recordingPath != null && subscriberEntry.recordingPath.length() > 0) {
                contentValues.put("call_recorded_file_path", subscriberEntry.recordingPath);
            }
            // The row id returned by insert is not checked, so the notification fires even when
            // the insert reports -1.
            this.dbHelper.getWritableDatabase().insert("log", null, contentValues);
            this.context.getContentResolver().notifyChange(logUri, null);
            // type 2 is a missed call; it also gets a chat entry
            if (subscriberEntry.type == 2) {
                insertMissedCallMessage(subscriberEntry);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns one row per distinct (groupid, is_encrypted) pair in group_messages, so a group
     * holding rows with both flag values appears twice. Null when the query throws; the caller
     * closes the cursor.
     */
    public final Cursor getDistinctGroups() {
        Cursor cursor = null;
        try {
            cursor = this.dbHelper.getWritableDatabase().rawQuery("Select distinct groupid, is_encrypted from group_messages", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Turns an outgoing Conversation into a MessageEntry of type 3 and stores it. Content holding
     * a comma in the number goes to saveGroupMessage with the comma list as number, the rest to
     * saveMessage; both paths notify observers.
     */
    public final void saveMessage(Conversation conversation) {
        MessageEntry messageEntry = new MessageEntry();
        SharedPreferences sharedPreferences = this.context.getSharedPreferences("DialerPref", Context.MODE_PRIVATE);
        String username = sharedPreferences.getString("username", "");
        // Strips the user's own name followed by a newline from the content, e.g. username "1234"
        // turns "1234\nhi" into "hi". With no stored username the search text is just "\n", so
        // every newline in the content is removed.
        conversation.content = conversation.content.replace(username + "\n", "");
        // several comma-separated recipients make it a group message
        if (conversation.number != null && conversation.number.contains(",")) {
            messageEntry.callerId = conversation.callerId;
            // sendStatus 0 gives deliveryStatus 404, any other value gives 100; the same mapping
            // is repeated in the one-to-one branch below.
            if (conversation.sendStatus == 0) {
                messageEntry.deliveryStatus = 404;
            } else {
                messageEntry.deliveryStatus = 100;
            }
            messageEntry.groupId = conversation.groupId;
            // The stored time is the current clock, not any time carried by the conversation.
            messageEntry.time = System.currentTimeMillis();
            messageEntry.type = 3;
            messageEntry.status = 0;
            messageEntry.content = conversation.content;
            messageEntry.queryId = conversation.queryId;
            messageEntry.futureSendTime = conversation.futureSendTime;
            messageEntry.number = conversation.number;
            // Only the group path sets groupId.
            saveGroupMessage(messageEntry, true);
            return;
        }
        messageEntry.callerId = conversation.callerId;
        if (conversation.sendStatus == 0) {
            messageEntry.deliveryStatus = 404;
        } else {
            messageEntry.deliveryStatus = 100;
        }
        messageEntry.number = conversation.number;
        messageEntry.time = System.currentTimeMillis();
        messageEntry.type = 3;
        messageEntry.status = 0;
        messageEntry.content = conversation.content;
        messageEntry.queryId = conversation.queryId;
        messageEntry.futureSendTime = conversation.futureSendTime;
        Log.e(" sms query id", " " + conversation.queryId + "  " + conversation.futureSendTime);
        // saveMessage(MessageEntry, true) still applies its duplicate, delete-request and
        // deleted-time checks, so this call may store nothing.
        saveMessage(messageEntry, true);
    }

    /**
     * Maps a result code to a stored status for every messages row with this callerid: 2 gives
     * 100, 0 gives 404, 1 gives 200, and any other code also gives 100. Codes 0 and 1 also clear
     * futuresendtime; e.g. statusCode 1 stores deliverystatus 200 and futuresendtime 0.
     */
    public final void updateDeliveryStatus(String callerId, int statusCode) {
        Log.e(" fut update", " " + callerId + "  " + statusCode);
        int deliveryStatus = 100;
        try {
            ContentValues contentValues = new ContentValues();
            if (statusCode == 2) {
                deliveryStatus = 100;
            } else if (statusCode == 0) {
                deliveryStatus = 404;
                contentValues.put("futuresendtime", 0);
            } else if (statusCode == 1) {
                deliveryStatus = 200;
                contentValues.put("futuresendtime", 0);
            }
            contentValues.put("deliverystatus", deliveryStatus);
            this.dbHelper.getWritableDatabase().update("messages", contentValues, "callerid=?", new String[]{callerId});
            // Both smsLogUri and MESSAGES_URI are notified, even when the update matched no row.
            this.context.getContentResolver().notifyChange(smsLogUri, null);
            this.context.getContentResolver().notifyChange(MESSAGES_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites an edited message. A non-empty groupId selects group_messages, otherwise messages,
     * and rows are matched by query_id rather than callerid. The delivery status is reset to 100
     * and the given edit count stored.
     */
    public final void updateMessage(Conversation conversation, int editCount) {
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("messagecontent", conversation.content);
            contentValues.put("deliverystatus", (short) 100);
            contentValues.put("editcount", editCount);
            contentValues.put("query_id", conversation.queryId);
            contentValues.put("futuresendtime", Long.valueOf(conversation.futureSendTime));
            SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
            // query_id is converted to its string form for the bind argument.
            String[] whereArgs = new String[]{String.valueOf(conversation.queryId)};
            if (conversation.groupId != null && conversation.groupId.length() > 0) {
                writableDatabase.update("group_messages", contentValues, "query_id=?", whereArgs);
            } else {
                writableDatabase.update("messages", contentValues, "query_id=?", whereArgs);
            }
            this.context.getContentResolver().notifyChange(MESSAGES_URI, null);
            Log.v("createMessageLog", " updating   " + conversation.content);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists the one-to-one rows with deliverystatus 404 and messagetype 3, the pair
     * saveMessage(Conversation) writes when sendStatus is 0. Null when the query throws; the
     * caller closes the cursor.
     */
    public final Cursor getFailedMessages() {
        try {
            Cursor cursor = this.dbHelper.getReadableDatabase().query("messages", new String[]{"messagecontent", "callerid", "number"}, "deliverystatus='404' AND messagetype='3'", null, null, null, null);
            if (cursor != null) {
                return cursor;
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Group counterpart of getFailedMessages, with groupid added to the columns.
     */
    public final Cursor getFailedGroupMessages() {
        try {
            Cursor cursor = this.dbHelper.getReadableDatabase().query("group_messages", new String[]{"messagecontent", "callerid", "number", "groupid"}, "deliverystatus='404' AND messagetype='3'", null, null, null, null);
            if (cursor != null) {
                return cursor;
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a Conversation from the first messages row with this callerid; null when there is no
     * row or the query throws. Only content, number, callerId and groupId are filled.
     */
    public final Conversation getMessageByCallerId(String callerId) {
        try {
            Cursor cursor = this.dbHelper.getReadableDatabase().query("messages", null, "callerid=?", new String[]{callerId}, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            Conversation conversation = new Conversation();
            conversation.content = cursor.getString(cursor.getColumnIndex("messagecontent"));
            conversation.number = cursor.getString(cursor.getColumnIndex("number"));
            conversation.callerId = cursor.getString(cursor.getColumnIndex("callerid"));
            conversation.groupId = cursor.getString(cursor.getColumnIndex("groupid"));
            cursor.close();
            return conversation;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * args holds the search pattern twice, followed by the excluded numbers. For excludedNumbers = {"11",
     * "22"} the list becomes "(?, ?)" and args has 4 entries, with the numbers at index 2 and 3.
     */
    public final Cursor searchSubscribersExcluding(String[] excludedNumbers, String keyword) {
        try {
            // one placeholder per excluded number
            StringBuilder sb = new StringBuilder("(");
            String[] args = new String[excludedNumbers.length + 2];
            // The keyword is wrapped in % on both sides, so it matches anywhere; a % or _ inside
            // the keyword acts as a wildcard too.
            args[0] = "%" + keyword + "%";
            args[1] = "%" + keyword + "%";
            for (int i = 0; i < excludedNumbers.length; i++) {
                if (i == 0) {
                    sb.append("?");
                } else {
                    sb.append(", ?");
                }
                args[i + 2] = String.valueOf(excludedNumbers[i]);
            }
            sb.append(")");
            // Results are sorted by presencestate ascending, then by name ignoring case. Null is
            // returned when the query throws.
            return this.dbHelper.getReadableDatabase().rawQuery("SELECT _id,  number, name, lookup_key,  presencestate, presencenote, subscriberimagehash from subscriber where subscriber.number like ? OR subscriber.name like ? AND subscriber.number NOT IN " + sb.toString() + " ORDER BY presencestate ASC, name COLLATE NOCASE ASC", args);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Joins subscriber and contacts on the contact's processed number and matches the keyword
     * anywhere in the name or subscribed number. GROUP BY subscribed_number leaves one row per
     * subscriber, sorted by name with localized collation. Null when the query throws.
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
     * Collects every subscriber number; the list is empty when the table is empty or the query
     * throws. The finally block closes the cursor after either return.
     */
    public final ArrayList<String> getSubscriberNumbers() {
        Cursor cursor = null;
        ArrayList<String> arrayList = new ArrayList<>();
        try {
            try {
                cursor = this.dbHelper.getWritableDatabase().rawQuery("SELECT _id, number from subscriber", null);
                if (cursor.moveToFirst()) {
                    do {
                        // Column 1 is number, since the query selects _id first.
                        arrayList.add(cursor.getString(1));
                    } while (cursor.moveToNext());
                }
                return arrayList;
            } catch (Exception e) {
                e.printStackTrace();
                return arrayList;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Adds a subscriber row for a number unless it already exists or is the user's own number. The
     * _id, display name and lookup key come from ConfigUtil's contact lookups, and the lookup key
     * is cached in CommonData.lookupKeyCache. Observers of subscriberUri are notified.
     */
    public final void addSubscriber(String number) {
        Log.d("DataHelper", "createSubscriber: " + number);
        if (hasSubscriber(number)) {
            return;
        }
        // the user's own number is never stored as a subscriber
        if (this.context.getSharedPreferences("DialerPref", Context.MODE_PRIVATE).getString("username", "").equals(number)) {
            return;
        }
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("number", number);
            contentValues.put("_id", Long.valueOf(ConfigUtil.getContactId(this.context, number)));
            String name = ConfigUtil.getContactName(this.context, number);
            // An unknown contact name is stored as an empty string rather than null.
            contentValues.put("name", name != null ? name : "");
            contentValues.put("presencenote", " ");
            String lookupKey = ConfigUtil.getLookupKey(this.context, number);
            contentValues.put("lookup_key", lookupKey);
            // With CONFLICT_REPLACE a row that clashes on a unique key is
            // replaced.
            this.dbHelper.getWritableDatabase().insertWithOnConflict("subscriber", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
            // The cache is updated only after the write call returns; anything thrown earlier
            // skips it and the notification.
            CommonData.lookupKeyCache.put(number, lookupKey);
            this.context.getContentResolver().notifyChange(subscriberUri, null);
            Log.i("datahelper", "subsciber added " + number + " name: " + name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes a group_table row and notifies both MESSAGES_URI and groupsUri. An empty name becomes
     * "Group", member is set to 1, and group_type is written only when non-empty. replace deletes
     * any row that clashes on a unique key, so columns not set here return to their defaults.
     */
    public final void createGroup(String groupId, String groupName, String numbers, int creator, String groupType, int isEncrypted) {
        Log.v("DataHelper", "createGroup");
        if (groupName.length() == 0) {
            groupName = "Group";
        }
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("number", numbers);
            contentValues.put("groupid", groupId);
            contentValues.put("groupname", groupName);
            contentValues.put("creator", creator);
            contentValues.put("member", 1);
            // A null or empty groupType leaves the column at its default.
            if (groupType != null && groupType.length() > 0) {
                contentValues.put("group_type", groupType);
            }
            contentValues.put("is_encrypted_group", isEncrypted);
            this.dbHelper.getWritableDatabase().replace("group_table", null, contentValues);
            this.context.getContentResolver().notifyChange(MESSAGES_URI, null);
            this.context.getContentResolver().notifyChange(groupsUri, null);
            Log.i("datahelper", "group added " + groupName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads group_type as an int; 0 when the query throws or when the group has no row or more
     * than one row.
     */
    public final int getGroupType(String groupId) {
        try {
            Cursor cursor = this.dbHelper.getReadableDatabase().rawQuery("SELECT group_type from group_table where groupid=?", new String[]{groupId});
            if (cursor == null || !cursor.moveToFirst() || cursor.getCount() != 1) {
                return 0;
            }
            return cursor.getInt(0);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Adds a one-to-one chat entry for a missed call, typed 2 and timed at the call's date.
     * Content and caller id are derived from the log entry; e.g. a video call from "555" gives
     * "MISSED_CALL:{{{v:::555}}}".
     */
    private void insertMissedCallMessage(SubscriberEntry subscriberEntry) {
        Log.v("MissedCallMessage", "here");
        MessageEntry messageEntry = new MessageEntry();
        messageEntry.type = (short) 2;
        messageEntry.time = subscriberEntry.date;
        // "v" marks a video call, "a" an audio call
        messageEntry.content = "MISSED_CALL:{{{" + (subscriberEntry.isVideoCall ? "v" : "a") + ":::" + subscriberEntry.number + "}}}";
        // The caller id is the call date in hex, e.g. date 255 gives "ff", so two missed calls
        // logged at the same millisecond share a caller id.
        messageEntry.callerId = Long.toHexString(subscriberEntry.date);
        messageEntry.status = (short) 0;
        messageEntry.number = subscriberEntry.number;
        messageEntry.groupId = "";
        // saveMessage writes to the messages table, so missed calls appear in one-to-one chats
        // only.
        saveMessage(messageEntry, true);
    }

    /**
     * Writes a type-2 system row with number "system" into group_messages via insertMessage;
     * notification is 0. createSystemNotification differs only by storing 1 there, which the
     * unread sums in the conversation queries count.
     */
    public final void createSystemMessage(String callerId, String groupId, String content, int isEncrypted, long time) {
        Log.v("createSystemMessage", content);
        MessageEntry messageEntry = new MessageEntry();
        messageEntry.type = (short) 2;
        messageEntry.time = time;
        messageEntry.content = content;
        messageEntry.callerId = callerId;
        messageEntry.status = 0;
        messageEntry.number = "system";
        messageEntry.groupId = groupId;
        messageEntry.isEncrypted = isEncrypted;
        insertMessage(messageEntry);
    }

    /**
     * Same as createSystemMessage except status 1, which lands in the notification column and adds
     * to unread totals.
     */
    public final void createSystemNotification(String callerId, String groupId, String content, int isEncrypted, long time) {
        Log.v("createSystemMessage", content);
        MessageEntry messageEntry = new MessageEntry();
        messageEntry.type = (short) 2;
        messageEntry.time = time;
        messageEntry.content = content;
        messageEntry.callerId = callerId;
        messageEntry.status = 1;
        messageEntry.number = "system";
        messageEntry.groupId = groupId;
        messageEntry.isEncrypted = isEncrypted;
        insertMessage(messageEntry);
    }

    /**
     * Writes a system row into group_messages with replace, then notifies MESSAGES_URI and
     * groupsUri. It returns without writing when hasMessage reports a match.
     */
    private void insertMessage(MessageEntry messageEntry) {
        if (hasMessage(messageEntry)) {
            return;
        }
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("number", messageEntry.number);
            // The mime type is fixed to System regardless of the content.
            contentValues.put("mime_type", MimeType.System.toString());
            contentValues.put("date", Long.valueOf(messageEntry.time));
            contentValues.put("notification", messageEntry.status);
            contentValues.put("messagecontent", messageEntry.content);
            contentValues.put("messagetype", messageEntry.type);
            contentValues.put("groupid", messageEntry.groupId);
            contentValues.put("callerid", messageEntry.callerId);
            contentValues.put("deliverystatus", messageEntry.deliveryStatus);
            // received is the local clock at write time, whereas saveMessage derives it from the
            // message time minus the time adjustment.
            contentValues.put("received", System.currentTimeMillis());
            contentValues.put("is_encrypted", messageEntry.isEncrypted);
            long rowId = this.dbHelper.getWritableDatabase().replace("group_messages", null, contentValues);
            Log.d("message inserted", "" + rowId);
            this.context.getContentResolver().notifyChange(MESSAGES_URI, null);
            this.context.getContentResolver().notifyChange(groupsUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets member to 0 for the group; getMemberFlag then reports 0. The row is kept and only
     * MESSAGES_URI is notified, not groupsUri.
     */
    public final void leaveGroup(String groupId) {
        Log.v("DataHelper", "changeGroupMemberShipStatus");
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("groupid", groupId);
            contentValues.put("member", 0);
            this.dbHelper.getWritableDatabase().update("group_table", contentValues, "groupid = ?", new String[]{groupId});
            this.context.getContentResolver().notifyChange(MESSAGES_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Renames the group row and notifies both MESSAGES_URI and groupsUri; no row changes when the
     * group is absent.
     */
    public final void updateGroupName(String groupId, String groupName) {
        Log.v("DataHelper", "updateGroupName");
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("groupid", groupId);
            contentValues.put("groupname", groupName);
            this.dbHelper.getWritableDatabase().update("group_table", contentValues, "groupid = ?", new String[]{groupId});
            this.context.getContentResolver().notifyChange(MESSAGES_URI, null);
            this.context.getContentResolver().notifyChange(groupsUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The group's creator as the switch names it (X-GroupCreator), which getGroupCreatorNumber reads. */
    public final void updateGroupCreatorNumber(String groupId, String number) {
        try {
            ContentValues contentValues = new ContentValues();
            // No observer is notified after this write.
            contentValues.put("creator_number", number);
            this.dbHelper.getWritableDatabase().update("group_table", contentValues, "groupid = ?", new String[]{groupId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the group image path, turning null into an empty string so this path never writes
     * null into the column.
     */
    public final void updateGroupImagePath(String groupId, String imagePath) {
        Log.v("DataHelper", "update_Groupprofile_path  " + imagePath);
        if (imagePath == null) {
            imagePath = "";
        }
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("groupid", groupId);
            contentValues.put("key_group_image_path", imagePath);
            this.dbHelper.getWritableDatabase().update("group_table", contentValues, "groupid = ?", new String[]{groupId});
            this.context.getContentResolver().notifyChange(MESSAGES_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as updateGroupImagePath but for the image name column.
     */
    public final void updateGroupImageName(String groupId, String imageName) {
        Log.v("DataHelper", "update_Groupprofile_path  " + imageName);
        if (imageName == null) {
            imageName = "";
        }
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("groupid", groupId);
            contentValues.put("key_group_image_name", imageName);
            this.dbHelper.getWritableDatabase().update("group_table", contentValues, "groupid = ?", new String[]{groupId});
            this.context.getContentResolver().notifyChange(MESSAGES_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "" when the query throws, returns null, or finds no row; a stored null comes back as
     * null. getGroupImageName starts from null instead.
     */
    public final String getGroupImagePath(String groupId) {
        Cursor cursor;
        String imagePath = "";
        try {
            cursor = this.dbHelper.getReadableDatabase().rawQuery("SELECT key_group_image_path FROM group_table where groupid = ?", new String[]{groupId});
            if (cursor == null) {
                return imagePath;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return imagePath;
        }
        if (cursor.moveToFirst()) {
            imagePath = cursor.getString(0);
        }
        cursor.close();
        return imagePath;
    }

    /**
     * Returns null when there is no row or the query throws, otherwise the stored name.
     */
    public final String getGroupImageName(String groupId) {
        Cursor cursor;
        String imageName = null;
        try {
            cursor = this.dbHelper.getReadableDatabase().rawQuery("SELECT key_group_image_name FROM group_table where groupid = ?", new String[]{groupId});
            if (cursor == null) {
                return imageName;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return imageName;
        }
        if (cursor.moveToFirst()) {
            imageName = cursor.getString(0);
        }
        cursor.close();
        return imageName;
    }

    /**
     * Replaces the stored member list and returns the number of rows updated: 0 when the group is
     * absent or the write throws. getGroupNumbers splits this value on ';', e.g. "111;222".
     */
    public final int updateGroupNumber(String groupId, String numbers) {
        int rowsUpdated = 0;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("groupid", groupId);
            contentValues.put("number", numbers);
            rowsUpdated = this.dbHelper.getWritableDatabase().update("group_table", contentValues, "groupid = ?", new String[]{groupId});
            this.context.getContentResolver().notifyChange(MESSAGES_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowsUpdated;
    }

    /**
     * Returns the stored name, or null when there is no row or the query throws.
     */
    public final String getGroupName(String groupId) {
        Cursor cursor;
        String groupName = null;
        try {
            cursor = this.dbHelper.getReadableDatabase().rawQuery("SELECT groupname FROM group_table where groupid = ?", new String[]{groupId});
            if (cursor == null) {
                return groupName;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return groupName;
        }
        // The count check keeps getString from reading an empty cursor.
        int count = cursor.getCount();
        cursor.moveToFirst();
        if (count > 0) {
            groupName = cursor.getString(0);
        }
        cursor.close();
        return groupName;
    }

    /**
     * Returns what updateGroupCreatorNumber stored, or null when there is no row or the query
     * throws.
     */
    public final String getGroupCreatorNumber(String groupId) {
        Cursor cursor;
        String creatorNumber = null;
        try {
            cursor = this.dbHelper.getReadableDatabase().rawQuery("SELECT creator_number FROM group_table where groupid = ?", new String[]{groupId});
        } catch (Exception e) {
            e.printStackTrace();
            return creatorNumber;
        }
        if (cursor != null) {
            int count = cursor.getCount();
            cursor.moveToFirst();
            if (count > 0) {
                creatorNumber = cursor.getString(0);
            }
            cursor.close();
        }
        return creatorNumber;
    }


    /**
     * Returns the creator value written by createGroup; 1 when the query throws or the group has
     * no row.
     */
    public final int getGroupCreator(String groupId) {
        int count = 0;
        Cursor cur = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cur = db.rawQuery("SELECT creator FROM group_table where groupid = ?",
                    new String[] { String.valueOf(groupId) });
        } catch (Exception e) {
            e.printStackTrace();
            return 1;

        }
        if (cur != null)
            count = cur.getCount();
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
     * The group row's member flag, 1 while this user is a member; 0 when the group has no row in
     * group_table.
     */
    public final int getMemberFlag(String groupId) {
        int count = 0;
        Cursor cur = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cur = db.rawQuery("SELECT member FROM group_table where groupid = ?",
                    new String[] { String.valueOf(groupId) });
        } catch (Exception e) {
            e.printStackTrace();
            // The flag is also 0 when the query throws.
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
     * Counts hidden_messages rows for the number across both is_encrypted values, so a number
     * hidden in both modes, or inserted twice by setChatHidden, counts 2. Hidden group rows store
     * number "", so an empty argument counts them.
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
     * Splits the stored member list on ';', e.g. "111;222" gives {"111", "222"}. Null when the
     * group is absent or the query throws.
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
     * True when a messages row has exactly this date, number and content. The date is written into
     * the SQL as a number while the two strings are bound.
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
        double lattitude = 0.0;
        double longitude = 0.0;
        String lctnBody = messageContent.replace("location:{{", "");
        String latlong = lctnBody.replace("}}", "");
        // Both markers are removed anywhere in the text before splitting on commas.
        String[] latlongArr = latlong.split(",");

        try {
            if (latlongArr.length >= 2) {
                // If there are fewer than two parts or parsing fails, the coordinates stay 0.0,
                // 0.0 and that point is still looked up.
                lattitude = Double.parseDouble(latlongArr[0].trim());
                longitude = Double.parseDouble(latlongArr[1].trim());
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        List<Address> addresses;
        try {
            // getFromLocation is a blocking call, so saveMessage and saveGroupMessage wait on it
            // for every location message.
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
     * Stores one message in the messages table. The guards run in this order: duplicate via
     * hasMessage, delete request (edit count -1), sent message with edit count -2, and a time
     * older than the deleted time for that number and encryption. It then replaces the row and
     * notifies MESSAGES_URI only when the write succeeded and notifyObservers is true.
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
        // A -2 reaching here belongs to a message with type other than 0, since type 0 returned
        // above; it is stored as 0.
        if (message.editCount == -2)
            message.editCount = 0;

        long rowNo = -1;

        StringBuilder newMessageType = new StringBuilder();

        try {
            long startTime = System.currentTimeMillis();
            String messagecontent = message.content;

            // resolve the address of a shared location
            if (messagecontent.startsWith("location:{{") && messagecontent.endsWith("}}")) {
                // The stored content may differ from message.content, since a location body gains
                // its address line here.
                messagecontent = resolveLocationText(messagecontent);
            }

            // original_timestamp falls back to the message time when no update time was set.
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

            // A missing file path is stored as an empty string, not null.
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

            // message.version goes into is_im_ready_for_view; unless it is 1, imReadyFilter keeps
            // the row out of the conversation and history lists until markMessageReady sets it.
            cv.put("is_im_ready_for_view", message.version);
            cv.put("date", message.time);

            // true_timestamp starts equal to date; markMessageSeen and updateMessageDates may
            // later rewrite date while this column keeps the original.
            cv.put("true_timestamp", message.time);
            // received is the message time minus AppPrefs.getTimeAdjustment(); e.g. time 10000
            // with adjustment 500 stores 9500.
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
            // The pattern is a repeated character class with *, so empty content also matches and
            // is stored with is_emo_only 1.
            cv.put("is_emo_only",
                    messagecontent.matches(
                            "([\\u20a0-\\u32ff\\ud83c\\udc00-\\ud83d\\udeff\\udbb9\\udce5-\\udbb9\\udcee\\uDD13\\uD83E\\uDD11\\uD83E\\uDD17\\uD83E\\uDD12\\uD83E\\uDD15\\uD83E\\uDD14\\uD83E\\uDD16\\uD83E\\uDD13]*)") ? 1 : 0);
            // The mime type is derived from the stored content, after any location resolution.
            cv.put("mime_type",
                    MimeTypeLabels.getMimeType(messagecontent).toString());
            // from_tag is written only when non-empty, otherwise the column keeps its default.
            if (TextUtils.isEmpty(message.fromTag) == false) {
                cv.put("from_tag", message.fromTag);
            }
            cv.put("confide_file_name", message.confideFileName);

            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // replace returns -1 on failure, which leaves rowNo negative and suppresses the
            // notification.
            rowNo = db.replace("messages", null, cv);
            if (rowNo >= 0 && notifyObservers)
                context.getContentResolver().notifyChange(MESSAGES_URI, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Filters each entry through shouldSkipMessage, saves the rest without per-row notifications,
     * then notifies MESSAGES_URI once when isObservable is true, even if nothing was saved.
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
     * Decides whether an incoming entry is dropped instead of saved. It skips entries whose burn
     * time has passed, future-scheduled entries that are not type 0, and any entry whose caller id
     * already has a local row. For such a local row it may first apply a deletion or a newer
     * delivery status.
     */
    private boolean shouldSkipMessage(MessageEntry message) {

        // Burn expiry is time plus burnTimeInSec seconds; e.g. time 1000000 with 30 seconds
        // expires at 1030000, so a later clock skips the entry.
        if (message.burnTimeInSec > 0 && (message.time + (message.burnTimeInSec * 1000L)) < System.currentTimeMillis()) {
            return true;
        }

        // The schedule is compared with the clock shifted by the time adjustment; scheduled type-0
        // entries pass this check.
        if (message.futureSendTime > System.currentTimeMillis() + AppPrefs.getTimeAdjustment()) {
            if (message.type != 0) {
                return true;
            }
        }

        Cursor cursor;
        ChatMessage localMessage = null;
        // The isGroup flag chooses the group or one-to-one store for the local lookup by caller
        // id.
        if (message.isGroup) {
            cursor = GroupMessageDatabase.GroupMessageQuery.queryMessagesByCaller(message.callerId);
        } else {
            cursor = MessageDatabase.MessageQuery.getMessagesByCaller(message.callerId);
        }
        if (cursor != null && cursor.moveToFirst()) {
            localMessage = new ChatMessage(cursor);
        }
        if (cursor != null)
            cursor.close();

        if (localMessage != null) {
            Log.d("localMessage", "defineSkipAndUpdateStatusIfNeeded: localMessage found " + (localMessageCount++));
            // A local row already marked Deleted is never revived by an incoming copy.
            if(localMessage.mimeType == MimeType.Deleted) {
                return true;
            } else if (message.editCount == -1 && localMessage.editCount != -1) {
                if (message.isGroup) {
                    GroupMessageDatabase.GroupMessageUpdater.clearMessageContent(localMessage.callerId);
                } else {
                    MessageDatabase.MessageUpdater.markDeleted(localMessage.callerId);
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
            // Any local copy ends in a skip, so saveMessage and saveGroupMessage run only for
            // caller ids not stored yet.
            return true;
        }
        return false;
    }

    /**
     * Group counterpart of saveMessage. It uses groupMessageExists for duplicates and the deleted
     * time keyed by groupId. After the write, a type-0 message also records how many members it
     * was sent to.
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
            // Type-0 rows always store notification 0, so they never add to the unread sums.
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
            // Unlike saveMessage, is_emo_only and mime_type here are derived from the original
            // content, not the location-resolved text.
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
            if (message.type == 0) {
                int memberCount;
                // The member count comes from CommonData.groupMemberCounts when cached; otherwise
                // the group row is loaded and memberCountButMe is used.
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
                // Writes an eligibility entry for this caller id with the member count;
                // isFullySeen and allGroupMessagesEligible compare seen rows against an
                // eligibleCount per caller id.
                long affectedRows = GroupMessageEligibilityDatabase.GroupMessageEligibilityWriter.insertEligibility(message.groupId, message.callerId, memberCount);
                ToastUtil.logDebug("affectedRows = " + affectedRows);
            } else {
                ToastUtil.logDebug("received");
            }

            if (rowNo >= 0 && notifyObservers)
                context.getContentResolver().notifyChange(MESSAGES_URI, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when a group_messages row has the same callerid, number, groupid, edit count and
     * content. The edit count is written into the SQL while the rest are bound, so an edited copy
     * with a higher count is not a duplicate. Any failure gives false.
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
     * Group counterpart of saveMessages: filter, save silently, then notify once when isObservable
     * is true.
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
     * Returns one row per conversation, newest first. The one-to-one half groups by number and
     * is_encrypted, so plain and encrypted chats with the same number are separate rows; the group
     * half groups by groupid and takes is_encrypted from group_table. unread is the sum of
     * notification. Hidden chats and rows failing imReadyFilter are excluded. Null when the query
     * throws.
     */
    public final Cursor getConversations() {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // "null as groupid" and "null as name" pad the one-to-one half so both SELECTs have
            // the same columns in the same order, which the UNION requires.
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

    /**
     * When showHidden is true, hidden conversations are also searched. When false, they are
     * filtered out inside the subqueries.
     */
    public final Cursor searchConversations(String searchString, boolean showHidden) {
        String messageHiddenQuery = showHidden ? "" : " WHERE messages.number NOT IN (SELECT number FROM hidden_messages WHERE messages.is_encrypted =" +
                " hidden_messages.is_encrypted)";
        // With showHidden this OR sits outside the keyword group, so every hidden number is
        // returned whatever the search string, and it ignores is_encrypted and the ready filter.
        String messageHiddenQueryOR = showHidden ? " OR number IN (SELECT number FROM hidden_messages)" :
                "";
        String groupHiddenQuery = showHidden ? "" : " WHERE group_messages.groupid NOT IN (SELECT groupid" +
                " FROM hidden_messages WHERE is_group_chat = 1)";
        String groupHiddenQueryOR = showHidden ? " OR groupid IN (SELECT groupid FROM hidden_messages WHERE is_group_chat = 1)" : "";
        // The same pattern is bound six times, three per half; a % or _ typed by the user acts as
        // a wildcard.
        String likePattern = "%" + searchString + "%";
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.rawQuery(
                    "SELECT ocid, mime_type, is_confide" +
                            ", Max(_id) as _id, key_thread_id, null as groupid, "
                            + "number,sum(notification) as unread, "
                            + "messagecontent, is_encrypted, messagetype, deliverystatus,"
                            + "name, broadcast_id, Max(date) as date FROM (SELECT * FROM messages LEFT JOIN contacts ON messages.number=contacts.processed_number"
                            + messageHiddenQuery
                            + ") WHERE ( ( name like ?"
                            + " OR messagecontent like ?"
                            + " OR number like ? )"
                            + imReadyFilter + messageHiddenQueryOR + ") GROUP BY number,is_encrypted HAVING date =" +
                            " max(date) UNION SELECT ocid, mime_type, is_confide" +
                            ", Max(_id) as _id, key_thread_id, "
                            + "groupid, number,sum(notification) as unread ,messagecontent,"
                            + " is_encrypted_group as is_encrypted, messagetype, deliverystatus,"
                            + "groupname as name, broadcast_id, Max(date) as date FROM ( SELECT * from group_messages " +
                            "LEFT JOIN  group_table ON group_messages.groupid = group_table.groupid"
                            + groupHiddenQuery +
                            " ) WHERE ( ( " +
                            "number like ?"
                            + " OR messagecontent like ?"
                            + " OR name like ? )" + imReadyFilter + groupHiddenQueryOR + ") GROUP BY " +
                            "groupid HAVING date = max(date) "
                            + " ORDER BY date DESC",
                    new String[] { likePattern, likePattern, likePattern, likePattern, likePattern, likePattern });

        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }


    /**
     * Loads history view for main messages
     */
    public final Cursor loadMainHistory() {
        Cursor loadMainHistoryCursor = null;
        try {
            // The group half aliases the sum as unseen, but UNION takes column names from the
            // first SELECT, so callers still read it as unread.
            loadMainHistoryCursor = dbHelper.getReadableDatabase().rawQuery("SELECT ocid, mime_type, is_confide, Max(_id) as _id, key_thread_id, null as groupid, number, sum(notification) as unread, messagecontent, messagetype, is_encrypted, deliverystatus, null as name, broadcast_id, Max(date) as date FROM messages WHERE (messagetype!=3 AND messagetype!=4 AND messagetype!=4 AND messagetype!=5) AND number NOT IN (SELECT number FROM hidden_messages WHERE messages.is_encrypted = hidden_messages.is_encrypted) " + imReadyFilter + " GROUP BY number,is_encrypted HAVING messages.date = max(messages.date) " + "UNION SELECT ocid, mime_type, is_confide, Max(_id) as _id, key_thread_id, group_messages.groupid, group_messages.number,sum(notification) as unseen,  messagecontent, messagetype, is_encrypted_group as is_encrypted, deliverystatus, groupname as name, broadcast_id, Max(date) as date FROM group_messages LEFT JOIN  group_table " + "ON group_messages.groupid = group_table.groupid " + "WHERE (messagetype!=3 AND messagetype!=4 AND messagetype!=4 AND messagetype!=5) " + "AND group_messages.groupid NOT IN (SELECT groupid FROM hidden_messages WHERE is_group_chat = 1) " + imReadyFilter + " GROUP BY group_messages.groupid HAVING group_messages.date = max(group_messages.date) ORDER BY date DESC", null);
        } catch (Exception e) {
            e.printStackTrace();
            return loadMainHistoryCursor;
        }
        if (loadMainHistoryCursor != null) {
            // forces the query to run before the cursor is moved
            loadMainHistoryCursor.getCount();
            // The list is ordered by date descending, so the last row holds the oldest
            // conversation date; commit writes the preference synchronously.
            if (loadMainHistoryCursor.moveToLast()) {
                context.getSharedPreferences("DialerPref", Context.MODE_PRIVATE).edit().putLong("MAIN_HISTORY_OLDEST_TIMESTAMP", loadMainHistoryCursor.getLong(loadMainHistoryCursor.getColumnIndex("date"))).commit();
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

    public final Cursor searchHistory(String keyword, boolean showHidden) {
        // When showHidden is true, hidden conversations are not excluded, and the OR clauses below
        // make every hidden conversation match whatever the keyword is.
        String messageHiddenQuery = showHidden ? "" : " WHERE messages.number NOT IN (SELECT number FROM hidden_messages WHERE messages.is_encrypted = hidden_messages.is_encrypted)";
        String messageHiddenQueryOR = showHidden ? " OR number IN (SELECT number FROM hidden_messages)" : "";
        // This filter starts with AND because it is appended to the subquery's existing "WHERE
        // group_type !=2".
        String groupHiddenQuery = showHidden ? "" : " AND group_messages.groupid NOT IN (SELECT groupid FROM hidden_messages WHERE is_group_chat = 1)";
        String groupHiddenQueryOR = showHidden ? " OR groupid IN (SELECT groupid FROM hidden_messages WHERE is_group_chat = 1)" : "";
        String pattern = "%" + keyword + "%";
        String[] args = new String[]{pattern, pattern, pattern, pattern, pattern, pattern};

        Cursor searchHistoryCursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // group_type 2 is removed inside the subquery, so those groups stay out even with
            // showHidden. A message whose group has no group_table row has a null group_type, and
            // NULL != 2 is not true, so it is dropped as well.
            searchHistoryCursor = db.rawQuery("SELECT ocid, mime_type, is_confide, Max(_id) as _id, key_thread_id, null as groupid, number,sum(notification) as unread,  messagecontent, messagetype, is_encrypted,deliverystatus,name, broadcast_id, Max(date) as date FROM (SELECT * FROM messages LEFT JOIN contacts ON messages.number=contacts.processed_number" + messageHiddenQuery + ") WHERE (messagetype!=3 AND messagetype!=4 AND messagetype!=4 AND messagetype!=5) AND ( ( name like ? OR messagecontent like ? OR number like ? )" + imReadyFilter + messageHiddenQueryOR + ") GROUP BY number ,is_encrypted HAVING date = max(date) " + "UNION SELECT ocid, mime_type, is_confide, Max(_id) as _id, key_thread_id, groupid, number, sum(notification) as unread,  messagecontent, messagetype, is_encrypted_group as is_encrypted, deliverystatus,groupname as name, broadcast_id, Max(date) as date FROM ( SELECT * from group_messages LEFT JOIN  group_table ON group_messages.groupid = group_table.groupid WHERE group_type !=2 " + groupHiddenQuery + ") " + "WHERE (messagetype!=3 AND messagetype!=4 AND messagetype!=4 AND messagetype!=5) AND ( ( number like ? OR messagecontent like ? OR name like ? )" + imReadyFilter + groupHiddenQueryOR + ") GROUP BY groupid HAVING date = max(date)  ORDER BY date DESC", args);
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

    /**
     * Lists group file messages: content containing "sendFILE:{{{", messagetype 1, deliverystatus
     * 200 or 3210. Columns are callerid, deliverystatus, file_path, an order that differs from
     * loadFileMessages, so read them by name.
     */
    public final Cursor loadGroupFileMessages() {
        Cursor cursor = null;
        try {
            cursor = dbHelper.getReadableDatabase().rawQuery("SELECT   callerid,  deliverystatus, file_path FROM group_messages WHERE " + " deliverystatus IN( " + "200" + ", " + "3210" + " ) AND " + " messagetype = " + "1" + " AND " + "( messagecontent like '%sendFILE:{{{%' ) "
                    + " ", null);
            return cursor;
        } catch (Exception ex) {
            ex.printStackTrace();
            return cursor;
        }
    }

    /**
     * One-to-one counterpart of loadGroupFileMessages, with file_path before deliverystatus.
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

    /**
     * Returns the number on the newest log row, or "" when the log is empty. The limit rides in
     * the orderBy argument. Exceptions are not caught here and reach the caller.
     */
    public final String getLastLogNumber() {
        Cursor cursor = null;
        try {
            cursor = dbHelper.getWritableDatabase().query("log", new String[]{"number"}, null, null, null, null, "date desc limit 1");
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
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
        if (suffix == null || suffix.length() == 0) {
            return false;
        }
        Cursor cursor = null;
        try {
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

    /**
     * Returns the stored hash for the number, or null when there is no row or the query throws.
     */
    public final String getSubscriberImageHash(String subscriberNumber) {
        Cursor subscriberImageHashCusor = null;
        try {
            subscriberImageHashCusor = dbHelper.getReadableDatabase().query("subscriber", new String[]{"subscriberimagehash"}, "number=?", new String[]{String.valueOf(subscriberNumber)}, null, null, null);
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
            String useBy = "1=1";
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            int rowsAffected = db.update("subscriber", contentValues, useBy, null);
            Log.i("database", "hello there" + rowsAffected);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns 1 when a subscriber row exists for the argument and 0 otherwise, including on error;
     * the state value itself is not read.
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

    /**
     * Returns the presencenote for the number, or "" when there is no row or the query throws.
     */
    public final String getPresenceNote(String number) {
        String presenceString = "";
        Cursor cursor = null;
        try {
            cursor = dbHelper.getReadableDatabase().rawQuery("select presencestate,presencenote from subscriber  where number=? ", new String[]{String.valueOf(number)});
            if (cursor.moveToFirst()) {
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
     * Returns an open cursor already positioned on its first row when one exists; the value read
     * there is discarded. The caller closes it.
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

    /**
     * Two updates. The first clears notification only on non-confidential rows of the given
     * encryption flag. The second stamps seentime on the number's rows of any encryption,
     * including confidential ones, except file messages whose content starts with "sendFILE:{{{".
     * Then observers are notified and AppReset.refresh runs.
     */
    public final void markMessagesSeen(String number, int isEncrypted) {
        Log.v("DataHelper", "updateMessageNotification");
        try {
            SQLiteDatabase writeableDb = dbHelper.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("notification", Short.valueOf((short) 0));

            writeableDb.update("messages", contentValues, "number=? and is_encrypted=" + isEncrypted + " and is_confide=0", new String[]{String.valueOf(number)});

            contentValues = new ContentValues();
            contentValues.put("seentime", Long.valueOf(System.currentTimeMillis()));

            writeableDb.update("messages", contentValues, "number=? AND messagecontent NOT LIKE 'sendFILE:{{{%'", new String[]{String.valueOf(number)});

            Log.i("DataHelper", "updateMessageNotification: ");
            context.getContentResolver().notifyChange(DataHelper.MESSAGES_URI, null);
            AppReset.refresh();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Clears notification and stamps seentime in one update; confidential rows are skipped for
     * both, and file messages are stamped too, unlike markMessagesSeen.
     */
    public final void markGroupMessagesSeen(String groupID) {
        Log.v("DataHelper", "updateGroupMessageNotification");
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("notification", Short.valueOf((short) 0));
            contentValues.put("seentime", Long.valueOf(System.currentTimeMillis()));
            dbHelper.getWritableDatabase().update("group_messages", contentValues, "groupid=? and is_confide=0", new String[]{String.valueOf(groupID)});
            context.getContentResolver().notifyChange(DataHelper.MESSAGES_URI, null);
            AppReset.refresh();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Sets file_path on all messages rows with this caller id and notifies MESSAGES_URI, as
     * updateMessageFilePath does.
     */
    public final void updateFilePathByCallerId(String filePath, String callerID) {
        Log.v("DataHelper", "updateFilepathBycallerID");
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("file_path", filePath);
            dbHelper.getWritableDatabase().update("messages", contentValues, "callerid=?", new String[]{String.valueOf(callerID)});
            context.getContentResolver().notifyChange(DataHelper.MESSAGES_URI, null);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Counts rows for the number with messagetype 1 and notification 1, across both encryption
     * values; 0 on error.
     */
    public final int getUnseenCountForNumber(String number) {
        int unseenCount = 0;
        Cursor cursor = null;
        try {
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

    /**
     * Adds the notification sums of messages and group_messages, hidden and confidential rows
     * included; e.g. 3 in one table and 2 in the other give 5. An empty table sums to NULL, which
     * getInt reads as 0.
     */
    public final int getTotalUnseenCount() {
        int sum = 0;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.rawQuery("select sum(notification) as cnt from messages", null);
            if (cursor.moveToFirst()) {
                sum += cursor.getInt(cursor.getColumnIndex("cnt"));
            }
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

    // Local database access: topup, subscriber, message, group and burn-message queries and deletions.

    public final Cursor getTopupLog()
    {
        // Returns the whole topuplog table newest first, or null when the query throws.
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

    /**
     * Returns the topupid of every topuplog row with status 2 or 3. The array is sized from the
     * row count and is empty when none match; it stays null if the query throws before allocation.
     */
    public final String[] getTopupIds()
    {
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

    /**
     * True when a log row has this native call id; SQLite treats == as =. False on error.
     */
    public final boolean hasLogWithNativeCallId(String nativeCallId)
    {
        try
        {
            Cursor c = dbHelper.getWritableDatabase().rawQuery("select * from log where native_call_id == ?", new String[] { nativeCallId });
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

    /**
     * Returns subscriber rows for the first number only, including last_online_time. An empty
     * array throws on args[0]; that is caught and null is returned.
     */
    public final Cursor getSubscribersByNumbers(String args[])
    {
        Cursor cursor = null;
        try
        {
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
        cursor.getCount();
        return cursor;
    }

    /**
     * An aggregate query, so it yields one row even with no match, then holding nulls. With a
     * single max aggregate, SQLite takes received from the row holding the newest date.
     */
    public final Cursor getLastIncomingMessage(String number)
    {
        Cursor cursor = null;
        try
        {
            cursor = dbHelper.getWritableDatabase().rawQuery("SELECT received,Max(date)  as date from messages where number = ? AND messagetype = '1'", new String[] { number });
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        return cursor;
    }

    /**
     * Builds one placeholder per number and returns the other subscribers, sorted by presencestate
     * then name. Null when the query throws.
     */
    public final Cursor getSubscribersExcluding(String args[])
    {
        Cursor cursor = null; int i = 0;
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

    /**
     * Returns the subscribers among the given numbers followed by a placeholder row for each
     * number not found. E.g. args {"111", "222"} with only "111" stored gives the real row plus
     * (1001, 1001, "222", "", "222", 4, ""). Null when anything throws.
     */
    public final Cursor getSubscribersWithPlaceholders(String args[])
    {
        Cursor cursor = null; int i = 0;
        try
        {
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
            Cursor subscriberCursor;
            MatrixCursor placeholderCursor;
            subscriberCursor = dbHelper.getReadableDatabase().rawQuery((new StringBuilder("SELECT _id,  number, name, lookup_key,  presencestate, presencenote from subscriber WHERE number IN ")).append(stringbuilder.toString()).
                    append(" ORDER BY presencestate ASC, name ASC").toString(), args);
            // Placeholder rows carry an extra leading s_id column, and the number doubles as
            // lookup_key.
            placeholderCursor = new MatrixCursor(new String[] {
                    "s_id", "_id", "number", "name", "lookup_key", "presencestate", "presencenote"
            });
            if (subscriberCursor!= null) {
                for (boolean b = subscriberCursor.moveToFirst(); b; b = subscriberCursor.moveToNext()) {
                    String num = subscriberCursor.getString(subscriberCursor.getColumnIndex("number"));
                    if (arraylist.contains(num)) {
                        // remove drops a single occurrence, so a number passed twice and found in
                        // the table still gets one placeholder row.
                        arraylist.remove(num);
                    }
                }
                // numbers without a subscriber row get a placeholder row
                java.util.Iterator iterator = arraylist.iterator();
                while(iterator.hasNext()) {
                    String missingNumber = (String)iterator.next();
                    placeholderCursor.addRow(new Object[] { Integer.valueOf(1001), Integer.valueOf(1001), missingNumber, "", missingNumber, Integer.valueOf(4), "" });
                }

                cursor = new MergeCursor(new Cursor[] {
                        subscriberCursor, placeholderCursor
                });
            } else {
                for (int index=0; index<arraylist.size();index++) {
                    String missingNumber = (String)arraylist.get(index);
                    placeholderCursor.addRow(new Object[] { Integer.valueOf(1001), Integer.valueOf(1001), missingNumber, "", missingNumber, Integer.valueOf(4), "" });
                }

                cursor = new MergeCursor(new Cursor[] {
                        placeholderCursor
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

    /**
     * Deletes rows matching number and caller id. When any row was removed it notifies observers
     * and drops the caller id from file retry, which also broadcasts FILE_RETRY_CHANGE_ACTION.
     */
    public final void deleteMessage(String number, String callerId)
    {
        Log.v("DataHelper", "deleteMessage single");
        try
        {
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

    /**
     * Deletes by caller id alone; unlike deleteMessage it leaves file-retry entries untouched.
     */
    public final void deleteMessagesByCallerId(String callerId)
    {
        try
        {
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

    /**
     * Deletes log rows by comma-separated _id values, each trimmed, e.g. "3, 7" removes ids 3 and
     * 7. logUri is notified once, even when nothing matched.
     */
    public final void deleteLogEntries(String logIds)
    {
        String logIdArray[];
        logIdArray =logIds.split(",");
        List<String> defaultLogIdList = Arrays.asList(logIdArray);
        try
        {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            for(int i =0;i < defaultLogIdList.size();i++)
            {
                db.delete("log", "_id = ?", new String[] { defaultLogIdList.get(i).trim() });
            }

            context.getContentResolver().notifyChange(DataHelper.logUri, null);

        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Deletes messages for each comma-separated number with the given encryption flag. The parts
     * are not trimmed, so "111, 222" looks for " 222". The raw string is then passed to
     * FileRetryManager.removeByNumbers.
     */
    public final void deleteMessagesByNumbers(String numbers, int encrypted)
    {
        Log.v("DataHelper","deleteIMSLogByDelimitedNumbers"+ numbers);
        String imLogContacts[];
        imLogContacts =numbers.split(",");
        List<String> defaultIMDeleteList = Arrays.asList(imLogContacts);
        try
        {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            for(int i =0;i < defaultIMDeleteList.size();i++)
            {
                db.delete("messages", "number = ? AND is_encrypted = "+encrypted, new String[] { defaultIMDeleteList.get(i) });
            }
            context.getContentResolver().notifyChange(MESSAGES_URI, null);
            notifyFileRetryRemovedByNumbers(numbers);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Deletes group messages for each comma-separated group id, trimmed, then removes file-retry
     * entries using the group id list.
     */
    public final void deleteGroupMessagesByIds(String groupIds)
    {
        Log.v("DataHelper","deleteGroupMessageLogByDelimitedGroupIDs");
        String imLogContacts[];
        imLogContacts =groupIds.split(",");
        List<String> defaultIMDeleteList = Arrays.asList(imLogContacts);
        try
        {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            for(int i =0;i < defaultIMDeleteList.size();i++)
            {
                db.delete("group_messages", "groupid = ?", new String[] { defaultIMDeleteList.get(i).trim() });

            }
            context.getContentResolver().notifyChange(MESSAGES_URI, null);
            notifyFileRetryRemovedByNumbers(groupIds);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Drops tracked retries for the numbers and broadcasts FILE_RETRY_CHANGE_ACTION locally, the
     * action createRetryEntry also sends.
     */
    private void notifyFileRetryRemovedByNumbers(String numbers) {
        FileRetryManager.removeByNumbers(numbers);

        Intent it = new Intent("FILE_RETRY_CHANGE_ACTION");
        LocalBroadcastManager.getInstance(context).sendBroadcast(it);
    }

    /**
     * Same as notifyFileRetryRemovedByNumbers, keyed by one caller id.
     */
    private void notifyFileRetryRemovedByCaller(String callId) {
        FileRetryManager.removeByCallId(callId);

        Intent it = new Intent("FILE_RETRY_CHANGE_ACTION");
        LocalBroadcastManager.getInstance(context).sendBroadcast(it);
    }

    /**
     * Deletes one group message; the file-retry cleanup runs whether or not a row was removed.
     */
    public final void deleteGroupMessage(String groupId, String callerId)
    {
        Log.v("DataHelper", "deleteGroupMessage");
        try
        {
            if (dbHelper.getWritableDatabase().delete("group_messages", "groupid = ? and callerid=?", new String[] { groupId, callerId }) > 0)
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

    /**
     * Removes burn info for the caller id; no observer is notified.
     */
    public final void deleteBurnMessage(String callerId)
    {
        Log.e("burn", "deleteBurnMessage");
        try
        {
            dbHelper.getWritableDatabase().delete("burn_message_info", "callerid=?", new String[] { callerId });
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }

    }

    /**
     * Returns mobilemoneylog transaction ids with status 2, 3 or 5; empty when none, null if the
     * query throws before allocation.
     */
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

    /**
     * Combined with the later messagetype=1, the first clause reduces to requiring an empty
     * long_message (null, '' or the text 'null'). Rows must also have the given encryption flag,
     * deliverystatus 200, one of the listed mime types, and is_confide 0. Null when the query
     * throws.
     */
    public final Cursor getTextMessagesByNumber(String chatId, int isEncrypted)
    {
        Cursor cursor = null;
        try
        {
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

    /**
     * Same reduction as getTextMessagesByNumber; it selects type-1 rows with empty long_message
     * and is_decrypted 0 for the number and encryption flag.
     */
    public final Cursor getUndecryptedMessages(String chatId, int isEncrypted)
    {
        Cursor cursor = null;
        try
        {
            cursor = dbHelper.getReadableDatabase().rawQuery("SELECT * from messages WHERE number = ?   AND  ( (messagetype = 1 AND (long_message is null or long_message = '' or long_message = 'null' )) OR messagetype != 1 )    AND is_encrypted = "
                    + isEncrypted + " and is_decrypted=0 AND messagetype=1", new String[] { chatId });
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        return cursor;
    }

    /**
     * Group counterpart of getTextMessagesByNumber, keyed by groupid, with no encryption filter.
     */
    public final Cursor getGroupTextMessages(String chatId)
    {
        Cursor cursor = null;
        try
        {
            cursor = dbHelper.getReadableDatabase().rawQuery("SELECT * from group_messages WHERE groupid = ?   AND  ( (messagetype = 1 AND (long_message is null or long_message = '' or long_message = 'null' )) OR messagetype != 1 )   AND deliverystatus=200 AND messagetype=1 AND (mime_type='Text' OR mime_type='Deleted' OR mime_type='Link' OR mime_type='Location' OR mime_type='StaticSticker' OR mime_type='LocationRequest')  AND is_confide=0 ",
                    new String[] { chatId });
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        return cursor;
    }

    /**
     * Group counterpart of getUndecryptedMessages, keyed by groupid.
     */
    public final Cursor getUndecryptedGroupMessages(String chatId)
    {
        Cursor cursor = null;
        try
        {
            cursor = dbHelper.getReadableDatabase().rawQuery("SELECT * from group_messages WHERE groupid = ?   AND  ( (messagetype = 1 AND (long_message is null or long_message = '' or long_message = 'null' )) OR messagetype != 1 )    AND is_decrypted=0 AND messagetype=1",
                    new String[] { chatId });
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        return cursor;
    }

    /**
     * Rows for the number with deliverystatus 100 and messagetype 3, the pair
     * saveMessage(Conversation) writes for a nonzero sendStatus.
     */
    public final Cursor getPendingMessagesByNumber(String chatId)
    {
        Cursor cursor = null;
        try
        {
            cursor = dbHelper.getReadableDatabase().rawQuery("SELECT * from messages WHERE number = ? AND deliverystatus=100 AND messagetype=3", new String[] { chatId });
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        return cursor;
    }

    /**
     * Group counterpart of getPendingMessagesByNumber.
     */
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

    /**
     * Marks one message 3210 with seentime now and clears its schedule. A scheduled message first
     * has date and received moved to its scheduled time, e.g. futuresendtime 5000 stores date
     * 5000. The burn check runs next; observers are notified only when a row changed.
     */
    public final void markMessageSeen(String messageCallerId)
    {
        Log.e("DataHelper", "updateMessageSeenStatus, seen: "+3210+", callId: "+messageCallerId);

        Cursor cursor = null;
        try
        {
            int futureTime = 0;
            long scheduledTime = 0;

            ContentValues values = new ContentValues();
            cursor = dbHelper.getReadableDatabase().query("messages", null, "callerid=?", new String[]{messageCallerId}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                scheduledTime = cursor.getLong( cursor.getColumnIndex("futuresendtime"));
                Log.v("Trace-log1", "setMessageDeliveryStatus: currenttime " + scheduledTime);
            }
            if (cursor != null) {
                cursor.close();
            }

            // a scheduled message takes its scheduled time as its date
            if(scheduledTime>0){
                values.put("date", scheduledTime);
                values.put("received", scheduledTime);
            }
            values.put("futuresendtime", futureTime);

            values.put("deliverystatus", Integer.valueOf(3210));

            values.put("seentime",System.currentTimeMillis());

            int rowsUpdated = dbHelper.getWritableDatabase().update("messages", values, "callerid = ? ", new String[] { messageCallerId });
            // The burn check runs even when no row was updated; it re-reads the row, so it sees
            // the 3210 just written.
            burnMessageIfNeeded(messageCallerId);
            if (rowsUpdated > 0)
            {
                context.getContentResolver().notifyChange(MESSAGES_URI, null);
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();

        }
    }

    /**
     * True when the number of status rows with a nonzero seen_time equals eligibleCount. With no
     * eligible row, eligibleCount stays 0, so the result is true only when there are also no seen rows. If a
     * query throws, its count stays 0 as well.
     */
    public final boolean isFullySeen(String callerId)
    {
        Cursor seenCursor= null;
        Cursor cursor=null;
        try
        {
            seenCursor = dbHelper.getWritableDatabase().rawQuery("SELECT count(*) as cnt from message_status_table where callerid = ? and seen_time != 0", new String[] { callerId });
            // Both queries are keyed by caller id; eligibleCount is taken from the first
            // eligibility row.
            cursor = dbHelper.getWritableDatabase().rawQuery("SELECT eligibleCount from group_message_eligible_table where callerid = ?", new String[] { callerId });
        }
         catch (Exception exception)
        {
            exception.printStackTrace();
        }
        int seenCount = 0;
        if (seenCursor != null && seenCursor.moveToFirst()) {
            seenCount = seenCursor.getInt(seenCursor.getColumnIndex("cnt"));
            seenCursor.close();
        }
        int eligibleCount = 0;
        if (cursor != null && cursor.moveToFirst()) {
            eligibleCount = cursor.getInt(cursor.getColumnIndex("eligibleCount"));
        }
        if (cursor != null) {
            cursor.close();
        }
        if (seenCount == eligibleCount)
        {
            return true;
        } else
        {
            return false;
        }
    }


    /**
     * Returns true at once when any group row for the caller id is still scheduled, or when there
     * is no group row at all. Otherwise it compares the number of status rows, seen or not, with
     * the stored eligibleCount, both 0 when missing or on error.
     */
    public final boolean allGroupMessagesEligible(String callerID){
        int totalEligibles = 0;
        int totalCount = 0;
        Cursor cursor = null;
        Cursor eligibleCursor = null;
        try {
            String[] args = new String[]{String.valueOf(callerID)};
            String query = "SELECT * from group_messages where callerid = ? and futuresendtime != 0";
            Cursor c = dbHelper.getWritableDatabase().rawQuery(query, args);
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
            eligibleCursor = dbHelper.getWritableDatabase().rawQuery(query, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(cursor != null && cursor.moveToFirst()){
            totalCount = cursor.getInt(cursor.getColumnIndex("cnt"));
            cursor.close();
        }
        if(eligibleCursor != null && eligibleCursor.moveToFirst()){
            totalEligibles = eligibleCursor.getInt(eligibleCursor.getColumnIndex("eligibleCount"));
            eligibleCursor.close();
        }
        if (totalCount == totalEligibles)
            return true;
        else
            return false;
    }

    /**
     * Group counterpart of markMessageSeen: moves a scheduled date to its send time, clears
     * futuresendtime, stores 3210 and seentime, runs the burn check, and notifies when a row
     * changed.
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
            if (cursor != null && cursor.moveToFirst()) {
                futureSendTime = (cursor.getLong(cursor.getColumnIndex("futuresendtime")));
                cursor.close();
            }
            if (futureSendTime > 0) {
                valuesToUpdate.put("date", futureSendTime);
                valuesToUpdate.put("received", futureSendTime);
            }
            valuesToUpdate.put("futuresendtime", 0);
            valuesToUpdate.put("deliverystatus", 3210);
            long currentTime = System.currentTimeMillis();
            valuesToUpdate.put("seentime", currentTime);
            SQLiteDatabase writableDb = dbHelper.getWritableDatabase();
            String sql = "callerid = ? ";
            int rowsUpdated = writableDb.update("group_messages", valuesToUpdate, sql, new String[]{String.valueOf(messageId)});
            burnGroupMessageIfNeeded(messageId);
            if (rowsUpdated > 0) {
                context.getContentResolver().notifyChange(MESSAGES_URI, null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes a delivery status. For 200 it also moves a scheduled date and received to the send
     * time, clears futuresendtime and keeps a higher current status, e.g. stored 3210 with
     * incoming 200 stays 3210. Other statuses are written as given. The burn check runs after the
     * update.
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
            SQLiteDatabase writableDb = dbHelper.getWritableDatabase();
            int rowsUpdated = writableDb.update("messages", valuesToUpdate, "callerid=?", new String[]{callerId});
            if (rowsUpdated > 0) {
                context.getContentResolver().notifyChange(MESSAGES_URI, null);
            }
            burnMessageIfNeeded(callerId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Group counterpart of updateMessageDeliveryStatus, ending with burnGroupMessageIfNeeded.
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
            SQLiteDatabase writableDb = dbHelper.getWritableDatabase();
            int rowsUpdated = writableDb.update("group_messages", valuesToUpdate, "callerid=?", new String[]{callerId});
            if (rowsUpdated > 0) {
                context.getContentResolver().notifyChange(MESSAGES_URI, null);
            }
            burnGroupMessageIfNeeded(callerId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets file_path for the caller id and notifies MESSAGES_URI; long_message is left as is.
     */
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
     * Starts a burn timer from the stored row: type 0 at any status, type 1 only at status 3210 or
     * 200, other types never. The group flag passed is false. Nothing here catches exceptions, so
     * they reach the caller.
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
                BurnTimerCreator.createBurnTimer(callerId, burn_time, context,number, false, msgtype);
            }else if(msgtype == 1 && (d_status == 3210 || d_status == 200)){
                Log.e("burnafter", "setting burn after");
                BurnTimerCreator.createBurnTimer(callerId, burn_time, context, number, false, msgtype);
            }
            cursor.close();
        }
    }

    /**
     * Group counterpart: type 0 only at status 100 and type 1 at 3210 or 200. The groupid is
     * passed where the one-to-one version passes the number, with the group flag true.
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
                BurnTimerCreator.createBurnTimer(callerId, burn_time, context, number, true, msgtype);
            }else if(msgtype == 1 && (d_status == 3210 || d_status == 200)){
                Log.e("burnafter", "setting burn after");
                BurnTimerCreator.createBurnTimer(callerId, burn_time, context, number, true, msgtype);
            }
            cursor.close();
        }
    }

    /**
     * Sets file_path and clears long_message, which drops the row from the long-message queries.
     */
    public final void updateGroupMessageFilePath(String callerId, String filePath) {
        Log.v("DataHelper", "updateGroup message file path:CallerId: " + callerId + " FilePath" + filePath);
        try {
            ContentValues valuesToUpdate = new ContentValues();
            valuesToUpdate.put("file_path", filePath);
            valuesToUpdate.put("long_message", "");
            dbHelper.getWritableDatabase().update("group_messages", valuesToUpdate, "callerid=?", new String[]{callerId});
            context.getContentResolver().notifyChange(MESSAGES_URI, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores the compressed and original file paths in the table chosen by isGroup and notifies
     * MESSAGES_URI.
     */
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
            context.getContentResolver().notifyChange(MESSAGES_URI, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * The group lookup ignores isEncrypted, while the one-to-one lookup requires it. The value
     * read back must equal the argument for true; false on no row or error.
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
     * Reads is_encrypted of the first row with the caller id from the chosen table; 0 when there
     * is none or the query throws.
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
     * Hiding inserts a row each time, so repeated calls can leave duplicates; unhiding deletes
     * every matching row for the number and flag. Observers are notified either way.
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
     * Group rows use an empty number and is_group_chat 1, the flag the conversation queries filter
     * on.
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
     * Returns the groupid of the first group message with this query id, or "" when none.
     * Exceptions are not caught.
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
     * Result 1 stores 200 and result 0 stores 404, both clearing futuresendtime. Any other value,
     * e.g. 2, stores 100 and keeps the schedule.
     */
    public final void updateGroupDeliveryResult(String callerId, int delivery_result) {
        Log.v("DataHelper", "updateGroupMessageDeliveryStatus");
        try {
            ContentValues valuesToUpdate = new ContentValues();
            // 1 -> delivered, 0 -> not found, anything else stays queued
            int status = 100;
            if (delivery_result == 1) {
                status = 200;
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

    /**
     * Replaces one-to-one content for the caller id; mime_type is not recomputed.
     */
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

    /**
     * Group counterpart of updateMessageContent; mime_type is not recomputed.
     */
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
     * True when a type-1 "askLocationAccepted" reply for the number is less than an hour old. The
     * SQL keeps rows whose received is within 3600000 ms of now. Each body's second "||" field,
     * read as seconds, must also be within 3600 s: with now 10000000 ms, a field "8000" is 2000 s
     * old and counts.
     */
    public final boolean hasRecentLocationAccept(String address_number) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            int acceptedCount = 0;
            long currentTime = System.currentTimeMillis();
            String query = "SELECT * FROM messages where " + currentTime + "-received <= 3600000 and " + "number=? and messagetype=1 and messagecontent LIKE 'askLocationAccepted:{{{%'";
            cursor = db.rawQuery(query, new String[]{String.valueOf(address_number)});
            if (cursor.moveToFirst()) {
                do {
                    String messageContent = cursor.getString(cursor.getColumnIndex("messagecontent"));
                    messageContent = messageContent.replace("askLocationAccepted:{{{", "");
                    messageContent = messageContent.replace("}}}", "");
                    // second field holds the acceptance time in seconds
                    String[] content = messageContent.split("\\|\\|");
                    if (content.length > 1) {
                        // A field that fails to parse throws, ending the loop; the method then
                        // returns false even if earlier rows counted.
                        Float utc_time = Float.parseFloat(content[1]);
                        float nowSeconds = (float) currentTime / 1000;
                        Log.v("AskLocation", "messageContent: " + messageContent + "  curr time: " + nowSeconds + " utc:" + content[1]);
                        if (nowSeconds - utc_time <= 3600.0F) {
                            acceptedCount++;
                        }
                    }
                } while (cursor.moveToNext());
                Log.v("AskLocation", "Accepted count: " + acceptedCount);
                if (acceptedCount > 0)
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
     * Group counterpart of hasRecentLocationAccept. currentTime here holds seconds as a float and
     * is used both in the query text and in the per-row check.
     */
    public final boolean hasRecentGroupLocationAccept(String groupid) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            int acceptedCount = 0;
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
                        float nowSeconds = currentTime;
                        Log.v("AskLocation", "messageContent: " + messageContent + "  curr time: " + nowSeconds + " utc:" + content[1]);
                        if (nowSeconds - utc_time <= 3600.0F) {
                            acceptedCount++;
                        }
                    }
                } while (cursor.moveToNext());
                Log.v("AskLocation", "Accepted count: " + acceptedCount);
                if (acceptedCount > 0)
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
     * contactId is a long, so the concatenated value is digits only. Grouping by number yields one
     * row per number. The result is never null and is empty when nothing matches.
     */
    public final ArrayList<Contact> getContacts(long contactId) {
        ArrayList<Contact> cList = new ArrayList<>();
        Cursor cursor;
        String sql = "select name,number,is_favourite from contacts where contact_id='" + contactId + "' group by number";
        cursor = dbHelper.getWritableDatabase().rawQuery(sql, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Contact contact = new Contact();
                contact.name = cursor.getString(0);
                contact.number = cursor.getString(1);
                // is_favourite is kept as the text read from the column.
                contact.favourite = cursor.getString(2);
                contact.presenceState = hasPresenceState(cursor.getString(0));
                cList.add(contact);
            } while (cursor.moveToNext());
        }
        return cList;
    }


    /**
     * Unions two sets sorted by name: contacts with no subscribed number, one row per contact_id
     * with null presence, and subscribed numbers, one row per number with presence. A contact with
     * any subscribed number drops out of the first half entirely. Null when the query throws.
     */
    public final Cursor getAllContacts() {
        Cursor cursor = null;
        SQLiteDatabase db = null;

        try {
            db = dbHelper.getWritableDatabase();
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
     * Like getAllContacts, but contacts holding any number containing '@' leave the first half,
     * and the second half keeps only numbers without '@'.
     */
    public final Cursor getContactNumbersOnly() {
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
     * Contacts whose processed number has no subscriber row, one per number, sorted by localized
     * name.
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
     * Like getUnsubscribedContacts, filtered by the keyword in name or number; the keyword is
     * joined with '%' by ||, so % or _ in it act as wildcards.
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
     * Keyword search over both halves of getAllContacts; four bound values, two per half.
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
     * searchContacts with numbers containing '@' excluded in both halves.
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
     * Subscribers that match a contact, one row per subscribed number, sorted by localized name.
     * Null when the query throws.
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
     * Subscribers with a non-empty buddy_public_key and buddy_seed, the same condition
     * hasSubscriberKeys tests.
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
     * Keyword search over getBuddySubscribers' rows by name or subscribed number.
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
     * Inserts a file-retry row and tracks it in FileRetryManager, then broadcasts
     * FILE_RETRY_CHANGE_ACTION. A negative gap stores nothing.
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
            long id = db.insert("table_file_retry", null, (values));
            Log.e("fileretry", "is inserted: " + String.valueOf(id));
            FileRetryManager.track(entry);

            Intent intent = new Intent("FILE_RETRY_CHANGE_ACTION");
            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns retry_count for the caller id, or -1 when there is no row or the query throws.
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
     * Deletes the retry row only; FileRetryManager is not updated and nothing is broadcast.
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
     * Builds a PendingItem from content, type and futuresendtime of the row for the caller id in
     * the chosen table; null when absent. File messages not of type 3 have their content rewritten
     * before use.
     */
    public final PendingItem getMessage(String callerId, boolean isGroup) {

        PendingItem pendingItem = null;

        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {

            db = dbHelper.getWritableDatabase();

            if (isGroup) {
                cursor = db.rawQuery("SELECT * from group_messages WHERE callerid=? ",
                        new String[]{String.valueOf(callerId)});
            } else {
                cursor = db.rawQuery("SELECT * from messages WHERE callerid=? ",
                        new String[]{String.valueOf(callerId)});
            }

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String messageContent = cursor.getString(cursor.getColumnIndex("messagecontent"));
                    int messageType = cursor.getInt(cursor.getColumnIndex("messagetype"));
                    if (messageType != 3) {
                        String local_file_path = cursor.getString(cursor.getColumnIndex("file_path"));
                        Log.e("fileretry", " fileMessage:  " + messageContent + " " + local_file_path);
                        MessageUtil messageUtil = new MessageUtil();

                        if (messageContent.startsWith("sendFILE:{{{") || messageContent.startsWith("senderSendFILESender:{{{")) {

                            if (messageContent.startsWith("senderSendFILESender:{{{")) {
                                // A "senderSendFILESender" body is reduced to its inner text.
                                messageContent = messageContent.replace("senderSendFILESender:{{{", "")
                                        .replace("}}}", "");
                                Log.e("HTTP", "content: " + messageContent);
                            } else {

                                Log.e("HTTP", "content && local: " + messageContent + "   " + local_file_path);
                                // A "sendFILE" body is rebuilt as
                                // "sendFILE:{{{localPath:::::second part}}}", e.g.
                                // "sendFILE:{{{url:::::name.jpg}}}" with file_path "/p/a.jpg"
                                // gives "sendFILE:{{{/p/a.jpg:::::name.jpg}}}".
                                String[] fileParts = messageContent.replace("sendFILE:{{{", "").replace("}}}", "").split(":::::");

                                if (local_file_path == null) {
                                    local_file_path = "";
                                }

                                // only the part after the first separator is appended to the local path
                                if (fileParts.length > 1) {
                                    String filepath = fileParts[1];
                                    if (filepath.contains("{{")) {
                                        // For a part like "x{{abc}}", the start is one past the
                                        // two braces (index 3) and the end is the first "}" (index
                                        // 6), giving "abc"; a blank result adds nothing.
                                        int x = filepath.indexOf("{") + 2;
                                        int y = filepath.indexOf("}");
                                        if (x >= 0 && y >= 0 && x <= y) {
                                            String newPath = filepath.substring(x,
                                                    y);
                                            if (newPath.trim().length() > 0) {
                                                local_file_path += ":::::" + newPath;
                                            }
                                        }
                                    } else {
                                        local_file_path += ":::::" + filepath;
                                    }

                                }
                                messageContent = "sendFILE:{{{" + local_file_path + "}}}";
                                Log.e("HTTP: ", "forwarding filepath: " + messageContent);
                            }
                        }
                    }
                    long futureSendTime = cursor.getLong(cursor.getColumnIndex("futuresendtime"));

                    pendingItem = new PendingItem(messageContent, messageType, futureSendTime);

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return pendingItem;
    }

    /**
     * True only when exactly one burn_message_info row has the number; zero or several rows give
     * false.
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
            return false;
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return isBurn;

    }

    /**
     * Returns burn_timer_index when exactly one row has the number, otherwise -1.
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
     * Whole burn_message_info table; null when the query throws.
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
     * Whole table_file_retry table; null when the query throws.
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
     * Plain insert of the number, unlike addBlockedNumbers' replace. It notifies the block,
     * contacts and subscriber Uris.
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
     * Deletes every block row for the number and notifies the same three Uris as addBlockContact.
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
     * Exact-match test on number; false on error.
     */
    public final boolean isBlocked(String contactNumber) {
        Cursor cursor = null;
        boolean isBlocked = false;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            cursor = db.rawQuery("SELECT _id from block where number=?", new String[]{contactNumber});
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
     * The LEFT JOIN keeps blocked numbers with no contact, with null name and contact columns;
     * grouping gives one row per number.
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

    // Database access helper: block list, thread, file path, encryption key, edit count
    // and multipart message queries.

    public final Cursor searchBlockedContacts(String searchText) {
        StringBuilder appendableQuery = new StringBuilder("SELECT * from ( SELECT block._id,block.number,contacts.name,contacts.processed_number,contacts.contact_id,contacts.photo_uri from block" +
                " LEFT JOIN contacts ON block.number=contacts.processed_number" +
                " ) WHERE name LIKE ? " +
                "OR number LIKE ? group by number");
        String pattern = "%" + searchText + "%";
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            return db.rawQuery(appendableQuery.toString(), new String[]{pattern, pattern});
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Row count of the block table; 0 on error.
     */
    public final int getBlockCount() {
        int canBlock = 0;
        try {
            String query = "SELECT _id,number from block";
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            Cursor cursor = db.rawQuery(query, null);
            if (cursor != null) {
                canBlock = cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return canBlock;
    }

    /**
     * Replaces each number in turn, so one failure does not stop the rest. It notifies the block
     * and contacts Uris, not subscriberUri.
     */
    public final void addBlockedNumbers(ArrayList<String> blockableContactlist) {

        for (Iterator<String> contactlistIterator = blockableContactlist.iterator(); contactlistIterator.hasNext(); ) {
            String number = contactlistIterator.next();
            try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                ContentValues contentValues = new ContentValues();
                contentValues.put("number", number);
                db.replace("block", null, contentValues);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        context.getContentResolver().notifyChange(BLOCK_URI, null);
        context.getContentResolver().notifyChange(contactsUri, null);
    }

    /**
     * Deletes block rows whose number is not in the set, each value quoted by sqlEscapeString,
     * e.g. {"111", "222"} gives " number not in ('111','222')". An empty set clears the table
     * instead.
     */
    public final void deleteBlockNotIn(HashSet<String> contactNumbers) {
        Log.w("DataHelper", "deleteBlockContactsNotINMap: " + contactNumbers);

        StringBuilder queryBuilder = new StringBuilder(" number not in (");
        if (contactNumbers.size() > 0) {
            Iterator<String> contactNumberIterator = contactNumbers.iterator();
            while (contactNumberIterator.hasNext()) {
                String contactNumber = contactNumberIterator.next();
                queryBuilder.append(DatabaseUtils.sqlEscapeString(contactNumber)).append(",");
            }
            // drop the trailing comma
            queryBuilder.deleteCharAt(queryBuilder.length() - 1);
            queryBuilder.append(")");

            try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                int row = db.delete("block", queryBuilder.toString(), null);
                Log.w("DataHelper", row + " entries deleted from block table");
                if (row > 0) {
                    context.getContentResolver().notifyChange(BLOCK_URI, null);
                    context.getContentResolver().notifyChange(contactsUri, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // no numbers to keep: clear the whole block list
            try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                db.delete("block", "1=1", null);
                context.getContentResolver().notifyChange(BLOCK_URI, null);
                context.getContentResolver().notifyChange(contactsUri, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Matches the argument against the number column and returns the non-empty key_thread_id
     * values; NULL fails the <> '' test too. Duplicates are kept; the list is empty on error.
     */
    public final ArrayList<String> getThreadIds(String callerId) {
        ArrayList<String> threadIds = new ArrayList();
        String where = "number=? AND key_thread_id<>''";
        try {
            Cursor cursor = dbHelper.getReadableDatabase().query("messages", new String[] { "key_thread_id" }, where, new String[] { callerId }, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String threadId = cursor.getString(cursor.getColumnIndex("key_thread_id"));
                    if (threadId != null && threadId.length() > 0) {
                        threadIds.add(threadId);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return threadIds;
    }

    /**
     * Deletes each thread from the system SMS provider and adds up the rows removed. A total of 0,
     * including for an empty list, broadcasts NATIVE_SMS_DELETE_FAILED_ACTION; otherwise
     * MESSAGES_URI is notified.
     */
    public final void deleteSmsByThreadIds(ArrayList<String> threadIds) {
        int deletedCount = 0;
        for (String threadId : threadIds) {
            try {
                deletedCount += context.getContentResolver().delete(Uri.parse("content://sms/"),"thread_id=?", new String[] {threadId});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(deletedCount == 0){
            Intent intent = new Intent("NATIVE_SMS_DELETE_FAILED_ACTION");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }else{
            context.getContentResolver().notifyChange(MESSAGES_URI, null);
        }
    }

    /**
     * The argument is matched against callerid in group_messages; null when no row or on error.
     */
    public final String getGroupOriginalFilePath(String groupId) {
        String groupOriginalFilePath = null;
        String where = "callerid=?";

        Cursor groupOriginalFile = null;
        try {
            groupOriginalFile = dbHelper.getReadableDatabase().query("group_messages", new String[]{"original_file_path"}, where, new String[]{groupId}, null, null, null);

            if (groupOriginalFile.moveToFirst()) {
                groupOriginalFilePath = groupOriginalFile.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (groupOriginalFile != null) {
                groupOriginalFile.close();
            }
        }
        return groupOriginalFilePath;
    }

    /**
     * Returns original_file_path of the message with the caller id, or null.
     */
    public final String getOriginalFilePath(String callerId) {
        String originalFilePath = null;
        String where = "callerid=?";

        Cursor originalFile = null;
        try {
            originalFile = dbHelper.getReadableDatabase().query("messages", new String[]{"original_file_path"}, where, new String[]{callerId}, null, null, null);

            if (originalFile.moveToFirst()) {
                originalFilePath = originalFile.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (originalFile != null) {
                originalFile.close();
            }
        }
        return originalFilePath;
    }

    /**
     * Returns file_path of the group message with the caller id, or null.
     */
    public final String getGroupFilePath(String callerId) {
        String groupMessageFilePath = null;
        String where = "callerid=?";

        Cursor filePath = null;
        try {
            filePath = dbHelper.getReadableDatabase().query("group_messages", new String[]{"file_path"}, where, new String[]{callerId}, null, null, null);

            if (filePath.moveToFirst()) {
                groupMessageFilePath = filePath.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (filePath != null) {
                filePath.close();
            }
        }
        return groupMessageFilePath;
    }

    /**
     * Returns file_path of the one-to-one message with the caller id, or null.
     */
    public final String getFilePath(String callerId) {
        String messageFilePath = null;
        String where = "callerid=?";

        Cursor filePath = null;
        try {
            filePath = dbHelper.getReadableDatabase().query("messages", new String[]{"file_path"}, where, new String[]{callerId}, null, null, null);

            if (filePath.moveToFirst()) {
                messageFilePath = filePath.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (filePath != null) {
                filePath.close();
            }
        }
        return messageFilePath;
    }

    /**
     * Returns the stored flag, 0 when there is no row or the query throws.
     */
    public final short getGroupSendOriginalTimestampFlag(String callerId) {
        short originalTimestampFlag = 0;
        String where = "callerid=?";

        Cursor originalTimestamp = null;
        try {
            originalTimestamp = dbHelper.getReadableDatabase().query("group_messages", new String[]{"send_original_timestamp_flag"}, where, new String[]{callerId}, null, null, null);

            if (originalTimestamp.moveToFirst()) {
                originalTimestampFlag = originalTimestamp.getShort(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (originalTimestamp != null) {
                originalTimestamp.close();
            }
        }
        return originalTimestampFlag;
    }

    /**
     * One-to-one counterpart; 0 when absent.
     */
    public final short getSendOriginalTimestampFlag(String callerId) {
        short originalTimestampFlag = 0;
        String where = "callerid=?";

        Cursor originalTimestamp = null;
        try {
            originalTimestamp = dbHelper.getReadableDatabase().query("messages", new String[]{"send_original_timestamp_flag"}, where, new String[]{callerId}, null, null, null);

            if (originalTimestamp.moveToFirst()) {
                originalTimestampFlag = originalTimestamp.getShort(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (originalTimestamp != null) {
                originalTimestamp.close();
            }
        }
        return originalTimestampFlag;
    }

    /**
     * Fills public key and seed only for a row with both non-empty; otherwise the returned
     * ContactKeys has them unset.
     */
    public final ContactKeys getSubscriberKeys(String number) {
        ContactKeys contactKeys = new ContactKeys();
        Cursor subscriberKeys = null;
        String where = "number=? AND buddy_public_key != '' AND buddy_seed != ''";
        try {
            subscriberKeys = dbHelper.getReadableDatabase().query("subscriber", null, where, new String[]{number}, null, null, null);

            if (subscriberKeys != null && subscriberKeys.moveToFirst()) {
                contactKeys.buddyPublicKey = subscriberKeys.getString(subscriberKeys.getColumnIndex("buddy_public_key"));
                contactKeys.buddySeed = subscriberKeys.getString(subscriberKeys.getColumnIndex("buddy_seed"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (subscriberKeys != null) {
                subscriberKeys.close();
            }
        }
        return contactKeys;
    }

    /**
     * True when the number has a subscriber row with a non-empty public key and seed.
     */
    public final boolean hasSubscriberKeys(String number) {
        Cursor subscriberKeys = null;
        String where = "number=? AND buddy_public_key != '' AND buddy_seed != ''";
        try {
            subscriberKeys = dbHelper.getReadableDatabase().query("subscriber", null, where, new String[]{number}, null, null, null);

            if (subscriberKeys != null && subscriberKeys.getCount() > 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (subscriberKeys != null) {
                subscriberKeys.close();
            }
        }
        return false;
    }

    /**
     * Also requires a non-empty group_private_key on the group row.
     */
    public final boolean hasGroupKeys(String groupId) {
        Cursor groupKeys = null;
        String where = "groupid=? AND buddy_public_key != '' AND buddy_seed != '' AND group_private_key != ''";
        try {
            groupKeys = dbHelper.getReadableDatabase().query("group_table", null, where, new String[]{groupId}, null, null, null);

            if (groupKeys != null && groupKeys.getCount() > 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (groupKeys != null) {
                groupKeys.close();
            }
        }
        return false;
    }

    /**
     * Fills public key, seed and private key from a fully keyed group row; otherwise the object
     * has them unset.
     */
    public final ContactKeys getGroupKeys(String groupId) {
        ContactKeys contactKeys = new ContactKeys();
        Cursor groupKeys = null;
        String where = "groupid=? AND buddy_public_key != '' AND buddy_seed != '' AND group_private_key != ''";
        try {
            groupKeys = dbHelper.getReadableDatabase().query("group_table", null, where, new String[]{groupId}, null, null, null);
            if (groupKeys != null && groupKeys.moveToFirst()) {
                contactKeys.buddyPublicKey = groupKeys.getString(groupKeys.getColumnIndex("buddy_public_key"));
                contactKeys.buddySeed = groupKeys.getString(groupKeys.getColumnIndex("buddy_seed"));
                contactKeys.groupPrivateKey = groupKeys.getString(groupKeys.getColumnIndex("group_private_key"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (groupKeys != null) {
                groupKeys.close();
            }
        }
        return contactKeys;
    }

    /**
     * Returns is_encrypted_group only when exactly one row has the group id; otherwise 0.
     */
    public final int getGroupEncryptedFlag(String groupId) {
        Cursor cursor = null;
        String where = "groupid=?";
        try {
            cursor = dbHelper.getReadableDatabase().query("group_table", null, where, new String[]{groupId}, null, null, null);
            if (cursor != null && cursor.getCount() == 1 && cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndex("is_encrypted_group"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * Hands the writable database to DialerDatabaseHelper.clearAllTables.
     */
    public final void initSchema() {
        SQLiteDatabase sqlData = dbHelper.getWritableDatabase();
        DialerDatabaseHelper.clearAllTables(sqlData);
    }

    /**
     * Stores one multipart piece with replace. Null or empty number, groupid and content become
     * "", and from_tag is written only when present.
     */
    public final void insertMultipartMessage(HistoryRecord record) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();

            values.put("callerid", record.callerId);
            values.put("calleridlocal", record.callerIdLocal);
            values.put("number",
                    TextUtils.isEmpty(record.number) ? "" : record.number);
            values.put("date", record.date);
            values.put("groupid",
                    TextUtils.isEmpty(record.groupId) ? "" : record.groupId);
            values.put("multipart_number", record.multipartNumber);
            values.put("messagecontent",
                    !TextUtils.isEmpty(record.messageContent) ? record.messageContent : "");
            values.put("total_parts", record.totalParts);
            values.put("is_decrypted", record.isDecrypted);
            values.put("is_outgoing", record.isOutgoing);
            if (!TextUtils.isEmpty(record.fromTag)) {
                values.put("from_tag", record.fromTag);
            }
            long result = db.replace("multipartmessages", null, values);
            Log.d("Abhi", "Message Inserted: " + result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Get caller id local column from multipartmessages table by the given date
     *
     * @param date message date
     * @return calleridlocal String
     */
    public final String getCallerIdLocalByDate(long date) {
        // The date is written into the SQL; null when no row. Exceptions are not caught.
        String query = "SELECT calleridlocal FROM multipartmessages where date = " + date + " LIMIT 1";
        Cursor cursor = dbHelper.getWritableDatabase().rawQuery(query, null);
        if (cursor.moveToFirst()) {
            return cursor.getString(cursor.getColumnIndex("calleridlocal"));
        }
        return null;
    }

    /**
     * All pieces for the local caller id; null when the query throws.
     */
    public final Cursor getMultipartMessagesByCallerIdLocal(String calleridlocal) {

        Cursor cursor = null;
        String selectQuery = "SELECT * FROM multipartmessages WHERE calleridlocal= ?";
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            cursor = db.rawQuery(selectQuery, new String[]{calleridlocal});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Returns editcount for the caller id; 0 both when unedited and when there is no row.
     */
    public final int getMessageEditCount(String callerId) {
        int messageEditCount = 0;
        Cursor cursor = null;
        try {
            cursor = dbHelper.getReadableDatabase().query("messages", new String[]{"editcount"}, "callerid= ?", new String[]{callerId}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                messageEditCount = cursor.getInt(cursor.getColumnIndex("editcount"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return messageEditCount;
    }

    /**
     * Group counterpart of getMessageEditCount.
     */
    public final int getGroupEditCount(String callerId) {
        int messageEditCount = 0;
        Cursor cursor = null;
        try {
            cursor = dbHelper.getReadableDatabase().query("group_messages", new String[]{"editcount"}, "callerid= ?", new String[]{callerId}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                messageEditCount = cursor.getInt(cursor.getColumnIndex("editcount"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return messageEditCount;
    }

    /**
     * number of the group message with the caller id, or "" when absent.
     */
    public final String getGroupNumber(String callerId) {
        String groupNumber = "";
        Cursor cursor = null;
        try {
            cursor = dbHelper.getReadableDatabase().query("group_messages", new String[]{"number"}, "callerid= ?", new String[]{callerId}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                groupNumber = cursor.getString(cursor.getColumnIndex("number"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return groupNumber;
    }

    // This part of the DataHelper class holds queries and updates for messages,
    // group messages, settings, the message history timeline and the last chat exit time.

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

    /**
     * True when the row for the caller id has long_message non-empty and not the text 'null';
     * false when absent or on error.
     */
    public final boolean hasLongMessage(String callerId, boolean isGroup) {
        Cursor cursor = null;
        if (isGroup)
            try {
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
        return !(count == 0);
    }

    /**
     * One-to-one rows with a long_message and status 404, oldest first; errors also go to
     * ToastUtil.reportException.
     */
    public final Cursor getFailedLongMessages() {
        Cursor cursor = null;
        try {
            dbHelper.getReadableDatabase();
            cursor = dbHelper.getReadableDatabase().rawQuery("select * from messages WHERE  LENGTH(long_message)>0 " +
                    "  and deliverystatus=404  " +
                    "  order by date asc ", null);
        } catch (Exception e) {
            ToastUtil.reportException(e);
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Group counterpart of getFailedLongMessages, oldest first.
     */
    public final Cursor getFailedGroupLongMessages() {
        Cursor cursor = null;
        try {
            cursor = dbHelper.getReadableDatabase().rawQuery("select * from group_messages where LENGTH(long_message) > 0 and  deliverystatus = 404  " +
                    "  order by date asc ", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Failed group long messages for one group id.
     */
    public final Cursor getFailedGroupLongMessagesById(String groupId) {
        Cursor cursor = null;
        try {
            cursor = dbHelper.getReadableDatabase().rawQuery("select * from group_messages where groupid=? and " +
                    "   LENGTH(long_message) > 0 and  deliverystatus = 404  " +
                    "  order by date asc ", new String[]{groupId});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Failed long messages for one number, oldest first.
     */
    public final Cursor getFailedLongMessagesByNumber(String number) {
        Cursor cursor = null;

            try {
                dbHelper.getReadableDatabase();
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

    public final Cursor searchGroupConversations(String key, boolean showHidden) {
        Cursor cursor = null;
        // Without showHidden, groups listed as hidden group chats are removed inside the subquery
        // before any text matching.
        String joinFilter = showHidden ? "" : " WHERE group_messages.groupid NOT IN (SELECT groupid FROM hidden_messages WHERE is_group_chat = 1)";
        // With showHidden, hidden groups are added through an OR, so they match even when no field
        // contains the key.
        String groupIdFilter = showHidden ? " OR groupid IN (SELECT groupid FROM hidden_messages WHERE is_group_chat = 1)" : "";
        // The pattern is bound three times, for number, content and group name.
        String likeKey = "%" + key + "%";
        try {
            cursor = dbHelper.getReadableDatabase().rawQuery("SELECT ocid, mime_type, is_confide, " +
                    "Max(_id) as _id, key_thread_id, groupid, number," +
                    "sum(notification) as unread ," +
                    "messagecontent, is_encrypted_group as is_encrypted, messagetype," +
                    " deliverystatus,groupname as name, broadcast_id," +
                    " Max(date) as date FROM (" +
                    " SELECT * from group_messages LEFT JOIN  group_table ON group_messages.groupid = group_table.groupid" + joinFilter + " )" +
                    " WHERE ( ( number like ? OR messagecontent like ? OR name like ? )" + imReadyFilter + groupIdFilter + ")" +
                    " GROUP BY groupid" +
                    " HAVING date = max(date) " +
                    " ORDER BY date DESC", new String[]{likeKey, likeKey, likeKey});

        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Like getGroupFilePath, but nothing is caught, so query failures reach the caller.
     */
    public final String getGroupFilePath2(String callerId) {

        String filePath = null;
        Cursor cursor = null;
        try {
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
     * Returns number of the log row with the caller id, or "".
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

    /**
     * Returns the group message date; now when there is no row, the query throws, or the stored
     * date is negative, e.g. -1.
     */
    public final long getGroupMessageDate(String callerId) {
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
        return (date < 0) ? System.currentTimeMillis() : date;
    }

    /**
     * Returns groupid of the group message with the caller id, or "".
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

    public final void normalizeGroupCallerId(String suffixedCallerId) {
        // Only the part before the first separator is kept as the plain caller id. For example,
        // "12aYWtSeBeHtToNsIhTx" becomes "12". The separator has no regex metacharacters, so split
        // matches it literally. If suffixedCallerId holds no separator, callerId equals
        // suffixedCallerId and the delete below removes the very rows the update would rename.
        String callerId = suffixedCallerId.split("aYWtSeBeHtToNsIhT")[0];

        // Any row already under the plain id is deleted first, so after the update only the
        // renamed message holds that id. Nothing here catches exceptions.
        dbHelper.getWritableDatabase().delete("group_messages", "callerid = ?", new String[]{callerId});

        ContentValues callerIdCv = new ContentValues();
        callerIdCv.put("callerid", callerId);
        dbHelper.getWritableDatabase().update("group_messages", callerIdCv, "callerid=?", new String[]{suffixedCallerId});

        context.getContentResolver().notifyChange(MESSAGES_URI, null);
    }

    /**
     * One-to-one counterpart of normalizeGroupCallerId: keep the text before the first separator,
     * delete rows already using it, then rename the suffixed rows.
     */
    public final void normalizeCallerId(String suffixedCallerId) {
        String callerId = suffixedCallerId.split("aYWtSeBeHtToNsIhT")[0];

        dbHelper.getWritableDatabase().delete("messages", "callerid = ?", new String[]{callerId});

        ContentValues callerIdCv = new ContentValues();
        callerIdCv.put("callerid", callerId);
        dbHelper.getWritableDatabase().update("messages", callerIdCv, "callerid=?", new String[]{suffixedCallerId});

        context.getContentResolver().notifyChange(MESSAGES_URI, null);
    }

    /**
     * Replaces content and mime type together for the group message.
     */
    public final void updateGroupMessageContent(String callerId, String messageContent, MimeType mimeType) {
        Log.v("DataHelper", "updateGroupMessageContent");
        try {

            ContentValues values = new ContentValues();
            values.put("messagecontent", messageContent);
            values.put("mime_type", mimeType.toString());

            dbHelper.getWritableDatabase().update("group_messages", values, "callerid=?", new String[]{callerId});
            context.getContentResolver().notifyChange(MESSAGES_URI, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces content and mime type together for the one-to-one message.
     */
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

    /**
     * For each message, clears futuresendtime and stores its time as date in messages, falling
     * back to group_messages when no one-to-one row changed. One notification follows, even for an
     * empty list.
     */
    public final void updateMessageDates(ArrayList<ChatMessage> messageList) {
        Log.v("DataHelper", "updateMessageContent");
        ContentValues values;
        for (int i = 0; i < messageList.size(); i++) {
            try {
                values = new ContentValues();
                values.put("futuresendtime", 0);
                values.put("date", messageList.get(i).time);

                SQLiteDatabase db = dbHelper.getWritableDatabase();
                // not a one-to-one message, so try the group messages
                if (db.update("messages", values, "callerid=?", new String[]{messageList.get(i).callerId}) == 0) {
                    db.update("group_messages", values, "callerid=?", new String[]{messageList.get(i).callerId});
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        context.getContentResolver().notifyChange(MESSAGES_URI, null);

    }

    /**
     * Sets is_im_ready_for_view to 1, so the row passes imReadyFilter in the list queries, and
     * notifies MESSAGES_URI.
     */
    public final void markMessageReady(String callerId) {
        try {

            ContentValues values = new ContentValues();
            values.put("is_im_ready_for_view", 1);

            dbHelper.getWritableDatabase().update("messages", values, "callerid=?", new String[]{callerId});
            context.getContentResolver().notifyChange(MESSAGES_URI, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Group counterpart of markMessageReady; no observer is notified.
     */
    public final void markGroupMessageReady(String callerId) {
        try {

            ContentValues values = new ContentValues();
            values.put("is_im_ready_for_view", 1);

            dbHelper.getWritableDatabase().update("group_messages", values, "callerid=?", new String[]{callerId});

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns file_path for the caller id, or null. Nothing is caught.
     */
    public final String getMessageFilePath(String callerId) {

        String filePath = null;
        Cursor cursor = null;
        try {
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

    /**
     * Sets file_path and clears long_message, so hasLongMessage and the failed-long-message
     * queries skip the row.
     */
    public final void updateMessageFilePathClearingLongMessage(String callerId, String newPath) {

        Log.v("DataHelper", "updateMessageDeliveryStatus");
        System.out.println("DataHelper updateMessageDeliveryStatus: " + callerId);
        try {
            ContentValues values = new ContentValues();
            values.put("file_path", newPath);
            values.put("long_message", "");

            dbHelper.getWritableDatabase().update("messages", values, "callerid=?", new String[]{callerId});
            context.getContentResolver().notifyChange(MESSAGES_URI, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates when getSetting returns non-empty text, otherwise inserts, so a stored "" leads to
     * another insert. True unless the write throws, even when no row changed.
     */
    public final boolean saveSetting(String id, String value) {
        ContentValues cvs = new ContentValues();
        cvs.put("id", id);
        cvs.put("value", value);
        String nValue = getSetting(id);
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (!TextUtils.isEmpty(nValue))
                db.update("persistant_settings", cvs, "id=?", new String[]{id});
            else
                db.insert("persistant_settings", null, cvs);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Returns the value for the id, or null when absent or on error.
     */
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

    /**
     * Inserts a timeline row of target and date range; errors are only printed.
     */
    public final void insertTimelineItem(TimelineItem item) {
        try {
            ContentValues cvs = new ContentValues();
            cvs.put("target", item.target);
            cvs.put("from_date", item.fromDate);
            cvs.put("to_date", item.toDate);

            dbHelper.getWritableDatabase().insert("messageHistoryTimeline", null, cvs);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads every timeline row for the target into TimelineItems; empty when none or on error.
     */
    public final ArrayList<TimelineItem> getMessageHistory(String target) {
        ArrayList<TimelineItem> result = new ArrayList<>();
        Cursor cursor = null;
        try {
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

    /**
     * Deletes one timeline row by _id; nothing is caught.
     */
    public final void deleteMessageHistory(String id) {
        dbHelper.getWritableDatabase().delete("messageHistoryTimeline", " _id=? ", new String[]{id});
    }

    /**
     * True only when is_confide is 1 on the row with the caller id.
     */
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
        return isConfidential == 1;
    }

    /**
     * Returns messagetype from the chosen table, or -1 when there is no row or the query throws.
     */
    public final int getMessageType(String callerId, boolean isGroup) {
        Cursor cursor = null;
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
     * Looks for a non-empty from_tag in multipartmessages, then messages, then group_messages,
     * stopping at the first one found; "" when none.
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

    /**
     * The "1=1" update sets the same time on every chat_exit_time row; with no rows, nothing is
     * stored.
     */
    public final void setLastExitTime(long exitTime) {
        try {
            ContentValues cvs = new ContentValues();
            cvs.put("last_exit_time", exitTime);
            dbHelper.getWritableDatabase().update("chat_exit_time", cvs, "1=1", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns last_exit_time for the target, 0 when there is no row or the query throws.
     */
    public final long getLastExitTime(String target) {

        long lastExitTime = 0;
        Cursor cursor = null;
        try {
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
