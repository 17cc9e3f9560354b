/*
 * Visitor login message; createLoginMessage sets type 16, copies the visitor's tab, vsid and name,
 * the fixed host, OS, URL and referral constants, and the device id.
 */
package com.elvalio.revechatsdk.message;

import com.google.gson.annotations.SerializedName;

public final class LoginMessage extends BaseMessage {

    @SerializedName("name")
    public String name;

    @SerializedName("vsid")
    public String vsid;

    @SerializedName("tab_id")
    public String tabId;

    /**
     * Private with no setter here, so each LoginMessage built by the factory serializes isRTC as
     * true.
     */
    @SerializedName("isRTC")
    private boolean isRtc = true;

    @SerializedName("hostname")
    public String hostname;

    @SerializedName("os")
    public String os;

    @SerializedName("userAgent")
    public String userAgent;

    /**
     * Same pattern: browser always goes out as the fixed label set here.
     */
    @SerializedName("browser")
    private String browser = "ANDROID_SDK";

    @SerializedName("url")
    public String url;

    @SerializedName("referral")
    public String referral;

    /**
     * The JSON key contains a hyphen, so it needs SerializedName to map onto a Java field.
     */
    @SerializedName("device-id")
    public String deviceId;
}
