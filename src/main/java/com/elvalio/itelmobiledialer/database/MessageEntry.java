/*
 * Mutable record of one stored chat message: addressing, content, delivery state, scheduling,
 * encryption flags, quote details and attachment path. All fields are public except pendingFlag
 * and timeStamp. Defaults are set at declaration or in the constructor. toString renders every
 * field except subject, lastUpdateTime, metadata and version as one line for logs.
 */
package com.elvalio.itelmobiledialer.database;

import com.elvalio.itelmobiledialer.ims.mimeType.MimeType;

public final class MessageEntry {
    public long time;
    public String number;
    public String content;
    public String subject;
    public short type;
    public short status;
    public short deliveryStatus;
    public long rowId;
    public String callerId;
    public String fromTag;
    public int broadcastId;
    public boolean isGroup;
    public String filePath;
    public String groupId;
    private boolean pendingFlag;
    public String queryId;
    public int messageId;
    public int editCount = 0;
    public long futureSendTime;
    private long timeStamp;
    public long burnTimeInSec = 0;
    public short sendOriginalTimestampFlag = 0;
    public int isEncrypted = 0; /// 1: true, 0: false
    public int isDecrypted = 1; /// 1: true, 0: false
    public MimeType mimeType;
    public String ocid;
    public String qcid;
    public String quoteData;
    public String quoteFromUser;
    public String quoteMessageFilePath;
    public MimeType quoteMessageMimeType;
    public boolean isConfide;
    /**
     * Starts as an empty string rather than null, so toString prints nothing between the equals
     * sign and the closing brace for a message with no confide file.
     */
    public String confideFileName = "";
    public long lastUpdateTime = 0;
    public String metadata = "";
    public int version = 1;

    /**
     * Only type, status and deliveryStatus get explicit starting values here (0, 1 and 100). Every
     * field not initialised at its declaration keeps the Java default of 0, false or null.
     */
    public MessageEntry() {
        super();
        this.type = 0;
        this.status = 1;
        this.deliveryStatus = 100;
    }

    @Override
    public String toString() {
        // Log keys do not always match field names: deliveryStatus prints as delivery_status,
        // rowId as id, queryId as query_id, broadcastId as broadcastID and burnTimeInSec as
        // burnTimeInsec. String fields other than confideFileName are wrapped in single quotes,
        // and a null one prints as 'null'.
        return "MessageEntry{" +
                "messageId=" + messageId +
                ", editCount=" + editCount +
                ", groupId='" + groupId + '\'' +
                ", number='" + number + '\'' +
                ", content='" + content + '\'' +
                ", type=" + type +
                ", status=" + status +
                ", delivery_status=" + deliveryStatus +
                ", id=" + rowId +
                ", time=" + time +
                ", futureSendTime=" + futureSendTime +
                ", callerId='" + callerId + '\'' +
                ", fromTag='" + fromTag + '\'' +
                ", broadcastID=" + broadcastId +
                ", timeStamp=" + timeStamp +
                ", pendingFlag=" + pendingFlag +
                ", isGroup=" + isGroup +
                ", filePath='" + filePath + '\'' +
                ", query_id='" + queryId + '\'' +
                ", burnTimeInsec=" + burnTimeInSec +
                ", sendOriginalTimestampFlag=" + sendOriginalTimestampFlag +
                ", isEncrypted=" + isEncrypted +
                ", isDecrypted=" + isDecrypted +
                ", mimeType=" + mimeType +
                ", ocid='" + ocid + '\'' +
                ", qcid='" + qcid + '\'' +
                ", quoteData='" + quoteData + '\'' +
                ", quoteFromUser='" + quoteFromUser + '\'' +
                ", quoteMessageFilePath='" + quoteMessageFilePath + '\'' +
                ", quoteMessageMimeType=" + quoteMessageMimeType +
                ", isConfide=" + isConfide +
                ", confideFileName=" + confideFileName +
                '}';
    }
}
