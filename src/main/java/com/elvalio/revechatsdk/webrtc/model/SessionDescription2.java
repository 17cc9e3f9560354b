/*
 * Gson form of a session description: the SDP text under "sdp" and its kind under "type".
 */
package com.elvalio.revechatsdk.webrtc.model;

import com.google.gson.annotations.SerializedName;

public final class SessionDescription2 {
    @SerializedName("type")
    public String type;
    @SerializedName("sdp")
    public String sdp;
}
