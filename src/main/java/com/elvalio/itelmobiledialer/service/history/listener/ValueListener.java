/*
 * Receives an event for a call, given by its id, with a tick value.
 */
package com.elvalio.itelmobiledialer.service.history.listener;

public interface ValueListener {
   void onEvent(String callId, long tick);
}
