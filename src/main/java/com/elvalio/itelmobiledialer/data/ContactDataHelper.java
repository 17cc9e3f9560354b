package com.elvalio.itelmobiledialer.data;

import android.text.TextUtils;

/**
 * Names for numbers and groups from the loaded contact and group data (CommonData).
 */
public final class ContactDataHelper {

    /**
     * The phone book name of a processed number, or null when it is no contact.
     */
    public static String lookupNumber(String number) {
        if (number == null) {
            return null;
        }
        String name = CommonData.ContactNameCache.get(number);
        return TextUtils.isEmpty(name) ? null : name;
    }

    /**
     * The contact name, else the number itself in international form.
     */
    public static String getContactName(String number) {
        String name = lookupNumber(number);
        return name != null ? name : NameFormatter.format(number);
    }

    public static String getDisplayName(String number) {
        return getContactName(number);
    }

    public static String getName(String number) {
        return getContactName(number);
    }

    public static String getGroupName(String groupId) {
        String name = groupId == null ? null : CommonData.groupNames.get(groupId);
        return name == null ? "" : name;
    }

    public static String formatName(String name) {
        return NameFormatter.format(name);
    }

    public static String formatDisplayName(String name) {
        return NameFormatter.format(name);
    }

    public static String formatNumber(String number) {
        return NameFormatter.format(number);
    }
}
