/*
 * Gson model of one signalling message envelope with sender, receiver and a nested
 * ConversationStanza. The private type field is serialized under "type" and always holds its
 * default of 256, because nothing in the class changes it.
 */
package com.elvalio.revechatsdk.webrtc.model;

import com.google.gson.annotations.SerializedName;

public final class ConversationMessage {
    @SerializedName("from")
    public String from;
    @SerializedName("to")
    public String to;
    @SerializedName("stanza")
    public ConversationStanza stanza;
    @SerializedName("type")
    private int type = 256;


    @Override
    public String toString() {
        return "ConversationMessage{" +
                "from='" + from + '\'' +
                ", to='" + to + '\'' +
                ", type=" + type +
                ", stanza=" + stanza +
                '}';
    }
}
