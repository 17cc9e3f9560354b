/*
 * Gson form of an ICE candidate. sdpMLineIndex is a primitive int, so it reads as 0 when the key
 * is absent from the JSON.
 */
package com.elvalio.revechatsdk.webrtc.model;

import com.google.gson.annotations.SerializedName;

public final class IceCandidate2 {
    @SerializedName("candidate")
    public String candidate;
    @SerializedName("sdpMid")
    public String sdpMid;
    @SerializedName("sdpMLineIndex")
    public int sdpMLineIndex;
}
