/*
 * Holds one chat message as a plain bean: SIP dialog identifiers, content bytes, exchange type and
 * status, timestamps, edit, group, file and multipart details, and delivery flags. Each accessor
 * stores or returns its field as given, with no checks or conversion, and some fields are public
 * as well. Objects are written with Java serialization and no serialVersionUID is declared, so the
 * stream id comes from the class shape: adding, removing or retyping a field makes queues saved
 * earlier unreadable. clone makes a shallow field-for-field copy.
 */
package com.elvalio.itelmobiledialer.newMessaging;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.Serializable;

/**
 * One chat message on its way through MessageProcessor: the SIP dialog it travels in (call id,
 * tags, branch), what it carries and the state of its delivery. The processor keeps its queue of
 * these on disk, so it is Serializable. A text sent in parts is shown as a copy of its first part
 * holding the whole text.
 */
public class Message implements Serializable, Cloneable {

    /**
     * The SIP exchange a message is in: the request sent or received and its answers.
     */
    public enum MessageType {
        /**
         * Enum constants are serialized by name, so reordering them does no harm to a saved queue,
         * but renaming or removing one makes stored messages that hold it fail to load.
         */
        INVALID, IM_SEND, IM_RECEIVE, IM_100_TRYING, IM_200_OK_RECV, IM_404_NOT_FOUND, IM_ACK_SEND,
        IM_ACK_RECV, IM_EDIT, IM_FUTURE_EDIT, IM_SEND_IN_FUTURE, IM_SEEN_SEND, IM_SEEN_RECV,
        IM_GROUP_SUBSCRIBE_SEND, IM_GROUP_SUBSCRIBE_RECV, IM_GROUP_UPDATE_SEND, IM_GROUP_UPDATE_RECV,
        IM_GROUP_INFO_SEND
    }

    /**
     * What a message does: a text on its way, a seen report or a group change.
     */
    public enum MessageStatus {
        /**
         * The same by-name serialization applies here, so keep constant names stable while stored
         * messages may refer to them.
         */
        IM_SEND_TRYING, IM_SEND_SEEN, IM_GROUP_CREATE, IM_GROUP_QUERY, IM_GROUP_LEAVE,
        IM_GROUP_UPDATE_ADD, IM_GROUP_UPDATE_REMOVE, IM_GROUP_UPDATE_SUBJECT_CHANGE
    }

    /**
     * callID, msgContent, msgType, timeStamp and editCount are public and also have accessors;
     * both paths read and write the same field.
     */
    public String callID;
    private String fromUser;
    private String user;
    /**
     * fromTag, toTag and branch start as empty strings, while fromUser and user start null; a
     * setter can still store null over the empty default.
     */
    private String fromTag = "";
    private String toTag = "";
    private String branch = "";
    public ByteArray msgContent;
    private ByteArray orgmessage;
    /**
     * msgType and msgStatus have no default and stay null until set.
     */
    public MessageType msgType;
    private MessageStatus msgStatus;
    /**
     * All timestamps and counters start at zero; nothing in this class derives one from another.
     */
    public long timeStamp;
    private long originalTimestamp;
    private long oldTimeStamp;
    private long sendInFutureTimeStamp;
    private short sendOriginalTimestampFlag;
    private int sequenceNumber;
    public int editCount;
    /**
     * groupId, groupName and groupType start empty, but groupMembers and groupProfilePictureName
     * start null, so readers must check those two for null.
     */
    private String groupId = "";
    private String groupName = "";
    private String groupMembers;
    private String groupType = "";
    private String groupProfilePictureName;
    private int e2E;
    private int broadcastID;
    private int isConfideChat;
    /**
     * confideFileName starts empty, while confideFilePath, filePath and the other strings below
     * start null.
     */
    private String confideFileName = "";
    private String confideFilePath;
    private String filePath;
    private String ocid;
    private String qcid;
    private String msgOriginator;
    private String qMIMEType;
    private String receiver;
    private long iTelBurnAfterInSecond;
    /**
     * multiPart and multiPartNumber have getters but no setters; callers assign them directly.
     */
    public boolean multiPart;
    public String multiPartNumber;
    private boolean multipartLong;
    public boolean isDecrypted;
    /**
     * isSuccessful and fullMessageAvailable have no accessors and are reached only as public
     * fields.
     */
    public boolean isSuccessful;
    public int fullMessageAvailable;

    public String getCallID() {
        return callID;
    }

    public void setCallID(String callID) {
        this.callID = callID;
    }

    public String getFromUser() {
        return fromUser;
    }

    public void setFromUser(String fromUser) {
        this.fromUser = fromUser;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getFromTag() {
        return fromTag;
    }

    public void setFromTag(String fromTag) {
        this.fromTag = fromTag;
    }

    public String getToTag() {
        return toTag;
    }

    public void setToTag(String toTag) {
        this.toTag = toTag;
    }

    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public ByteArray getMsgContent() {
        return msgContent;
    }

    public void setMsgContent(ByteArray msgContent) {
        this.msgContent = msgContent;
    }

    public ByteArray getOrgmessage() {
        return orgmessage;
    }

    public void setOrgmessage(ByteArray orgmessage) {
        this.orgmessage = orgmessage;
    }

    public MessageType getMsgType() {
        return msgType;
    }

    public void setMsgType(MessageType msgType) {
        this.msgType = msgType;
    }

    public MessageStatus getMsgStatus() {
        return msgStatus;
    }

    public void setMsgStatus(MessageStatus msgStatus) {
        this.msgStatus = msgStatus;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public long getOriginalTimestamp() {
        return originalTimestamp;
    }

    public void setOriginalTimestamp(long originalTimestamp) {
        this.originalTimestamp = originalTimestamp;
    }

    public long getOldTimeStamp() {
        return oldTimeStamp;
    }

    public void setOldTimeStamp(long oldTimeStamp) {
        this.oldTimeStamp = oldTimeStamp;
    }

    public long getSendInFutureTimeStamp() {
        return sendInFutureTimeStamp;
    }

    public void setSendInFutureTimeStamp(long sendInFutureTimeStamp) {
        this.sendInFutureTimeStamp = sendInFutureTimeStamp;
    }

    public short getSendOriginalTimestampFlag() {
        return sendOriginalTimestampFlag;
    }

    public void setSendOriginalTimestampFlag(short sendOriginalTimestampFlag) {
        this.sendOriginalTimestampFlag = sendOriginalTimestampFlag;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public int getEditCount() {
        return editCount;
    }

    public void setEditCount(int editCount) {
        this.editCount = editCount;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupMembers() {
        return groupMembers;
    }

    public void setGroupMembers(String groupMembers) {
        this.groupMembers = groupMembers;
    }

    public String getGroupType() {
        return groupType;
    }

    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }

    public String getGroupProfilePictureName() {
        return groupProfilePictureName;
    }

    public void setGroupProfilePictureName(String groupProfilePictureName) {
        this.groupProfilePictureName = groupProfilePictureName;
    }

    public int getE2E() {
        return e2E;
    }

    public void setE2E(int e2E) {
        this.e2E = e2E;
    }

    public int getBroadcastID() {
        return broadcastID;
    }

    public void setBroadcastID(int broadcastID) {
        this.broadcastID = broadcastID;
    }

    public int getIsConfideChat() {
        return isConfideChat;
    }

    public void setIsConfideChat(int isConfideChat) {
        this.isConfideChat = isConfideChat;
    }

    public String getConfideFileName() {
        return confideFileName;
    }

    public void setConfideFileName(String confideFileName) {
        this.confideFileName = confideFileName;
    }

    public String getConfideFilePath() {
        return confideFilePath;
    }

    public void setConfideFilePath(String confideFilePath) {
        this.confideFilePath = confideFilePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getOcid() {
        return ocid;
    }

    public void setOcid(String ocid) {
        this.ocid = ocid;
    }

    public String getQcid() {
        return qcid;
    }

    public void setQcid(String qcid) {
        this.qcid = qcid;
    }

    public String getMsgOriginator() {
        return msgOriginator;
    }

    public void setMsgOriginator(String msgOriginator) {
        this.msgOriginator = msgOriginator;
    }

    public String getqMIMEType() {
        return qMIMEType;
    }

    public void setqMIMEType(String qMIMEType) {
        this.qMIMEType = qMIMEType;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    /**
     * Accessor names keep the field's lower-case first letter, as in getiTelBurnAfterInSecond and
     * getqMIMEType, so renaming them changes what callers must call.
     */
    public long getiTelBurnAfterInSecond() {
        return iTelBurnAfterInSecond;
    }

    public void setiTelBurnAfterInSecond(long iTelBurnAfterInSecond) {
        this.iTelBurnAfterInSecond = iTelBurnAfterInSecond;
    }

    public boolean isMultiPart() {
        return multiPart;
    }

    public String getMultiPartNumber() {
        return multiPartNumber;
    }

    public boolean isMultipartLong() {
        return multipartLong;
    }

    public void setMultipartLong(boolean multipartLong) {
        this.multipartLong = multipartLong;
    }

    /**
     * Getter for the public isDecrypted field; there is no matching setter.
     */
    public boolean getIsDecrypted() {
        return isDecrypted;
    }

    /**
     * Object.clone copies every field as is, so the copy shares the original's ByteArray objects
     * for msgContent and orgmessage. Replacing one through a setter affects only the copy, but
     * anything changed inside a shared ByteArray shows in both.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // This is unreachable while the class implements Cloneable; it turns the checked
            // exception into an error so clone needs no throws clause.
            throw new AssertionError(e);
        }
    }
}
