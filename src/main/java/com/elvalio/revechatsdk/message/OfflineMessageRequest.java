/*
 * Offline message built by createOfflineMessageRequest with type 101 and the visitor vsid; other
 * fields come from a FileInfo, for example path becomes email and thumb becomes sub.
 */
package com.elvalio.revechatsdk.message;

import com.google.gson.annotations.SerializedName;

public final class OfflineMessageRequest extends BaseMessage {

    @SerializedName("vsid")
    public String vsid;

    @SerializedName("name")
    public String name;

    @SerializedName("email")
    public String email;

    @SerializedName("phone")
    public String phone;

    @SerializedName("sub")
    public String sub;

    @SerializedName("body")
    public String body;
}
