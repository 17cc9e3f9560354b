/*
 * Gson-mapped transfer notice holding a name and a chatTransfer string on top of the shared
 * header.
 */
package com.elvalio.revechatsdk.message;

import com.google.gson.annotations.SerializedName;

public final class ChatTransferMessage extends BaseMessage {

    @SerializedName("name")
    public String name;

    @SerializedName("chatTransfer")
    public String chatTransfer;
}
