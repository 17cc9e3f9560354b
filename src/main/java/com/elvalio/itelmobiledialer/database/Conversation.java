package com.elvalio.itelmobiledialer.database;

/**
 * An outgoing SMS, as it is sent or when it could not be sent at once. DataHelper.saveMessage(Conversation)
 * stores it as a sent message (or a group message when number holds several comma-separated numbers).
 */
public final class Conversation {
    public String number;
    public String content;
    public String callerId;
    public String groupId;
    public String queryId;
    public long time;
    public long futureSendTime;
    public int lastMessageId;
    /**
     * 0 stores the message as failed (404), so it is picked up by the retry lists; any other
     * value stores it as sending (100).
     */
    public int sendStatus;
}
