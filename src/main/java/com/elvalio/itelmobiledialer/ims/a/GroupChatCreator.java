/*
 * Records a new group chat in the local database, then adds a system message to that group naming
 * the members who were added. createGroup writes one group_table row, notifies observers of the
 * groups URI, and only then builds the message, which reads the group's numbers back from the
 * database, so the text reflects what was stored. Each member is shown by display name, falling
 * back to the raw number when no name is found.
 */
package com.elvalio.itelmobiledialer.ims.a;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.data.ContactDataHelper;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.util.ConfigUtil;
import com.elvalio.itelmobiledialer.util.NetworkUtil;

import java.util.ArrayList;

public final class GroupChatCreator {
    public static void createGroup(Context context, String[] members, String groupName, String groupId) {
        DataHelper dataHelper = DataHelper.getDefaultInstance();
        ArrayList memberList = new ArrayList();
        for (int i=0; i<members.length; i++) {
            memberList.add(members[i]);
        }
        // All members go into the single number column as one string built from the array with ';'
        // as the separator.
        String membersStr = NetworkUtil.join(";", members);
        // Insert or notify failures are only printed, so the system message below is still created
        // even if the row was not written.
        try {
            ContentValues values = new ContentValues();
            values.put("groupname", groupName);
            values.put("number", membersStr);
            values.put("groupid", groupId);
            values.put("member", 1);
            values.put("group_type", 2);
            dataHelper.dbHelper.getWritableDatabase().insert("group_table", null, values);
            ContentResolver resolver = dataHelper.context.getContentResolver();
            Uri groupsUri = DataHelper.groupsUri;
            // Notifying the groups URI lets any list observing it reload and show the new group.
            resolver.notifyChange(groupsUri, null);
            Log.i("datahelper", "group added " + groupName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The message id is the current time in milliseconds followed by "group_sms_chat", and the
        // text must be built after the insert because it reads the group's numbers back.
        dataHelper.createSystemMessage(System.currentTimeMillis() + "group_sms_chat", groupId, buildAddedMembersMessage(context, groupId), 0, System.currentTimeMillis());
    }

    /**
     * No numbers gives an empty string; one number gives "<you_have_added> name <to_this_group>";
     * three numbers A, B, C with no display names give "<you_have_added> A, B <and> C
     * <to_this_group>".
     */
    private static String buildAddedMembersMessage(Context context, String groupId) {
        String[] numbers = DataHelper.getInstance(context).getGroupNumbers(groupId);
        if (numbers == null || numbers.length <= 0) {
            return "";
        } else if (numbers.length == 1) {
            String displayName = ConfigUtil.getDisplayName(context, numbers[0]);
            if (displayName == null || displayName.length() == 0) {
                displayName = numbers[0];
            }
            StringBuilder message = new StringBuilder();
            message.append(context.getString(R.string.you_have_added)).append(" ");
            // Only the single-member case passes the name through ContactDataHelper.formatNumber;
            // the multi-member branch appends names as found.
            message.append(ContactDataHelper.formatNumber(displayName));
            message.append(" ");
            message.append(context.getString(R.string.to_this_group));
            return message.toString();
        } else {
            StringBuilder message = new StringBuilder();
            message.append(context.getString(R.string.you_have_added)).append(" ");
            int lastIndex = numbers.length - 1;

            // All members but the last, separated by commas
            for (int i = 0; i < lastIndex; i++) {
                String name = ConfigUtil.getDisplayName(context, numbers[i]);
                if (name == null || name.length() == 0) {
                    name = numbers[i];
                }
                // A comma goes before every name except the first, so two members give "A <and> B"
                // with no comma.
                if (i != 0) {
                    message.append(", ");
                }
                message.append(name);
            }

            String lastName = ConfigUtil.getDisplayName(context, numbers[lastIndex]);
            if (lastName == null || lastName.length() == 0) {
                lastName = numbers[lastIndex];
            }

            message.append(" ").append(context.getString(R.string.and)).append(" ").append(lastName).append(" ");
            message.append(context.getString(R.string.to_this_group));
            return message.toString();
        }
    }
}
