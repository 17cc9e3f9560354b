/*
 * Mutable holder for one chat message's text, addressing, file details and delivery state; its
 * only behaviour is a retry counter kept per instance.
 */
package com.elvalio.itelmobiledialer.ims.b;

import com.elvalio.itelmobiledialer.util.ByteArray;

public final class MessageRecord {
    public ByteArray payload;
    public String body, sender, remoteId, extra, groupId, filePath, mimeType, fileName;
    public int status, attempts, messageType;
    public boolean isRead, isGroup;
    public String messageKey;
    public long lastAttemptTime, sentTime, size;
    /** When a scheduled message goes out. */
    public long scheduledTime;
    int retryCount = 0;

    public short flags;

    /**
     * The counter is incremented before the comparison, so the first two calls return true and
     * every later call returns false.
     */
    public final boolean hasRetriesLeft() {
        return ++retryCount <= 2;
    }
}
