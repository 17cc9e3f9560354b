/*
 * Visitor contact card; createVCARDMessage copies name, email and phone from VCardData and sets
 * type 19, subType 54, referral direct and the visitor vsid.
 */
package com.elvalio.revechatsdk.message;

import com.google.gson.annotations.SerializedName;

public final class VCardMessage extends BaseMessage {

    @SerializedName("name")
    public String name;
    @SerializedName("email")
    public String email;
    @SerializedName("phone")
    public String phone;
    @SerializedName("subType")
    public int subType;
    @SerializedName("referral")
    public String referral;
    @SerializedName("vsid")
    public String vsid;
}
