package com.elvalio.revechatsdk.storage;

import android.net.Uri;

/**
 * Address of the chat history table that ChatProvider serves.
 */
public final class ChatContract {
    public static final String AUTHORITY = "com.elvalio.revechatsdk.chats";

    public static Uri getChatUri() {
        return Uri.parse("content://" + AUTHORITY + "/chat");
    }
}
