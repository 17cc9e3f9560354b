/*
 * Holds the header fields that each message type inherits; MessageFactory.createHeader sets
 * userType to 1, account and from, and each factory method then sets type itself.
 */
package com.elvalio.revechatsdk.message;

import com.google.gson.annotations.SerializedName;

public class BaseMessage {

    @SerializedName("type")
    public int type;

    @SerializedName("from")
    public String from;

    @SerializedName("account")
    public String account;

    @SerializedName("userType")
    public int userType;

    @SerializedName("to")
    public String to;
}
