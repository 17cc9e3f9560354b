/*
 * Caches ChatHistoryItem objects by cursor position in a static 512-slot array shared by every
 * caller. Positions 0 to 511 are built once and reused, and higher positions are rebuilt from the
 * cursor on each call.
 */
package com.elvalio.itelmobiledialer.ims.chatHistory;

import android.database.Cursor;

public final class AllHistoryCache {
    private static final int SIZE = 512;

    private static final ChatHistoryItem[] items = new ChatHistoryItem[SIZE];

    /**
     * Returns null when the cursor is null or cannot reach the position. A slot ignores which
     * cursor filled it, so clear() must run after the rows change.
     */
    public static ChatHistoryItem getItem(int position, Cursor cursor) {
        if (position < SIZE) {
            ChatHistoryItem item = items[position];
            if (item == null && cursor != null && cursor.moveToPosition(position)) {
                item = new ChatHistoryItem(cursor);
                if (position < SIZE) {
                    items[position] = item;
                }
            }

            return item;
        } else if (cursor != null && cursor.moveToPosition(position)) {
            return new ChatHistoryItem(cursor);
        } else {
            return null;
        }
    }

    public static void clear() {
        for (int i = 0; i < SIZE; i++) {
            items[i] = null;
        }
    }
}
