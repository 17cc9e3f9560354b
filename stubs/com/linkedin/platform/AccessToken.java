package com.linkedin.platform;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the LinkedIn SDK (not served): the token that LinkedIn's app hands back after
 * authorization, with the time it expires.
 */
public class AccessToken {
    private final String value;
    private final long expiresOn;

    public AccessToken(String value, long expiresOn) {
        this.value = value;
        this.expiresOn = expiresOn;
    }

    public String getValue() {
        return value;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() > expiresOn;
    }

    /** The JSON form kept in the shared preferences. */
    @Override
    public String toString() {
        try {
            return new JSONObject().put("accessTokenValue", value).put("expiresOn", expiresOn).toString();
        } catch (JSONException e) {
            return null;
        }
    }
}
