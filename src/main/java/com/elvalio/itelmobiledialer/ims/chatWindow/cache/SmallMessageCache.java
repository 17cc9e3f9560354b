/*
 * Uses the same memoizing scheme as MessageCache but with its own 512-slot array: the first 512
 * cursor positions keep their built ChatMessage, and later positions are rebuilt on each call. The
 * two caches are independent, so clearing one leaves the other's entries in place.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow.cache;

import android.database.Cursor;

import com.elvalio.itelmobiledialer.ims.chatWindow.ChatMessage;
import com.elvalio.itelmobiledialer.util.TagLogger;

public final class SmallMessageCache {
    private static final TagLogger logger = new TagLogger("ChatWindow");
    private static final ChatMessage[] messages = new ChatMessage[512];

    public static ChatMessage getMessage(int pos, Cursor cursor) {
        if (pos < 512) {
            ChatMessage message = messages[pos];
            // Null is returned, and nothing is stored, when the cursor is absent or cannot reach
            // the row.
            if (message == null && cursor != null && cursor.moveToPosition(pos)) {
                message = new ChatMessage(cursor);

                if (pos < 512) {
                    messages[pos] = message;
                }
            }
            return message;
        }
        if (cursor != null && cursor.moveToPosition(pos)) {
            return new ChatMessage(cursor);
        }
        return null;
    }

    public static void clearCache() {
        for (int i = 0; i < 512; i++) messages[i] = null;
    }
}
