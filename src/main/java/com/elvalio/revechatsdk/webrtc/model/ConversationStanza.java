/*
 * Gson model of a signalling message body: conversation, call type, routing and account fields,
 * plus slots for a SessionDescription2 under "content" and an IceCandidate2 under "candidate".
 * Fields with no value stay null. The toString method prints every field, including the nested
 * objects through their own toString.
 */
package com.elvalio.revechatsdk.webrtc.model;

import com.google.gson.annotations.SerializedName;

public final class ConversationStanza {
    @SerializedName("header")
    public String header;
    @SerializedName("conversation_id")
    public String conversationId;
    @SerializedName("call_type")
    public String callType;
    @SerializedName("type")
    public String type;
    @SerializedName("from")
    public String from;
    @SerializedName("to")
    public String to;
    @SerializedName("account")
    public String account;
    @SerializedName("content")
    public SessionDescription2 content;
    @SerializedName("candidate")
    public IceCandidate2 candidate;


    @Override
    public String toString() {
        return "ConversationStanza{" +
                "header='" + header + '\'' +
                ", conversationId='" + conversationId + '\'' +
                ", callType='" + callType + '\'' +
                ", type='" + type + '\'' +
                ", from='" + from + '\'' +
                ", to='" + to + '\'' +
                ", account='" + account + '\'' +
                ", content=" + content +
                ", candidate=" + candidate +
                '}';
    }
}
