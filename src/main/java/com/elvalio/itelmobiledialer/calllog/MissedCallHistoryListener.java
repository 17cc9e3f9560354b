package com.elvalio.itelmobiledialer.calllog;

import android.util.Log;

import com.elvalio.itelmobiledialer.api.ResponseCallback;
import com.elvalio.itelmobiledialer.service.DialerService;

/**
 * The answer to the missed-call query that DialerService sends through ApiClient once it is
 * registered again.
 */
public final class MissedCallHistoryListener implements ResponseCallback {
    private final CallLogFetcher fetcher;

    public MissedCallHistoryListener(CallLogFetcher fetcher, DialerService service) {
        this.fetcher = fetcher;
    }

    @Override
    public void onSuccess(String response) {
        Log.i("CallLogFetcher", "missed calls saved: " + fetcher.saveMissedCalls(response));
    }

    @Override
    public void onFailed(String failureReason) {
        Log.w("CallLogFetcher", "missed calls not fetched: " + failureReason);
    }
}
