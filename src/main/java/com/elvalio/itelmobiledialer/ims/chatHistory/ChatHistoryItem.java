/*
 * Copies one chat-history row out of a Cursor into plain fields, resolving each column by name at
 * the cursor's current position.
 */
package com.elvalio.itelmobiledialer.ims.chatHistory;

import android.database.Cursor;

import com.elvalio.itelmobiledialer.ims.mimeType.MimeType;
import com.elvalio.itelmobiledialer.ims.mimeType.MimeTypeLabels;

public final class ChatHistoryItem {
    public String number;
    boolean isConfidential;
    String content;
    public int messageType,broadcastId;
    long date ;

    int id;
    public String groupId;
    int deliveryStatus ;
    public boolean isGroupChat = false;
    public boolean isEncrypted = false;
    int unreadCount = 0;
    String ocid;
    MimeType mimeType;

    /**
     * Reads whichever row the cursor is positioned on, so callers move the cursor first, as the
     * caches do. The cursor itself is not stored.
     */
    public ChatHistoryItem(Cursor cursor) {
        number = cursor.getString(ColumnIndexLookup.getColumnIndex(cursor, "number"));
        // Only a stored 1 counts as confidential, and 0 or any other value gives false.
        isConfidential = cursor.getInt(ColumnIndexLookup.getColumnIndex(cursor, "is_confide")) == 1 ;
        content = cursor.getString(ColumnIndexLookup.getColumnIndex(cursor, "messagecontent"));
        messageType = cursor.getInt(ColumnIndexLookup.getColumnIndex(cursor, "messagetype"));
        date = cursor.getLong(ColumnIndexLookup.getColumnIndex(cursor, "date"));
        broadcastId = cursor.getInt(ColumnIndexLookup.getColumnIndex(cursor, "broadcast_id"));
        id = cursor.getInt(ColumnIndexLookup.getColumnIndex(cursor, "_id"));
        groupId = cursor.getString(ColumnIndexLookup.getColumnIndex(cursor, "groupid"));
        deliveryStatus = cursor.getInt(ColumnIndexLookup.getColumnIndex(cursor, "deliverystatus"));
        // Derived, not read: any row whose groupid is non-null is a group chat.
        isGroupChat = groupId != null;
        // Looks the column up on the cursor directly, which gives the same index the helper
        // returns. As with is_confide, only 1 means true.
        isEncrypted = cursor.getInt(cursor.getColumnIndex("is_encrypted")) == 1;
        unreadCount = cursor.getInt(ColumnIndexLookup.getColumnIndex(cursor, "unread"));
        ocid = cursor.getString(ColumnIndexLookup.getColumnIndex(cursor, "ocid"));
        mimeType = MimeTypeLabels.fromString(cursor.getString(ColumnIndexLookup.getColumnIndex(cursor, "mime_type")));
    }

    /**
     * Leaves out isConfidential, ocid and mimeType.
     */
    @Override
    public final String toString() {
        return "ChatHistoryItem{" +
                "number='" + number + '\'' +
                ", content='" + content + '\'' +
                ", messageType=" + messageType +
                ", date=" + date +
                ", broadCastId=" + broadcastId +
                ", id=" + id +
                ", groupId='" + groupId + '\'' +
                ", deliveryStatus=" + deliveryStatus +
                ", isGroupChat=" + isGroupChat +
                ", isEncrypted=" + isEncrypted +
                ", unreadCount=" + unreadCount +
                '}';
    }

    public static final class ColumnIndexLookup {
        private static androidx.collection.ArrayMap<String, Integer> columnCache = new androidx.collection.ArrayMap<>();

        /**
         * Calls cursor.getColumnIndex on every lookup, which returns -1 for a column the cursor
         * lacks.
         */
        public static int getColumnIndex(Cursor cursor, String columnName) {
            return cursor.getColumnIndex(columnName);
        }
    }
}
