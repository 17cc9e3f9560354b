package com.elvalio.itelmobiledialer.service.history;

import com.elvalio.itelmobiledialer.network.ProfileManager;

import java.io.File;

/**
 * Captures every argument of IMHistoryFetcher.downloadFile so the download can be handed to another
 * thread or executor. run passes them through unchanged on whichever thread calls it.
 */
public final class UploadFileRunnable implements Runnable {
    public final String filePath;
    public final File file;
    public final IMHistoryFetcher.HistoryEntry message;
    public final ProfileManager.DownloadListener downloadListener;
    public final ProfileManager.ResultListener resultListener;
    public final boolean isLongMessage;

    public UploadFileRunnable(String filePath, File file, IMHistoryFetcher.HistoryEntry message, ProfileManager.DownloadListener downloadListener,
                              ProfileManager.ResultListener resultListener, boolean isLongMessage) {
        this.filePath = filePath;
        this.file = file;
        this.message = message;
        this.downloadListener = downloadListener;
        this.resultListener = resultListener;
        this.isLongMessage = isLongMessage;
    }

    @Override
    public final void run() {
        IMHistoryFetcher.downloadFile(this.filePath, this.file, this.message, this.downloadListener, this.resultListener, this.isLongMessage);
    }
}
