package com.elvalio.itelmobiledialer.ims.chatWindow.helper;

import android.content.Context;


/**
 * Which conversation the chat window shows. The chat window sets these while it is open and
 * clears openChat when it closes.
 */
public final class ChatWindowHelper {
    public static boolean isGroupChat;
    /**
     * The number, or the group id, of the open chat; null while no chat window is shown.
     */
    public static String openChat;
    /**
     * True when the open chat is the encrypted one.
     */
    public static boolean isSecret;
    /**
     * The chat window while it is shown.
     */
    public static Context chatWindow;

    public static boolean isChatWindowActive(String number, String groupId, int isEncrypted) {
        return openChat != null && (openChat.equals(number) || openChat.equals(groupId)) && isEncrypted == (isSecret ? 1 : 0);
    }

    public static Context getCurrentContext() {
        return chatWindow;
    }
}
