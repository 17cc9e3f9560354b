package com.elvalio.itelmobiledialer.e2eencryption;

/**
 * Attribute types of the switch's E2E key packets (type 0x6E). 2 is the digest, as in the
 * switch's other packets.
 */
public final class MessageClass {
    public static final int PASSWORD_NONCE = 5;
    public static final int BUDDY_USER_NAME = 160;
    public static final int GROUP_ID = 161;
    public static final int BUDDY_PUBLIC_KEY = 162;
    public static final int BUDDY_SEED = 163;
    public static final int GROUP_PRIVATE_KEY = 164;

    private MessageClass() {
    }
}
