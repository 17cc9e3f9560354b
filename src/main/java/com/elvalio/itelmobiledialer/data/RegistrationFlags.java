package com.elvalio.itelmobiledialer.data;

/**
 * Whether the switch may be asked to register this device.
 */
public final class RegistrationFlags {
    /**
     * Logged out there are no credentials to register with; signing in turns it back on.
     */
    public static boolean isRegistrationDisabled() {
        return !AppPrefs.isLoggedIn();
    }
}
