/*
 * Chat session request; createChatSessionRequestPacket sets type 21, chatType 1, the visitor's tab
 * and name and the agent as recipient, then wraps it in a StanzaPacket of type 22.
 */
package com.elvalio.revechatsdk.message;

import com.google.gson.annotations.SerializedName;

public final class ChatSessionRequest extends BaseMessage {

    @SerializedName("chatSession")
    public String chatSession;

    @SerializedName("chatType")
    public int chatType;

    @SerializedName("name")
    public String name;

    @SerializedName("tab_id")
    public String tabId;
}
