/*
 * Broadcasts tick values to a process-wide list of TickListeners in registration order. A listener
 * that throws is printed and skipped, and the rest still run.
 */
package com.elvalio.itelmobiledialer.service.history;

import com.elvalio.itelmobiledialer.service.history.listener.TickListener;

import java.util.ArrayList;

public final class ListenerRegistry {
   private static ArrayList<TickListener> listeners = new ArrayList<TickListener>();

    public static void addListener(TickListener listener) {
        // Duplicates are allowed and each entry is called. removeListener drops one entry per
        // call.
        listeners.add(listener);
    }

    public static void removeListener(TickListener listener) {
        listeners.remove(listener);
    }

    public static void notifyListeners(long tick) {
        // Listeners must not add or remove entries during onTick, because the loop iterates the
        // live list.
        for (TickListener listener : listeners) {
            try {
                listener.onTick(tick);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
