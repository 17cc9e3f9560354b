/*
 * Message sent to the current agent; createMessagePacket sets both to and refer to the agent id,
 * ftype to 1 and ttype to 0, and takes type from the caller.
 */
package com.elvalio.revechatsdk.message;

import com.google.gson.annotations.SerializedName;

public final class ChatMessage extends BaseMessage {

    /**
     * Declared as Object, so Gson writes it from the runtime value passed to createMessagePacket.
     */
    @SerializedName("body")
    public Object body;

    @SerializedName("ftype")
    public int ftype;

    @SerializedName("ttype")
    public int ttype;

    @SerializedName("timestamp")
    public String timestamp;

    @SerializedName("aname")
    public String aname;

    @SerializedName("refer")
    public String refer;
}
