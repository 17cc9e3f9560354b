package com.linkedin.platform;

/**
 * Stand-in for the LinkedIn SDK (not served): the current authorization.
 */
public class LISession {
    private AccessToken accessToken;

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public boolean isValid() {
        return accessToken != null && !accessToken.isExpired();
    }
}
