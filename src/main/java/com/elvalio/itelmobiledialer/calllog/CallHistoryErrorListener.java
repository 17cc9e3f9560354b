package com.elvalio.itelmobiledialer.calllog;

import android.util.Log;

/**
 * A failed call-history request is only logged.
 */
public final class CallHistoryErrorListener {
    public CallHistoryErrorListener(CallLogFetcher fetcher) {
    }

    void onError(Exception e) {
        Log.w("CallLogFetcher", "call history not fetched: " + e);
    }
}
