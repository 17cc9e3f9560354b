package com.elvalio.api.fileApi;

/**
 * Error reported to a {@link com.elvalio.api.fileApi.listener.TransferListener}
 */
public final class FileApiError extends Exception {

    public FileApiError(String message) {
        super(message);
    }
}
