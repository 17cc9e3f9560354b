package com.elvalio.itelmobiledialer.database;

/**
 * The call that is being placed: its number, start time and call type.
 */
public final class CallLogEntry {
    public String number;
    public long time;
    public int callType;
}
