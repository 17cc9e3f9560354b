package com.elvalio.itelmobiledialer.ims.a;

public final class PendingItem {
    public long timestamp;
    public String name;
    public int retryCount;

    /**
     * The constructor takes the name, the retry count, then the timestamp, in that order.
     */
    public PendingItem(String name, int retryCount, long timestamp) {
        this.name = name;
        this.retryCount = retryCount;
        this.timestamp = timestamp;
    }
}
