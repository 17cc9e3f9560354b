/*
 * Broadcasts dialer service events to every registered listener on that listener's own UI thread.
 * add and remove are synchronized, and each notify loops over a copy taken under the same lock, so
 * listeners can register or unregister, even from a callback, without disturbing the loop.
 * Listeners that are not AppCompatActivity instances are skipped.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow.bridge;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;

// Global event handling
public final class DialerEventBus {
    /**
     * Listeners are kept in registration order. A listener added twice is notified twice, and each
     * remove drops one entry.
     */
    private static ArrayList<DialerServiceListener> listeners;

    static {
        listeners = new ArrayList<>();
    }

    public static synchronized void addListener(DialerServiceListener listener) {
        listeners.add(listener);
    }

    /**
     * Each listener gets its own runnable on its own activity. Because of the copy, a listener
     * removed after the snapshot may still receive this event.
     */
    public static void notifyDialerEvent(DialerServiceEvent event, String data) {
        for (final DialerServiceListener listener : snapshot()) {
            if (listener != null) {
                if (listener instanceof AppCompatActivity) {
                    AppCompatActivity activity = (AppCompatActivity) listener;
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public final void run() {
                            listener.onDialerEvent(event, data);
                        }
                    });
                }
            }
        }
    }

    public static void notifyDialerEventData(DialerServiceEvent event, HashMap<String, String> data) {
        for (final DialerServiceListener listener : snapshot()) {
            if (listener != null) {
                if (listener instanceof AppCompatActivity) {
                    AppCompatActivity activity = (AppCompatActivity) listener;
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public final void run() {
                            listener.onDialerEventData(event, data);
                        }
                    });
                }
            }
        }
    }

    public static synchronized void removeListener(DialerServiceListener listener) {
        listeners.remove(listener);
    }

    /**
     * The copy is taken under the class lock, so it cannot interleave with add or remove.
     */
    private static synchronized ArrayList<DialerServiceListener> snapshot() {
        return new ArrayList<>(listeners);
    }
}
