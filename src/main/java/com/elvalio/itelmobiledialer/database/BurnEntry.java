package com.elvalio.itelmobiledialer.database;

/**
 * One row of burn_message_info: a message that is deleted once burnEntryTime has passed.
 */
public final class BurnEntry {
    public String callerId;
    /**
     * The chat partner's number, or the group id for a group message.
     */
    public String number;
    /**
     * The deadline in epoch milliseconds.
     */
    public long burnEntryTime;
    public int burnTime;
    public int burnTimerIndex;
    /**
     * 0 for a one-to-one chat, 1 for a group.
     */
    public int entryType;
    public int messageType;
}
