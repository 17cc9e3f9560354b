/*
 * Builds one group from the current row of a group_table cursor. The member string is split on
 * ';', and the user's own number is then filtered out to give the other members and their count.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow.group;

import android.database.Cursor;
import android.text.TextUtils;

import com.elvalio.itelmobiledialer.data.AppPrefs;

import java.util.ArrayList;

/**
 * A group_table row. The number column holds every member joined by ';', the user and the
 * creator included.
 */
public final class Group {
    public String id;
    public String name;
    public int groupType;
    public int isEncrypted;
    public String[] numberOfGroupMembersIncludingMyNumberAndCreatorsNumber;
    public String[] allOtherMembersNumberButMe;
    public int memberCountButMe;
    public boolean isCreator;
    /** group_type 1 is an open group. */
    public boolean isOpenGroup;

    /**
     * Reads the cursor's current row.
     */
    public Group(Cursor cursor) {
        id = cursor.getString(cursor.getColumnIndex("groupid"));
        name = cursor.getString(cursor.getColumnIndex("groupname"));
        groupType = cursor.getInt(cursor.getColumnIndex("group_type"));
        isEncrypted = cursor.getInt(cursor.getColumnIndex("is_encrypted_group"));
        String members = cursor.getString(cursor.getColumnIndex("number"));
        // A null or empty member column gives no members, instead of split returning one empty
        // string.
        numberOfGroupMembersIncludingMyNumberAndCreatorsNumber = TextUtils.isEmpty(members) ? new String[0] : members.split(";");
        String me = AppPrefs.getUsername();
        int creator = cursor.getColumnIndex("creator_number");
        // If the cursor has no creator_number column, the index is -1, so isCreator stays false
        // and no missing column is read.
        isCreator = creator >= 0 && me.equals(cursor.getString(creator));
        isOpenGroup = groupType == 1;
        ArrayList<String> others = new ArrayList<>();
        for (String number : numberOfGroupMembersIncludingMyNumberAndCreatorsNumber) {
            // Empty entries from doubled separators are skipped: "111;;222" with the user 222
            // gives others {"111"} and a count of 1.
            if (number.length() > 0 && !number.equals(me)) {
                others.add(number);
            }
        }
        allOtherMembersNumberButMe = others.toArray(new String[0]);
        memberCountButMe = allOtherMembersNumberButMe.length;
    }
}
