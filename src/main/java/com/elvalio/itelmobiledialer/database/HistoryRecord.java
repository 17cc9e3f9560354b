package com.elvalio.itelmobiledialer.database;

/**
 * One part of a multipart message, stored in multipartmessages by
 * DataHelper.insertMultipartMessage. callerIdLocal joins the parts of one message.
 */
public final class HistoryRecord {
    public String callerId;
    public String callerIdLocal;
    public String number;
    public String groupId;
    public long date;
    public int multipartNumber;
    public int totalParts;
    public int isDecrypted;
    public int isOutgoing;
    public String messageContent;
    public String fromTag;
}
