/*
 * Gson-mapped reply with a response code, sender, type and package id; unlike the outgoing
 * messages it does not extend BaseMessage.
 */
package com.elvalio.revechatsdk.message;

import com.google.gson.annotations.SerializedName;

public final class LoginResponse {
    @SerializedName("response")
    public int response;

    @SerializedName("from")
    public String from;

    /**
     * Private and read only by toString.
     */
    @SerializedName("type")
    private int type;

    @SerializedName("pkgid")
    public int pkgId;

    @Override
    public String toString() {
        return "LoginResponse [response = " + response + ", from = " + from + ", type = " + type + ", pkgid = "
                + pkgId + "]";
    }


}
