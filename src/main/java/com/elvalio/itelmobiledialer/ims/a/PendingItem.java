package com.elvalio.itelmobiledialer.ims.a;

public final class PendingItem {
    public long timestamp;
    public String content;
    public int messageType;

    /**
     * The constructor takes the message content, the message type, then the timestamp, in that
     * order.
     */
    public PendingItem(String content, int messageType, long timestamp) {
        this.content = content;
        this.messageType = messageType;
        this.timestamp = timestamp;
    }
}
