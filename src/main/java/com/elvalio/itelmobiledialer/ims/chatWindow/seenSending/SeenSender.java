/*
 * Runs a background thread that turns queued message ids into local broadcasts carrying a seen
 * value. Callers pass ids to enqueue, which filters them; the thread blocks in take, records each
 * id in sentIds, then broadcasts an Intent with the seen value, the id and the group flag. The
 * constructor starts the thread itself, so no separate start call is needed.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow.seenSending;

import android.content.Intent;
import android.text.TextUtils;

import com.elvalio.itelmobiledialer.braodcast.LocalBroadcaster;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.util.TagLogger;

import java.util.HashSet;

public final class SeenSender extends Thread {
    private static final TagLogger log = new TagLogger("SeenSenderThread");

    /**
     * Clearing this ends the loop only after a blocked take returns another id.
     */
    public boolean running;
    private final SetBlockingQueue<String> pendingQueue;
    private final boolean isGroup;
    private volatile HashSet<String> sentIds;
    private final String seenValue;

    public SeenSender(String seenValue, boolean isGroup) {
        sentIds = new HashSet<>();
        pendingQueue = new SetBlockingQueue<>(3000);
        pendingQueue.clear();

        this.seenValue = seenValue;
        this.isGroup = isGroup;

        running = true;
        start();
    }

    public final void enqueue(String id) {
        // only messages whose stored type is 1 are queued for a seen notice, each once
        if (!TextUtils.isEmpty(id) && !isSent(id) && DataHelper.getDefaultInstance().getMessageType(id, isGroup) == 1)
            pendingQueue.add(id);
    }

    /**
     * Runs on caller threads while run adds ids on this thread, so both sides lock on sentIds.
     */
    private boolean isSent(String id) {
        synchronized (sentIds) {
            return sentIds.contains(id);
        }
    }

    @Override
    public final void run() {
        while (running) {
            try {
                String id = pendingQueue.take();

                synchronized (sentIds) {
                    sentIds.add(id);
                }
                log.log("sending " + id);
                Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                intent.putExtra("seen", seenValue);
                intent.putExtra("callID", id);
                intent.putExtra("isGroup", isGroup);
                LocalBroadcaster.send(intent);
            } catch (Exception e) {
                // An interrupt, such as one raised while blocked in take, stops the thread; any
                // other exception is printed and the loop moves on to the next id.
                if (e instanceof InterruptedException) {
                    running = false;
                    break;
                }
                e.printStackTrace();
            }
        }
    }
}
