package com.elvalio.itelmobiledialer.database;

/**
 * A message from the history server that arrives in parts; the parts are counted until
 * receivedParts reaches totalParts.
 */
public final class MultipartMessageEntry {
    public String callId;
    public String firstPartCallId;
    public String number;
    public String groupId;
    public int partNumber;
    public int totalParts;
    public int receivedParts;
    public int messageType;
    public long time;
    public String content;
    public String fromTag;
}
