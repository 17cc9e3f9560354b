/*
 * Callbacks a chat window activity implements to receive bridge events, either alone, with a list
 * index, or with a message.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow.bridge;

import com.elvalio.itelmobiledialer.ims.chatWindow.ChatMessage;

// Listener for Activity
public interface ChatWindowListener {
    void onEvent(ChatWindowEvent event);
    void onEventIndex(ChatWindowEvent event, int index);
    void onEventMessage(ChatWindowEvent event, ChatMessage message);
}
