/*
 * Pages the main IM history list backwards in time. start registers a tick listener, sends the
 * first request and starts a watchdog thread. Each non-zero tick older than the last one is
 * recorded, and 300 ms later a request on the main looper asks for history ending at requestTime -
 * 1. The watchdog wakes every 8 s and resets its count if a response came since the last check;
 * otherwise it resends, and it exits after three silent periods. responseReceived is guarded by
 * the manager's lock.
 */
package com.elvalio.itelmobiledialer.service.history;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.elvalio.itelmobiledialer.testunit.TestHelper;

public final class MainHistoryManager {
    private static String LOG_TAG = "IMMainHistoryManager";
    private Context context;
    /**
     * -1 means no response has arrived yet; requests then send -1 as the end time.
     */
    private volatile long requestTime = -1;
    private MainHistoryTimeoutThread timeoutThread;
    /**
     * Set by start and by every non-zero tick, and cleared by the watchdog through
     * consumeResponse.
     */
    private boolean responseReceived;
    public boolean active;
    /**
     * Non-null while a delayed follow-up is pending, so a burst of ticks schedules a single
     * request.
     */
    private Handler handler;
    public MainHistoryResponseListener listener;

    public MainHistoryManager(Context context) {
        this.context = context;
    }

    /**
     * Sets responseReceived so the first watchdog period is not counted as a miss. The listener
     * and the first request are created only once, but a new watchdog starts whenever none is
     * alive.
     */
    public final synchronized void start() {
        active = true;
        responseReceived = true;
        if (listener == null) {
            listener = new MainHistoryResponseListener();
            ListenerRegistry.addListener(listener);

            Log.i(LOG_TAG, "sending main history request at = " + requestTime);
            HistoryRequestSender.sendMainHistoryRequest(context, requestTime);
        }
        if (timeoutThread == null || !timeoutThread.isAlive()) {
            timeoutThread = new MainHistoryTimeoutThread();

            timeoutThread.start();
        }

    }

    /**
     * Reads and clears the flag under the same lock, so a response is counted for one period only.
     */
    private synchronized boolean consumeResponse() {
        boolean received = responseReceived;
        responseReceived = false;
        return received;
    }

    public final class MainHistoryTimeoutThread extends Thread {

        @Override
        public final void run() {

            int retryCount = 0;
            while (active) {
                try {
                    if (retryCount >= 3) {
                        return;
                    }
                    Thread.sleep(8000);

                    if (consumeResponse()) {
                        retryCount = 0;
                    } else {
                        retryCount++;
                        // Three silent 8 s periods in a row (24 s) end the thread. The first two
                        // misses resend the request.
                        if (retryCount == 3) {
                            Log.i(LOG_TAG, "closing history request timeout thread");
                            return;
                        } else {
                            // Before any response the request repeats with -1. After one, it asks
                            // for history before the oldest timestamp seen.
                            if (requestTime == -1) {
                                Log.i(LOG_TAG, "sending main history request at = " + requestTime);
                                HistoryRequestSender.sendMainHistoryRequest(context, requestTime);
                            } else {
                                HistoryRequestSender.sendMainHistoryRequest(context, requestTime - 1);
                                Log.i(LOG_TAG, "sending main history request at = " + (requestTime -
                                        1));
                            }

                        }
                    }

                } catch (InterruptedException e) {
                    // Interrupts are only logged; the loop goes on while active stays true.
                    e.printStackTrace();
                }


            }

        }
    }

    public final class MainHistoryResponseListener implements com.elvalio.itelmobiledialer.service.history.listener.TickListener {

        @Override
        public final void onTick(long timestamp) {
            // Zero timestamps are ignored and do not count as responses.
            if (timestamp == 0) {
                return;
            }
            Log.i(LOG_TAG, "receiving main history messages at = " + String.valueOf(timestamp));

            synchronized (MainHistoryManager.this) {
                responseReceived = true;
            }

            // A tick that is not older than requestTime still counts as a response but does not
            // move paging. With requestTime 500, tick 600 is ignored and tick 400 sets it to 400.
            if (requestTime != -1 && requestTime <= timestamp) {
                return;
            }

            requestTime = timestamp;
            synchronized (MainHistoryManager.this) {
                if (handler == null) {
                    handler = new Handler(Looper.getMainLooper());
                    if (timestamp == 0) {
                        TestHelper.onZeroTimestamp();
                    }
                    // Later ticks within the 300 ms only lower requestTime, which the pending
                    // request reads when it runs.
                    handler.postDelayed(() -> sendMainRequest(), 300);
                }


            }

        }

        /**
         * Asks for history ending just before the oldest recorded time, then clears handler so the
         * next tick can schedule again.
         */
        private void sendMainRequest() {
            Log.i(LOG_TAG, "sending main history request at = " + (requestTime - 1));
            HistoryRequestSender.sendMainHistoryRequest(context, requestTime - 1);
            handler = null;
        }
    }
}
