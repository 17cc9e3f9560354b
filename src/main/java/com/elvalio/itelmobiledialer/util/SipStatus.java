package com.elvalio.itelmobiledialer.util;

/**
 * The switch registration's state as the signalling client last set it: 0 while not registered.
 */
public final class SipStatus {
    public static int registrationState;
}
