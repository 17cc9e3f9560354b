/*
 * Describes the Drive backup file: whether it exists, its id, byte size and modified time.
 */
package com.elvalio.itelmobiledialer.backup.drive;

public final class RemoteFileInfo {
    public boolean exists;
    public long size;
    public long modifiedTime;
    String fileId;

    public RemoteFileInfo(boolean exists) {
        this.exists = exists;
    }
}
