package com.elvalio.itelmobiledialer.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.elvalio.itelmobiledialer.e2eencryption.ContactKeys;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

// Database access helper: block list, thread, file path, encryption key, edit count
// and multipart message queries.
public class DataHelper {

    public static final Uri MESSAGES_URI = Uri.parse("content://com.countrycom.bubbletone/messages");
    public static final Uri contactsUri = Uri.parse("content://com.countrycom.bubbletone/contacts");
    public static final Uri BLOCK_URI = Uri.parse("content://com.countrycom.bubbletone/block");

    public DialerDatabaseHelper dbHelper;
    public Context context;

    public final Cursor searchBlockedContacts(String searchText) {
        // The join sits inside a subquery so the outer WHERE can filter on the joined contact
        // name. A blocked number with no matching contact has a NULL name and can match only on
        // number. "group by number" folds several contacts sharing one processed number into a
        // single row. The caller owns the returned cursor, and it is null on any error.
        StringBuilder appendableQuery = new StringBuilder("SELECT * from ( SELECT block._id,block.number,contacts.name,contacts.processed_number,contacts.contact_id,contacts.photo_uri from block" +
                " LEFT JOIN contacts ON block.number=contacts.processed_number" +
                " ) WHERE name LIKE ? " +
                "OR number LIKE ? group by number");
        // Any % or _ inside searchText keeps its LIKE wildcard meaning. An empty searchText gives
        // "%%", which matches every blocked number through the number test.
        String pattern = "%" + searchText + "%";
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            return db.rawQuery(appendableQuery.toString(), new String[]{pattern, pattern});
        } catch (Exception e1) {
            e1.printStackTrace();
            return null;
        }
    }

    public final int getBlockCount() {
        int canBlock = 0;
        try {
            String query = "SELECT _id,number from block";
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            Cursor cursor = db.rawQuery(query, null);
            if (cursor != null) {
                canBlock = cursor.getCount();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return canBlock;
    }

    public final void addBlockedNumbers(ArrayList<String> blockableContactlist) {

        // Each number has its own try, so one failing insert does not stop the rest of the list.
        for (Iterator<String> contactlistIterator = blockableContactlist.iterator(); contactlistIterator.hasNext(); ) {
            String number = contactlistIterator.next();
            try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                ContentValues contentValues = new ContentValues();
                contentValues.put("number", number);
                // replace is used rather than insert, so a row clashing on a unique constraint is
                // swapped out instead of rejected.
                db.replace("block", null, contentValues);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        // Both URIs are notified once, after the whole batch, rather than per number. This happens
        // even if every insert failed.
        context.getContentResolver().notifyChange(BLOCK_URI, null);
        context.getContentResolver().notifyChange(contactsUri, null);
    }

    public final void deleteBlockNotIn(HashSet<String> contactNumbers) {
        Log.w("DataHelper", "deleteBlockContactsNotINMap: " + contactNumbers);

        StringBuilder queryBuilder = new StringBuilder(" number not in (");
        // An empty set takes the else branch and wipes the whole block list, so passing no numbers
        // means "keep none".
        if (contactNumbers.size() > 0) {
            Iterator<String> contactNumberIterator = contactNumbers.iterator();
            while (contactNumberIterator.hasNext()) {
                String contactNumber = contactNumberIterator.next();
                // sqlEscapeString turns each number into a quoted SQL literal, doubling any
                // embedded quote. For example, {"123","456"} becomes " number not in
                // ('123','456')".
                queryBuilder.append(DatabaseUtils.sqlEscapeString(contactNumber)).append(",");
            }
            // drop the trailing comma
            queryBuilder.deleteCharAt(queryBuilder.length() - 1);
            queryBuilder.append(")");

            try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                int row = db.delete("block", queryBuilder.toString(), null);
                Log.w("DataHelper", row + " entries deleted from block table");
                // Observers of both URIs are notified only when a row was actually removed.
                if (row > 0) {
                    context.getContentResolver().notifyChange(BLOCK_URI, null);
                    context.getContentResolver().notifyChange(contactsUri, null);
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } else {
            // no numbers to keep: clear the whole block list
            try {
                SQLiteDatabase db1 = dbHelper.getWritableDatabase();
                // "1=1" matches every row. Unlike the other branch, observers are notified here
                // even if the table was already empty.
                db1.delete("block", "1=1", null);
                context.getContentResolver().notifyChange(BLOCK_URI, null);
                context.getContentResolver().notifyChange(contactsUri, null);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    public final ArrayList<String> getThreadIds(String callerId) {
        ArrayList<String> threadIds = new ArrayList();
        // Rows whose key_thread_id is NULL also fail the <> '' test, so only non-empty thread ids
        // come back. The check below repeats this guard in Java.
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

    public final void deleteSmsByThreadIds(ArrayList<String> threadIds) {
        int deletedCount = 0;
        for (String threadId : threadIds) {
            try {
                // This deletes from the system SMS provider, one thread at a time. A failure on
                // one thread is logged and the loop moves on.
                deletedCount += context.getContentResolver().delete(Uri.parse("content://sms/"),"thread_id=?", new String[] {threadId});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Zero deletions, including the case of an empty threadIds list, sends the failure
        // broadcast instead of refreshing the messages URI.
        if(deletedCount == 0){
            Intent intent = new Intent("NATIVE_SMS_DELETE_FAILED_ACTION");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }else{
            context.getContentResolver().notifyChange(MESSAGES_URI, null);
        }
    }

    /**
     * There is no ORDER BY, so if several rows share the id, which row's path is returned is not
     * defined. The result is null when nothing matches or the query throws. The other getters of
     * this kind follow the same rule.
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
     * The result is 0 when no row matches or the query fails, so a missing message reads the same
     * as a flag of 0.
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
     * This never returns null. When no row has both keys, the returned ContactKeys keeps its
     * default fields.
     */
    public final ContactKeys getSubscriberKeys(String number) {
        ContactKeys contactKeys = new ContactKeys();
        Cursor subscriberKeys = null;
        // NULL key columns also fail the != '' tests, so only rows with both keys present can
        // match.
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
     * This uses the same filter as getSubscriberKeys, so true means that method would find a row
     * at the time of the check.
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

    public final boolean hasGroupKeys(String groupId) {
        Cursor groupKeys = null;
        // Group keys count only when all three columns are non-empty. getGroupKeys applies the
        // same filter.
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

    public final ContactKeys getGroupKeys(String groupId) {
        // This never returns null. Its fields stay at their defaults when no group row carries all
        // three keys.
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

    public final int getGroupEncryptedFlag(String groupId) {
        Cursor groupKeys = null;
        String where = "groupid=?";
        try {
            groupKeys = dbHelper.getReadableDatabase().query("group_table", null, where, new String[]{groupId}, null, null, null);
            // A value is read only when exactly one row matches. Zero or several rows with this
            // groupid yield 0.
            if (groupKeys != null && groupKeys.getCount() == 1 && groupKeys.moveToFirst()) {
                return groupKeys.getInt(groupKeys.getColumnIndex("is_encrypted_group"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (groupKeys != null) {
                groupKeys.close();
            }
        }
        return 0;
    }

    public final void initSchema() {
        // This is not wrapped in try, so a failure opening the database reaches the caller.
        SQLiteDatabase sqlData = dbHelper.getWritableDatabase();
        DialerDatabaseHelper.clearAllTables(sqlData);
    }

    public final void insertMultipartMessage(HistoryRecord record) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();

            values.put("callerid", record.callerId);
            values.put("calleridlocal", record.callerIdLocal);
            // Empty or null number, groupid and messagecontent are stored as "" rather than NULL.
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
            // from_tag is set only when non-empty. Because replace writes a whole new row, an
            // absent tag leaves the column at its default.
            if (!TextUtils.isEmpty(record.fromTag)) {
                values.put("from_tag", record.fromTag);
            }
            // A part clashing on a unique constraint overwrites the earlier row. replace returns
            // -1 when the write fails, and that is only logged.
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
        // date is a long, so the concatenated text can only be digits with an optional minus sign.
        // Only the first match is read.
        String query = "SELECT calleridlocal FROM multipartmessages where date = " + date + " LIMIT 1";
        // This runs outside any try, so database errors reach the caller. The result is null when
        // no row has this date.
        Cursor cursor = dbHelper.getWritableDatabase().rawQuery(query, null);
        if (cursor.moveToFirst()) {
            return cursor.getString(cursor.getColumnIndex("calleridlocal"));
        }
        return null;
    }


    /**
     * The caller must close the returned cursor. It is null if the query throws.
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
     * The count is 0 when no message matches or the query fails, the same as an unedited message.
     */
    public final int getMessageEditCount(String callerId) {
        int messageEditCount = 0;
        Cursor editCount = null;
        try {
            editCount = dbHelper.getReadableDatabase().query("messages", new String[]{"editcount"}, "callerid= ?", new String[]{callerId}, null, null, null);
            if (editCount != null && editCount.moveToFirst()) {
                messageEditCount = editCount.getInt(editCount.getColumnIndex("editcount"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (editCount != null) {
                editCount.close();
            }
        }
        return messageEditCount;
    }

    public final int getGroupEditCount(String callerId) {
        int messageEditCount = 0;
        Cursor editCount = null;
        try {
            editCount = dbHelper.getReadableDatabase().query("group_messages", new String[]{"editcount"}, "callerid= ?", new String[]{callerId}, null, null, null);
            if (editCount != null && editCount.moveToFirst()) {
                messageEditCount = editCount.getInt(editCount.getColumnIndex("editcount"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (editCount != null) {
                editCount.close();
            }
        }
        return messageEditCount;
    }

    public final String getGroupNumber(String callerId) {
        // This starts as "" rather than null, so a missing group message returns an empty string.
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
}
