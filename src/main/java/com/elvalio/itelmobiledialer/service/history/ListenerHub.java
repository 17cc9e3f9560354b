/*
 * Static registry that passes each (id, value) event to every registered ValueListener in
 * registration order; an exception from one listener is printed and the remaining listeners still
 * receive the event.
 */
package com.elvalio.itelmobiledialer.service.history;

import com.elvalio.itelmobiledialer.service.history.listener.ValueListener;

import java.util.ArrayList;

public final class ListenerHub {
    private static final ArrayList<ValueListener> listeners = new ArrayList<>();

    public static void addListener(ValueListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(ValueListener listener) {
        // Removes only the first matching registration.
        listeners.remove(listener);
    }

    public static void notifyListeners(String id, long value) {
        for (ValueListener listener : listeners) {
            try {
                listener.onEvent(id, value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
