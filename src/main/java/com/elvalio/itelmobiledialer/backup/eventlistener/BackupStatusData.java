/*
 * Payload for BackUpOperationStatus events, built through its builder. Every flag starts false and
 * the remote file null, so senders set only what holds. The drive code sends success with
 * connected and finished after a completed backup or restore, and finished without connected after
 * an auth error. It sends all flags false after a network error on a status check.
 */
package com.elvalio.itelmobiledialer.backup.eventlistener;

import com.elvalio.itelmobiledialer.backup.drive.RemoteFileInfo;

public final class BackupStatusData extends EventBase
{
    public boolean success;
    public boolean finished;
    public boolean connected;
    /**
     * Null when no backup was found or the lookup failed before any file was read.
     */
    public RemoteFileInfo remoteFile;

    private BackupStatusData(BackupStatusBuilder builder)
    {
        this.success = builder.success;
        this.finished = builder.finished;
        this.connected = builder.connected;
        this.remoteFile = builder.remoteFile;
    }

    public static BackupStatusBuilder newBuilder()
    {
        return new BackupStatusBuilder();
    }

    public static final class BackupStatusBuilder
    {
        public boolean success = false;
        public boolean finished = false;
        public boolean connected = false;
        public RemoteFileInfo remoteFile = null;

        private BackupStatusBuilder()
        {
        }

        public BackupStatusBuilder setSuccess(boolean success)
        {
            this.success = success;
            return this;
        }

        public BackupStatusBuilder setFinished(boolean finished)
        {
            this.finished = finished;
            return this;
        }

        public BackupStatusBuilder setConnected(boolean connected)
        {
            this.connected = connected;
            return this;
        }

        public BackupStatusBuilder setRemoteFile(RemoteFileInfo remoteFile)
        {
            this.remoteFile = remoteFile;
            return this;
        }

        public BackupStatusData build()
        {
            return new BackupStatusData(this);
        }
    }
}
