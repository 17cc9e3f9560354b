/*
 * Hands out one shared TagLogger, created at class load and tagged ChatWindow, to every chat
 * window caller.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow.helper;

import com.elvalio.itelmobiledialer.util.TagLogger;

/**
 * The chat window's log.
 */
public final class ChatLogger {
    private static final TagLogger instance = new TagLogger("ChatWindow");

    public static TagLogger getInstance() {
        return instance;
    }
}
