/*
 * Receives the outcome of one queued file request: error and success must be implemented, while
 * progress and nonce expiry by default only log.
 */
package com.elvalio.api.fileApi;

import android.util.Log;

abstract class ApiCallback {
    abstract void onError(Exception e);
    abstract void onSuccess(String data);
    public void onProgress(int progress)
    {
        Log.i(tag,String.valueOf(progress));
    }
    private String tag="FileApi";

    public void onNonceExpired()
    {
        Log.i(tag,"Need nonce again");
    }

}
