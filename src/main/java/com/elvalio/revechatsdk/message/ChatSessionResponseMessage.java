package com.elvalio.revechatsdk.message;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to a chat session request; chatSession names the outcome (accepted, decline, busy, end,
 * feedback).
 */
public final class ChatSessionResponseMessage {
    @SerializedName("chatSession")
    public String type;

    @SerializedName("from")
    public String agentId;

    @SerializedName("name")
    public String agentName;

    @SerializedName("pic")
    public String agentProfilePictureUrl;

    @SerializedName("queue")
    public int queueNo;
}
