package com.elvalio.itelmobiledialer.database;

/**
 * A pending file resend, stored in table_file_retry by DataHelper.createRetryEntry.
 */
public final class RetryEntry {
    public String callerId;
    public String number;
    /**
     * When the next try is due, in epoch milliseconds.
     */
    public long retryTime;
    /**
     * The gap between tries in seconds; createRetryEntry stores it in milliseconds.
     */
    public int retryTimeGap;
    public int retryCount;
    public int messageType;
    /**
     * 0 for a one-to-one chat, 1 for a group.
     */
    public short entryType;
}
