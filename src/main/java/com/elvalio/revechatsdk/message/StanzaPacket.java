/*
 * Envelope of type 22 that carries a ChatSessionRequest under the stanza key.
 */
package com.elvalio.revechatsdk.message;

import com.google.gson.annotations.SerializedName;

public final class StanzaPacket extends BaseMessage {

    @SerializedName("stanza")
    public ChatSessionRequest stanza;
}
