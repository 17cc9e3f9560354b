/*
 * Forwards chat window events from any thread to one static listener, which receives them on its
 * UI thread. An event is dropped when no listener is set, or when the listener is not an
 * AppCompatActivity, because runOnUiThread comes from that activity.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow.bridge;

import androidx.appcompat.app.AppCompatActivity;

public final class ChatWindowBridge {
    /**
     * The single receiver of events. Assigning it replaces any earlier listener, and null stops
     * delivery.
     */
    public static ChatWindowListener listener;

    public static void postEvent(ChatWindowEvent event) {
        if (listener != null) {
            if (listener instanceof AppCompatActivity) {
                AppCompatActivity activity = (AppCompatActivity) listener;
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public final void run() {
                        // The listener is read again on the UI thread because it may be cleared
                        // between posting and running.
                        if (ChatWindowBridge.listener != null) {
                            ChatWindowBridge.listener.onEvent(event);
                        }
                    }
                });
            }
        }
    }

    /**
     * Works like the single-argument form but also passes a list position, which
     * MessageHighlighter uses for Highlight and UnHighlight.
     */
    public static void postEvent(ChatWindowEvent event, int index) {
        if (listener != null) {
            if (listener instanceof AppCompatActivity) {
                AppCompatActivity activity = (AppCompatActivity) listener;
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public final void run() {
                        if (ChatWindowBridge.listener != null) {
                            ChatWindowBridge.listener.onEventIndex(event, index);
                        }
                    }
                });
            }
        }
    }
}
