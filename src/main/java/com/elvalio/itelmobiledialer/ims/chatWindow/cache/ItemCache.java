package com.elvalio.itelmobiledialer.ims.chatWindow.cache;

import com.elvalio.itelmobiledialer.ims.chatWindow.ContactMessage;

import java.util.HashMap;

public final class ItemCache {
    public static HashMap<String, ContactMessage> entries = new HashMap<>();

    /**
     * Null for unknown keys and for keys mapped to null.
     */
    public static ContactMessage getItem(String str) {
        return entries.containsKey(str) ? entries.get(str) : null;
    }

    public static boolean containsItem(String str) {
        return entries.containsKey(str);
    }

    /**
     * Holds at most 2048 entries. Once full, every put is refused with false, even for a key
     * already present.
     */
    public static boolean putItem(String str, ContactMessage contact) {
        if (entries.size() < 2048) {
            entries.put(str, contact);
            return true;
        }
        return false;
    }

    public static void clear() {
        entries.clear();
    }
}
