package com.elvalio.itelmobiledialer.service.history;

import com.elvalio.itelmobiledialer.network.ProfileManager;

import java.io.File;

/**
 * Captures every argument of IMHistoryFetcher.uploadFile so the upload can be handed to another
 * thread or executor. run passes them through unchanged on whichever thread calls it.
 */
public final class UploadFileRunnable implements Runnable {
    public final String subject;
    public final File file;
    public final IMHistoryFetcher.HistoryEntry message;
    public final ProfileManager.DownloadListener downloadListener;
    public final ProfileManager.ResultListener resultListener;
    public final boolean flag;

    public UploadFileRunnable(String subject, File file, IMHistoryFetcher.HistoryEntry message, ProfileManager.DownloadListener downloadListener,
                              ProfileManager.ResultListener resultListener, boolean flag) {
        this.subject = subject;
        this.file = file;
        this.message = message;
        this.downloadListener = downloadListener;
        this.resultListener = resultListener;
        this.flag = flag;
    }

    @Override
    public final void run() {
        IMHistoryFetcher.uploadFile(this.subject, this.file, this.message, this.downloadListener, this.resultListener, this.flag);
    }
}
