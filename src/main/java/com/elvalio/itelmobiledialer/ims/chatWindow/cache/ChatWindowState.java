/*
 * Static holder for the chat window's last text and pending flag, and reset clears both.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow.cache;

public final class ChatWindowState {
    public static String lastText;
    public static boolean pending;

    public static void reset() {
        lastText = null;
        pending = false;
    }
}
