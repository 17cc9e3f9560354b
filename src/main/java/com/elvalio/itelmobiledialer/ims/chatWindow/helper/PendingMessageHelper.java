package com.elvalio.itelmobiledialer.ims.chatWindow.helper;

import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.ims.chatWindow.ChatMessage;

/**
 * Holds the message a preview screen was opened for, so that screen can reach it.
 */
public final class PendingMessageHelper {
    private static final PendingMessageHelper instance = new PendingMessageHelper();
    private ChatMessage message;

    public static PendingMessageHelper getInstance() {
        return instance;
    }

    public void setMessage(ChatMessage message) {
        this.message = message;
    }

    /** A deleted file message is not uploaded again by the retry. */
    public static void cancelPending(String callerId) {
        DataHelper.getDefaultInstance().deleteRetryEntry(callerId);
    }
}
