package com.elvalio.itelmobiledialer.ims.chatWindow.group;

import android.database.Cursor;

import com.elvalio.itelmobiledialer.xdatabase.GroupDatabase;

/**
 * Reads one group from group_table.
 */
public final class GroupLookup {

    /**
     * Null when the group is not stored.
     */
    public static Group findGroup(String groupId) {
        Cursor cursor = GroupDatabase.GroupQuery.queryGroupById(groupId);
        try {
            return cursor.moveToFirst() ? new Group(cursor) : null;
        } finally {
            cursor.close();
        }
    }
}
