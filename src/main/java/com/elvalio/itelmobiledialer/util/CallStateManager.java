/*
 * Keeps one process-wide record of whether a group call is up and how many connection errors it
 * has had, logging each error with the call's state.
 */
package com.elvalio.itelmobiledialer.util;

import android.util.Log;

/**
 * Whether a group call is up, and how often its connection failed.
 */
public final class CallStateManager {
    private static final CallStateManager instance = new CallStateManager();
    public volatile boolean callActive;
    public volatile int connectionErrors;

    public static CallStateManager getInstance() {
        return instance;
    }

    public void setCallActive(boolean active) {
        callActive = active;
        // A call becoming active starts its error count from zero, while ending a call keeps the
        // count.
        if (active) connectionErrors = 0;
    }

    public void onConnectionError() {
        connectionErrors++;
        Log.w("CallStateManager", "connection error " + connectionErrors + ", call active: " + callActive);
    }
}
