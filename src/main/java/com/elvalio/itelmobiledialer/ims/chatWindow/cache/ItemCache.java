/*
 * A static map from path to contact message, capped at 2048 entries and shared by every caller
 * until clear is run.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow.cache;

import com.elvalio.itelmobiledialer.ims.chatWindow.ContactMessage;

import java.util.HashMap;

public final class ItemCache {
    public static HashMap<String, ContactMessage> entries = new HashMap<>();

    public static ContactMessage getItem(String path) {
        // Returns null both for an unknown path and for a path stored with a null value.
        return entries.containsKey(path) ? entries.get(path) : null;
    }

    public static boolean containsItem(String path) {
        return entries.containsKey(path);
    }

    /**
     * Below the cap, an existing key is overwritten. Once 2048 entries exist, every put is refused
     * with false, even one for a key already present.
     */
    public static boolean putItem(String path, ContactMessage contact) {
        if (entries.size() < 2048) {
            entries.put(path, contact);
            return true;
        }
        return false;
    }

    public static void clear() {
        entries.clear();
    }
}
