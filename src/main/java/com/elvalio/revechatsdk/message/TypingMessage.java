/*
 * createTypingMessage sets type 118, the agent as recipient, the visitor tab id and the caller's
 * status.
 */
package com.elvalio.revechatsdk.message;

import com.google.gson.annotations.SerializedName;

public final class TypingMessage extends BaseMessage {

    @SerializedName("status")
    public String status;

    @SerializedName("tab_id")
    public String tabId;
}
