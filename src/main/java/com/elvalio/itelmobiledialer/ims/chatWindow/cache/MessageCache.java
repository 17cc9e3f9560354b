/*
 * Memoizes ChatMessage objects built from cursor rows, keyed by row position, for the first 2048
 * positions. Rows at 2048 or beyond are built fresh from the cursor on every call. Cached entries
 * are never checked against the cursor, so clearCache has to run whenever the rows change.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow.cache;

import android.database.Cursor;

import com.elvalio.itelmobiledialer.ims.chatWindow.ChatMessage;
import com.elvalio.itelmobiledialer.util.TagLogger;

public final class MessageCache {
    private static final TagLogger logger = new TagLogger("ChatWindow");
    public static final ChatMessage[] cache = new ChatMessage[2048];

    public static ChatMessage getMessage(int pos, Cursor cursor) {
        ChatMessage message;

        if (pos < 2048) {
            message = cache[pos];
            // A miss is filled only when the cursor can move to the row. Otherwise null is
            // returned and nothing is stored.
            if (message == null && cursor != null && cursor.moveToPosition(pos)) {
                message = new ChatMessage(cursor);

                if (pos < 2048) {
                    cache[pos] = message;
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
        for (int i = 0; i < 2048; i++) cache[i] = null;
    }
}
