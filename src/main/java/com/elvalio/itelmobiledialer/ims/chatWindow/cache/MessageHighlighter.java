/*
 * Tracks where each message id sits in the chat list and briefly marks one message as highlighted.
 * buildPositions scans the cursor through MessageCache and records the positions. highlight looks
 * up a position and posts a Highlight event to the chat window, and a one-second timer later posts
 * UnHighlight for that same position. isHighlighted lets callers check the id currently marked.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow.cache;

import android.database.Cursor;
import android.util.Log;

import com.elvalio.itelmobiledialer.ims.chatWindow.ChatMessage;
import com.elvalio.itelmobiledialer.ims.chatWindow.bridge.ChatWindowBridge;
import com.elvalio.itelmobiledialer.ims.chatWindow.bridge.ChatWindowEvent;
import com.elvalio.itelmobiledialer.ims.chatWindow.helper.ChatWindowHelper;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public final class MessageHighlighter { // Maps message ids to list positions and highlights a message for one second
    /**
     * Holds the id currently highlighted, or null, and stays set while its one-second timer is
     * pending.
     */
    private static String highlightedOcid;

    private static HashMap<String, Integer> positions;

    private static Timer highlightTimer;

    static {
        positions = new HashMap<>();
    }

    /**
     * A new call cancels any pending timer, so highlighting a second message within the second
     * drops the first one's UnHighlight event. An id with no recorded position clears the
     * highlight and posts nothing.
     */
    public static synchronized void highlight(String ocid) {
        if (ocid == null) return;
        highlightedOcid = ocid;

        if (highlightTimer != null) {
            highlightTimer.cancel();
            highlightTimer = null;
        }
        final int position = getPosition(ocid);
        if (position == -1) { highlightedOcid = null; return; }
        ChatWindowBridge.postEvent(ChatWindowEvent.Highlight, position);

        final Timer timer = new Timer();
        highlightTimer = timer;
        highlightTimer.schedule(new TimerTask() {

            @Override
            public final void run() {
                synchronized (MessageHighlighter.class) {
                    // A task that was already running when a newer highlight replaced the timer
                    // returns here, so only the latest timer can clear the state.
                    if (highlightTimer != timer) return;
                    highlightedOcid = null;
                    ChatWindowBridge.postEvent(ChatWindowEvent.UnHighlight, position);
                    highlightTimer.cancel();
                    highlightTimer = null;
                }
            }
        }, 1000);
    }

    /**
     * Returns true only for the id whose highlight timer is still pending.
     */
    public static boolean isHighlighted(String ocid) {
        return highlightedOcid != null && highlightedOcid.equals(ocid);
    }

    public static void clearHighlights() {
        positions.clear();
    }

    public static int getPosition(String ocid) {
        return positions.containsKey(ocid) ? positions.get(ocid) : -1;
    }

    public static void buildPositions(Cursor cursor) {
        // In secret mode the stored positions are shifted by one, so cursor row 4 is recorded as
        // position 5.
        boolean confideEnabled = ChatWindowHelper.isSecret;
        int rowCount = cursor != null ? cursor.getCount() : 0;
        positions.clear();
        for (int i = 0; i < rowCount; i++) {
            if (cursor.moveToPosition(i)) {
                ChatMessage message = MessageCache.getMessage(i, cursor);
                // Rows without a built message or without an id are left out, so getPosition
                // returns -1 for them. A repeated id keeps the position of its last row.
                if (message == null) continue;
                if (message.ocid != null) {
                    int position = confideEnabled ? i + 1 : i;
                    Log.d("confideLogger", "createHighLighterInfo: " + message.ocid + ", " + position);
                    positions.put(message.ocid, position);
                }
            }
        }
    }
}
