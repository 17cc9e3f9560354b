/*
 * Callback that receives each dispatched event kind with its EventBase payload.
 */
package com.elvalio.itelmobiledialer.backup.eventlistener;

public interface DialerEventListener
{
    void onEvent(DialerEvent eventType, EventBase data);
}
