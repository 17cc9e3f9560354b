package com.elvalio.itelmobiledialer.api;

/** The answer to an ApiClient request, on the main thread. */
public interface ResponseCallback {
    void onSuccess(String response);

    void onFailed(String failureReason);
}
