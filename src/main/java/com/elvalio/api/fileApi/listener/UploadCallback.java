package com.elvalio.api.fileApi.listener;

/**
 * Callback for file upload operations
 */
public interface UploadCallback {

    /**
     * @param data the server's reply as a JSON string
     */
    void onSuccess(String data);

    /**
     * @param progress progress percentage
     */
    void onProgress(int progress);

    /**
     * Callback invoked when the upload cannot be done
     */
    void onFailure();
}
