/*
 * Receives each tick value that ListenerRegistry broadcasts to registered listeners.
 */
package com.elvalio.itelmobiledialer.service.history.listener;

public interface TickListener {
   void onTick(long tick);
}
