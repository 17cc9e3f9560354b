package com.elvalio.api.fileApi.listener;

import com.elvalio.api.fileApi.FileApiError;

/**
 * Callback for file transfer operations
 */

public interface TransferListener {

    /**
     * Callback invoked on completion.
     */
    void onComplete();

    /**
     * Callback invoked on progress callback
     *
     * @param progress progress percentage
     */
    void onProgress(int progress);


    /**
     * Callback invoked on error occurance
     *
     * @param errorResponse error with detail
     */
    void onError(FileApiError errorResponse);
}
