/*
 * Fetches one chat's or group's history range by range from a stack of timeline items, each
 * marking a span still to load. The constructor pushes the items and pops the last one as current.
 * start registers a listener, sends the first request and runs a retry thread. A reply older than
 * the current toDate lowers it. 300 ms later the narrowed range is saved and requested again, or,
 * once toDate reaches fromDate, the item's row is deleted and the next item begins. The retry
 * thread resends after each silent 8 s period and drops the current item after three.
 */
package com.elvalio.itelmobiledialer.service.history;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.elvalio.itelmobiledialer.database.DataHelper;

import java.util.ArrayList;
import java.util.Stack;

public final class TimelineHistoryManager {
    private final String peerId;
    private final boolean isGroup;
    /**
     * The item added last is served first, because pop takes the top.
     */
    private Stack<TimelineItem> timelineStack;
    private TimelineItem currentItem;
    private TimelineResponseListener listener;
    private volatile boolean running;
    private Context context;
    private static int RETRY_TIMEOUT_MS = 8000;
    private static int FETCH_DELAY_MS = 300;
    /**
     * Set by qualifying replies and cleared by the retry thread at the end of each period.
     */
    private boolean responseReceived;
    private static String LOG_TAG = "IMHistoryManager";
    /**
     * Non-null while a persist step is pending, so a burst of replies schedules one step.
     */
    private Handler handler;
    private HistoryRequestThread fetchThread;

    public TimelineHistoryManager(String peerId, boolean isGroup, ArrayList<TimelineItem>
            timeline, Context context) {
        this.peerId = peerId;
        this.isGroup = isGroup;
        this.timelineStack = new Stack<TimelineItem>();

        this.context = context;
        for (final TimelineItem item : timeline) {
            Log.i(LOG_TAG, "Timeline Item : " + item.target + " " + item.rowId + " " + item
                    .fromDate +
                    " " + item.toDate);
            timelineStack.add(item);
        }

        // Makes the last list item current. An empty list leaves it null, and no request is ever
        // sent.
        popNextItem();

    }

    /**
     * Marks a response as received so the first 8 s period is not a miss. The first request goes
     * out before the thread starts.
     */
    public final void start() {
        listener = new TimelineResponseListener();
        ListenerHub.addListener(this.listener);
        fetchThread = new HistoryRequestThread();
        responseReceived = true;
        running = true;
        requestHistory();

        fetchThread.start();

    }


    /**
     * The interrupt wakes the thread from its sleep, and the loop then sees running false and
     * exits. A persist step already posted returns early for the same reason.
     */
    public final void stop() {
        running = false;
        if (fetchThread != null) {
            fetchThread.interrupt();
        }
        if (listener != null) {
            ListenerHub.removeListener(listener);
        }
    }

    private synchronized boolean popNextItem() {
        if (!timelineStack.isEmpty()) {
            currentItem = timelineStack.pop();
            return true;
        } else {
            currentItem = null;
            return false;
        }
    }

    /**
     * Asks for history ending at the current toDate; sends nothing when no item is left.
     */
    private synchronized void requestHistory() {
        if (currentItem != null) {
            HistoryRequestSender.sendUserHistoryRequest(context, peerId, isGroup, currentItem
                    .toDate);
            Log.i(LOG_TAG, "sending history request at = " + (currentItem.toDate - 1));
        }
    }

    public final class HistoryRequestThread extends Thread {

        @Override
        public final void run() {

            int retryCount = 0;
            while (running) {
                try {
                    Thread.sleep(RETRY_TIMEOUT_MS);
                    if (responseReceived) {
                        responseReceived = false;
                        retryCount = 0;
                    } else {
                        retryCount++;
                        // A third silent period in a row deletes the current item's stored row,
                        // moves to the next item and requests it. Earlier misses only resend.
                        if (retryCount == 3) {
                            Log.i(LOG_TAG, "retrying");
                            retryCount = 0;
                            synchronized (TimelineHistoryManager.this) {
                                if (currentItem != null) {
                                    Log.i(LOG_TAG, "removing timeline object for max retry limit");
                                    DataHelper.getDefaultInstance().deleteMessageHistory(currentItem
                                            .rowId);
                                    popNextItem();
                                    requestHistory();
                                }
                            }
                        } else {
                            requestHistory();
                        }
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }


            }

        }
    }

    public final class TimelineResponseListener implements com.elvalio.itelmobiledialer.service.history.listener.ValueListener {

        @Override
        public final void onEvent(String from, long timestamp) {
            // Replies for other peers are ignored.
            if (!from.equals(peerId)) {
                return;
            }
            Log.i(LOG_TAG, String.valueOf(timestamp));

            // Only a reply older than toDate narrows the range. With toDate 900, reply 700 sets it
            // to 700, while reply 950 is ignored and does not count as a response.
            if (currentItem == null || currentItem.toDate <= timestamp) {
                return;
            }
            currentItem.toDate = timestamp;
            responseReceived = true;
            synchronized (TimelineHistoryManager.this) {
                // Later replies within the 300 ms only lower toDate further before the pending
                // step runs.
                if (handler == null) {
                    handler = new Handler(Looper.getMainLooper());


                    handler.postDelayed(() -> persistAndContinue(), FETCH_DELAY_MS);
                }


            }

        }

        private void persistAndContinue() {
            if (!running) {
                Log.i(LOG_TAG, "stopping history fetch");
                return;
            }

            synchronized (TimelineHistoryManager.this) {
                if (currentItem == null) {
                    Log.i(LOG_TAG, "no timeline object left");
                } else if (currentItem.toDate > currentItem.fromDate) {
                    DataHelper dataHelper = DataHelper.getDefaultInstance();
                    TimelineItem item = currentItem;
                    try {
                        ContentValues values = new ContentValues();
                        values.put("target", item.target);
                        values.put("from_date", item.fromDate);
                        values.put("to_date", item.toDate);
                        dataHelper.dbHelper.getWritableDatabase()
                                .update("messageHistoryTimeline", values, " _id = ?", new String[]{item.rowId});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.i(LOG_TAG, "Paginating normally");
                    requestHistory();
                } else {
                    // With fromDate 100 and toDate 80, for example, the item is finished: its row
                    // is deleted and the next item is requested.
                    Log.i(LOG_TAG, "removing timeline object as starting time is bigger than ending time");
                    DataHelper.getDefaultInstance().deleteMessageHistory(currentItem.rowId);
                    popNextItem();
                    requestHistory();
                }
                // Cleared inside the lock so the next reply can schedule another step.
                handler = null;
            }


        }
    }
}
