/*
 * Bundles an event with its chat message so both can be handed to the bridge listener later, when
 * the runnable runs.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow.bridge;

import com.elvalio.itelmobiledialer.ims.chatWindow.ChatMessage;

// Delivers a message event to the registered chat window listener
public final class MessageEventRunnable implements Runnable {
    final ChatWindowEvent event;
    final ChatMessage message;

    public MessageEventRunnable(ChatWindowEvent event, ChatMessage message) {
        this.event = event;
        this.message = message;
    }

    @Override
    public final void run() {
        // The listener is read at run time, so nothing is delivered if it was cleared after this
        // object was created.
        if (ChatWindowBridge.listener != null) {
            ChatWindowBridge.listener.onEventMessage(event, message);
        }
    }
}
