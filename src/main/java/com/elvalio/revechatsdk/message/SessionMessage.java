package com.elvalio.revechatsdk.message;

import com.google.gson.annotations.SerializedName;

/**
 * Session state pushed by the server: resume, end or idle.
 */
public final class SessionMessage {
    @SerializedName("session")
    public String status;

    @SerializedName("from")
    public String agentId;

    @SerializedName("name")
    public String agentName;
}
