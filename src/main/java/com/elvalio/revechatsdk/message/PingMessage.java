/*
 * createPingMessage sets type 100 and ack true, and addresses the ping to the visitor's own from
 * id.
 */
package com.elvalio.revechatsdk.message;

import com.google.gson.annotations.SerializedName;

public final class PingMessage extends BaseMessage {

    @SerializedName("ack")
    public boolean ack;

    @SerializedName("tab_id")
    public String tabId;
}
