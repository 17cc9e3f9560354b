package com.elvalio.itelmobiledialer.backup.eventlistener;

import com.elvalio.itelmobiledialer.util.MainThreadPoster;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands dialer events to the registered listeners. The backup code dispatches from its worker
 * thread; listeners are screens, so each event is delivered on the main thread.
 */
public final class EventDispatcher
{
    private static final EventDispatcher instance = new EventDispatcher();
    private final List<DialerEventListener> listeners = new CopyOnWriteArrayList<>();

    public static EventDispatcher getInstance()
    {
        return instance;
    }

    public void addListener(DialerEventListener listener)
    {
        listeners.add(listener);
    }

    public void removeListener(DialerEventListener listener)
    {
        listeners.remove(listener);
    }

    public void dispatch(DialerEvent eventType, EventBase data)
    {
        MainThreadPoster.getInstance().handler.post(() -> {
            for (DialerEventListener listener : listeners)
            {
                listener.onEvent(eventType, data);
            }
        });
    }
}
