/*
 * Saves the missed calls listed in a call-history answer and logs how many new ones were stored.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.util.Log;

import com.elvalio.itelmobiledialer.service.DialerService;

/**
 * Saves the calls an answer from the call-history address lists.
 */
public final class CallHistoryResponseListener {
    private final CallLogFetcher fetcher;
    private final String url;

    public CallHistoryResponseListener(CallLogFetcher fetcher, DialerService service, String url) {
        this.fetcher = fetcher;
        this.url = url;
    }

    void onResponse(String response) {
        // The fetcher skips lines that earlier answers already saved, so the count can be zero.
        Log.i("CallLogFetcher", url + ": missed calls saved: " + fetcher.saveMissedCalls(response));
    }
}
