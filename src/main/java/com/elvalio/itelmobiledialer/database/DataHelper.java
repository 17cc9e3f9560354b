package com.elvalio.itelmobiledialer.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Geocoder;
import android.net.Uri;
import android.util.Log;
import com.elvalio.itelmobiledialer.data.CommonData;
import com.elvalio.itelmobiledialer.ims.mimeType.MimeType;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.ConfigUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Central access point for the app database and its content URIs. Writes go through dbHelper, and
 * each change notifies the URIs that observers of that data watch.
 */
public class DataHelper {
    public static final Uri logUri = Uri.parse("content://com.countrycom.bubbletone/log");
    public static final Uri smsLogUri = Uri.parse("content://com.countrycom.bubbletone/sms_log");
    public static final Uri subscriberUri = Uri.parse("content://com.countrycom.bubbletone/subscriber");
    public static final Uri MESSAGES_URI = Uri.parse("content://com.countrycom.bubbletone/messages");
    public static final Uri topupLogUri = Uri.parse("content://com.countrycom.bubbletone/topuplog");
    public static final Uri mobileMoneyLogUri = Uri.parse("content://com.countrycom.bubbletone/mobilemoneylog");
    public static final Uri contactsUri = Uri.parse("content://com.countrycom.bubbletone/contacts");
    public static final Uri groupsUri = Uri.parse("content://com.countrycom.bubbletone/groups");
    public static final Uri burnMessageInfoUri = Uri.parse("content://com.countrycom.bubbletone/burn_message_info");
    public static final Uri BLOCK_URI = Uri.parse("content://com.countrycom.bubbletone/block");
    private static DataHelper instance = null;
    int localMessageCount = 0;
    String imReadyFilter = " AND is_im_ready_for_view=1 ";
    public Context context;
    public DialerDatabaseHelper dbHelper;
    Geocoder geocoder;

    private DataHelper(Context context) {
        // A null context leaves context, dbHelper and geocoder null, and getInstance still caches
        // that object as the instance.
        if (context == null) {
            return;
        }
        this.context = context.getApplicationContext();
        // The databases directory is created before the helper is built, so mobiledialer.db has a
        // directory to open in. The log line records whether mkdirs succeeded.
        File file = new File("/data/data/" + this.context.getPackageName() + "/databases");
        if (!file.exists()) {
            Log.e("DataHelper", "Directory not found creating directory: " + file.getAbsolutePath() + " " + file.mkdirs());
        }
        this.dbHelper = new DialerDatabaseHelper(context, "mobiledialer.db");
        this.geocoder = new Geocoder(this.context, Locale.getDefault());
    }

    public final void close() {
        if (this.dbHelper != null) {
            this.dbHelper.close();
        }
        // Clearing the static reference makes the next getInstance or getDefaultInstance build a
        // new helper.
        instance = null;
    }

    /**
     * The context argument is used only when no instance exists yet. Later calls get the cached
     * object whatever context they pass.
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
     * Always builds and installs a new instance, even when one already exists.
     */
    public static synchronized DataHelper resetInstance(Context context) {
        synchronized (DataHelper.class) {
            DataHelper dataHelper = new DataHelper(context);
            instance = dataHelper;
            return dataHelper;
        }
    }

    /**
     * Fields map to columns by position, not by name: name goes to native_call_id, startTime to
     * duration, endTime to calltype, isVerified to is_video_call and countryCode to
     * call_recorded_file_path. Any failure is only printed, so the caller never learns the row was
     * lost.
     */
    public final void insertCallLog(SubscriberEntry subscriberEntry) {
        try {
            ContentValues contentValues = new ContentValues();

            contentValues.put("native_call_id", subscriberEntry.name);
            contentValues.put("number", subscriberEntry.number);
            contentValues.put("type", subscriberEntry.type);
            contentValues.put("date", Long.valueOf(subscriberEntry.lastSeenTime));
            contentValues.put("duration", Long.valueOf(subscriberEntry.startTime));
            contentValues.put("calltype", Long.valueOf(subscriberEntry.endTime));
            contentValues.put("callRate", Double.valueOf(subscriberEntry.rate));
            contentValues.put("is_video_call", subscriberEntry.isVerified ? 1 : 0);

            // groupid is written only when accountId is non-null, and the file path only when
            // countryCode is non-empty. Otherwise those columns keep their defaults.
            if (subscriberEntry.accountId != null) {
                contentValues.put("groupid", subscriberEntry.accountId);
            }
            if (subscriberEntry.countryCode != null && subscriberEntry.countryCode.length() > 0) {
                contentValues.put("call_recorded_file_path", subscriberEntry.countryCode);
            }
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
     * Returns null if the query throws. On success the caller owns the cursor and must close it.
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
     * The "username + newline" prefix is removed wherever it occurs in the content before saving.
     * Status 404 with messageType 3 is exactly what getFailedMessages and getFailedGroupMessages
     * select. A sendStatus of 0 therefore leaves the message in those retry lists.
     */
    public final void saveMessage(Conversation conversation) {
        MessageEntry messageEntry = new MessageEntry();
        SharedPreferences sharedPreferences = this.context.getSharedPreferences("DialerPref", 0);
        String string = sharedPreferences.getString("username", "");
        conversation.content = conversation.content.replace(string + "\n", "");
        // several comma-separated recipients make it a group message
        if (conversation.number != null && conversation.number.contains(",")) {
            messageEntry.callerId = conversation.callerId;
            if (conversation.sendStatus == 0) {
                messageEntry.deliveryStatus = 404;
            } else {
                messageEntry.deliveryStatus = 100;
            }
            messageEntry.groupId = conversation.groupId;
            messageEntry.date = System.currentTimeMillis();
            messageEntry.messageType = 3;
            messageEntry.notification = 0;
            messageEntry.content = conversation.content;
            messageEntry.queryId = conversation.queryId;
            messageEntry.futureSendTime = conversation.futureSendTime;
            messageEntry.flag = 0;
            messageEntry.number = conversation.number;
            // Only the group path sets groupId and flag.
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
        messageEntry.date = System.currentTimeMillis();
        messageEntry.messageType = 3;
        messageEntry.notification = 0;
        messageEntry.content = conversation.content;
        messageEntry.queryId = conversation.queryId;
        messageEntry.futureSendTime = conversation.futureSendTime;
        Log.e(" sms query id", " " + conversation.queryId + "  " + conversation.futureSendTime);
        saveMessage(messageEntry, true);
    }

    /**
     * Maps a status code to deliverystatus: 2 gives 100, 0 gives 404 and 1 gives 200. Any other
     * value also falls back to 100. Codes 0 and 1 also zero futuresendtime, ending a scheduled
     * send. Every row with this callerid is updated.
     */
    public final void updateDeliveryStatus(String str, int i) {
        Log.e(" fut update", " " + str + "  " + i);
        int i2 = 100;
        try {
            ContentValues contentValues = new ContentValues();
            if (i == 2) {
                i2 = 100;
            } else if (i == 0) {
                i2 = 404;
                contentValues.put("futuresendtime", 0);
            } else if (i == 1) {
                i2 = 200;
                contentValues.put("futuresendtime", 0);
            }
            contentValues.put("deliverystatus", i2);
            this.dbHelper.getWritableDatabase().update("messages", contentValues, "callerid=?", new String[]{str});
            this.context.getContentResolver().notifyChange(smsLogUri, null);
            this.context.getContentResolver().notifyChange(MESSAGES_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The row is matched by query_id, in group_messages when groupId is non-empty and in messages
     * otherwise. Delivery status goes back to 100 and editcount is set to the given value.
     */
    public final void updateMessage(Conversation conversation, int i) {
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("messagecontent", conversation.content);
            contentValues.put("deliverystatus", (short) 100);
            contentValues.put("editcount", i);
            contentValues.put("query_id", conversation.queryId);
            contentValues.put("futuresendtime", Long.valueOf(conversation.futureSendTime));
            SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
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
     * Selects messages whose status is 404 and type is 3, the state saveMessage gives an unsent
     * outgoing message. Returns null on error; the caller closes the cursor.
     */
    public final Cursor getFailedMessages() {
        try {
            Cursor query = this.dbHelper.getReadableDatabase().query("messages", new String[]{"messagecontent", "callerid", "number"}, "deliverystatus='404' AND messagetype='3'", null, null, null, null);
            if (query != null) {
                return query;
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public final Cursor getFailedGroupMessages() {
        try {
            Cursor query = this.dbHelper.getReadableDatabase().query("group_messages", new String[]{"messagecontent", "callerid", "number", "groupid"}, "deliverystatus='404' AND messagetype='3'", null, null, null, null);
            if (query != null) {
                return query;
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Only the first matching row is read. Returns null when nothing matches or the query fails.
     */
    public final Conversation getMessageByCallerId(String str) {
        try {
            Cursor query = this.dbHelper.getReadableDatabase().query("messages", null, "callerid=?", new String[]{str}, null, null, null);
            if (query == null || !query.moveToFirst()) {
                return null;
            }
            Conversation conversation = new Conversation();
            conversation.content = query.getString(query.getColumnIndex("messagecontent"));
            conversation.number = query.getString(query.getColumnIndex("number"));
            conversation.callerId = query.getString(query.getColumnIndex("callerid"));
            conversation.groupId = query.getString(query.getColumnIndex("groupid"));
            query.close();
            return conversation;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * args holds the search pattern twice, followed by the excluded numbers. For strArr = {"11",
     * "22"} the list becomes "(?, ?)" and args has 4 entries, with the numbers at index 2 and 3.
     */
    public final Cursor searchSubscribersExcluding(String[] strArr, String str) {
        try {
            // one placeholder per excluded number
            StringBuilder sb = new StringBuilder("(");
            String[] args = new String[strArr.length + 2];
            args[0] = "%" + str + "%";
            args[1] = "%" + str + "%";
            for (int i = 0; i < strArr.length; i++) {
                if (i == 0) {
                    sb.append("?");
                } else {
                    sb.append(", ?");
                }
                args[i + 2] = String.valueOf(strArr[i]);
            }
            sb.append(")");
            return this.dbHelper.getReadableDatabase().rawQuery("SELECT _id,  number, name, lookup_key,  presencestate, presencenote, subscriberimagehash from subscriber where subscriber.number like ? OR subscriber.name like ? AND subscriber.number NOT IN " + sb.toString() + " ORDER BY presencestate ASC, name COLLATE NOCASE ASC", args);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The term is wrapped in % for a substring match on number or name. Rows with a lower
     * presencestate come first, then rows are ordered by name ignoring case.
     */
    public final Cursor searchSubscribers(String str) {
        try {
            return this.dbHelper.getReadableDatabase().rawQuery("SELECT _id,  number, name, lookup_key,  presencestate, presencenote, subscriberimagehash from subscriber where subscriber.number like ? OR subscriber.name like ? ORDER BY presencestate ASC, name COLLATE NOCASE ASC", new String[]{"%" + str + "%", "%" + str + "%"});
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Never returns null. If the query fails, the numbers read so far are returned, and the cursor
     * is closed in every case.
     */
    public final ArrayList<String> getSubscriberNumbers() {
        Cursor cursor = null;
        ArrayList<String> arrayList = new ArrayList<>();
        try {
            try {
                cursor = this.dbHelper.getWritableDatabase().rawQuery("SELECT _id, number from subscriber", null);
                if (cursor.moveToFirst()) {
                    do {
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

    public final void addSubscriber(String str) {
        Log.d("DataHelper", "createSubscriber: " + str);
        // An existing subscriber is left untouched, so its name and lookup key are not refreshed
        // here.
        if (hasSubscriber(str)) {
            return;
        }
        // the user's own number is never stored as a subscriber
        if (this.context.getSharedPreferences("DialerPref", 0).getString("username", "").equals(str)) {
            return;
        }
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("number", str);
            contentValues.put("_id", Long.valueOf(ConfigUtil.getContactId(this.context, str)));
            String name = ConfigUtil.getContactName(this.context, str);
            // A number with no contact name is stored with an empty name rather than null.
            contentValues.put("name", name != null ? name : "");
            contentValues.put("presencenote", " ");
            String lookupKey = ConfigUtil.getLookupKey(this.context, str);
            contentValues.put("lookup_key", lookupKey);
            // 5 is SQLiteDatabase.CONFLICT_REPLACE, so a row that clashes on a unique key is
            // replaced.
            this.dbHelper.getWritableDatabase().insertWithOnConflict("subscriber", null, contentValues, 5);
            // The lookup key is cached only after the insert call; if the insert throws, the cache
            // is not touched.
            CommonData.lookupKeyCache.put(str, lookupKey);
            this.context.getContentResolver().notifyChange(subscriberUri, null);
            Log.i("datahelper", "subsciber added " + str + " name: " + name);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * An empty name is stored as "Group". replace() overwrites a row with the same key, and the
     * caller is always recorded as a member, so recreating a group also rejoins it.
     */
    public final void createGroup(String str, String str2, String str3, int i, String str4, int i2) {
        Log.v("DataHelper", "createGroup");
        if (str2.length() == 0) {
            str2 = "Group";
        }
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("number", str3);
            contentValues.put("groupid", str);
            contentValues.put("groupname", str2);
            contentValues.put("creator", i);
            contentValues.put("member", 1);
            if (str4 != null && str4.length() > 0) {
                contentValues.put("group_type", str4);
            }
            contentValues.put("is_encrypted_group", i2);
            this.dbHelper.getWritableDatabase().replace("group_table", null, contentValues);
            this.context.getContentResolver().notifyChange(MESSAGES_URI, null);
            this.context.getContentResolver().notifyChange(groupsUri, null);
            Log.i("datahelper", "group added " + str2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when the group is missing, when the query fails, or when more than one row has
     * this groupid.
     */
    public final int getGroupType(String str) {
        try {
            Cursor rawQuery = this.dbHelper.getReadableDatabase().rawQuery("SELECT group_type from group_table where groupid=?", new String[]{str});
            if (rawQuery == null || !rawQuery.moveToFirst() || rawQuery.getCount() != 1) {
                return 0;
            }
            return rawQuery.getInt(0);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Adds the missed call as a chat entry with messageType 2. For a video call from "123", the
     * content is "MISSED_CALL:{{{v:::123}}}". The callerId is the hex form of the call time, so a
     * time of 1000 gives "3e8".
     */
    private void insertMissedCallMessage(SubscriberEntry subscriberEntry) {
        Log.v("MissedCallMessage", "here");
        MessageEntry messageEntry = new MessageEntry();
        messageEntry.messageType = (short) 2;
        messageEntry.date = subscriberEntry.lastSeenTime;
        // "v" marks a video call, "a" an audio call
        messageEntry.content = "MISSED_CALL:{{{" + (subscriberEntry.isVerified ? "v" : "a") + ":::" + subscriberEntry.number + "}}}";
        messageEntry.callerId = Long.toHexString(subscriberEntry.lastSeenTime);
        messageEntry.notification = (short) 0;
        messageEntry.number = subscriberEntry.number;
        messageEntry.groupId = "";
        saveMessage(messageEntry, true);
    }

    /**
     * Differs from createSystemNotification only in notification being 0 instead of 1.
     */
    public final void createSystemMessage(String str, String str2, String str3, int i, long j) {
        Log.v("createSystemMessage", str3);
        MessageEntry messageEntry = new MessageEntry();
        messageEntry.messageType = (short) 2;
        messageEntry.date = j;
        messageEntry.content = str3;
        messageEntry.callerId = str;
        messageEntry.notification = 0;
        messageEntry.number = "system";
        messageEntry.groupId = str2;
        messageEntry.isEncrypted = i;
        insertMessage(messageEntry);
    }

    public final void createSystemNotification(String str, String str2, String str3, int i, long j) {
        Log.v("createSystemMessage", str3);
        MessageEntry messageEntry = new MessageEntry();
        messageEntry.messageType = (short) 2;
        messageEntry.date = j;
        messageEntry.content = str3;
        messageEntry.callerId = str;
        messageEntry.notification = 1;
        messageEntry.number = "system";
        messageEntry.groupId = str2;
        messageEntry.isEncrypted = i;
        insertMessage(messageEntry);
    }

    /**
     * Does nothing when hasMessage reports the entry already present. Rows go into group_messages
     * with the System mime type, and replace() overwrites any row with the same key.
     */
    private void insertMessage(MessageEntry messageEntry) {
        if (hasMessage(messageEntry)) {
            return;
        }
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("number", messageEntry.number);
            contentValues.put("mime_type", MimeType.System.toString());
            contentValues.put("date", Long.valueOf(messageEntry.date));
            contentValues.put("notification", messageEntry.notification);
            contentValues.put("messagecontent", messageEntry.content);
            contentValues.put("messagetype", messageEntry.messageType);
            contentValues.put("groupid", messageEntry.groupId);
            contentValues.put("callerid", messageEntry.callerId);
            contentValues.put("deliverystatus", messageEntry.deliveryStatus);
            contentValues.put("received", System.currentTimeMillis());
            contentValues.put("is_encrypted", messageEntry.isEncrypted);
            long replace = this.dbHelper.getWritableDatabase().replace("group_messages", null, contentValues);
            Log.d("message inserted", "" + replace);
            this.context.getContentResolver().notifyChange(MESSAGES_URI, null);
            this.context.getContentResolver().notifyChange(groupsUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaving keeps the group row and its messages; only member drops to 0.
     */
    public final void leaveGroup(String str) {
        Log.v("DataHelper", "changeGroupMemberShipStatus");
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("groupid", str);
            contentValues.put("member", 0);
            this.dbHelper.getWritableDatabase().update("group_table", contentValues, "groupid = ?", new String[]{str});
            this.context.getContentResolver().notifyChange(MESSAGES_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void updateGroupName(String str, String str2) {
        Log.v("DataHelper", "updateGroupName");
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("groupid", str);
            contentValues.put("groupname", str2);
            this.dbHelper.getWritableDatabase().update("group_table", contentValues, "groupid = ?", new String[]{str});
            this.context.getContentResolver().notifyChange(MESSAGES_URI, null);
            this.context.getContentResolver().notifyChange(groupsUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void updateGroupImagePath(String str, String str2) {
        Log.v("DataHelper", "update_Groupprofile_path  " + str2);
        // Null is stored as an empty path.
        if (str2 == null) {
            str2 = "";
        }
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("groupid", str);
            contentValues.put("key_group_image_path", str2);
            this.dbHelper.getWritableDatabase().update("group_table", contentValues, "groupid = ?", new String[]{str});
            this.context.getContentResolver().notifyChange(MESSAGES_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void updateGroupImageName(String str, String str2) {
        Log.v("DataHelper", "update_Groupprofile_path  " + str2);
        if (str2 == null) {
            str2 = "";
        }
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("groupid", str);
            contentValues.put("key_group_image_name", str2);
            this.dbHelper.getWritableDatabase().update("group_table", contentValues, "groupid = ?", new String[]{str});
            this.context.getContentResolver().notifyChange(MESSAGES_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "" when there is no row or the query fails. getGroupImageName returns null in the
     * same cases.
     */
    public final String getGroupImagePath(String str) {
        Cursor cursor;
        String str2 = "";
        try {
            cursor = this.dbHelper.getReadableDatabase().rawQuery("SELECT key_group_image_path FROM group_table where groupid = ?", new String[]{str});
            if (cursor == null) {
                return str2;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return str2;
        }
        if (cursor.moveToFirst()) {
            str2 = cursor.getString(0);
        }
        cursor.close();
        return str2;
    }

    public final String getGroupImageName(String str) {
        Cursor cursor;
        String str2 = null;
        try {
            cursor = this.dbHelper.getReadableDatabase().rawQuery("SELECT key_group_image_name FROM group_table where groupid = ?", new String[]{str});
            if (cursor == null) {
                return str2;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return str2;
        }
        if (cursor.moveToFirst()) {
            str2 = cursor.getString(0);
        }
        cursor.close();
        return str2;
    }

    public final int updateGroupNumber(String str, String str2) {
        int i = 0;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("groupid", str);
            contentValues.put("number", str2);
            i = this.dbHelper.getWritableDatabase().update("group_table", contentValues, "groupid = ?", new String[]{str});
            this.context.getContentResolver().notifyChange(MESSAGES_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return i;
    }

    /**
     * Returns null when the group is unknown or the query fails.
     */
    public final String getGroupName(String str) {
        Cursor rawQuery;
        String str2 = null;
        try {
            rawQuery = this.dbHelper.getReadableDatabase().rawQuery("SELECT groupname FROM group_table where groupid = ?", new String[]{str});
            if (rawQuery == null) {
                return str2;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return str2;
        }
        int count = rawQuery.getCount();
        rawQuery.moveToFirst();
        if (count > 0) {
            str2 = rawQuery.getString(0);
        }
        return str2;
    }

    /**
     * Returns null when the group is unknown or the query fails.
     */
    public final String getGroupCreatorNumber(String str) {
        Cursor rawQuery;
        String str2 = null;
        try {
            rawQuery = this.dbHelper.getReadableDatabase().rawQuery("SELECT creator_number FROM group_table where groupid = ?", new String[]{str});
        } catch (Exception e) {
            e.printStackTrace();
            return str2;
        }
        if (rawQuery != null) {
            int count = rawQuery.getCount();
            rawQuery.moveToFirst();
            if (count > 0) {
                str2 = rawQuery.getString(0);
            }
            rawQuery.close();
        }
        return str2;
    }
}
