/*
 * Gson-mapped message that adds a status, a queue number and an agent status to the shared header
 * fields.
 */
package com.elvalio.revechatsdk.message;

import com.google.gson.annotations.SerializedName;

public final class AgentStatusMessage extends BaseMessage {

    @SerializedName("status")
    public String status;

    @SerializedName("queue")
    public int queue;

    @SerializedName("agentStatus")
    public String agentStatus;
}
